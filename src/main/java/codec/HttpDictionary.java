/*
 * Gives BaseEncoder the shared HTTP trie for matching and code table for keyword lookup.
 */
package codec;

public class HttpDictionary extends BaseEncoder {
	
	public static KeywordTable httpTable =
		new KeywordTable("http", HttpKeywords.keywords);
	public static TrieIndex httpTrie =
		new TrieIndex("http", HttpKeywords.keywords);
	
	public HttpDictionary() {
		tokenTable = httpTrie;
		codeTable = httpTable;
	}
	
}
