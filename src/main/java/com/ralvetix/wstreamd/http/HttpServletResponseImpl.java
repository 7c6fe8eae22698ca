/*
 * Builds an HTTP response in memory. Status and headers are collected first; the first call to
 * getWriter, getOutputStream or toString writes the status line, a Server header and every stored
 * header, including a fresh Date header, into a ServletOutputStreamImpl buffer, and body bytes
 * follow after that. Headers set after that point are not written. Cookie, error, redirect and
 * buffer methods do nothing.
 */
package com.ralvetix.wstreamd.http;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class HttpServletResponseImpl implements HttpServletResponse {
    private SimpleDateFormat df;
    private boolean primed = false;
    private int sc = SC_OK;
    private String sm = "OK";
    /**
     * TreeMap, so headers come out sorted by name and compared case-sensitively. The add and set
     * methods both replace any earlier value for the same key.
     */
    private Map headers = new TreeMap();
    private ServletOutputStream sos = new ServletOutputStreamImpl();
    /**
     * With autoflush, println pushes each line into sos; text written with print and no println
     * stays in the writer until flushed.
     */
    private PrintWriter out = new PrintWriter(sos, true);


    public HttpServletResponseImpl() {
	    super();
	    df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
	    df.setTimeZone(TimeZone.getTimeZone("GMT"));
	    // Default content type, which callers can replace before the response is primed.
	    this.setContentType("text/html");
    }


    // *** implementation of interface methods ***

    public void addCookie(Cookie cookie) {
    }


    public void addDateHeader(String key, long date) {
	headers.put(key, df.format(new Date(date)));
    }


    public void addHeader(String key, String value) {
	headers.put(key, value);
    }


    public void addIntHeader(String key, int value) {
    	headers.put(key, Integer.toString(value));
    }


    public boolean containsHeader(String key) {
    if (headers.get(key) != null) return true;
    	return false;
    }


    public String encodeRedirectUrl(String url) {
    	return encodeRedirectURL(url);
    }


    public String encodeRedirectURL(String url) {
    	return url;
    }


    public String encodeUrl(String url) {
    	return encodeURL(url);
    }


    public String encodeURL(String url) {
    	return url;
    }


    public void sendError(int statusCode) {
    }


    public void sendError(int statusCode, String msg) {
    }


    public void sendRedirect(String location) {
    }


    public void setDateHeader(String key, long date) {
	    headers.put(key, df.format(new Date(date)));
    }


    public void setHeader(String key, String value) {
	    headers.put(key, value);
    }


    public void setIntHeader(String key, int value) {
	    headers.put(key, Integer.toString(value));
    }


    /**
     * Codes not listed here keep whatever message was set before.
     */
    public void setStatus(int sc) {
	    this.sc = sc;
	    // set status message for common codes 
	    if (sc == SC_OK) sm = "OK";
	    else if (sc == SC_NO_CONTENT) sm = "No Content";
	    else if (sc == SC_NOT_MODIFIED) sm = "Not Modified";
	    else if (sc == SC_TEMPORARY_REDIRECT) sm = "Temporary Redirect";
	    else if (sc == SC_BAD_REQUEST) sm = "Bad Request";
	    else if (sc == SC_UNAUTHORIZED) sm = "Unauthorized";
	    else if (sc == SC_FORBIDDEN) sm = "Forbidden";
	    else if (sc == SC_NOT_FOUND) sm = "Not Found";
	    else if (sc == SC_LENGTH_REQUIRED) sm = "Length Required";
	    else if (sc == SC_INTERNAL_SERVER_ERROR) sm = "Internal Server Error";
	    else if (sc == SC_SERVICE_UNAVAILABLE) sm = "Service Unavailable";
	    else if (sc == SC_HTTP_VERSION_NOT_SUPPORTED) sm = "HTTP Version Not Supported";	    
    }


    public void setStatus(int sc, String sm) {
    	this.sc = sc;
    	this.sm = sm;
    }


    public void flushBuffer() {
    }


    public int getBufferSize() {
    	return -1;
    }


    public String getCharacterEncoding() {
    	return "";
    }


    public Locale getLocale() {
    	return null;
    }


    public ServletOutputStream getOutputStream() {
	    this.primeResponse();
	    return sos;
    }


    public PrintWriter getWriter() {
	    this.primeResponse();
	    return out;
    }


    public boolean isCommitted() {
    	return false;
    }


    public void reset() {
    }


    public void resetBuffer() {
    }


    public void setBufferSize(int size) {
    }


    public void setContentLength(int contentLength) {
    	this.setIntHeader("Content-length", contentLength);
    }


    public void setContentType(String contentType) {
    	this.setHeader("Content-type", contentType);
    }


    public void setLocale(Locale locale) {
    }


    public String toString() {
    	primeResponse();
    	return sos.toString();
    }

	
	// puts out http status line and headers 
	private void primeResponse() {
	    // The flag makes sure the status line and headers are written once, however many of the
	    // priming getters run.
	    if (primed) return;
	    out.println("HTTP/1.1 " + sc + " " + sm);
	    out.println("Server: Webcamsat 3.1");
	    // Date goes into the map, so it is printed in sorted order with the other headers.
	    addDateHeader("Date", (new Date()).getTime());
	    for (String header : (Set<String>)headers.keySet()) {
			out.println(header + ": " + headers.get(header));
	    }
	    // The empty line ends the header block; anything written after it is body.
	    out.println("");
	    // we're primed 
	    primed = true;
	}
}
