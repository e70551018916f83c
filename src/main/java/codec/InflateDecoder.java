/*
 * Reverses DeflateFilter one layer per call, chosen by the tag in byte 0: '7' inflates, '6' and
 * '<' expand HTTP or mail dictionary codes, and '1' and '5' return the bytes after the tag. Each
 * layer's result is fed back into process, so a deflated HTTP-coded chunk goes through '7', then
 * '6', then a plain tag.
 */
package codec;

import app.util.Frame;
import app.util.Settings;
import syncjzlib.Inflate;
import syncjzlib.ZStream;

import unnamed.ToonEng;

public class InflateDecoder implements Codec {

	static HttpDictionary httpDict = new HttpDictionary();
	static MailDictionary mailDict = new MailDictionary();
	
	Inflate i;
	ZStream z;
	
	int nb;
	byte[] outBuf = null;
	
	synchronized int inflateBlock(ChunkBuffer chunk, int size) {

		int r;
		if (Settings.logEnabled && Settings.nzlibEnabled) {
			r = ToonEng.inflateWrap(size, chunk.position, chunk.data, outBuf);
			nb = r;
			if (r < 10) {
				System.out
						.println("Error Zlib = " + r);
				return r;
			}
			return 1;
		}

		if (!zInitialized) {
			i = new Inflate();
			z = new ZStream();
			r = z.inflateInit(i);
			if (r != ZStream.Z_OK) {
				System.out.println("TInflator init failed...");
				System.exit(1);
			}
			zInitialized = true;
		}
		z.next_in = chunk.data;
		// Byte 0 is the tag, so inflation starts at index 1 with one byte less input.
		z.next_in_index = 1;
		z.next_out = outBuf;
		z.next_out_index = 0;
		z.avail_in = chunk.position - 1;
		z.avail_out = outBuf.length;
		// The reset per chunk matches the encoder's per-chunk deflateReset.
		r = i.inflateReset(z);
		if (r != ZStream.Z_OK)
			return r;
		// 0 = no flush
		r = z.inflate(0);		
		nb = (int)z.total_out;
		
		return r;
	}

	boolean zInitialized = false;
	public Frame process(ChunkBuffer chunk, int size) {

		if (chunk == null) return null;

		if (chunk.position == 0) return null;
		
		ChunkBuffer newChunk = null;
		
		switch (chunk.data[0]) {
		
		case '1':
			return new Frame(chunk.data, 1, chunk.position - 1);
		
		case '5':
			return new Frame(chunk.data, 1, chunk.position - 1);
			
		case '6':
			newChunk = httpDict.encodeRange(chunk.data, 1, chunk.position, size);
			
			// The caller's ChunkBuffer loses its data array here.
			chunk.data = null;
			chunk = null;
			
			return process(newChunk, size);
			
		case '<':
			newChunk = mailDict.encodeRange(chunk.data, 1, chunk.position, size);
			chunk.data = null;
			chunk = null;
			return process(newChunk, size);
			
		case '7':
			
			long startT=0; 
			long endT = 0;
			int rr;
			// Sized by the first deflated chunk's size argument and reused afterwards.
			if (outBuf == null)
				outBuf = new byte[size];
			
			if(Settings.logLevel > 2)
				startT = System.currentTimeMillis();
			rr = inflateBlock(chunk, size);
			if(Settings.logLevel > 2){
				endT = System.currentTimeMillis();
				System.out.println("infl: "+(endT-startT));
			}
						
			// Only 1, zlib's Z_STREAM_END, counts as success; an incomplete stream, such as output
			// overflowing outBuf, returns null.
			if (rr != 1) {
				if (rr == 0)
					return null;
				return null;
			}
			chunk.data = null;
			chunk = null;
			return process(new ChunkBuffer(outBuf, nb), size);
				
		}
		return null;
	}

	public void reset() {
	}

	protected void finalize() throws Throwable {
		reset();
	}

	/**
	 * Decoding follows each chunk's tag, so there is no mode to set.
	 */
	public void setMode(int newMode) {

	}
}
