/*
 * Compresses outgoing chunks in up to two stages: an HTTP or mail keyword-dictionary pass, then a
 * deflate pass, with each coded result tagged in byte 0. process passes the filter's mode to
 * encodeWithMode, which recurses from a dictionary mode or auto mode into the deflate mode. Auto
 * mode (-1) locks in the first dictionary that wins outright.
 */
package codec;

import app.util.Frame;
import app.util.Settings;
import syncjzlib.Deflate;
import syncjzlib.ZStream;

import unnamed.ToonEng;

public class DeflateFilter implements Codec {
	
	static HttpDictionary httpDict = new HttpDictionary();
	static MailDictionary mailDict = new MailDictionary();
	private byte mode = -1;
	Deflate d;
	ZStream z;
	int err;
	byte[] outBuf = null;
	
	public static byte deflateMode = '7';
	
	/**
	 * A chunk counts as binary when any of bytes 1 to 20 is below 6 as a signed byte, so values of
	 * 0x80 and up count too. Byte 0, the tag, is skipped, and chunks under 21 bytes are never
	 * binary.
	 */
	public static boolean isBinary(byte[] buffer, int len) {
		if (len < 21)
			return false;
		for (int i = 1; i < 21; i++) {
			if (buffer[i] < 6)
				return true;
		}
		return false;
	}


	public void reset() {
	}
	
	protected void finalize() throws Throwable {
		reset();
	}

	/**
	 * Each filter has its own Deflate and ZStream objects, created on first use, so filters in
	 * several tunnels can work at once.
	 */
	boolean zInitialized = false; 
	/**
	 * Returns the compressed length, which the ZStream path writes from index 1, or 0 when deflate
	 * fails, the output does not fit in next_out.length-1 bytes, or it is not smaller than the
	 * input; byte 0 is set to deflateMode only on success.
	 */
	private synchronized long deflateBlock(byte[] next_in, int avail_in,
			                                  byte[] next_out) {

		if (Settings.logEnabled && Settings.nzlibEnabled) {
			int r = ToonEng.deflateWrap(next_out.length, avail_in,next_in,next_out);
			if (r < 10) {
				System.out.println("Error Zlib = "+r);
				return 0;
			} else {
				if (avail_in < r) {
					return 0;
				} else {
					next_out[0] = deflateMode;
					return r;
				}
			}
			
		}
		if (!zInitialized) {
			d = new Deflate();
			z = new ZStream();
			// level 9: best compression
			err = z.deflateInit(9,d,0, false);
			zInitialized = true;
		}
		// Resetting before each chunk makes every chunk an independent deflate stream.
		d.deflateReset(z, 0);
		long total;
		total = z.total_out;
		z.next_in = next_in;
		z.next_in_index = 0;
		z.next_out = next_out;
		// Byte 0 is kept for the deflateMode tag, so output starts at index 1 with one byte less
		// room.
		z.next_out_index = 1;
		z.avail_in = avail_in;
		z.avail_out = next_out.length-1;
		err = z.deflate(ZStream.Z_FINISH);
		if (err != ZStream.Z_STREAM_END) {
			return 0;
		}
		// Example: 1000 input bytes deflating to 300 return 300, and the caller's frame is 301
		// bytes including the tag; an output of 1000 or more returns 0.
		total = z.total_out - total;
		if (total < avail_in) {
			next_out[0] = deflateMode;
			return total;
		}
		return 0;
	}

