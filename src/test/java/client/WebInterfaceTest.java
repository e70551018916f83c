package client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.*;
import java.nio.file.*;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import app.util.*;
import relay.RelayServer;

class WebInterfaceTest {
	@TempDir
	Path dir;
	ServerSocket relay, echo;
	WebInterface web;
	Thread server;
	/**
	 * Written by the server thread and read only after join.
	 */
	Exception failure;

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@BeforeEach
	void start() throws Exception {
		IniSettings.fileName = dir.resolve("t.ini").toString();
		// Free ports are chosen before WebInterface is built or served.
		Settings.webPort = freePort();
		Settings.mainPort = freePort();
		relay = RelayServer.listen(0);
		Settings.relayAddress = "127.0.0.1:" + relay.getLocalPort();
		// 127.0.0.2: a loopback host the relay treats as a plain target, not as the HTTP proxy
		echo = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.2"));
		new Thread(() -> {
			try {
				while (true) {
					Socket s = echo.accept();
					new Thread(() -> {
						try (s) {
							// Echoes each connection's bytes until the client ends, so a mapping
							// to this port returns exactly what it was sent.
							s.getInputStream().transferTo(s.getOutputStream());
						} catch (IOException e) {
						}
					}).start();
				}
			} catch (IOException e) {
			}
		}).start();
		web = new WebInterface(IniSettings.loadTunnels(), new ui.ConsoleLogger());
		// Each loaded mapping counts into statsSource, which the stats pages read.
		for (Object pm : web.tunnels) ((PortMapping) pm).start(web.statsSource);
		server = new Thread(() -> {
			try {
				// Blocks this thread; the shutdown test checks that it returns after the shutdown
				// page.
				web.serve();
			} catch (Exception e) {
				failure = e;
			}
		});
		server.start();
	}

	@AfterEach
	void stop() throws Exception {
		web.stop();
		// Bounded at 2 s so a server that will not stop cannot hang the suite.
		server.join(2000);
		for (Object pm : web.tunnels) ((PortMapping) pm).stop();
		relay.close();
		echo.close();
		IniSettings.fileName = "proxyclient.ini";
		Settings.relayAddress = TunnelServer.defaultAddress;
		SettingsTest.resetUserSettings();
	}

	String send(String request) throws Exception {
		// The server thread may not be listening yet: up to 52 attempts 100 ms apart, about 5 s,
		// before the ConnectException is rethrown.
		for (int i = 0;; i++) {
			try (Socket s = new Socket("127.0.0.1", Settings.webPort)) {
				// readAllBytes needs the server to close the connection after its reply.
				s.getOutputStream().write((request + " HTTP/1.0\r\n\r\n").getBytes());
				return new String(s.getInputStream().readAllBytes());
			} catch (ConnectException e) {
				if (i > 50) throw e;
				Thread.sleep(100);
			}
		}
	}

	String ini() throws IOException {
		return Files.readString(Path.of(IniSettings.fileName));
	}

