package app.util;

public class LogUpdater extends Thread {
	private SettingsAccess source = null;
	private TrafficListener listener = null;
	
	private long prevOutUncompressed = 0;
	private long prevInUncompressed = 0;
	private long prevInCompressed = 0;
	private long prevOutCompressed = 0;
	private int prevTunnels = 0;
	
	public LogUpdater(SettingsAccess source, TrafficListener listener) {
		this.source = source;
		this.listener = listener;
		this.setName("Log Updater");
	}
	

	/**
	 * Runs forever. Each pass waits 1.5 s, and an interrupt only cuts the wait short; it never
	 * ends the loop.
	 */
	public void run() {
		while (true) {
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
			}
			// 数据流量
			long inCompressed = source.getInCompressed();
			long outUncompressed = source.getOutUncompressed();
			long outCompressed = source.getOutCompressed();
			long inUncompressed = source.getInUncompressed();
			// Skips the pass only when both uncompressed counts and the open tunnels all equal last
			// pass's values; a change in a compressed count alone reports nothing.
			if (prevOutUncompressed == outUncompressed && prevInUncompressed == inUncompressed && prevTunnels == source.getOpenTunnels())
				// nothing to update
				// 如果以上值未发生改变
				continue;
			prevTunnels = source.getOpenTunnels();
			if (Settings.logLevel == 2) {
				String logLine = Settings.formatStats(prevOutUncompressed, prevInCompressed, prevInUncompressed, prevOutCompressed, outUncompressed, inCompressed, outCompressed, inUncompressed, prevTunnels);
				source.printLogLine(logLine);
			}
			// only updating frontend...
			listener.reportTraffic(outCompressed, outUncompressed, inCompressed, inUncompressed, prevTunnels);
			// Stored after reporting so the next formatStats call gets this pass's values as its
			// previous ones.
			prevOutUncompressed = outUncompressed;
			prevInUncompressed = inUncompressed;
			prevInCompressed = inCompressed;
			prevOutCompressed = outCompressed;
		}
	}
}
