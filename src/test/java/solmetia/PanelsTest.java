/*
 * Drives the Swing panels directly without showing them, firing buttons by calling actionPerformed
 * with their command string. PortMappingPanel and its form work on mappings loaded from a
 * temporary ini with a relay on a free port; WebPanel applies to Settings and the ini;
 * TrafficStatsPanel is fed once by a direct report and once by a LogUpdater thread. setUp points
 * the ini file and relay address at test values, and tearDown stops every mapping and restores
 * them.
 */
package solmetia;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.*;
import java.text.NumberFormat;
import java.util.Vector;

import javax.swing.JLabel;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import app.util.*;
import client.PortMapping;
import relay.RelayServer;

class PanelsTest {
	@TempDir
	Path dir;
	ServerSocket relay;
	/**
	 * Shared with the panel, which adds to and removes from this same vector.
	 */
	Vector mappings;

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@BeforeEach
	void setUp() throws Exception {
		IniSettings.fileName = dir.resolve("t.ini").toString();
		Settings.mainPort = freePort();
		Settings.webPort = freePort();
		relay = RelayServer.listen(0);
		Settings.relayAddress = "127.0.0.1:" + relay.getLocalPort();
		// Loaded from the empty temporary ini, this holds one mapping at index 0.
		mappings = IniSettings.loadTunnels();
	}

	@AfterEach
	void tearDown() throws IOException {
		for (Object pm : mappings) ((PortMapping) pm).stop();
		relay.close();
		IniSettings.fileName = "proxyclient.ini";
		Settings.relayAddress = TunnelServer.defaultAddress;
		SettingsTest.resetUserSettings();
	}

	String ini() throws IOException {
		return Files.readString(Path.of(IniSettings.fileName));
	}

	@Test
	void mappingPanelAddsEditsAndDeletes() throws Exception {
		PortMappingPanel panel = new PortMappingPanel(mappings);
		panel.buildUI();
		MappingFormPanel form = panel.editor;
		int first = freePort(), moved = freePort();
		// Entry 0 with Apply adds a mapping; it lands at list index 2 but vector index 1, so the
		// list has one entry before the mappings.
		panel.configList.setSelectedIndex(0);
		form.hostField.setText("127.0.0.2");
		form.localPortField.setText("" + first);
		form.remotePortField.setText("7");
		panel.actionPerformed(new ActionEvent(panel, 0, "Apply"));
		PortMapping pm = (PortMapping) mappings.get(1);
		assertSame(pm, panel.listModel.get(2));
		assertTrue(pm.tunnelServer.isAlive());
		assertTrue(ini().contains("mapping.2.localPort=" + first));
		// Kept to check that editing replaces the server thread.
		TunnelServer old = pm.tunnelServer;
		panel.configList.setSelectedIndex(2);
		form.localPortField.setText("" + moved);
		form.remotePortField.setText("9");
		panel.actionPerformed(new ActionEvent(panel, 0, "Apply"));
		assertEquals(moved + " > 127.0.0.2:9", pm.toString());
		assertFalse(old.isAlive());
		assertTrue(pm.tunnelServer.isAlive() && form.statusLabel.getText().contains("running"));
		assertTrue(ini().contains("mapping.2.localPort=" + moved) && ini().contains("mapping.2.remotePort=9"));
		form.remotePortField.setText("0");
		panel.actionPerformed(new ActionEvent(panel, 0, "Apply"));
		// A remote port of 0 is refused and the field returns to the last applied value.
		assertEquals("9", form.remotePortField.getText());
		// Deletes the still-selected entry 2: the list drops to 2, the vector to 1, its server
		// ends and the ini loses it.
		panel.actionPerformed(new ActionEvent(panel, 0, "Delete"));
		assertEquals(2, panel.listModel.size());
		assertEquals(1, mappings.size());
		assertFalse(pm.tunnelServer.isAlive() || ini().contains("mapping.2"));
		panel.configList.setSelectedIndex(1);
		// Deleting entry 1, the loaded mapping, changes neither the list nor the ini.
		panel.actionPerformed(new ActionEvent(panel, 0, "Delete"));
		assertEquals(2, panel.listModel.size());
		assertTrue(ini().contains("mapping.1.host=127.0.0.1"));
	}

