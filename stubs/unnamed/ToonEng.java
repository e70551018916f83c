/*
 * Stand-in for the native zlib engine: the two calls DeflateFilter and InflateDecoder make, doing
 * real zlib work (level 9, zlib stream format, as the syncjzlib path) with java.util.zip.
 * Byte 0 of a deflated block is the caller's tag. Results are byte counts, or a negative zlib code.
 */
package unnamed;

import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class ToonEng {

	static final int Z_DATA_ERROR = -3;
	static final int Z_BUF_ERROR = -5;

	/** Deflates in[0..inLength) into out[1..outLength); returns the deflated length. */
	public static int deflateWrap(int outLength, int inLength, byte[] in, byte[] out) {
		Deflater deflater = new Deflater(9);
		try {
			deflater.setInput(in, 0, inLength);
			deflater.finish();
			int n = deflater.deflate(out, 1, outLength - 1);
			return deflater.finished() ? n : Z_BUF_ERROR;
		} finally {
			deflater.end();
		}
	}

	/** Inflates in[1..inLength), after the tag byte, into out[0..outLength); returns the inflated length. */
	public static int inflateWrap(int outLength, int inLength, byte[] in, byte[] out) {
		Inflater inflater = new Inflater();
		try {
			inflater.setInput(in, 1, inLength - 1);
			int n = inflater.inflate(out, 0, outLength);
			return inflater.finished() ? n : Z_BUF_ERROR;
		} catch (DataFormatException e) {
			return Z_DATA_ERROR;
		} finally {
			inflater.end();
		}
	}
}
