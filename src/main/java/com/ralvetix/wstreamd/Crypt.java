package com.ralvetix.wstreamd;

/**
 * crypt(3): a salt that starts with $1$, $5$ or $6$ selects MD5, SHA-256 or SHA-512, any other
 * is traditional DES, of which only the first two characters are used. A stored hash serves as
 * the salt to check a password against it.
 */
public class Crypt {
	public static String crypt(String pSalt, String pKey) {
		return org.apache.commons.codec.digest.Crypt.crypt(pKey, pSalt);
	}
}
