/*
 * Builds a byte trie from a keyword list, storing each keyword's index at the node where it ends,
 * and finds the longest keyword at a position. Child keys stay sorted as signed bytes with
 * children aligned to them, so lookup can stop early. Construction exits on more than 126 keywords
 * or on a duplicate.
 */
package codec;

public class TrieIndex implements KeywordIndex {
	
	private TrieNode root = null;
	
	/** Create a search trie from a list of keywords (strings) */
	public TrieIndex(String name, String[] keywords) {
		
		/* At most 126 keywords are supported */
		if (keywords.length > 126) {
			System.out.println("indexing error"); System.exit(1);
		}
		
		root = new TrieNode();
		for (int i = 0 ; i < keywords.length ; i++) {
			addKeyword(keywords[i], i);
		}
	}
	
	public TrieIndex() {
		root = new TrieNode();
	}
	
	/** Add new words and associate codes to the trie */
	public void addKeyword(String word, int value) {
		
		TrieNode node = root;
		boolean found = false;
		byte b;
		
		for (int i = 0 ; i < word.length() ; i++) {
			// Each char is narrowed to a byte, so only its low 8 bits enter the trie.
			b = (byte) word.charAt(i);
			found = false;
			for (int j = 0 ; j < node.keys.length ; j++) {
				if (node.keys[j] == b) {
					found = true;
					node = node.children[j];
					break;
				}
			}
			// A new byte grows both arrays by one and is appended; sorting may then move it, so
			// the saved child reference, not an index, is used to descend.
			if (found == false) {
                node.keys = copy(node.keys, node.keys.length+1);
                node.keys[node.keys.length-1] = b;				
                node.children = copy(node.children, node.children.length+1);
                TrieNode child = new TrieNode();
                node.children[node.children.length-1] = child;
                node.sortKeys();
                node = child;
			}
		}
		
		// A node that already holds a code means the same keyword appeared twice, which exits the
		// process.
		if (node.value != -1) {
			System.out.println(getClass().getName()+" "+word+" collision....");
			System.exit(1);
		}
		
		node.value = value;
	}

	
	/** Not supported by the trie; always returns null */
	public byte[] getKeyword(int code) {
		return null;
	}

	
	public int match(byte[] data, int pos) {
		
		TrieNode current = root;
		TrieNode child;
		int result = -1; 	
	
		for (int i = pos ; i < data.length ; i++) {		
			child = current.child(data[i]);
			if (child == null) {
				return result;
			}
			else {
				current = child;
				if (current.value != -1) result = current.value;			
			}		
		}	
		return result;
	}
	
	public int size() {
		return 0;
	}
	
	private byte[] copy(byte[] source, int size) {
		byte[] buffer = new byte[size];
		System.arraycopy(source, 0, buffer, 0, source.length);
		return buffer;
	}

	private TrieNode[] copy(TrieNode[] source, int size) {
		TrieNode[] buffer = new TrieNode[size];
		System.arraycopy(source, 0, buffer, 0, source.length);
		return buffer;
	}		

	class TrieNode {
		
		public byte[] keys;
		public TrieNode[] children;		
		int value = -1;
		
		TrieNode() {
			keys = new byte[0];
			children = new TrieNode[0];
		}
		
		/**
		 * Linear scan over the sorted keys that stops once a key exceeds chr.
		 */
		public TrieNode child(byte chr) {		
			for (int i = 0 ; i < keys.length ; i++)
				if (keys[i] == chr) return children[i];
				else if (keys[i] > chr) break;					
			return null;
		}
		
		public void sortKeys() {
			
			boolean changed = true;
			
			while (changed) {
				changed = false;
				for (int i = 0 ; i < keys.length-1 ; i++) {
					if (keys[i] > keys[i+1]) {
						swapByte = keys[i];
						swapNode = children[i];
						keys[i] = keys[i+1];
						children[i] = children[i+1];
						keys[i+1] = swapByte;
						children[i+1] = swapNode;
						changed = true;
					}
				}
			}
		}
		
		private byte swapByte;
		private TrieNode swapNode = null;
	}
	
}
