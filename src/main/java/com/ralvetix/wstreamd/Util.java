package com.ralvetix.wstreamd;

import java.security.SecureRandom;

import javax.servlet.http.HttpServletRequest;

public class Util {
	public static final String PASS_MASK = "********";

	public static int getIntParameter(HttpServletRequest pReq, String pName) {
		int val = -1;
		try {
			val = Integer.parseInt(pReq.getParameter(pName));
		} catch(NullPointerException npe) {
			val = 0;
		} catch(NumberFormatException nfe) {
			val = 0;
		}
		return val;
	}
	public static String cookPassword(String pPass) {
		// empty or masked passwords are not encrypted; others get SHA-512 crypt(3) with a salt of their own
		if(null != pPass && !"".equals(pPass) && !PASS_MASK.equals(pPass))
			return Crypt.crypt("$6$" + Long.toHexString(new SecureRandom().nextLong()), pPass);
		return null;
	}
}
