/*
 * Exercises PortMapping end to end: each test starts mappings on free loopback ports, connects a
 * client to the local port, and checks that bytes pass through the RelayServer started once for
 * the class to a target served with one thread per connection. The static relay socket and
 * Settings.relayAddress are set before any mapping starts and are shared by all tests. The
 * per-test TunnelStats collects counts for every mapping a test starts. Each socket, server and
 * mapping is recorded so cleanUp can close them and reset the parent proxy after each test, and
 * await and assertRefused poll for effects that happen on other threads.
 */
package client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import app.util.Settings;
import app.util.TunnelServer;
import app.util.TunnelStats;
import relay.RelayServer;

/** Mappings started as the Mapping and Web tabs start them, carried through the relay stand-in. */
@Timeout(60)
class PortMappingTest {

	/** 127.0.0.1 and localhost name the HTTP proxy mapping; this names the same address plainly. */
	static final String HOST = "::ffff:127.0.0.1";
	/**
	 * ISO-8859-1 maps each byte 0–255 to exactly one char and back, so built text and head bytes
	 * read one at a time round-trip without loss.
	 */
	static final String ISO = "ISO-8859-1";
	static InetAddress loopback;
	static ServerSocket relay;
	/**
	 * One test may run several exchanges through this, so assertions compare against values read
	 * just before each exchange.
	 */
	final TunnelStats stats = new TunnelStats();
	/**
	 * A Vector because accept threads in serve add sockets while the test thread adds its own;
	 * cleanUp closing them is what ends blocked handler threads.
	 */
	final Vector<Closeable> open = new Vector<>();
	final Vector<PortMapping> mappings = new Vector<>();

	/**
	 * A socket handler that may throw; serve drops any exception and closes the socket afterward.
	 */
	interface Handler {
		void handle(Socket s) throws Exception;
	}

	@BeforeAll
	static void startRelay() throws IOException {
		loopback = InetAddress.getByName("127.0.0.1");
		// Port 0 lets the system pick a free port; the address built from it is the one the
		// mappings reach, as the parent proxy test checks.
		relay = RelayServer.listen(0);
		Settings.relayAddress = "127.0.0.1:" + relay.getLocalPort();
	}

	@AfterAll
	static void stopRelay() throws IOException {
		// Restores the default address so later test classes in the same JVM do not dial a closed
		// port.
		Settings.relayAddress = TunnelServer.defaultAddress;
		relay.close();
	}

