package com.ralvetix.wstreamd;

/**
 * Base64 coding for Basic-auth tokens and password digests, handed on to commons-codec. Decoding
 * is lenient: characters outside the alphabet are skipped.
 */
public class Base64 {
	public static String encode(String pText) {
		return getString(encode(pText.getBytes()));
	}
	public static byte[] encode(byte[] pBytes) {
		return org.apache.commons.codec.binary.Base64.encodeBase64(pBytes);
	}
	public static String decode(String pText) {
		return getString(org.apache.commons.codec.binary.Base64.decodeBase64(pText));
	}
	public static String getString(byte[] pBytes) {
		return new String(pBytes);
	}
}
