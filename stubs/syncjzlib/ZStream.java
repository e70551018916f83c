/*
 * Stand-in for the zlib port the codec was written against: only the members DeflateFilter and
 * InflateDecoder call, handing the work on to java.util.zip. Return codes are zlib's.
 */
package syncjzlib;

public class ZStream {

	public static final int Z_OK = 0;
	public static final int Z_STREAM_END = 1;
	public static final int Z_STREAM_ERROR = -2;
	public static final int Z_DATA_ERROR = -3;
	public static final int Z_FINISH = 4;

	public byte[] next_in;
	public int next_in_index;
	public int avail_in;
	public byte[] next_out;
	public int next_out_index;
	public int avail_out;
	public long total_in;
	public long total_out;

	Deflate dstate;
	Inflate istate;

	/** Binds d to this stream at the given level; nowrap drops the zlib header and checksum. */
	public int deflateInit(int level, Deflate d, int strategy, boolean nowrap) {
		dstate = d;
		return d.init(this, level, strategy, nowrap);
	}

	public int inflateInit(Inflate i) {
		istate = i;
		return i.init(this);
	}

	/** Z_STREAM_END once the stream is finished (flush Z_FINISH), Z_OK while output is pending. */
	public int deflate(int flush) {
		return dstate == null ? Z_STREAM_ERROR : dstate.deflate(this, flush);
	}

	/** Z_STREAM_END at the end of the stream, Z_OK while more is to come, Z_DATA_ERROR on bad data. */
	public int inflate(int flush) {
		return istate == null ? Z_STREAM_ERROR : istate.inflate(this);
	}

	/** Moves the counters on after a call consumed in bytes and produced out bytes. */
	void advance(int in, int out) {
		next_in_index += in;
		avail_in -= in;
		total_in += in;
		next_out_index += out;
		avail_out -= out;
		total_out += out;
	}
}
