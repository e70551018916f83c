/*
 * Stand-in for the relay server, which can't be had here: a small working replacement for trying
 * the client on one machine. For each link it reads the client's header, connects to the target
 * (TLS when the ssl flag is set; for the HTTP proxy mapping the host comes from the first request,
 * and CONNECT is answered), decodes the client's frames with InflateDecoder and codes the
 * target's replies with DeflateFilter. It passes pictures through as they are: the JPEG and GIF
 * quality settings are read and left unused.
 *
 * java -cp target/classes relay.RelayServer PORT
 */
package relay;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

import app.util.Frame;
import app.util.TunnelServer;
import app.util.TunnelStats;
import codec.ChunkBuffer;
import codec.InflateDecoder;

public class RelayServer {

	public static void main(String[] args) throws IOException {
		if (args.length != 1) {
			System.out.println("usage: java relay.RelayServer PORT");
			return;
		}
		ServerSocket server = listen(Integer.parseInt(args[0]));
		System.out.println("relay stand-in on 127.0.0.1:" + server.getLocalPort());
	}

	/** Accepts links on 127.0.0.1:port (0 for any free port) until the socket is closed. */
	public static ServerSocket listen(int port) throws IOException {
		final ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		new Thread("Relay " + server.getLocalPort()) {
			public void run() {
				try {
					while (true) {
						final Socket link = server.accept();
						new Thread("Relay link") {
							public void run() {
								serve(link);
							}
						}.start();
					}
				} catch (IOException e) {
				}
			}
		}.start();
		return server;
	}

	static void serve(Socket link) {
		Socket target = null;
		try {
			DataInputStream in = new DataInputStream(link.getInputStream());
			String host = in.readUTF();
			int port = in.readInt();
			boolean ssl = in.readBoolean();
			boolean httpProxy = in.readBoolean();
			in.readInt(); // JPEG quality
			in.readInt(); // GIF quality
			int chunkSize = in.readInt();
			OutputStream out = link.getOutputStream();
			TunnelStats counts = new TunnelStats();
			byte[] head = new byte[0];
			if (httpProxy) {
				String request = readHead(in, chunkSize);
				if (request == null) return;
				int end = request.indexOf("\r\n\r\n") + 4;
				String[] lines = request.substring(0, end - 4).split("\r\n");
				String[] first = lines[0].split(" ");
				if (first.length != 3) return;
				String authority = first[1];
				String path = first[1];
				if (first[1].startsWith("http://")) {
					int slash = first[1].indexOf('/', 7);
					authority = first[1].substring(7, slash < 0 ? first[1].length() : slash);
					path = slash < 0 ? "/" : first[1].substring(slash);
				} else if (!first[0].equals("CONNECT")) {
					authority = header(lines, "host");
				}
				if (authority == null) return;
				int colon = authority.lastIndexOf(':');
				boolean hasPort = colon > authority.lastIndexOf(']');
				host = hasPort ? authority.substring(0, colon) : authority;
				port = hasPort ? Integer.parseInt(authority.substring(colon + 1)) : first[0].equals("CONNECT") ? 443 : 80;
				host = host.startsWith("[") ? host.substring(1, host.length() - 1) : host;
				target = new Socket(host, port);
				String rest = request.substring(end);
				if (first[0].equals("CONNECT")) {
					byte[] reply = "HTTP/1.0 200 Connection established\r\n\r\n".getBytes("ISO-8859-1");
					TunnelServer.sendFrames(new ByteArrayInputStream(reply), out, chunkSize, counts);
				} else {
					// One request per tunnel: the target closes after its answer.
					StringBuffer rewritten = new StringBuffer(first[0] + " " + path + " " + first[2] + "\r\n");
					for (int i = 1; i < lines.length; i++) {
						String name = lines[i].toLowerCase();
						if (!name.startsWith("connection:") && !name.startsWith("proxy-connection:")) {
							rewritten.append(lines[i]).append("\r\n");
						}
					}
					rest = rewritten.append("Connection: close\r\n\r\n").append(rest).toString();
				}
				head = rest.getBytes("ISO-8859-1");
			} else {
				target = ssl ? SSLSocketFactory.getDefault().createSocket(host, port) : new Socket(host, port);
			}
			final Socket toTarget = target;
			toTarget.getOutputStream().write(head);
			new Thread("Relay link out") {
				public void run() {
					try {
						TunnelServer.receiveFrames(in, toTarget.getOutputStream(), chunkSize, counts);
					} catch (IOException e) {
					}
					TunnelServer.close(toTarget);
					TunnelServer.close(link);
				}
			}.start();
			TunnelServer.sendFrames(target.getInputStream(), out, chunkSize, counts);
		} catch (IOException e) {
			System.out.println("relay: " + e);
		} finally {
			TunnelServer.close(target);
			TunnelServer.close(link);
		}
	}

	/** Decodes frames until a whole request head has come; null when the link ends first. */
	static String readHead(DataInputStream in, int chunkSize) throws IOException {
		InflateDecoder decoder = new InflateDecoder();
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		while (request.toString("ISO-8859-1").indexOf("\r\n\r\n") < 0) {
			byte[] frame = TunnelServer.readFrame(in, chunkSize);
			if (frame == null) return null;
			Frame bytes = decoder.process(new ChunkBuffer(frame, frame.length), chunkSize + 1);
			if (bytes != null) request.write(bytes.data, bytes.offset, bytes.length);
		}
		return request.toString("ISO-8859-1");
	}

	static String header(String[] lines, String name) {
		for (int i = 1; i < lines.length; i++) {
			if (lines[i].toLowerCase().startsWith(name + ":")) return lines[i].substring(name.length() + 1).trim();
		}
		return null;
	}
}
