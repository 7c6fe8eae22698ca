/*
 * Builds a complete HTTP/1.0 error reply (status line, text/html header and a small HTML body)
 * once, when constructed, and sends it on the first write call.
 */
package com.ralvetix.wstreamd.clients;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/** This class will return an HTTP error page. */
public class WCSClientHTTPError extends WCSState {
	private int errorNum = 404;
	ByteBuffer error = null;
	
	public WCSClientHTTPError(int i, String msg) {
		create(i, msg);
	}
	
	public WCSClientHTTPError(int i) {
		// Codes other than 404 and 500 to 599 get the text "Unspecified".
		if (i==404)
			create(i, "Document Not Found");
		else if (i>=500 && i<600)
			create(i, "Internal Server Error");
		else
			create(i, "Unspecified");
	}
	
	private void create(int i, String msg) {
		errorNum = i;
		error = ByteBuffer.wrap(("HTTP/1.0 " + errorNum + " " + msg + "\r\n" +
            	"Content-type: text/html\r\n\r\n" +
            	"<html><body><h2>HTTP Error " + i + " " + msg + "</h2></body></html>").getBytes());		
	}

	/** Called whenever a write should occur on this connection */
	public boolean write(WCSConnection c) throws Exception {
		SocketChannel s = c.getSocketChannel();
		s.write(error);		
		// Rewinding lets the same instance answer the next connection; the exception then tells
		// the caller that this reply is finished.
		error.rewind();
		throw new Exception("Operation finished");
	}
	
}
