package codec;

/**
 * Keyword coder shared by the HTTP and mail dictionaries. A keyword becomes one byte, 0x80 plus its
 * code; a plain byte under 0x80 stays as it is, and one of 0x80 or over follows an ESCAPE byte.
 * Codes run to 125, so the coded keywords never reach ESCAPE.
 */
public class BaseEncoder {

	static final int ESCAPE = 0xff;

	/** text to code */
	protected KeywordIndex tokenTable;
	/** code to text */
	protected KeywordIndex codeTable;

	/**
	 * Codes data[start..length). Byte 0 of the result is left for the caller's tag. Returns null
	 * when the coded form would not fit in length bytes.
	 */
	public ChunkBuffer encode(byte[] data, int length, int start) {
		ChunkBuffer result = new ChunkBuffer(length);
		result.position = 1;
		boolean written;
		for (int i = start; i < length; ) {
			int code = tokenTable.match(data, i);
			// The trie reads on past length, so a keyword that runs beyond it is not taken.
			byte[] keyword = codeTable.getKeyword(code);
			if (keyword != null && i + keyword.length <= length) {
				written = result.writeByte((byte) (0x80 | code));
				i += keyword.length;
			} else {
				if ((data[i] & 0x80) != 0 && !result.writeByte((byte) ESCAPE)) return null;
				written = result.writeByte(data[i]);
				i++;
			}
			if (!written) return null;
		}
		return result;
	}

	/**
	 * Reverses encode on data[from..to). The result holds keyword 0 in front, then the decoded
	 * bytes; null when it would pass maxSize bytes or the input is not a coded form.
	 */
	public ChunkBuffer encodeRange(byte[] data, int from, int to, int maxSize) {
		ChunkBuffer result = new ChunkBuffer(maxSize);
		byte[] keyword = codeTable.getKeyword(0);
		if (!result.writeBytes(keyword, 0, keyword.length)) return null;
		boolean written;
		for (int i = from; i < to; i++) {
			int b = data[i] & 0xff;
			if (b == ESCAPE) {
				if (++i >= to) return null;
				written = result.writeByte(data[i]);
			} else if (b >= 0x80) {
				keyword = codeTable.getKeyword(b & 0x7f);
				written = keyword != null && result.writeBytes(keyword, 0, keyword.length);
			} else {
				written = result.writeByte(data[i]);
			}
			if (!written) return null;
		}
		return result;
	}
}
