/*
 * Parses a raw HTTP request string into a minimal HttpServletRequest. The constructor splits the
 * text on CRLF, reads the method, path and query from the first line, sends each query pair
 * through setParameter, and stores headers under lower-cased names until the first blank line.
 * Header and parameter getters lower-case their keys to match what was stored. A parse failure is
 * logged and keeps whatever fields were filled before it. Many interface methods return fixed
 * empty, null, false or -1 values.
 */
package com.ralvetix.wstreamd.http;

import com.ralvetix.wstreamd.Log;

import java.io.BufferedReader;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.Principal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class HttpServletRequestImpl implements HttpServletRequest {
    private String method;
    private String requestURI;
    private String path;
    private String queryString;
    /**
     * Only reported by getCharacterEncoding and replaced by setCharacterEncoding; setParameter
     * always decodes as UTF-8.
     */
    private String charEncoding = "UTF-8";
    private String remoteAddr;
    private Socket remoteSocket;
    private Hashtable headers = new Hashtable();
    private Hashtable attributes = new Hashtable();
    /**
     * Keys are lower-cased names; a value is a String for a single occurrence or an ArrayList once
     * the name repeats.
     */
    private Map parameters = new Hashtable();
    private SimpleDateFormat df;


    public HttpServletRequestImpl() {

    }


    /**
     * Creates an HttpServletRequest object from the parameter string.
     * Very simple implementation, does not deal with many HTTP
     * request possibilites.
     * Recognises GET requests with name=value pairs delimited by
     * '&' characters in URL query.
     */
    public HttpServletRequestImpl(String httpRequest, Socket remoteSocket) {
	this.remoteSocket = remoteSocket;
	this.remoteAddr = remoteSocket.getInetAddress().getHostAddress();
	// GMT date format used by getDateHeader; it is created only by this constructor.
	df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
	df.setTimeZone(TimeZone.getTimeZone("GMT"));
	try {
		// Example: "GET /snap.jpg?cam=1&size=2 HTTP/1.1\r\nHost: x\r\n\r\n" gives method GET,
		// requestURI "snap.jpg", queryString "cam=1&size=2", parameters cam="1" and size="2", and
		// header host="x".
		String[] lines = httpRequest.split("\\r\\n");
		
		String[] methodPath = lines[0].split(" ");
		method = methodPath[0].toUpperCase();
		
		// extract path and any query string 
		String[] pathQuery = methodPath[1].split("\\?");
		requestURI = pathQuery[0];
		// The leading slash is dropped, so "/" becomes "". An empty path makes charAt throw, and
		// the catch below handles it.
		if (requestURI.charAt(0) == '/') requestURI = requestURI.substring(1);
		if (pathQuery.length > 1) {
			queryString = pathQuery[1];
			String[] paramValuePairs = pathQuery[1].split("&");
			for (int i=0;i < paramValuePairs.length;i++) {
				// "a=b=c" splits into three parts and "a=" into one, since split drops trailing
				// empty strings, so both pairs are skipped.
				String[] pair = paramValuePairs[i].split("=");
				if (pair.length == 2) {
					setParameter(pair[0], pair[1]);
				}
			}
		}
		
		for (int i=1;i < lines.length;i++) {
			if ("".equals(lines[i])) break; // end of headers reached 
			// A header whose value itself contains ": " splits into more than two parts and is
			// skipped; a repeated header name overwrites the earlier value.
			String[] param = lines[i].split(": ");
			if (param.length == 2)
				headers.put(param[0].toLowerCase(), param[1]);
		}
	}
	catch (Exception e) {
		// A first line with no space, for example, throws ArrayIndexOutOfBoundsException here,
		// leaving requestURI and later fields null.
		Log.write(3, "Error parsing HTTP Request - " + e);
		e.printStackTrace();
	}
    }


    /**
     * Decodes name and value ("+" becomes a space), trims both and lower-cases the name. For
     * "cam=1&cam=2" the first call stores "1", the second replaces it with the list ["1","2"], and
     * later calls append to that list. If decoding throws, name and value stay "".
     */
    public void setParameter(String name, String value) {
	String paramName = "";
	String paramValue = "";
	try {
		paramName = URLDecoder.decode(name, "UTF-8").trim().toLowerCase();		
		paramValue = URLDecoder.decode(value, "UTF-8").trim();
	} 
	catch (UnsupportedEncodingException e) { e.printStackTrace(); }
	Object o = parameters.get(paramName);
	if (null == o) {
		parameters.put(paramName, paramValue);
	} 
	else if (o instanceof String) {
		ArrayList l = new ArrayList();
		l.add(o);
		l.add(paramValue);
		parameters.put(paramName, l);
	} 
	else if (o instanceof List) {
		((List)o).add(paramValue);
	}
    }


    // *** Begin HttpServletRequest interface implementation ***

    public String getAuthType() {
        // Returns the whole Authorization header value, scheme and credentials together, or null
        // when it is absent.
        return getHeader("authorization");
    }


    public String getContextPath() {
        return "";
    }


    public Cookie[] getCookies() {
        return null;
    }


    /**
     * A missing header makes toString throw NullPointerException and an unparsable one throws
     * ParseException; both leave the result at -1.
     */
    public long getDateHeader(String key) {
        long lngDate = -1;
        try {
            String s = headers.get(key.toLowerCase()).toString();
            lngDate = df.parse(s).getTime();
        } catch (NullPointerException e) {
            ;
        } catch (ParseException e) {
            ;
        }

	return lngDate;
    }

    public String getHeader(String key) {
        Object o = headers.get(key.toLowerCase());
        if (null != o && o instanceof String) return o.toString();
        return null;
    }


    public Enumeration getHeaderNames() {
		return headers.keys();
    }


    public Enumeration getHeaders(String key) {
		Object o = headers.get(key.toLowerCase());
		if (o instanceof List) 
			return Collections.enumeration((List)o);
		return Collections.enumeration(new ArrayList());
    }


     /**
      * Returns 0 when the header is missing or not a decimal integer.
      */
     public int getIntHeader(String key) {
	    int i = 0;
	    try {
		    String s = headers.get(key.toLowerCase()).toString();
		    i = Integer.parseInt(s);
	    } catch (NumberFormatException e) {
		    ;
	    } catch (NullPointerException e) {
		    ;
	    }	    
	    return i;
    }


    public String getMethod() {
        return method;
    }


    public String getPathInfo() {
        return "";
    }


    public String getPathTranslated() {
        return "";
    }



    public String getQueryString() {
        return queryString;
    }


    public String getRemoteUser() {
        return "";
    }


    public String getRequestedSessionId() {
        return "";
    }


    public String getRequestURI() {
        return requestURI;
    }


    public StringBuffer getRequestURL() {
        return new StringBuffer();
    }


    public String getServletPath() {
        return requestURI;
    }


    public HttpSession getSession() {
        return null;
    }


    public HttpSession getSession(boolean arg0) {
        return null;
    }


    public Principal getUserPrincipal() {
        return null;
    }


    public boolean isRequestedSessionIdFromCookie() {
        return false;
    }


    public boolean isRequestedSessionIdFromURL() {
        return false;
    }


    public boolean isRequestedSessionIdFromUrl() {
        return false;
    }


    public boolean isRequestedSessionIdValid() {
		return false;
    }


    public boolean isUserInRole(String arg0) {
        return false;
    }


    public Object getAttribute(String key) {
        return attributes.get(key);
    }


    public Enumeration getAttributeNames() {
        return attributes.keys();
    }


    public String getCharacterEncoding() {
        return charEncoding;
    }


    public int getContentLength() {
        return -1;
    }


    public String getContentType() {
        return "";
    }


    public ServletInputStream getInputStream() {
        return null;
    }


    public Locale getLocale() {
        return null;
    }


    public Enumeration getLocales() {
        return null;
    }


    /**
     * Returns "" rather than null for an absent or null key; a repeated parameter yields the
     * list's toString, e.g. "[1, 2]".
     */
    public String getParameter(String key) {
        String paramString = "";

	if (null != key) {
            Object o = parameters.get(key.toLowerCase());
            if (null != o) paramString = o.toString();
	}
	return paramString;
    }


    /**
     * Returns the live map, so a caller's changes affect later getParameter calls.
     */
    public Map getParameterMap() {
        return parameters;
    }


    public Enumeration getParameterNames() {
        return null;
    }


    /**
     * The key is used as given, so only lower-case keys match stored names. An absent key yields a
     * one-element array holding null; for a two-value list, toArray allocates a new array of
     * length 2.
     */
    public String[] getParameterValues(String key) {
        String[] s = new String[1];
	Object o = parameters.get(key);
	if (o instanceof String) s[0] = (String)o;
	else if (o instanceof List) s = (String[])((List)o).toArray(s);
	return s;
    }


    public String getProtocol() {
        return "HTTP/1.1";
    }


    public BufferedReader getReader() {
        return null;
    }


    public String getRealPath(String path) {
        return "";
    }


    public String getRemoteAddr() {
        return remoteAddr;
    }


    public String getRemoteHost() {
        return remoteAddr;
    }


    public RequestDispatcher getRequestDispatcher(String arg0) {
        return null;
    }


    public String getScheme() {
        return null;
    }


    public String getServerName() {
        return null;
    }


    public int getServerPort() {
        return -1;
    }


    public boolean isSecure() {
        return false;
    }


    public void removeAttribute(String key) {
        attributes.remove(key);
    }


    public void setAttribute(String key, Object value) {
        // A null value removes the key, since Hashtable does not accept null values.
        if (null != value) 
            attributes.put(key, value);
        else 
            removeAttribute(key);
    }


    public void setCharacterEncoding(String charEncoding) {
	    this.charEncoding = charEncoding;
    }


    /**
     * Shows only the parameters map.
     */
    public String toString() {
        return parameters.toString();
    }
}
