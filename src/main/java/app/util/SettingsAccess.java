package app.util;

/**
 * A statistics source LogUpdater reads, which also takes the log line it prints.
 */
public abstract class SettingsAccess extends TunnelStats {

	public abstract void printLogLine(String logLine);
}
