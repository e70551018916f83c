/*
 * Loads and saves the port mappings together with the parent proxy, JPEG quality, GIF quality and
 * memory settings, using java.util.Properties with numbered mapping.N keys. loadTunnels applies
 * the user settings to Settings as it reads, and remembers the mappings it returns. saveSettings
 * writes the current Settings values plus whichever mappings were last loaded or passed to
 * saveTunnels, so a save before any load writes no mappings. All three methods are synchronized on
 * the class.
 */
package app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

import client.PortMapping;

/**
 * Keeps the port mappings and the user settings in one plain settings file in the working
 * directory.
 */
public class IniSettings {

	/**
	 * A relative name, so it resolves against the working directory; the tests point it at a
	 * temporary file.
	 */
	public static String fileName = "proxyclient.ini";

	/** The mappings last loaded or saved, which saveSettings writes with the settings. */
	private static Vector tunnels = new Vector();

	/**
	 * The mappings in the file, setting the user settings and the ports of the localhost mapping
	 * on the way. With no file, the localhost mapping alone.
	 */
	public static synchronized Vector loadTunnels() throws Exception {
		Vector result = new Vector();
		File file = new File(fileName);
		if (!file.exists()) {
			result.addElement(new PortMapping(String.valueOf(Settings.mainPort), "127.0.0.1",
				String.valueOf(Settings.webPort), false));
			tunnels = result;
			return result;
		}
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			p.load(in);
			// The setters throw on bad values, and the catch below turns that, or a read failure,
			// into a message naming the file; settings applied before the failing one stay
			// applied.
			Settings.setProxy(p.getProperty("proxyHost", ""), p.getProperty("proxyPort", "0"));
			Settings.setJpegQuality(p.getProperty("jpegQuality", String.valueOf(Settings.getJpegQuality())));
			Settings.setGifQuality(p.getProperty("gifQuality", String.valueOf(Settings.getGifQuality())));
			Settings.setBufferSizeKb(p.getProperty("memoryKb", String.valueOf(Settings.getBufferSizeKb())));
		} catch (Exception e) {
			throw new Exception("can't read " + fileName + ": " + e.getMessage());
		}
		// Keys are read from 1 upward and reading stops at the first number with no host, so a
		// file with mapping.1, mapping.2 and mapping.4 yields two mappings.
		for (int i = 1; p.getProperty("mapping." + i + ".host") != null; i++) {
			String key = "mapping." + i;
			PortMapping pm = new PortMapping(p.getProperty(key + ".localPort", ""), p.getProperty(key + ".host"),
				p.getProperty(key + ".remotePort", ""), p.getProperty(key + ".ssl", "false").equals("true"));
			if (pm.host.length() == 0 || pm.localPort.length() == 0 || pm.remotePort.length() == 0) {
				throw new Exception("can't read " + fileName + ": " + key + " needs a host, a local port and a remote port");
			}
			// A localhost mapping with valid ports sets the two ports; with several, the last one
			// read wins.
			if ((pm.host.equals("127.0.0.1") || pm.host.equals("localhost"))
					&& Settings.isValidPort(pm.localPort) && Settings.isValidPort(pm.remotePort)) {
				Settings.mainPort = Integer.parseInt(pm.localPort.trim());
				Settings.webPort = Integer.parseInt(pm.remotePort.trim());
			}
			result.addElement(pm);
		}
		tunnels = result;
		return result;
	}

	public static synchronized void saveTunnels(Vector mappings) {
		// The given Vector itself is kept, so later changes to it reach the next save.
		tunnels = mappings;
		saveSettings();
	}

	/** Writes the user settings and the mappings back to the file. */
	public static synchronized void saveSettings() {
		Properties p = new Properties();
		p.setProperty("proxyHost", Settings.getProxyHost());
		p.setProperty("proxyPort", String.valueOf(Settings.getProxyPort()));
		p.setProperty("jpegQuality", String.valueOf(Settings.getJpegQuality()));
		p.setProperty("gifQuality", String.valueOf(Settings.getGifQuality()));
		p.setProperty("memoryKb", String.valueOf(Settings.getBufferSizeKb()));
		// Numbered from 1 to match loadTunnels; only the keys set here are written, so mappings
		// beyond the current count are gone from the file.
		for (int i = 0; i < tunnels.size(); i++) {
			PortMapping pm = (PortMapping) tunnels.elementAt(i);
			String key = "mapping." + (i + 1);
			p.setProperty(key + ".host", pm.host);
			p.setProperty(key + ".localPort", pm.localPort);
			p.setProperty(key + ".remotePort", pm.remotePort);
			p.setProperty(key + ".ssl", String.valueOf(pm.useSsl));
		}
		try (OutputStream out = new FileOutputStream(fileName)) {
			p.store(out, "proxy client settings");
		} catch (Exception e) {
			// A failed write is only printed; callers see no error.
			System.out.println("can't write " + fileName + ": " + e.getMessage());
		}
	}
}
