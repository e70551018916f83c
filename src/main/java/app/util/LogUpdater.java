package app.util;

public class LogUpdater extends Thread {
	private SettingsAccess source = null;
	private TrafficListener logger = null;
	
	private long prevRxBytes = 0;
	private long prevTxBytes = 0;
	private long prevRxRate = 0;
	private long prevTxRate = 0;
	private int prevState = 0;
	
	public LogUpdater(SettingsAccess source, TrafficListener logger) {
		this.source = source;
		this.logger = logger;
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
			long rxBytes = source.getTotalBytes();
			long rxRate = source.getTimeout();
			long txBytes = source.getBytesSent();
			long txRate = source.getStartTime();
			// Skips the pass only when getTimeout(), getStartTime() and getMode() all equal last
			// pass's values; a change in getTotalBytes() or getBytesSent() alone reports nothing.
			if (prevRxBytes == rxRate && prevTxBytes == txRate && prevState == source.getMode())
				// nothing to update
				// 如果以上值未发生改变
				continue;
			prevState = source.getMode();
			if (Settings.logLevel == 2) {
				String log_line_text = Settings.formatStats(prevRxBytes, prevRxRate, prevTxBytes, prevTxRate, rxRate, rxBytes, txBytes, txRate, prevState);
				source.setProxyHost(log_line_text);
			}
			// only updating frontend...
			logger.reportTraffic(txBytes, rxRate, rxBytes, txRate, prevState);
			// Stored after reporting so the next formatStats call gets this pass's values as its
			// previous ones.
			prevRxBytes = rxRate;
			prevTxBytes = txRate;
			prevRxRate = rxBytes;
			prevTxRate = txBytes;
		}
	}
}
