package com.ralvetix.wstreamd.clients;

import com.ralvetix.wstreamd.Log;
import com.ralvetix.wstreamd.StreamServer;
import com.ralvetix.wstreamd.Util;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

/**
 * WCSSource is a client connection that can only send data to the server.
 */
public class WCSSource extends WCSState  {

	/** The number of bytes to re-allocate when a larger buffer is needed */
	private static final int BUF_INCR = 2048;
	
	/** The current size of the read buffers */
	private int bufSize = 4096;
	
	/** The request extension of the stream (ie jpg) */
	protected String extension = "";
	
	/** The camera ID of the stream - stays zero if the path is not numeric */
	protected int camID = 0;
	
	// static http client responses
	/** The http response when data is to be streamed */
	protected ByteBuffer HTTP200 = null;
	/** The http response when no data is to be streamed */
	protected ByteBuffer HTTP404 = ByteBuffer.wrap("HTTP/1.0 404 Document Not Found\r\n\r\n".getBytes());
	/** The http header preceding any streamed data */
	protected static ByteBuffer header = ByteBuffer.wrap(("HTTP/1.0 200 OK\r\nContent-type: image/jpeg\r\n\r\n".getBytes()));
	
	/** An ArrayList of the current viewer objects. */
	private ArrayList viewers = new ArrayList();
	
	/** The request path of the stream (ie /1.jpg) */
	protected String streamID = null;
	
	/** The date and time this stream started */
	protected Date startTime = new Date();
	
	/** The total number of whole frames received */
	protected long totalFrames = 0;
	
	/** The aggregate size of all of the frames received */
	protected long totalBytes  = 0;
	
	// the socket channel connection wrapper
	private WCSConnection conn = null;
	
	// the request object from the connect string
	private HttpServletRequest req = null;

	// true if we're currently working on a frame, false if we're waiting
	// for the beginning of the next frame
	private boolean inFrame = false;
	
	// the partial frame we are currently reading
	private ByteBuffer partialFrame = null;

	// the last whole frame we decoded
	protected ByteBuffer wholeFrame = null;
	
	protected final Object frameLock = new Object();
	
	/** The timestamp the whole frame was received */
	protected long wfTimeStamp = 0;

	// frame dimensions
	private short frameWidth  = 320;
	private short frameHeight = 240;
	
	private boolean valid = true;
	
	/** Key-Frame used as reference for other frames */
	protected ByteBuffer referenceFrame = null;

	/**
	 * Default constructor; does not set up a connection.
	 *
	 */
	public WCSSource() {
		
	}
	
	/**
	 * Construct a WCSSource object with the given WCSConnection.
	 *
	 * @param   _conn   A valid WCSConnection.
	 */
	public WCSSource(WCSConnection _conn) {

		this();
		
		// set the connection
		this.conn = _conn;
		
		// this will only ever read from the client connection
		this.conn.interestOps(SelectionKey.OP_READ);

		// get the request
		this.req = this.conn.getRequest();

		// get the request string
		this.streamID = this.req.getServletPath();
		
		// split off the camera ID from the extension
		String[] parts = this.streamID.split("\\.");

		// set the ID as the first part to the left of . and the rest is the extension
		try {
			this.camID = Integer.parseInt(parts[0]);
		} catch (NumberFormatException nfe) {
			
		}
		
		// get the extension if there is one
		if (parts.length > 1) {
			this.extension = parts[1];
		}

		// get the buffer out of the connection
		this.partialFrame = _conn.getBuffer();

		// remember the current position in case we need to back up
		int pos = this.partialFrame.position();
		
		// rewind to read the buffer
		this.partialFrame.rewind().mark();
		
		// look for the frame start header
		if (this.findFrameStart(this.partialFrame, pos)) {
			
			// found the header - set for reading
			this.partialFrame.reset();
			
			// absolute position of the buffer
			int p1 = this.partialFrame.position();
			
			// move everything to the beginning of the buffer
			this.partialFrame.compact();
			
			// set the position back using the relative value
			this.partialFrame.position(pos - p1);
			
			// we're reading a frame
			this.inFrame = true;
			
		} else {
			
			// didn't find a frame - reset the buffer and move on
			this.partialFrame.clear();
			
		}
		
	}
	
