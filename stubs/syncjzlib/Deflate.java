/*
 * Stand-in for the zlib port's deflate state, doing its work with java.util.zip.Deflater.
 */
package syncjzlib;

import java.util.zip.Deflater;

public class Deflate {

	private Deflater deflater;

	int init(ZStream z, int level, int strategy, boolean nowrap) {
		deflater = new Deflater(level, nowrap);
		deflater.setStrategy(strategy);
		return ZStream.Z_OK;
	}

	/** Starts a new stream: the deflater and the stream's totals begin again. */
	public int deflateReset(ZStream z, int strategy) {
		if (deflater == null) return ZStream.Z_STREAM_ERROR;
		deflater.reset();
		deflater.setStrategy(strategy);
		z.total_in = 0;
		z.total_out = 0;
		return ZStream.Z_OK;
	}

	int deflate(ZStream z, int flush) {
		long read = deflater.getBytesRead();
		deflater.setInput(z.next_in, z.next_in_index, z.avail_in);
		if (flush == ZStream.Z_FINISH) deflater.finish();
		int out = 0;
		while (z.avail_out - out > 0 && !deflater.finished()) {
			int n = deflater.deflate(z.next_out, z.next_out_index + out, z.avail_out - out);
			if (n == 0) break;
			out += n;
		}
		z.advance((int) (deflater.getBytesRead() - read), out);
		return deflater.finished() ? ZStream.Z_STREAM_END : ZStream.Z_OK;
	}
}