	/** Sends n bytes through the mapping, reads the echo, waits until both ways are counted. */
	void carry(int port, int n, long total) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(5000);
			s.getOutputStream().write(new byte[n]);
			assertEquals(n, s.getInputStream().readNBytes(n).length);
		}
		TunnelStats st = web.statsSource;
		// total is cumulative, so the second call passes 1500 after 1000 and then 500. Waits up to
		// 5 s and does not fail itself; the page checks do.
		for (int i = 0; i < 50 && (st.getInUncompressed() < total || st.getOutUncompressed() < total); i++) Thread.sleep(100);
	}

	/** True once the port refuses connections; a socket closed during accept() may take a moment. */
	static boolean closed(int port) throws Exception {
		// Up to 40 attempts with a 50 ms sleep after each, about 2 s.
		for (int i = 0; i < 40; i++, Thread.sleep(50)) {
			try (Socket s = new Socket("127.0.0.1", port)) {
			} catch (IOException e) {
				return true;
			}
		}
		return false;
	}

	@Test
	void statPageShowsCountsAndSinceLastRefresh() throws Exception {
		int port = freePort();
		send("GET /mapping.html?a;0;127.0.0.2;" + port + ";" + echo.getLocalPort() + "|0");
		carry(port, 1000, 1000);
		String page = send("GET /stat.html");
		assertTrue(page.startsWith("HTTP/1.0 200"), page);
		String[] parts = page.split("last refresh:");
		assertTrue(parts[0].contains("<td>1000 B ") && parts[0].contains("<td>1.9 KB "), page);
		carry(port, 500, 1500);
		// "/" serves the stats page and also resets the since-refresh counts, so the next stats
		// page shows 0 B.
		parts = send("GET /").split("last refresh:");
		assertTrue(parts[0].contains("<td>1.4 KB ") && parts[0].contains("<td>2.9 KB "), parts[0]);
		assertTrue(parts[1].contains("<td>500 B ") && parts[1].contains("<td>1000 B "), parts[1]);
		parts = send("GET /stat.html").split("last refresh:");
		assertTrue(parts[1].contains("<td>0 B ") && !parts[1].contains("<td>500 B "), parts[1]);
	}

	@Test
	void totalRatioCountsOutWhenNothingCameIn() {
		TunnelStats st = new TunnelStats();
		st.addOut(100, 1000);
		String page = new WebInterface(null, st).statsPage().toString();
		assertTrue(page.split("Total:")[1].startsWith("</td><td>100 B "), page);
		assertTrue(page.split("Total:")[1].contains("<td>90% "), page);
	}

	@Test
	void mappingPageAddsEditsAndDeletes() throws Exception {
		int first = freePort(), moved = freePort(), remote = echo.getLocalPort();
		String page = send("GET /mapping.html?a;0;127.0.0.2;" + first + ";" + remote + "|0");
		assertTrue(page.contains("\"127.0.0.2;" + first + ";" + remote + "|0|"), page);
		assertTrue(page.contains("\">\r\n127.0.0.2\r\n"), page); // listed as running
		// The new mapping is saved as entry 2, after the one loadTunnels supplies.
		assertTrue(ini().contains("mapping.2.localPort=" + first));
		page = send("GET /mapping.html?a;2;127.0.0.2;" + moved + ";" + remote + "|0");
		assertTrue(page.contains("\"127.0.0.2;" + moved + ";"), page);
		assertTrue(ini().contains("mapping.2.localPort=" + moved));
		// Traffic through the moved port shows the edited mapping restarted there; the old port
		// must then refuse.
		carry(moved, 10, 10);
		assertTrue(closed(first));
		page = send("GET /mapping.html?d;2");
		assertFalse(page.contains("127.0.0.2") || ini().contains("mapping.2"), page);
		assertTrue(closed(moved));
		page = send("GET /mapping.html?d;1");
		assertTrue(page.contains("\"127.0.0.1;") && ini().contains("mapping.1.host=127.0.0.1"), page);
		assertEquals(1, web.tunnels.size());
	}

	static String settings() {
		return Settings.getJpegQuality() + " " + Settings.getGifQuality() + " " + Settings.getBufferSizeKb();
	}

	@Test
	void webPageAppliesAndSavesSettings() throws Exception {
		// The three settings changed next are not saved, so reloading the ini brings back what the
		// page stored.
		assertTrue(send("GET /web.html?a;;;70;2;1").contains("pictqual value=70 "));
		assertEquals("70 2 8", settings());
		Settings.setJpegQuality("50");
		Settings.setGifQuality("0");
		Settings.setBufferSizeKb("64");
		IniSettings.loadTunnels();
		assertEquals("70 2 8", settings());
	}

	@Test
	void rejectsOtherPagesAndMethodsAndShutsDown() throws Exception {
		assertTrue(send("GET /index.html").startsWith("HTTP/1.0 404"));
		// The request that follows must still be answered after this empty connection.
		new Socket("127.0.0.1", Settings.webPort).close(); // a browser's unused spare connection
		assertTrue(send("POST /stat.html").startsWith("HTTP/1.0 405"));
		assertTrue(send("GET /shutdown.html").contains("bye..."));
		// After the shutdown page the server thread must end on its own and serve must not have
		// thrown.
		server.join(2000);
		assertFalse(server.isAlive());
		assertNull(failure);
	}
}