	@Test
	void webPanelAppliesAndSavesAndRestoresInvalidField() throws Exception {
		WebPanel panel = new WebPanel();
		panel.proxyHostField.setText("127.0.0.1");
		panel.proxyPortField.setText("3128");
		panel.jpegQualityField.setText("30");
		panel.gifQualityBox.setSelectedIndex(3);
		panel.memoryBox.setSelectedIndex(2);
		panel.actionPerformed(new ActionEvent(panel, 0, "Apply"));
		// memoryBox index 2 yields 1 and the ini stores memoryKb=1; gifQualityBox index 3 yields
		// 3.
		assertEquals("127.0.0.1:3128 30 3 1", Settings.getProxyHost() + ":" + Settings.getProxyPort() + " "
			+ Settings.getJpegQuality() + " " + Settings.getGifQuality() + " " + Settings.getBufferSizeKb());
		String saved = ini();
		assertTrue(saved.contains("proxyPort=3128") && saved.contains("jpegQuality=30") && saved.contains("memoryKb=1"), saved);
		panel.jpegQualityField.setText("101");
		// 101 is refused: the field goes back to 30 and Settings keeps 30.
		panel.actionPerformed(new ActionEvent(panel, 0, "Apply"));
		assertEquals("30", panel.jpegQualityField.getText());
		assertEquals(30, Settings.getJpegQuality());
	}

	/**
	 * Collects each JLabel's text followed by "|" in component order; the JLabel test comes first,
	 * so labels are not searched for children.
	 */
	static String labels(Container c) {
		StringBuilder b = new StringBuilder("|");
		for (Component k : c.getComponents()) {
			b.append(k instanceof JLabel ? ((JLabel) k).getText() + "|" : k instanceof Container ? labels((Container) k) : "");
		}
		return b.toString();
	}

	/** Each count pair in its own panel: out, in, total, then the open tunnels. */
	static void assertShows(Container panel, String out, String in, String total, String open) {
		String shown = labels(panel);
		// The pipes are escaped after the pattern is built, so the labels must appear in this
		// order; (?s) lets .* cross line breaks.
		String row = "(?s).*Out Com.*|" + out + "|.*In Com.*|" + in + "|.*Total Com.*|" + total + "|.*Tunnels|" + open + "|";
		assertTrue(shown.matches(row.replace("|", "\\|")), shown);
	}

	@Test
	void statsPanelShowsReportedAndPolledCounts() throws Exception {
		TrafficStatsPanel panel = new TrafficStatsPanel();
		panel.reportTraffic(300, 1000, 200, 800, 3);
		// 300 of 1000 saves 70%, in the locale's percent format; totals are 300+200 = 500 B and
		// 1000+800 = 1800 bytes, shown as 1.7 KB.
		assertShows(panel, "300 B|1000 B|" + NumberFormat.getPercentInstance().format(0.7), "200 B|800 B", "500 B|1.7 KB", "3");
		TrafficStatsPanel polled = new TrafficStatsPanel();
		ui.ConsoleLogger source = new ui.ConsoleLogger();
		source.addOut(100, 400);
		source.addIn(50, 200);
		source.addTunnels(2);
		// LogUpdater copies the logger's counts into the panel on its own thread; the loop waits
		// up to 4 s for the tunnel count to show.
		LogUpdater updater = new LogUpdater(source, polled);
		updater.setDaemon(true);
		updater.start();
		for (int i = 0; i < 40 && !labels(polled).contains("Tunnels|2|"); i++) Thread.sleep(100);
		assertShows(polled, "100 B|400 B", "50 B|200 B", "150 B|600 B", "2");
	}
}
