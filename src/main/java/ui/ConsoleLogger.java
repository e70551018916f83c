package ui;

import app.util.SettingsAccess;

/**
 * Statistics source that prints the log lines it is given on the console.
 */
public class ConsoleLogger extends SettingsAccess {

	public void printLogLine(String logLine) {
		System.out.println(logLine);
	}
}
