package app.util;

import java.util.Vector;

/**
 * Options, platform flags, ports and the user settings, with the formats the views use.
 */
public class Settings {

	/** The tag of a frame whose bytes follow as they are; keyword 0 of both dictionaries. */
	public static final String PLAIN_FRAME_TAG = "5";

	public static final String usageText =
		"usage: java solmetia.ClientForm [-nogui] [-hidden] [-log N] [-nzlib] [-relay host:port]\n"
		+ "  -nogui            run without a window; manage it from the web interface\n"
		+ "  -hidden           keep the window hidden\n"
		+ "  -log N            log level; 2 prints a stats line, over 2 codec timings too\n"
		+ "  -nzlib            compress through the native zlib engine\n"
		+ "  -relay host:port  the relay server (default " + TunnelServer.defaultAddress + ")";

	public static boolean guiDisabled = false;
	public static boolean windowHidden = false;
	public static int logLevel = 0;
	public static boolean logEnabled = false;
	public static boolean nzlibEnabled = false;
	public static String relayAddress = TunnelServer.defaultAddress;

	private static final String osName = System.getProperty("os.name", "");
	public static final boolean isMacOsX = osName.startsWith("Mac OS X");
	public static final boolean isWindows = osName.startsWith("Windows");
	public static final boolean isNotMacOs = !osName.startsWith("Mac");
	/** A small-device Java platform (Java ME) names its configuration; a desktop JVM doesn't. */
	public static final boolean isLimitedPlatform = System.getProperty("microedition.configuration") != null;

	/** The browser's proxy port and the web interface's, from the localhost mapping. */
	public static int mainPort = 8080;
	public static int webPort = 8081;

	/** The mappings of the Swing client. */
	public static Vector portMappings = null;

	private static String proxyHost = "";
	private static int proxyPort = 0;
	private static int jpegQuality = 50;
	private static int gifQuality = 0;
	private static int bufferSizeKb = 64;

	private static final String[] UNITS = { " B", " KB", " MB", " GB" };

	/** Reads the options; prints usage and returns false on an unknown option or a bad value. */
	public static boolean parseArgs(String[] args, String usage) {
		for (int i = 0; i < args.length; i++) {
			String value = i + 1 < args.length ? args[i + 1] : "";
			if (args[i].equals("-nogui")) {
				guiDisabled = true;
			} else if (args[i].equals("-hidden")) {
				windowHidden = true;
			} else if (args[i].equals("-nzlib")) {
				nzlibEnabled = true;
				logEnabled = true;
			} else if (args[i].equals("-log") && value.matches("[0-9]{1,9}")) {
				logLevel = Integer.parseInt(value);
				i++;
			} else if (args[i].equals("-relay") && value.indexOf(':') > 0
					&& isValidPort(value.substring(value.lastIndexOf(':') + 1))) {
				relayAddress = value;
				i++;
			} else {
				System.out.println(usage);
				return false;
			}
		}
		return true;
	}

	public static boolean hasFreeMemory() {
		return Runtime.getRuntime().freeMemory() > 2 * 1024 * bufferSizeKb;
	}

	public static boolean isValidPort(String s) {
		try {
			int port = Integer.parseInt(s.trim());
			return port >= 1 && port <= 65535;
		} catch (Exception e) {
			return false;
		}
	}

	public static String getProxyHost() {
		return proxyHost;
	}

	/** 0 when no parent proxy is set. */
	public static int getProxyPort() {
		return proxyPort;
	}

	/** An empty address clears the parent proxy. */
	public static void setProxy(String host, String port) {
		if (host.trim().length() == 0) {
			proxyHost = "";
			proxyPort = 0;
			return;
		}
		if (!isValidPort(port)) throw new IllegalArgumentException("invalid proxy port: " + port);
		proxyHost = host.trim();
		proxyPort = Integer.parseInt(port.trim());
	}

	/** JPEG quality in %. */
	public static int getJpegQuality() {
		return jpegQuality;
	}

	public static void setJpegQuality(String s) {
		jpegQuality = parse(s, 0, 100, "JPEG quality");
	}

	/** GIF quality: 0 original, 1 good, 2 medium, 3 low. */
	public static int getGifQuality() {
		return gifQuality;
	}

	public static void setGifQuality(String s) {
		gifQuality = parse(s, 0, 3, "GIF quality");
	}

	/** The chunk size in KB: 64, 8 or 1 for high, medium or low memory usage. */
	public static int getBufferSizeKb() {
		return bufferSizeKb;
	}

	public static void setBufferSizeKb(String s) {
		int kb = parse(s, 1, 64, "memory usage");
		if (kb != 1 && kb != 8 && kb != 64) throw new IllegalArgumentException("invalid memory usage: " + s);
		bufferSizeKb = kb;
	}

	private static int parse(String s, int min, int max, String name) {
		int value = Integer.parseInt(s.trim());
		if (value < min || value > max) throw new IllegalArgumentException("invalid " + name + ": " + s);
		return value;
	}

	/** Index into UNITS: bytes under 1 KB, then KB, MB and GB. */
	private static int unitOf(long n) {
		int unit = 0;
		while (unit < UNITS.length - 1 && n >= 1L << (10 * (unit + 1))) unit++;
		return unit;
	}

	/** The count in its unit, one decimal from KB on; unitSuffix gives the unit. */
	public static String formatCount(long n) {
		int unit = unitOf(n);
		if (unit == 0) return String.valueOf(n);
		long whole = n >> (10 * unit);
		long tenths = ((n - (whole << (10 * unit))) * 10) >> (10 * unit);
		return whole + "." + tenths;
	}

	public static String unitSuffix(long n) {
		return UNITS[unitOf(n)];
	}

	public static String formatSize(long n) {
		return formatCount(n) + unitSuffix(n);
	}

	/** The log line: each count uncompressed/compressed, with the change since the last line. */
	public static String formatStats(long prevOutUncompressed, long prevInCompressed, long prevInUncompressed,
			long prevOutCompressed, long outUncompressed, long inCompressed, long outCompressed,
			long inUncompressed, int tunnels) {
		return "out " + formatSize(outUncompressed) + "/" + formatSize(outCompressed)
			+ " (+" + formatSize(outUncompressed - prevOutUncompressed) + "/" + formatSize(outCompressed - prevOutCompressed) + ")"
			+ ", in " + formatSize(inUncompressed) + "/" + formatSize(inCompressed)
			+ " (+" + formatSize(inUncompressed - prevInUncompressed) + "/" + formatSize(inCompressed - prevInCompressed) + ")"
			+ ", total " + formatSize(outUncompressed + inUncompressed) + "/" + formatSize(outCompressed + inCompressed)
			+ ", open tunnels " + tunnels;
	}
}
