/*
 * Gives BaseEncoder the shared mail-protocol trie for matching and code table for keyword lookup,
 * like HttpDictionary.
 */
package codec;

public class MailDictionary extends BaseEncoder {
	
	public static int alphabetSize = 256;
	
	public static KeywordTable smtpTable =
		new KeywordTable("smtppop3", MailKeywords.keywords);
	
	public static TrieIndex smtpTrie =
		new TrieIndex("smtppop3", MailKeywords.keywords);
	
	public MailDictionary() {
		tokenTable = smtpTrie;
		codeTable = smtpTable;
	}
	
}
