package client;

/**
 * The type of WebInterface's listener.
 */
public interface StatusSink {
}
