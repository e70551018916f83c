package codec;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.zip.Inflater;

import org.junit.jupiter.api.Test;

import app.util.Frame;
import app.util.Settings;

class CodecTest {

	// chunkSize + 1, as TunnelServer passes it to both sides
	static final int SIZE = 1025;
	static final String HTTP = "GET http://www.example.com/ HTTP/1.1\r\nHost: www.example.com\r\n"
			+ "Accept: */*\r\nConnection: keep-alive\r\n\r\n";
	static final String MAIL = "+OK POP3 server ready\r\nUSER bob\r\n+OK\r\nRETR 1\r\n";

	static DeflateFilter filter(int mode) {
		DeflateFilter f = new DeflateFilter();
		f.setMode(mode);
		return f;
	}

	static byte[] bytes(String s) {
		return s.getBytes(ISO_8859_1);
	}

	// text, then n bytes counting through every byte value
	static byte[] withAllBytes(String s, int n) {
		byte[] b = Arrays.copyOf(bytes(s), s.length() + n);
		for (int i = 0; i < n; i++) b[s.length() + i] = (byte) i;
		return b;
	}

	/** Codes the payload as sendFrames does; returns the frame. */
	static byte[] code(DeflateFilter f, byte[] payload) {
		byte[] buf = new byte[SIZE];
		buf[0] = '1';
		System.arraycopy(payload, 0, buf, 1, payload.length);
		Frame out = f.process(new ChunkBuffer(buf, payload.length + 1), SIZE);
		return Arrays.copyOfRange(out.data, out.offset, out.offset + out.length);
	}

	/** Decodes the frame as receiveFrames does; null when dropped. */
	static byte[] decode(byte[] frame) {
		Frame in = new InflateDecoder().process(new ChunkBuffer(frame.clone(), frame.length), SIZE);
		return in == null ? null : Arrays.copyOfRange(in.data, in.offset, in.offset + in.length);
	}

	/** Round trip; returns the frame's tag, followed by the inner tag for a deflated frame. */
	static String trip(DeflateFilter f, byte[] payload) throws Exception {
		byte[] frame = code(f, payload);
		assertArrayEquals(payload, decode(frame));
		if (frame[0] != '7') return "" + (char) frame[0];
		Inflater inf = new Inflater();
		inf.setInput(frame, 1, frame.length - 1);
		byte[] inner = new byte[1];
		inf.inflate(inner);
		return "7" + (char) inner[0];
	}

	@Test
	void autoModeUsesTheBetterDictionary() throws Exception {
		assertEquals("6", trip(new DeflateFilter(), bytes(HTTP)));
		assertEquals("76", trip(new DeflateFilter(), withAllBytes(HTTP.repeat(4), 256)));
		DeflateFilter mail = new DeflateFilter();
		assertEquals("<", trip(mail, bytes(MAIL)));
		// the winner sticks: later HTTP text goes through the mail coder
		assertEquals("<", trip(mail, bytes(HTTP)));
		assertEquals("71", trip(new DeflateFilter(), withAllBytes("", 512)));
	}

	@Test
	void setModeChoosesTheCoder() throws Exception {
		String http4 = HTTP.repeat(4), mail8 = MAIL.repeat(8);
		assertEquals("76", trip(filter('6'), withAllBytes(http4, 256)));
		assertEquals("7<", trip(filter('<'), withAllBytes(mail8, 256)));
		assertEquals("71", trip(filter('7'), withAllBytes(http4, 256)));
		// binary data skips the dictionaries
		assertEquals("71", trip(filter('6'), withAllBytes("", 512)));
		assertEquals("71", trip(filter('<'), withAllBytes("", 512)));
		// a dictionary result that is not shorter goes raw
		String plain = "abcdefghijklmnopqrstuvwxyz, abcdefghijklmnopqrstuvwxyz";
		assertEquals("1", trip(filter('6'), bytes(plain)));
		assertEquals("1", trip(filter('<'), bytes(plain)));
		// under 100 bytes goes out unchanged
		byte[] small = Arrays.copyOf(withAllBytes("", 512), 99);
		byte[] frame = code(filter('7'), small);
		assertEquals('1', frame[0]);
		assertArrayEquals(small, Arrays.copyOfRange(frame, 1, frame.length));
		assertEquals("1", trip(filter(-1), small));
		// unknown modes yield nothing
		assertNull(filter('x').process(new ChunkBuffer(bytes("1abc"), 4), SIZE));
	}

	@Test
	void nativeZlibPathMatchesTheJavaPort() throws Exception {
		byte[] data = withAllBytes(HTTP.repeat(4), 256);
		try {
			Settings.nzlibEnabled = Settings.logEnabled = true;
			assertEquals("71", trip(filter('7'), data));
			assertEquals("76", trip(filter('6'), data));
			assertNull(decode(bytes("7not a zlib stream")));
			byte[] nativeFrame = code(filter('7'), data);
			Settings.nzlibEnabled = Settings.logEnabled = false;
			assertArrayEquals(data, decode(nativeFrame));
			byte[] portFrame = code(filter('7'), data);
			Settings.nzlibEnabled = Settings.logEnabled = true;
			assertArrayEquals(data, decode(portFrame));
		} finally {
			Settings.nzlibEnabled = Settings.logEnabled = false;
		}
	}

	@Test
	void tunnelsCodeAtOnce() throws Exception {
		Throwable[] failure = new Throwable[1];
		Thread[] tunnels = new Thread[2];
		for (int t = 0; t < 2; t++) {
			byte[] data = withAllBytes(HTTP.repeat(t + 3), 256);
			tunnels[t] = new Thread(() -> {
				DeflateFilter f = filter('7');
				InflateDecoder d = new InflateDecoder();
				try {
					for (int i = 0; i < 2000; i++) {
						byte[] frame = code(f, data);
						Frame in = d.process(new ChunkBuffer(frame, frame.length), SIZE);
						assertArrayEquals(data, Arrays.copyOfRange(in.data, in.offset, in.offset + in.length));
					}
				} catch (Throwable e) {
					failure[0] = e;
				}
			});
			tunnels[t].start();
		}
		for (Thread t : tunnels) t.join();
		assertNull(failure[0]);
	}

	@Test
	void undecodableFramesAreDropped() {
		assertNull(new InflateDecoder().process(new ChunkBuffer(new byte[SIZE], 0), SIZE));
		assertNull(decode(bytes("7not a zlib stream")));
		// an escape with nothing after it, a code with no keyword, an unknown tag
		assertNull(decode(bytes("6abc\u00ff")));
		assertNull(decode(bytes("<ab\u00fe")));
		assertNull(decode(bytes("xabc")));
	}

	@Test
	void tableTakesTheFirstKeywordTrieTheLongest() {
		KeywordTable table = MailDictionary.smtpTable;
		TrieIndex trie = MailDictionary.smtpTrie;
		byte[] ok = bytes("..+OK 0 0\r\n");
		assertEquals(20, table.match(ok, 2));	// "+OK "
		assertEquals(52, trie.match(ok, 2));	// "+OK 0 0\r\n"
		// a keyword ending at the end of the data still matches
		assertEquals(21, table.match(bytes("+OK"), 0));
		assertEquals(21, trie.match(bytes("+OK"), 0));
		assertEquals(-1, table.match(bytes("zzz"), 0));
		assertEquals(-1, trie.match(bytes("zzz"), 0));
	}
}
