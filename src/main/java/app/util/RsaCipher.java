/*
 * Keeps RSA key parts and passes bytes, an exponent and the modulus to ModPow.modPow; modulus and
 * privateExponent start null, so callers assign them first.
 */
package app.util;

import java.math.BigInteger;

public class RsaCipher {
	
	public ModPow codec = new ModPow();
	
	public byte[] buffer = null;
	
	public BigInteger publicExponent = new BigInteger("65537");
	
	public BigInteger modulus = null;
	
	public BigInteger privateExponent = null;
	
	public byte[] encrypt(byte[] bytes){
		return ModPow.modPow(bytes, publicExponent, modulus);
	}
	
	public byte[] decrypt(byte[] bytes){
		return ModPow.modPow(bytes, privateExponent, modulus);
	}

}