	private Frame encodeWithMode(ChunkBuffer input, int workingMode,
			                            int maxChunkSize) {
		
		long startT = 0;
		long endT = 0;
				
		// here's where the encoding takes place		
		switch (workingMode) {
		
		case -1:
			if (isBinary(input.data, input.position)) {
				return encodeWithMode(input, deflateMode, maxChunkSize);
			}
			else {
				ChunkBuffer httpChunk = httpDict.encode(input.data, input.position, 1);
				ChunkBuffer mailChunk = mailDict.encode(input.data, input.position, 1);
				
				// A null result becomes Integer.MAX_VALUE so it never wins; if both are null, the
				// tie branch deflates the raw input.
				int httpResult = (httpChunk != null ? httpChunk.position : Integer.MAX_VALUE);				
				int mailResult = (mailChunk != null ? mailChunk.position : Integer.MAX_VALUE);
				
				if (httpResult < mailResult) {
					if (httpResult > input.position) {
						return encodeWithMode(input, deflateMode, maxChunkSize);
					} else {
						// Storing the winner makes later chunks go straight to case '6'.
						mode = '6';
						httpChunk.data[0] = mode;
						// input is the caller's object, so its data is cleared for the caller too,
						// and that chunk must not be reused.
						input.data = null;
						input = null;
						return encodeWithMode(httpChunk, deflateMode, maxChunkSize);
					}
				} else if (httpResult > mailResult) {
					if (mailResult > input.position) {
						return encodeWithMode(input, deflateMode, maxChunkSize);
					} else {
						mode = '<';
						mailChunk.data[0] = mode;
						input.data = null;
						input = null;						
						return encodeWithMode(mailChunk, deflateMode, maxChunkSize);
					}
				} else {
					if (httpResult > input.position) {
						return encodeWithMode(input, deflateMode, maxChunkSize);
					} else {
						httpChunk.data[0] = '6';
						input.data = null;
						input = null;
						return encodeWithMode(httpChunk, deflateMode, maxChunkSize);
					}
				}				
			}
			
		case '6':
			if (isBinary(input.data, input.position)) {
				return encodeWithMode(input, deflateMode, maxChunkSize);
			}
			else {
				ChunkBuffer newChunk = httpDict.encode(input.data, input.position, 1);
				if (newChunk == null || newChunk.position >= input.position) {
					return encodeWithMode(input, deflateMode, maxChunkSize);
				} else {				
					newChunk.data[0] = '6';
					input.data = null;
					input = null;
					return encodeWithMode(newChunk, deflateMode, maxChunkSize);
				}
			}
			
		case '7':
			// Chunks under 100 bytes go out unchanged, with their existing byte 0.
			if (input.position < 100) {
				return new Frame(input.data, 0, input.position);
			} else {

				if (Settings.isLimitedPlatform 
						&& !Settings.hasFreeMemory()) {
					return new Frame(input.data, 0, input.position);  
				}

				// Sized by the first call's maxChunkSize and reused for every later deflate by
				// this filter.
				if (outBuf == null) outBuf = new byte[maxChunkSize];
				
				if (Settings.logLevel > 2) startT = System.currentTimeMillis();
				long nb = deflateBlock(input.data, input.position, outBuf);
				if (Settings.logLevel > 2) {
					endT = System.currentTimeMillis();
					System.out.println("defl: "+(endT-startT));
				}
				if (nb != 0) {

					input.data = null;
					input = null;
					
					return new Frame(outBuf, 0, (int) (1 + nb));
					
				}
				else {
					return new Frame(input.data, 0, input.position);
				}
			}

		case '<':
			if (isBinary(input.data, input.position)) {
				return encodeWithMode(input, deflateMode, maxChunkSize);
			}
			else {

				ChunkBuffer newChunk = mailDict.encode(input.data, input.position, 1);
				if (newChunk == null || newChunk.position >= input.position) {
					return encodeWithMode(input, deflateMode, maxChunkSize);
				} else {				
					newChunk.data[0] = '<';
					input.data = null;
					input = null;
					return encodeWithMode(newChunk, deflateMode, maxChunkSize);
				}
			}

		}
		// A mode that matches no case yields null.
		return null;
	}

	/** Process a single chunk of source data */
	public Frame process(ChunkBuffer data, int maxChunkSize) {	
		return encodeWithMode(data, mode, maxChunkSize);			
	}

	/** Instruct the engine to use a specific encoding mode */
	public void setMode(int newMode) {
		mode = (byte) newMode;
	}	
  
}