	/**
	 * Overridden from WCSState.  This reads data from the source and splits
	 * it into whole frames at each SVF header.
	 *
	 * @param   _conn   A valid WCSConnection.
	 */
	public boolean read(WCSConnection _conn) throws Exception {

		// get the socket channel
		SocketChannel sc = _conn.getSocketChannel();

		// mark where we are
		this.partialFrame.mark();
		
		// read what ever we can from the channel into the buffer
		long read = sc.read(this.partialFrame);

		// position is now where to read until
		int ends = this.partialFrame.position();
		
		// if the stream ended, raise the alarm
		if (-1 == read) {
			throw new Exception("Stream Closed");
		} else if ((0 == read) && this.partialFrame.hasRemaining() ) {
			return false;
		}

		// if we're in a frame, look for the next one
		if (this.inFrame) {

			this.totalBytes += read;
			
			// look for the next SVF mark; if one is found the current frame
			// is complete
			if (this.findFrameStart(this.partialFrame, ends)) {
				
				// found it, reset the position
				this.partialFrame.reset();
				
				// get the section of the next frame we just read
				byte[] last = new byte[ends - this.partialFrame.position()];
				this.partialFrame.get(last);
				
				// back up
				this.partialFrame.reset().flip();
				
				// copy the new frame to the destination buffer
				synchronized (frameLock) {
					if ((null == wholeFrame) || (wholeFrame.capacity() < this.partialFrame.limit())) {
						wholeFrame = ByteBuffer.allocateDirect(this.bufSize);
					}
					wholeFrame.clear();
					wholeFrame.put(this.partialFrame).flip();
					this.wfTimeStamp = System.currentTimeMillis();
					this.distributeToViewers(wholeFrame);
					
					if (wholeFrame.get(3) == 'K') {
						if ((null == referenceFrame) || (referenceFrame.capacity() < (wholeFrame.limit() + 4)) ) {
							referenceFrame  = ByteBuffer.allocate(wholeFrame.limit() + 4);
						}
						referenceFrame.clear();
						referenceFrame.put(wholeFrame).flip();
						wholeFrame.rewind();
						Log.write(0, "Reference frame: " + referenceFrame);
					}
				}
				
				// start reading a new frame - clear the buffer
				this.partialFrame.clear();
				
				// add the remaining bytes from the previous read
				this.partialFrame.put(last);
				
				// increment our counters
				this.totalFrames++;
			} else {
				
				// not end of the frame - move to the end of the read for the
				// next read operation
				this.partialFrame.position(ends);

				// if the buffer is full, allocate a bit more space
				if (!this.partialFrame.hasRemaining()) {
					this.realloc();
				}
			}
			
		} else {
			
			// we're not in a frame yet - look for the start of one
			if (this.findFrameStart(this.partialFrame, ends)) {
				
				// found a frame - move the buffer to the beginning of the frame
				this.partialFrame.reset();
				
				// move to the front of the buffer what has been read so far
				this.partialFrame.limit(ends);
				this.partialFrame.compact();
				
				// we've found a frame
				this.inFrame = true;
				
			} else {
				
				// nothing found, reset the buffer
				this.partialFrame.clear();
				
			}
		}
		
		return true;
		
	}

	protected void distributeToViewers(ByteBuffer buffer) {
		
		if (null == buffer) {
			return;
		}
		
		// loop through the viewers
		synchronized (viewers) {
			for (Iterator it = viewers.iterator(); it.hasNext();) {
				WCSView viewer = (WCSView) it.next();
				ByteBuffer buf = buffer.asReadOnlyBuffer();
				buf.rewind();
				viewer.writeFrame(buf);
			}
		}
	}
	
	/**
	 * Allocate a bit more room for storing the current data stream.  This
	 * is called when the read buffer is full.
	 *
	 */
	private void realloc() {
		
		// increase the size
		this.bufSize += BUF_INCR;
		
		// create a new buffer
		ByteBuffer tmp = ByteBuffer.allocateDirect(this.bufSize + 4);
		
		// copy the contents of the old buffer
		this.partialFrame.rewind();
		tmp.put(this.partialFrame);
		
		// assign the new buffer
		this.partialFrame = tmp;
		
	}
	
	/**
	 * Scans the buffer from its mark for an SVF frame header.  When one is
	 * found the mark is left at the start of the header.
	 *
	 * @param	buffer	the buffer to be searched
	 * @param 	curpos	the end of the buffer that has valid data
	 * @return	<b>true</b> if a frame header was found
	 */
	protected boolean findFrameStart(ByteBuffer buffer, int curpos) {

		// reset the buffer in case it hasn't been done
		buffer.reset();

		// test up to the end of the valid data
		while (buffer.position() + 4 < curpos) {

			// mark the current test location
			buffer.mark();

			// check the first byte for the S
			if ((char)buffer.get() != 'S') {
				continue;
			}
			
			// check the second byte for the V; on a mismatch test again from the byte after the S
			if ((char)buffer.get() != 'V') {
				buffer.reset().get();
				continue;
			}
	
			// check the third byte for the F.
			if ((char)buffer.get() != 'F') {
				buffer.reset().get();
				continue;
			}
	
			return true;
		}

		return false;
	
	}

