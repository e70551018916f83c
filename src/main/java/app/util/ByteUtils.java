/*
 * Big-endian conversion between an int and four bytes; readInt reverses writeInt and toBytes.
 */
package app.util;

public class ByteUtils {

	// 将对应字节的数组转换成int类型，大端
	public static int readInt(byte[] data, int offset) {
		// Each lower byte is masked after shifting because Java sign-extends bytes:
		// 0x01,0xFF,0x00,0x00 gives 0x01FF0000, not a negative value.
		return 	(data[offset + 0] << 24) |
				(data[offset + 1] << 16) & 0x00ff0000 |
				(data[offset + 2] << 8) & 0x0000ff00 |
				(data[offset + 3]) & 0x000000ff;
	}

	public static byte[] toBytes(int i) {
		byte[] data = new byte[4];
		data[0] = (byte) (i >> 24);
		data[1] = (byte) (i >> 16);
		data[2] = (byte) (i >> 8);
		data[3] = (byte) (i);
		return data;
	}
	
	public static byte[] writeInt(int i, byte[] data, int offset) {
		data[offset + 0] = (byte) (i >> 24);
		data[offset + 1] = (byte) (i >> 16);
		data[offset + 2] = (byte) (i >> 8);
		data[offset + 3] = (byte) (i);
		return data;
	}
}
