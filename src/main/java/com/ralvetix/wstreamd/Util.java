package com.ralvetix.wstreamd;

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
		// empty or masked passwords are not encrypted
		if(null != pPass && !"".equals(pPass) && !PASS_MASK.equals(pPass))
			return Crypt.crypt("WS", pPass);
		return null;
	}
}
