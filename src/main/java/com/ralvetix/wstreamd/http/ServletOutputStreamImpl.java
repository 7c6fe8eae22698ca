/*
 * Collects every written byte in a growable in-memory buffer that starts at 512 bytes. getBytes
 * returns a copy of the bytes, and toString decodes them as UTF-8, returning null if that charset
 * is rejected. println writes the string's bytes in the platform default charset, then CRLF.
 */
package com.ralvetix.wstreamd.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletOutputStream;

public class ServletOutputStreamImpl extends ServletOutputStream {
    private ByteArrayOutputStream os;


    public ServletOutputStreamImpl() {
		super();
		os = new ByteArrayOutputStream(512);
    }


    public byte[] getBytes() {
		return os.toByteArray();
    }


    public String toString() {
		String str = null;
		try {
		    str = os.toString("UTF-8");
		} catch (UnsupportedEncodingException e) {
		    ;
		}
	
		return str;
    }


    public void write(int b) {
		os.write(b);
    }


    public void println(String str) {
		try {
	    	os.write(str.getBytes());
	    	os.write("\r\n".getBytes());
		} catch (IOException e) {
		    ;
		}
    }
    

    public void write(byte[] b) throws IOException {
		try {
		    // An IOException from the buffer is swallowed here rather than passed on.
		    os.write(b);
		} catch (IOException e) {
		    ;
		}
    }


    public void write(byte[] b, int off, int len) throws IOException {
		os.write(b, off, len);
    }
}
