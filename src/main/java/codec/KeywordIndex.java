/*
 * Keyword lookup contract: match at a position, code-to-bytes lookup, and size.
 */
package codec;

public interface KeywordIndex {
	public int match(byte[] data, int position);
	public void addKeyword(String keyword, int position);
	public byte[] getKeyword(int position);
	public int size();
}
