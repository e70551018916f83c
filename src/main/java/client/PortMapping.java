package client;

import java.io.IOException;
import java.net.UnknownHostException;

import app.util.TunnelServer;
import app.util.TunnelStats;

/**
 * A local port whose connections are carried to host:remotePort through the relay.
 */
public class PortMapping {

	public String host;
	public String localPort;
	public String remotePort;
	public boolean useSsl;
	public TunnelServer tunnelServer = null;

	public PortMapping(String localPort, String host, String remotePort, boolean useSsl) {
		this.localPort = localPort;
		this.host = host;
		this.remotePort = remotePort;
		this.useSsl = useSsl;
	}

	/** (Re)starts the mapping with its current values; its traffic counts go to stats. */
	public synchronized void start(TunnelStats stats) throws UnknownHostException, IOException {
		stop();
		tunnelServer = new TunnelServer(localPort, host, remotePort, useSsl, stats);
	}

	public synchronized void stop() {
		if (tunnelServer != null) tunnelServer.stop();
	}

	public String toString() {
		return localPort + " > " + host + ":" + remotePort;
	}
}
