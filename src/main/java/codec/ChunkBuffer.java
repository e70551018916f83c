package codec;

/**
 * Byte buffer whose position is the count of valid bytes. Writes fail rather than grow it.
 */
public class ChunkBuffer {
	
	public int position = 0;
	
	public byte[] data = null;
	
	public ChunkBuffer(int size) {
		data = new byte[size];
		position = 0;
	}
	
	public ChunkBuffer(byte[] data, int size) {
		this.data  = data;
		this.position = size;
	}

	public boolean writeByte(byte b) {
		if (position < data.length) {
			data[position] = b;
			position++;
			return true;
		}
		return false;
	}
	
	/**
	 * All checks run before copying, so a false return leaves data and position unchanged.
	 */
	public boolean writeBytes(byte[] buffer, int offset, int size) {
		
		// can't copy objects that aren't there
		if (buffer == null) return false;		
		// can't read past end of source
		if ((offset + size) > buffer.length) return false;	
		// can't copy if data too large for this buffer
		if ((data.length - position) < size) return false;
		
		for (int i = offset ; i < (offset+size) ; i++, position++) {
			data[position] = buffer[i];
		}
		
		return true;
	}
}
