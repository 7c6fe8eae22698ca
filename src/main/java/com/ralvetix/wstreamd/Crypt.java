package com.ralvetix.wstreamd;

import org.apache.commons.codec.digest.UnixCrypt;

/**
 * Traditional crypt(3); only the first two characters of the salt are used.
 */
public class Crypt {
	public static String crypt(String pSalt, String pKey) {
		return UnixCrypt.crypt(pKey, pSalt);
	}
}
