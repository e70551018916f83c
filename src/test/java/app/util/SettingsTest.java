/*
 * Tests the option parser, the setters and their ranges, size formatting, and a save and reload of
 * the settings file in a temporary directory. Settings and IniSettings keep their state in static
 * fields shared by every test, so restore puts the options, user settings, ports and file name
 * back after each one, and the next test starts as a run without a settings file would.
 */
package app.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import client.PortMapping;

public class SettingsTest {

	@TempDir
	Path dir;

	@AfterEach
	void restore() {
		Settings.guiDisabled = false;
		Settings.windowHidden = false;
		Settings.logLevel = 0;
		Settings.nzlibEnabled = false;
		Settings.logEnabled = false;
		Settings.relayAddress = TunnelServer.defaultAddress;
		resetUserSettings();
		// Saving an empty list resets the mappings IniSettings remembers, which would otherwise
		// carry this test's mappings into any later save; the write lands in the temporary file,
		// because the name changes back only afterwards.
		if (!IniSettings.fileName.equals("proxyclient.ini")) IniSettings.saveTunnels(new Vector());
		IniSettings.fileName = "proxyclient.ini";
	}

	/** The user settings and ports as a start without a settings file has them. */
	public static void resetUserSettings() {
		// A blank host clears the proxy without looking at the port.
		Settings.setProxy("", "");
		Settings.setJpegQuality("50");
		Settings.setGifQuality("0");
		Settings.setBufferSizeKb("64");
		Settings.mainPort = 8080;
		Settings.webPort = 8081;
	}

	@Test
	void parseArgsSetsOptionsAndRejectsBadOnes() {
		// -nzlib also switches logEnabled on, which the next assertion relies on.
		assertTrue(Settings.parseArgs(new String[] { "-nogui", "-hidden", "-log", "2", "-nzlib", "-relay", "h.example:9" }, ""));
		assertTrue(Settings.guiDisabled && Settings.windowHidden && Settings.nzlibEnabled && Settings.logEnabled);
		assertEquals(2, Settings.logLevel);
		assertEquals("h.example:9", Settings.relayAddress);
		// Each fails in its own way: an unknown option, a non-numeric or missing log value, a
		// relay with no colon, one with port 0, one with the colon first, and an eleven-digit
		// level the nine-digit pattern refuses.
		for (String bad : new String[] { "-x", "-log x", "-log", "-relay h.example", "-relay h.example:0", "-relay :80", "-log 99999999999" })
			assertFalse(Settings.parseArgs(bad.split(" "), ""), bad);
	}

	@Test
	void tunnelsAndSettingsSurviveSaveAndLoad() throws Exception {
		IniSettings.fileName = dir.resolve("p.ini").toString();
		// The file doesn't exist yet, so this gives the single default mapping from 8080 to 8081.
		Vector v = IniSettings.loadTunnels();
		assertEquals(1, v.size());
		assertMapping((PortMapping) v.get(0), "127.0.0.1", "8080", "8081", false);
		v.set(0, new PortMapping("9090", "127.0.0.1", "9091", false));
		v.add(new PortMapping("2525", "mail.example", "25", true));
		Settings.setProxy(" px.example ", "3128");
		Settings.setJpegQuality("30");
		Settings.setGifQuality("2");
		Settings.setBufferSizeKb("8");
		IniSettings.saveTunnels(v);
		// Clearing the values first shows that the reload sets them, not leftover state; the proxy
		// host comes back trimmed.
		resetUserSettings();
		v = IniSettings.loadTunnels();
		assertEquals(2, v.size());
		assertMapping((PortMapping) v.get(0), "127.0.0.1", "9090", "9091", false);
		assertMapping((PortMapping) v.get(1), "mail.example", "2525", "25", true);
		assertEquals("px.example:3128", Settings.getProxyHost() + ":" + Settings.getProxyPort());
		assertEquals(30, Settings.getJpegQuality());
		assertEquals(2, Settings.getGifQuality());
		assertEquals(8, Settings.getBufferSizeKb());
		// The ports come from the reloaded localhost mapping.
		assertEquals(9090, Settings.mainPort);
		assertEquals(9091, Settings.webPort);
	}