	@AfterEach
	void cleanUp() {
		// Undoes the parent proxy that one test sets.
		Settings.setProxy("", "0");
		mappings.forEach(PortMapping::stop);
		// Each close failure is ignored so one bad socket does not leave the rest open.
		for (Closeable c : open) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

	@Test
	void carriesBinaryAndTextBothWaysAndCountsThem() throws Exception {
		byte[] binary = new byte[256];
		for (int i = 0; i < 256; i++) binary[i] = (byte) i;
		StringBuilder text = new StringBuilder();
		// Stops once the length reaches 100,000, so it overshoots by less than one line.
		for (int i = 0; text.length() < 100_000; i++) {
			text.append("line ").append(i).append(": the quick brown fox jumps over the lazy dog\r\n");
		}
		for (byte[] data : new byte[][] { binary, text.toString().getBytes(ISO) }) {
			// Baselines are read before connecting: the first pass starts from zero, the second
			// from the binary pass's totals.
			long out = stats.getOutUncompressed(), in = stats.getInUncompressed();
			long outZ = stats.getOutCompressed(), inZ = stats.getInCompressed();
			// Each pass gets its own target and mapping; reverser waits for exactly data.length
			// bytes before replying.
			Socket client = connect(map(HOST, serve(reverser(data.length)).getLocalPort(), false));
			assertArrayEquals(reverse(data), exchange(client, data));
			assertEquals(1, stats.getOpenTunnels());
			// Tunnel threads may update the counts after the client has read its reply, so wait
			// until both directions reach the payload size before checking exact equality.
			await(() -> stats.getOutUncompressed() - out >= data.length && stats.getInUncompressed() - in >= data.length);
			assertEquals(data.length, stats.getOutUncompressed() - out);
			assertEquals(data.length, stats.getInUncompressed() - in);
			// Both payloads, binary included, must raise the compressed counters in each
			// direction.
			assertTrue(stats.getOutCompressed() > outZ && stats.getInCompressed() > inZ);
			if (data != binary) {
				// Repetitive text must shrink on the wire each way; the binary payload has no such
				// check.
				assertTrue(stats.getOutCompressed() - outZ < data.length, "text out compressed");
				assertTrue(stats.getInCompressed() - inZ < data.length, "text in compressed");
			}
			client.close();
			// The next pass expects exactly one open tunnel again, so this one must be counted as
			// closed first.
			await(() -> stats.getOpenTunnels() == 0);
		}
	}

	@Test
	void httpProxyMappingForwardsRequestsAndConnect() throws Exception {
		BlockingQueue<String> requests = new LinkedBlockingQueue<>();
		String reply = "HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello";
		int web = serve(s -> {
			// The target records only its request line, which must arrive rewritten to the path
			// "/x".
			requests.add(readHead(s.getInputStream()).split("\r\n")[0]);
			s.getOutputStream().write(reply.getBytes(ISO));
		}).getLocalPort();
		// Nothing listens on port 80 here; each request names its own target.
		PortMapping proxy = map("127.0.0.1", 80, false);
		Socket client = connect(proxy);
		String authority = "127.0.0.1:" + web;
		send(client, "GET http://" + authority + "/x HTTP/1.1\r\nHost: " + authority + "\r\n\r\n");
		// readAllBytes returns only at end of stream, so the tunnel must also close after the
		// single reply, or the 10 s read timeout fails the test.
		assertEquals(reply, new String(client.getInputStream().readAllBytes(), ISO));
		assertEquals("GET /x HTTP/1.1", requests.poll(10, TimeUnit.SECONDS));

		byte[] data = "bytes after CONNECT".getBytes(ISO);
		authority = "127.0.0.1:" + serve(reverser(data.length)).getLocalPort();
		// A new client, since the first connection was read to its end.
		client = connect(proxy);
		send(client, "CONNECT " + authority + " HTTP/1.1\r\nHost: " + authority + "\r\n\r\n");
		// Accepts HTTP/1.0 or 1.1 with status 200; readHead stops right after the blank line,
		// leaving later bytes for exchange.
		assertTrue(readHead(client.getInputStream()).matches("HTTP/1\\.[01] 200 [\\s\\S]*"));
		assertArrayEquals(reverse(data), exchange(client, data));
	}

	@Test
	void parentProxyCarriesTheRelayLinkAndItsRefusalEndsTheTunnel() throws Exception {
		BlockingQueue<String> connects = new LinkedBlockingQueue<>();
		int parent = serve(s -> {
			String head = readHead(s.getInputStream());
			connects.add(head.split("\r\n")[0]);
			String[] target = head.split(" ")[1].split(":");
			Socket t = new Socket(target[0], Integer.parseInt(target[1]));
			s.getOutputStream().write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes(ISO));
			// One daemon pipes target to client while this handler thread pipes client to target;
			// either copy ending closes both sockets.
			daemon(() -> pipe(t, s));
			pipe(s, t);
		}).getLocalPort();
		Settings.setProxy("127.0.0.1", "" + parent);
		byte[] data = "through the parent proxy".getBytes(ISO);
		PortMapping m = map(HOST, serve(reverser(data.length)).getLocalPort(), false);
		assertArrayEquals(reverse(data), exchange(connect(m), data));
		assertEquals("CONNECT 127.0.0.1:" + relay.getLocalPort() + " HTTP/1.0", connects.poll(10, TimeUnit.SECONDS));

		int refusing = serve(s -> {
			readHead(s.getInputStream());
			s.getOutputStream().write("HTTP/1.0 403 Forbidden\r\n\r\n".getBytes(ISO));
			// Drains the refused link instead of closing it, so the tunnel ends because of the
			// 403, not because the parent hung up.
			s.getInputStream().transferTo(OutputStream.nullOutputStream());
		}).getLocalPort();
		Settings.setProxy("127.0.0.1", "" + refusing);
		// The proxy change takes effect for a new connection on the already running mapping; -1
		// means the client side was closed.
		assertEquals(-1, connect(m).getInputStream().read());
	}

