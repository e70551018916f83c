package app.util;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Vector;

import codec.ChunkBuffer;
import codec.DeflateFilter;
import codec.InflateDecoder;

/**
 * Listens on a mapping's local port. Each connection it accepts opens its own link to the relay
 * (through the parent proxy when one is set), names its target and settings in a header, then
 * carries the data both ways as coded frames, each written after its length.
 */
public class TunnelServer implements Runnable {

	/** The relay's default address; the -relay option overrides it. */
	public static String defaultAddress = "relay.relaybox.example:9000";

	private final String host;
	private final int remotePort;
	private final boolean useSsl;
	private final TunnelStats stats;
	private final ServerSocket serverSocket;
	private final Thread thread;
	/** The sockets of the open tunnels, closed by stop. */
	private final Vector sockets = new Vector();

	/** Binds 127.0.0.1:localPort and starts accepting. */
	public TunnelServer(String localPort, String host, String remotePort, boolean useSsl, TunnelStats stats)
			throws UnknownHostException, IOException {
		if (!Settings.isValidPort(localPort) || !Settings.isValidPort(remotePort)) {
			throw new IOException("invalid port: " + localPort + ", " + remotePort);
		}
		this.host = host;
		this.remotePort = Integer.parseInt(remotePort.trim());
		this.useSsl = useSsl;
		this.stats = stats;
		serverSocket = new ServerSocket(Integer.parseInt(localPort.trim()), 50, InetAddress.getByName("127.0.0.1"));
		thread = new Thread(this, "Tunnel Server " + localPort);
		thread.setDaemon(true);
		thread.start();
	}

	public boolean isAlive() {
		return thread.isAlive() && !serverSocket.isClosed();
	}

	/**
	 * Closes the listening socket and every tunnel it opened. The port is free again only once
	 * the accepting thread has left accept, so that is waited for: a restart binds it at once.
	 */
	public void stop() {
		close(serverSocket);
		try {
			thread.join(2000);
		} catch (InterruptedException e) {
		}
		synchronized (sockets) {
			for (int i = 0; i < sockets.size(); i++) {
				close((Closeable) sockets.elementAt(i));
			}
		}
	}

	public void run() {
		try {
			while (true) {
				final Socket local = serverSocket.accept();
				Thread tunnel = new Thread("Tunnel " + host + ":" + remotePort) {
					public void run() {
						carry(local);
					}
				};
				tunnel.setDaemon(true);
				tunnel.start();
			}
		} catch (IOException e) {
			// the socket was closed by stop
		}
	}

	/** Runs one tunnel: local bytes go to the relay on this thread, the relay's on another. */
	void carry(final Socket local) {
		Socket link = null;
		sockets.addElement(local);
		stats.addTunnels(1);
		try {
			link = connectRelay();
			sockets.addElement(link);
			final int chunkSize = Settings.getBufferSizeKb() * 1024;
			DataOutputStream header = new DataOutputStream(new BufferedOutputStream(link.getOutputStream()));
			header.writeUTF(host);
			header.writeInt(remotePort);
			header.writeBoolean(useSsl);
			header.writeBoolean(host.equals("127.0.0.1") || host.equals("localhost"));
			header.writeInt(Settings.getJpegQuality());
			header.writeInt(Settings.getGifQuality());
			header.writeInt(chunkSize);
			header.flush();
			final Socket relay = link;
			Thread down = new Thread("Tunnel " + host + ":" + remotePort + " in") {
				public void run() {
					try {
						receiveFrames(relay.getInputStream(), local.getOutputStream(), chunkSize, stats);
					} catch (IOException e) {
					}
					close(local);
					close(relay);
				}
			};
			down.setDaemon(true);
			down.start();
			sendFrames(local.getInputStream(), link.getOutputStream(), chunkSize, stats);
		} catch (IOException e) {
			if (link == null) System.out.println("relay " + Settings.relayAddress + ": " + e.getMessage());
		} finally {
			close(local);
			close(link);
			sockets.removeElement(local);
			sockets.removeElement(link);
			stats.addTunnels(-1);
		}
	}

	/** Opens the link to the relay, through the parent proxy with CONNECT when one is set. */
	static Socket connectRelay() throws IOException {
		String relay = Settings.relayAddress;
		if (Settings.getProxyHost().length() == 0) {
			int colon = relay.lastIndexOf(':');
			return new Socket(relay.substring(0, colon), Integer.parseInt(relay.substring(colon + 1)));
		}
		Socket socket = new Socket(Settings.getProxyHost(), Settings.getProxyPort());
		OutputStream out = socket.getOutputStream();
		out.write(("CONNECT " + relay + " HTTP/1.0\r\nHost: " + relay + "\r\n\r\n").getBytes("ISO-8859-1"));
		out.flush();
		// The reply is read a byte at a time so that nothing past its blank line is taken.
		InputStream in = socket.getInputStream();
		StringBuffer reply = new StringBuffer();
		int b;
		while (reply.indexOf("\r\n\r\n") < 0 && (b = in.read()) != -1) {
			reply.append((char) b);
		}
		if (!reply.toString().matches("HTTP/1\\.[01] 200[\\s\\S]*\r\n\r\n")) {
			socket.close();
			throw new IOException("parent proxy refused: " + reply.toString().trim());
		}
		return socket;
	}

	/** Reads plain bytes in chunks of chunkSize, codes each and writes it as a frame. */
	public static void sendFrames(InputStream plain, OutputStream link, int chunkSize, TunnelStats counts)
			throws IOException {
		DeflateFilter filter = new DeflateFilter();
		OutputStream out = new BufferedOutputStream(link, chunkSize + 8);
		byte[] buffer = new byte[chunkSize + 1];
		int n;
		while ((n = plain.read(buffer, 1, chunkSize)) > 0) {
			buffer[0] = '1';
			Frame frame = filter.process(new ChunkBuffer(buffer, n + 1), chunkSize + 1);
			out.write(ByteUtils.toBytes(frame.length));
			out.write(frame.data, frame.offset, frame.length);
			out.flush();
			counts.addOut(frame.length, n);
		}
	}

	/** Reads frames, decodes each and writes its bytes; a frame that can't be decoded is dropped. */
	public static void receiveFrames(InputStream link, OutputStream plain, int chunkSize, TunnelStats counts)
			throws IOException {
		InflateDecoder decoder = new InflateDecoder();
		DataInputStream in = new DataInputStream(link);
		byte[] frame;
		while ((frame = readFrame(in, chunkSize)) != null) {
			Frame bytes = decoder.process(new ChunkBuffer(frame, frame.length), chunkSize + 1);
			if (bytes != null) {
				plain.write(bytes.data, bytes.offset, bytes.length);
				plain.flush();
				counts.addIn(frame.length, bytes.length);
			}
		}
	}

	/** The next frame, or null at the end of the link. */
	public static byte[] readFrame(DataInputStream in, int chunkSize) throws IOException {
		byte[] length = new byte[4];
		try {
			in.readFully(length);
		} catch (EOFException e) {
			return null;
		}
		int n = ByteUtils.readInt(length, 0);
		if (n < 1 || n > chunkSize + 1) throw new IOException("bad frame length " + n);
		byte[] frame = new byte[n];
		in.readFully(frame);
		return frame;
	}

	public static void close(Closeable socket) {
		try {
			if (socket != null) socket.close();
		} catch (IOException e) {
		}
	}
}
