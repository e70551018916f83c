package app.util;

/**
 * Traffic counts of the tunnels started with this source. "In" is what the relay sends back,
 * "out" what the local client sends; compressed counts frame bytes on the relay link.
 */
public class TunnelStats {

	private long inCompressed, inUncompressed, outCompressed, outUncompressed;
	private int openTunnels;

	public synchronized long getInCompressed() {
		return inCompressed;
	}

	public synchronized long getInUncompressed() {
		return inUncompressed;
	}

	public synchronized long getOutCompressed() {
		return outCompressed;
	}

	public synchronized long getOutUncompressed() {
		return outUncompressed;
	}

	public synchronized int getOpenTunnels() {
		return openTunnels;
	}

	public synchronized void addOut(long compressed, long uncompressed) {
		outCompressed += compressed;
		outUncompressed += uncompressed;
	}

	public synchronized void addIn(long compressed, long uncompressed) {
		inCompressed += compressed;
		inUncompressed += uncompressed;
	}

	public synchronized void addTunnels(int change) {
		openTunnels += change;
	}
}
