/*
 * Checks that RsaCipher's encrypt and decrypt round-trip a message under a freshly made key, and
 * that ByteUtils reads and writes ints as four big-endian bytes at any offset.
 */
package app.util;

import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.junit.jupiter.api.Test;

class LibraryTest {

	@Test
	void rsaDecryptsWhatItEncrypts() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		// A 1024-bit modulus is 128 bytes, the bound the first assertion checks.
		gen.initialize(1024);
		KeyPair keys = gen.generateKeyPair();
		RsaCipher rsa = new RsaCipher();
		rsa.modulus = ((RSAPrivateKey) keys.getPrivate()).getModulus();
		rsa.privateExponent = ((RSAPrivateKey) keys.getPrivate()).getPrivateExponent();
		rsa.publicExponent = ((RSAPublicKey) keys.getPublic()).getPublicExponent();
		// top bit set: the result must come back unsigned, with no zero sign byte
		byte[] msg = { (byte) 0xc3, 's', 'e', 'c', 'r', 'e', 't', 0 };
		byte[] sealed = rsa.encrypt(msg);
		assertTrue(sealed.length <= 128);
		assertFalse(java.util.Arrays.equals(msg, sealed));
		// The trailing zero byte has to survive the round trip as well.
		assertArrayEquals(msg, rsa.decrypt(sealed));
	}

	@Test
	void intsAreBigEndian() {
		assertEquals(256, ByteUtils.readInt(new byte[] { 0, 0, 1, 0 }, 0));
		// -384 is 0xFFFFFE80, so the bytes are FF FF FE 80.
		assertArrayEquals(new byte[] { -1, -1, -2, (byte) 0x80 }, ByteUtils.toBytes(-384));
		for (int v : new int[] { -384, 0x7f80ff01 })
			assertEquals(v, ByteUtils.readInt(ByteUtils.toBytes(v), 0));
		// Writes at offset 2, leaving the first two bytes zero, and returns the array with the
		// value in it.
		byte[] b = ByteUtils.writeInt(0x01020384, new byte[6], 2);
		assertArrayEquals(new byte[] { 0, 0, 1, 2, 3, (byte) 0x84 }, b);
		assertEquals(0x01020384, ByteUtils.readInt(b, 2));
	}
}