	@Test
	void sslMappingSpeaksTlsToTheTarget(@TempDir Path dir) throws Exception {
		String file = dir.resolve("ks.p12").toString();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
			"-keyalg", "RSA", "-alias", "t", "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1", "-keystore", file,
			"-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit", "-validity", "2")
			.redirectErrorStream(true).start();
		// Output is drained before waitFor so a full pipe cannot block keytool; exit code 0 means
		// the store was written.
		keytool.getInputStream().transferTo(System.out);
		assertEquals(0, keytool.waitFor());
		char[] password = "changeit".toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Path.of(file))) {
			store.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password);
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(store);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		// The relay takes SSLSocketFactory.getDefault(); setting the default works whenever it was made.
		SSLContext previous = SSLContext.getDefault();
		// Restored in finally so later tests get the previous default context.
		SSLContext.setDefault(tls);
		try {
			byte[] data = "a line over TLS\n".getBytes(ISO);
			// serve wraps a TLS server socket like a plain one; the handshake happens on the
			// handler's first read or write.
			ServerSocket server = tls.getServerSocketFactory().createServerSocket(0, 50, loopback);
			int port = serve(server, reverser(data.length)).getLocalPort();
			// ssl true makes the mapping speak TLS to the target while the client still sends
			// plain bytes.
			assertArrayEquals(reverse(data), exchange(connect(map(HOST, port, true)), data));
		} finally {
			SSLContext.setDefault(previous);
		}
	}

	@Test
	void busyPortFailsRestartMovesAndStopCloses() throws Exception {
		try (ServerSocket busy = new ServerSocket(0, 50, loopback)) {
			PortMapping taken = new PortMapping("" + busy.getLocalPort(), HOST, "80", false);
			// busy is still bound here; the remote side is never dialed.
			assertThrows(IOException.class, () -> taken.start(stats));
		}
		byte[] data = "moved".getBytes(ISO);
		PortMapping m = map(HOST, serve(reverser(data.length)).getLocalPort(), false);
		int first = port(m);
		m.localPort = "" + freePort();
		// start is called again on the running mapping with no stop in between.
		m.start(stats);
		assertRefused(first);
		Socket client = connect(m);
		assertArrayEquals(reverse(data), exchange(client, data));

		m.stop();
		// The listening thread is already ended when stop returns.
		assertFalse(m.tunnelServer.isAlive());
		assertRefused(port(m));
		assertEquals(-1, client.getInputStream().read(), "stop closes the open tunnels");
		await(() -> stats.getOpenTunnels() == 0);
	}

	/**
	 * Recorded before start so cleanUp stops the mapping even if start throws.
	 */
	PortMapping map(String host, int remotePort, boolean ssl) throws IOException {
		PortMapping m = new PortMapping("" + freePort(), host, "" + remotePort, ssl);
		mappings.add(m);
		m.start(stats);
		return m;
	}

	static int port(PortMapping m) {
		return Integer.parseInt(m.localPort);
	}

	Socket connect(PortMapping m) throws IOException {
		Socket s = new Socket(loopback, port(m));
		open.add(s);
		// A stalled tunnel then fails after 10 s instead of waiting for the 60 s class timeout.
		s.setSoTimeout(10_000);
		return s;
	}

	/** Polls: a port closed while its thread is in accept still takes connections for a moment. */
	static void assertRefused(int port) throws InterruptedException {
		await(() -> {
			try {
				new Socket(loopback, port).close();
				return false;
			} catch (IOException e) {
				// Only ConnectException counts as refused; any other IOException keeps polling
				// until await times out.
				return e instanceof ConnectException;
			}
		});
	}

	/**
	 * Binds port 0 to learn a free port, then releases it for the caller to bind.
	 */
	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0, 50, loopback)) {
			return s.getLocalPort();
		}
	}

	ServerSocket serve(Handler handler) throws IOException {
		return serve(new ServerSocket(0, 50, loopback), handler);
	}

	/** Handles each connection on its own thread and closes it after. */
	ServerSocket serve(ServerSocket server, Handler handler) {
		// Recorded first so cleanUp's close makes accept throw and the loop exit.
		open.add(server);
		daemon(() -> {
			try {
				while (true) {
					Socket s = server.accept();
					open.add(s);
					// One daemon thread per connection; try (s) closes the socket however the
					// handler ends.
					daemon(() -> {
						try (s) {
							handler.handle(s);
						} catch (Exception e) {
						}
					});
				}
			} catch (IOException e) {
			}
		});
		return server;
	}

	/** Reads n bytes, answers them reversed and keeps the connection until the other side ends. */
	static Handler reverser(int n) {
		return s -> {
			s.getOutputStream().write(reverse(s.getInputStream().readNBytes(n)));
			// Blocks until the peer sends more or ends, keeping the tunnel open while the test
			// checks open counts.
			s.getInputStream().read();
		};
	}

	static byte[] reverse(byte[] data) {
		byte[] r = new byte[data.length];
		for (int i = 0; i < data.length; i++) r[i] = data[data.length - 1 - i];
		return r;
	}

	static byte[] exchange(Socket s, byte[] data) throws IOException {
		s.getOutputStream().write(data);
		// readNBytes blocks until that many bytes or end of stream; a short array means the stream
		// ended early.
		return s.getInputStream().readNBytes(data.length);
	}

	static void send(Socket s, String text) throws IOException {
		s.getOutputStream().write(text.getBytes(ISO));
	}

	static String readHead(InputStream in) throws IOException {
		StringBuilder head = new StringBuilder();
		int b;
		while (head.indexOf("\r\n\r\n") < 0 && (b = in.read()) != -1) head.append((char) b);
		return head.toString();
	}

	static void pipe(Socket from, Socket to) {
		// Closing both sockets on exit also ends the pipe running the other way.
		try (from; to) {
			from.getInputStream().transferTo(to.getOutputStream());
		} catch (IOException e) {
		}
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r);
		// Daemon so threads still blocked in I/O do not keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// 10 s deadline checked every 10 ms; the failing assertion ends the test.
		long end = System.currentTimeMillis() + 10_000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting");
			Thread.sleep(10);
		}
	}
}
