/*
 * Contract shared by the chunk encoder and decoder: process chunks, set mode, reset.
 */
package codec;

import app.util.Frame;

public interface Codec {
	public Frame process(ChunkBuffer chunk, int negotiatedSize);
	public void setMode(int newMode);
	public void reset();
}
