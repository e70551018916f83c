package codec;

/**
 * Codebook by index. match returns the first matching entry in array order, not the longest.
 */
public class KeywordTable implements KeywordIndex {
	
	public byte[][] entries;
	public int code = -1;
	public String name = null;


	/** match bytes */
	public int match(byte[] data, int pos) {
		
		int keyword = 0;

		for (keyword = 0 ; keyword < entries.length ; keyword++) {
			for (int i = pos, k = 0 ; ; i++, k++) {
				// Checked before the bounds test so a keyword ending exactly at the end of data
				// still matches.
				if (k == entries[keyword].length) return keyword;
				if (i >= data.length || entries[keyword][k] != data[i]) break;
			}
		}		
		return -1;
	}

	/** Create a keywordtable using an array of keywords */
	public KeywordTable(String name, String[] keywords) {
		
		this.name = name;
		
		entries = new byte[keywords.length][];
		
		for (int i = 0 ; i < keywords.length ; i++) {
			// getBytes uses the platform default charset.
			entries[i] = keywords[i].getBytes();
		}
	}

	/** Keywords are fixed at construction; does nothing */
	public void addKeyword(String word, int value) {
		
	}
	
	/** Given a code, retrieve the original keyword string */
	public byte[] getKeyword(int code) {
		
		if (code < 0) return null;
		if (code >= entries.length) return null;
		
		return entries[code];
	}

	/** Number of keywords in the codebook */
	public int size() {
		return entries.length;
	}
}
