/*
 * Stand-in for the zlib port's inflate state, doing its work with java.util.zip.Inflater.
 */
package syncjzlib;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class Inflate {

	private Inflater inflater;

	int init(ZStream z) {
		inflater = new Inflater();
		return ZStream.Z_OK;
	}

	/** Starts a new stream: the inflater and the stream's totals begin again. */
	public int inflateReset(ZStream z) {
		if (inflater == null) return ZStream.Z_STREAM_ERROR;
		inflater.reset();
		z.total_in = 0;
		z.total_out = 0;
		return ZStream.Z_OK;
	}

	int inflate(ZStream z) {
		long read = inflater.getBytesRead();
		inflater.setInput(z.next_in, z.next_in_index, z.avail_in);
		int out = 0;
		try {
			while (z.avail_out - out > 0 && !inflater.finished()) {
				int n = inflater.inflate(z.next_out, z.next_out_index + out, z.avail_out - out);
				if (n == 0) break;
				out += n;
			}
		} catch (DataFormatException e) {
			return ZStream.Z_DATA_ERROR;
		}
		z.advance((int) (inflater.getBytesRead() - read), out);
		return inflater.finished() ? ZStream.Z_STREAM_END : ZStream.Z_OK;
	}
}
