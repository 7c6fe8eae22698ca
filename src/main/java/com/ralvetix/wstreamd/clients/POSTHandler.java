/*
 * Gathers a POST body into the connection's buffer until contentLength bytes are present, then
 * splits it into form parameters on the request and switches the connection to write interest.
 * initialize() handles a body that is already complete and read() pulls in the rest; if no length
 * is known, the connection moves to a 503 error state.
 */
package com.ralvetix.wstreamd.clients;

import com.ralvetix.wstreamd.HTTPRequest;
import com.ralvetix.wstreamd.StreamServer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public class POSTHandler extends WCSState {
	private int contentLength = -1;
	private HTTPRequest req;
	public POSTHandler() {
		
	}
	
	public boolean initialize(WCSConnection conn) {
		ByteBuffer buf = conn.getBuffer();
		if (contentLength == -1) {			
			changeState(conn, new WCSClientHTTPError(503, "No Content Length in POST"));
			return false;
		} else if (buf.position() >= contentLength) {
			parseParams(buf, req);
			conn.interestOps(SelectionKey.OP_WRITE);
			return false;
		}
		return true;
	}
	
	public boolean read(WCSConnection conn) throws IOException {
		SocketChannel sock = conn.getSocketChannel();
		ByteBuffer params = conn.getBuffer();

		int bytesRead;
		if (params.position() < contentLength) {
			bytesRead = sock.read(params);
			// A zero-byte read means no data is available yet; returning false leaves the buffer
			// unchanged for the next readiness event.
			if (bytesRead == 0) {
				return false;
			}
		}
		if (params.position() >= contentLength) {
			parseParams(params, req);
			conn.interestOps(SelectionKey.OP_WRITE);
		}
		return true;
	}

	private void parseParams(ByteBuffer buf, HTTPRequest req) {
		// The buffer was filled through channel reads, so flip() is needed to expose bytes
		// 0..position for decoding.
		buf.flip();
		String s = StreamServer.decodeBuf(buf);
		String[] vars = s.split("&");
		for (int i = 0; i < vars.length; i++) {
			String[] pair = vars[i].split("=");
			// Only exact key=value pairs are kept: "a=" splits to ["a"] and "a=b=c" to three
			// parts, so both are skipped.
			if (pair.length == 2) {
				req.setParam(pair[0], pair[1]);
			}
		}
	}
}
