package app.util;

import java.math.BigInteger;

/**
 * Modular exponentiation on byte arrays read as unsigned big-endian numbers.
 */
public class ModPow {

	public static byte[] modPow(byte[] bytes, BigInteger exponent, BigInteger modulus) {
		byte[] result = new BigInteger(1, bytes).modPow(exponent, modulus).toByteArray();
		// toByteArray adds a zero sign byte when the top bit is set; the number is unsigned.
		if (result.length > 1 && result[0] == 0) {
			byte[] unsigned = new byte[result.length - 1];
			System.arraycopy(result, 1, unsigned, 0, unsigned.length);
			return unsigned;
		}
		return result;
	}
}
