package app.util;

/**
 * Takes the counts LogUpdater reports on each pass.
 */
public interface TrafficListener {
	public void reportTraffic(long outCompressed, long outUncompressed, long inCompressed, long inUncompressed, int connections);
}
