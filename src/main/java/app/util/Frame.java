package app.util;

/**
 * The bytes a codec hands back: length bytes of data starting at offset.
 */
public class Frame {

	public byte[] data;
	public int offset;
	public int length;

	public Frame(byte[] data, int offset, int length) {
		this.data = data;
		this.offset = offset;
		this.length = length;
	}
}