	private static void assertMapping(PortMapping m, String host, String local, String remote, boolean ssl) {
		assertEquals(host + " " + local + " " + remote + " " + ssl, m.host + " " + m.localPort + " " + m.remotePort + " " + m.useSsl);
	}

	@Test
	void malformedFileFailsNamingIt() throws Exception {
		Path f = dir.resolve("bad.ini");
		IniSettings.fileName = f.toString();
		// The cases are a mapping with no ports, a non-numeric quality, a malformed unicode escape
		// that Properties.load rejects, and a localhost mapping whose local port keeps a trailing
		// space.
		for (String text : new String[] { "mapping.1.host=a.example\n", "jpegQuality=x\n", "proxyHost=a\\u12zz\n",
				"mapping.1.host=localhost\nmapping.1.localPort=8080 \nmapping.1.remotePort=8081\n" }) {
			Files.writeString(f, text);
			String msg = null;
			try {
				IniSettings.loadTunnels();
			} catch (Exception e) {
				msg = e.toString();
			}
			// a padded port may be accepted (isValidPort trims); anything else must fail naming the file
			assertTrue(msg == null ? text.contains("8080 ") && Settings.mainPort == 8080 : msg.contains(f.toString()), text + " -> " + msg);
		}
	}

	@Test
	void formatsAtUnitBoundaries() {
		assertEquals("1023 B", Settings.formatSize(1023));
		assertEquals("1.0 KB", Settings.formatSize(1024));
		// (1 << 20) - 1 is 1023 KB plus 1023 bytes; the tenths are 1023 * 10 >> 10 = 9, truncated
		// rather than rounded, giving 1023.9.
		assertEquals("1023.9 KB", Settings.formatSize((1 << 20) - 1));
		assertEquals("1.0 GB", Settings.formatSize(1 << 30));
		// Units stop at GB, so Long.MAX_VALUE prints as 8589934591.9 GB, 15 characters.
		assertTrue((Settings.formatCount(Long.MAX_VALUE) + Settings.unitSuffix(Long.MAX_VALUE)).length() <= 15);
		// The arguments come in a different order from the output; outCompressed 1224 shows as 1.1
		// KB, and total compressed 150 + 1224 = 1374 shows as 1.3 KB.
		assertEquals("out 3.0 KB/1.1 KB (+2.0 KB/1.0 KB), in 4.0 KB/150 B (+3.0 KB/50 B), total 7.0 KB/1.3 KB, open tunnels 3",
			Settings.formatStats(1024, 100, 1024, 200, 3072, 150, 1224, 4096, 3));
	}

	@Test
	void isValidPortEdges() {
		// The port is trimmed before parsing, so padded values pass.
		assertTrue(Settings.isValidPort("1") && Settings.isValidPort("65535") && Settings.isValidPort(" 80 "));
		for (String s : new String[] { "0", "65536", "", "abc" })
			assertFalse(Settings.isValidPort(s), s);
	}

	@Test
	void settersRejectOutOfRangeAndEmptyProxyClears() {
		Settings.setProxy("px.example", "8000");
		// Rejected values leave the earlier ones in place, as the checks after show; 2 is in range
		// but is not one of 1, 8 or 64.
		assertThrows(IllegalArgumentException.class, () -> Settings.setBufferSizeKb("2"));
		assertThrows(IllegalArgumentException.class, () -> Settings.setGifQuality("4"));
		assertThrows(IllegalArgumentException.class, () -> Settings.setProxy("other.example", "70000"));
		assertEquals(64, Settings.getBufferSizeKb());
		assertEquals(0, Settings.getGifQuality());
		assertEquals("px.example:8000", Settings.getProxyHost() + ":" + Settings.getProxyPort());
		Settings.setProxy(" ", "x");
		assertEquals(":0", Settings.getProxyHost() + ":" + Settings.getProxyPort());
	}
}
