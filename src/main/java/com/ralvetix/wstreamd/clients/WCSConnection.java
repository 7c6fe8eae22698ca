package com.ralvetix.wstreamd.clients;

import com.ralvetix.wstreamd.StreamServer;

import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import javax.servlet.http.HttpServletRequest;

/** This class represents a one-to-one mapping with a client socket viewing
 *  this server.  It holds the state that determines how the client is handled.
 */

public class WCSConnection {
	private boolean problem = false;
	private HttpServletRequest req = null;
	private long lastActivityTime = System.currentTimeMillis();	
	private SocketChannel socketChannel = null;
	private StreamServer server = null;
	private WCSState state = null;
	private ByteBuffer buf = null;
	
	private static final int BUFSIZE = 1024*4;
	
	// scratch string buffer, created lazily
	private StringBuffer scratch = null;
	
	public WCSConnection(SocketChannel sc, StreamServer streamServer) {
		socketChannel = sc;
		server = streamServer;
		// Every connection starts in the shared request-parsing state.
		state = WCSClientClosed.getInstance();
		buf = ByteBuffer.allocate(BUFSIZE);
	}
	
	/** Read from this connection using I/O NIO buffers.
	 * @throws Exception
	 */
	public void read() throws Exception {
		// The activity time only advances when the state reports it did something.
		if (state.read(this))
			lastActivityTime = System.currentTimeMillis();
	}
	
	public void write() throws Exception {
		if (state.write(this))
			lastActivityTime = System.currentTimeMillis();
	}
	
	public void close() throws Exception {
		// The socket is closed before the state releases its own resources.
		getSocketChannel().close();
		state.close(this);
	}
	
	/** Returns true if the connection has been inactive for at least timeout ms
	 */
	public synchronized boolean isStale(long timeout) {
		// A connection counts as stale when idle for exactly the timeout too.
		if (System.currentTimeMillis() - lastActivityTime >= timeout)
			return true;
		return false;
	}
	
	public void changeState(WCSState newState) {
		state = newState;
		// The problem flag is set only while in a view state.
		if (state instanceof WCSView)
			problem = true;
		else
			problem = false;
	}
	
	/** Prepares for recycle by resetting select interest set and
	 *  cleaning up buffers
	 */
	public void recycle() {
		// a recycled connection goes back to reading requests
		interestOps(SelectionKey.OP_READ);
		setRequest(null);
		ByteBuffer tmp = getBuffer();
		if (null != tmp)
			tmp.clear();
		StringBuffer tmp2 = getScratchBuffer();
		if (null != tmp2)
			tmp2.delete(0, tmp2.length());
	}
	
	public StringBuffer getScratchBuffer() {
		if (null == scratch)
			scratch = new StringBuffer(256);
		return scratch;
	}
	
	public ByteBuffer getBuffer() {
		return buf;
	}
	
	public void setBuffer(ByteBuffer b) {
		buf = b;
	}
	
	public SocketChannel getSocketChannel() {
		return socketChannel;
	}
	
	public StreamServer server() {
		return server;
	}
	
	public String toString() {
		Socket s = socketChannel.socket();
		return "[WCSConnection: " + s.getInetAddress().getHostAddress() + ", " + state + "]";
	}
	
	public void interestOps(int ops) {
		// keyFor returns null when the channel is not registered with this selector, so
		// registration must come first.
		socketChannel.keyFor(this.server.getSelector()).interestOps(ops);
	}
	
	public void setRequest(HttpServletRequest req) {
		this.req = req;
	}
	
	public HttpServletRequest getRequest() {
		return req;
	}
	
	public boolean isProblem() {
		return problem;
	}
}
