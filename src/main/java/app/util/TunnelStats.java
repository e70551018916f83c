package app.util;

/**
 * Traffic counts of the tunnels started with this source. "In" is what the relay sends back,
 * "out" what the local client sends; compressed counts frame bytes on the relay link.
 */
public class TunnelStats {

	private long inCompressed, inUncompressed, outCompressed, outUncompressed;
	private int openTunnels;

	/** In, compressed. */
	public synchronized long getTotalBytes() {
		return inCompressed;
	}

	/** In, uncompressed. */
	public synchronized long getStartTime() {
		return inUncompressed;
	}

	/** Out, compressed. */
	public synchronized long getBytesSent() {
		return outCompressed;
	}

	/** Out, uncompressed. */
	public synchronized long getTimeout() {
		return outUncompressed;
	}

	/** Open tunnels. */
	public synchronized int getMode() {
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