	/**
	 * Copies the last whole frame into the given frame if it is newer.
	 *
	 * @param	dst	the frame to copy into
	 * @return	the updated frame, or <b>null</b> if there is no newer frame
	 */
	public Frame getFrame(Frame dst) {
		
		String dbg = null;
		
		synchronized (frameLock) {
			try {
			
				if (null == this.wholeFrame) {
					return null;
				}

				if (dst.timeStamp >= this.wfTimeStamp){
					return null;
				}
			
				dbg = "wf: " + wholeFrame + ", dst: " + dst.buf + ", ";
			
				if ((null == dst.buf) || dst.buf.isReadOnly() || (dst.buf.capacity() < (this.wholeFrame.limit() + 4))) {
					dst.buf = ByteBuffer.allocateDirect(this.wholeFrame.limit() + 4);
				}
			
				dbg += "wf: " + wholeFrame + ", dst: " + dst.buf + ", ";
			
				dst.buf.clear();
				dst.buf.put(this.wholeFrame).flip();
				this.wholeFrame.rewind();
				dst.timeStamp = this.wfTimeStamp;
			
			} catch (Exception e) {
				Log.write(0, "Error copying buffer: - " + e);
				Log.write(0, dbg);
	            return null;
			}
		
		}
		return dst;
		
	}

	public Frame getInitialFrame() {
		
		ByteBuffer b = this.header.duplicate();
		b.rewind();
		Frame frame = new Frame();
		frame.buf = b;
		frame.timeStamp = -1;
		return frame;
	}
	
	public Frame getReferenceFrame() {
		
		if (null == referenceFrame) {
			return null;
		}
		
		ByteBuffer b = referenceFrame.asReadOnlyBuffer();
		b.position(16).mark();
		
		if (findFrameStart(b, b.limit())) {
			b.reset();
			b.limit(b.position()-1);
		}
		
		Frame frame = new Frame();
		frame.buf = b;
		frame.buf.rewind();
		frame.timeStamp = -1;
		return frame;

	}
	

	public void close(WCSConnection _conn) throws Exception {

		// close out all of the viewers
		synchronized (viewers) {
			for (Iterator it = viewers.iterator(); it.hasNext();) {
				WCSView viewer = (WCSView)it.next();
				it.remove();
				viewer.close();
			}
		}

		// remove myself from the server
		StreamServer.removeSource(this);
		
	}

	public boolean finished() {
		return false;
	}
	
	public void addViewer(WCSView _client) {
		
		synchronized (viewers) {
			viewers.add(_client);
		}
		
	}

	public void removeViewer(WCSView _client) {
		
		synchronized (viewers) {
			viewers.remove(_client);
		}
		
	}
	
	private void readImageSize() {
		
		// set the default frame size
	   	this.frameWidth  = 320;
	   	this.frameHeight = 240;
	   	
	   	short w, h = 0;
	   	
	   	w = (short)Util.getIntParameter(this.req, "width");
	   	h = (short)Util.getIntParameter(this.req, "height");
	   	
	   	if (0 < w && w <= 1024 && 0 < h && h <= 768) {
			this.frameWidth = w; 
			this.frameHeight = h;
			return;
	   	}

	   	if (wholeFrame != null) {
	   		
			ByteBuffer b = wholeFrame.asReadOnlyBuffer();

			try {
				
				while (true) {
					
					if (!b.hasRemaining()) {
						break;
					}
					
					// look for the JPEG SOF0 marker (FF C0) holding the image size
					if ( b.get() == (byte)0xff && b.get() == (byte)0xc0) {
						b.position(b.position() + 3);
						h = b.getShort();
						w = b.getShort();
						if (0 < h && h <= 768) { 
							this.frameHeight = h;
						}
						
						if (0 < w && w <= 1024) {
							this.frameWidth = w;
						}
						break;
					}
				}
			} catch (Exception e) { }
	   	}
	}

	public int getFrameWidth() {
		readImageSize();
		return this.frameWidth;
	}
	
	public int getFrameHeight() {
		readImageSize();
		return this.frameHeight;
	}

	public Date getStartTime() {
		return this.startTime;
	}
	
	public String getExtension() {
		return this.extension;
	}
	
	public int getCameraID() {
		return this.camID;
	}
	
	public String getStreamID() {
		return this.streamID;
	}
	
	public long getTotalFrames() {
		return this.totalFrames;
	}
	
	public long getTotalBytes() {
		return this.totalBytes;
	}
	
	public int getViewerCount() {
		return this.viewers.size();
	}

	public boolean isValid() {
		return valid;
	}
	
	public boolean isProtected() {
		return false;
	}
	
	public void authorize(String req) {
		
	}

	public boolean isPaused() {
		return false;
	}

	public boolean isConnected() {
		return true;
	}

	public void pause() {
		
	}
	
	public void resume() {
		
	}
}
