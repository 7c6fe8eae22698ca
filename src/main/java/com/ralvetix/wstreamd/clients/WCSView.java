package com.ralvetix.wstreamd.clients;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageEncoder;
import com.ralvetix.wstreamd.Log;
import com.ralvetix.wstreamd.SessionManager;
import com.ralvetix.wstreamd.Util;
import com.ralvetix.wstreamd.db.Camera;
import com.ralvetix.wstreamd.db.CameraDAO;
import com.ralvetix.wstreamd.http.HttpServletResponseImpl;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ReplicateScaleFilter;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.ImageIcon;

/** 
 * WCSView is a class that can only receive data from the server.
 *
 */
public class WCSView extends WCSState  {
	
	private Frame frame = new Frame();
	private WCSSource source = null;
	
	private long lastTimeStamp = 0;
	
	private int frameCount = 0;
	private int frameMax   = 0;
	
	private boolean raw = false;
	
	private int scaledWidth = 0;
	private int scaledHeight = 0;
	
	private String ipAddress = "";
	
	private WCSConnection conn = null;
	
	private boolean valid = true;
	
	private String sessionID = null;
	
	private boolean authorized = false;
	
	private boolean sentReference = false;
	
	public WCSView() {
	}
	
	/**
	 * Constructor for WCSView which associates the connection to write to
	 * and the source the frames are taken from.
	 * 
	 * @param _conn		the clients connection
	 * @param _source	the server side source of the stream
	 */
	public WCSView(WCSConnection _conn, WCSSource _source) {
		
		System.setProperty("java.awt.headless", "true");
		
		HttpServletRequest req = _conn.getRequest();
		
		// set up the response object
		HttpServletResponse res = new HttpServletResponseImpl();
		res.setContentType("image/jpeg");
		
		// record the IP address
		this.conn = _conn;
		this.ipAddress = this.conn.getSocketChannel().socket().getInetAddress().getHostAddress();
		
		// set the client source
		this.source = _source;
		
		// this will only ever write to the client connection
		_conn.interestOps(SelectionKey.OP_WRITE);

		// make sure we have a valid sessionID
		this.sessionID = req.getParameter("sessionID");
		
		this.authorized = SessionManager.getInstance().connect(this.sessionID);
		
		// check to see if authorization wasn't granted, but the source is public
		if (!this.authorized) {
			Camera cam = CameraDAO.getInstance().getCamera(this.source.getCameraID());
			
			if (null != cam) {
				this.authorized = cam.isPublic();
			} else {
				this.authorized = false;
			}
		}
		
		this.frameMax = Util.getIntParameter(req, "frames");
		this.scaledWidth  = Util.getIntParameter(req, "width");
		this.scaledHeight = Util.getIntParameter(req, "height");
		
		if ("true".equalsIgnoreCase(req.getParameter("raw"))) {
			this.raw = true;
		}

		String filename = req.getParameter("localFile");
		if ((null != filename) && !"".equals(filename)) {
			res.addHeader("Content-disposition", "attachment; filename=" + filename);
		}
		
		// the response header is the first frame written
		this.frame.buf = ByteBuffer.wrap(res.toString().getBytes());
		this.frame.timeStamp = this.lastTimeStamp = System.currentTimeMillis();
		frame.buf.rewind();

	}

	/**
	 * Overridden from WCSState.  This will take the current source data and copy
	 * it to the client's outgoing buffer.
	 * 
	 * @param _conn	the client connection to write to
	 * 
	 */
	public boolean write(WCSConnection _conn) throws Exception {
		
		// get the socket channel
		SocketChannel sc = _conn.getSocketChannel();

		if (!this.authorized) {
			throw new Exception("Authorization Failed - " + this.ipAddress);
		}
		
		// make sure I still have a source to read from
		if (null == this.source) {
			return false;
		}

		if ((null != this.frame) && !this.frame.buf.hasRemaining() && (this.frameMax > 0) && (this.frameCount >= this.frameMax)) {
			throw new Exception("Operation finished");
		}
		
		// fetch the next frame once the current one has been sent
		if ((null == this.frame) || (this.frame.buf.remaining() == 0)) {
		
			// get the next frame
			Frame tmpFrame = null;
			if (!this.sentReference) {
				this.sentReference = true;
				tmpFrame = this.source.getReferenceFrame();
				Log.write(0, "sending reference: " + (null != tmpFrame && null != tmpFrame.buf ? tmpFrame.buf.toString() :  "none"));
			}
			
			if (null == tmpFrame) {
				tmpFrame = this.source.getFrame(this.frame);
			}
			
			// if tmpFrame is null, then there's no new frame yet
			if (null == tmpFrame) {
				return false;
			}
			
			this.frameCount++;
			this.lastTimeStamp = tmpFrame.timeStamp;
			this.frame = tmpFrame;
			
			// move the position past the header
			if (this.raw || this.frameMax > 0) {
				this.frame.buf.position(16);
			}

			if ((1 == this.frameMax)) {

				// get the full frame width
				int w = this.source.getFrameWidth();
				int h = this.source.getFrameHeight();
				
				if ((this.scaledWidth > 0) && (this.scaledHeight > 0) && 
						(this.scaledWidth < w) && (this.scaledHeight < h)) {
					Log.write(0, "Scaling frame: " + w + "x" + h  + " -> " + this.scaledWidth + "x" + this.scaledHeight);
					this.scaleFrame(this.frame.buf, this.scaledWidth, this.scaledHeight);
				}
				
			}
			
		} 

		// write whatever remains of the current frame
		if (this.frame.buf.remaining() > 0) {
			sc.write(this.frame.buf);
		}

		// check to see if we're finished, and if so, close the connection
		if (this.source.finished()) {
			Log.write(0, "Finished?");
			throw new Exception("Operation finished");
		}
		
		return true;

	}

	public void writeFrame(ByteBuffer b) {
		
	}
	
	private String hex(byte b) {
		
	    String hx = Integer.toString(b & 0xFF, 16).toUpperCase();
	    if ((b & 0xFF) <= 0x0F) {
	        hx = '0' + hx;
	    }
	    
	    return hx;
	}

	
	private void scaleFrame(ByteBuffer buf, int width, int height) {

		int pos = buf.position(), limit = buf.limit();
		try {
		
			byte[] a = new byte[buf.limit() - buf.position()];
			buf.get(a);
			
			Image img0 = Toolkit.getDefaultToolkit().createImage(a);
			BufferedImage img = this.scaleImage(img0, width, height);
	
			img0 = null;
			a = null;
			
			// initialize
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream(2048);
			JPEGImageEncoder jpegEncoder = JPEGCodec.createJPEGEncoder(outputStream);
			
			// write image to jpeg
			jpegEncoder.encode(img);
		
			buf.clear();
			buf.put(outputStream.toByteArray());
			buf.flip();
				
		} catch (Exception e) {
			Log.write(0, "Unable to scale frame - " + e);
			// send the unscaled frame instead
			buf.limit(limit).position(pos);
		}
		
	}
	
	private BufferedImage scaleImage(Image img, int w, int h) {
	
	    ReplicateScaleFilter filter = new ReplicateScaleFilter(w, h);
	    FilteredImageSource prod = new FilteredImageSource(img.getSource(), filter);
	    return toBufferedImage(Toolkit.getDefaultToolkit().createImage(prod));
	    
	}

	private BufferedImage toBufferedImage(Image img) {
	    
		// This code ensures that all the pixels in the image are loaded.
	    img = new ImageIcon(img).getImage();

	    // Create a buffered image using the RGB color model
	    BufferedImage bufferedImage =
	        new BufferedImage(img.getWidth(null),img.getHeight(null),BufferedImage.TYPE_INT_RGB);

	    // Copy image to buffered image
	    Graphics g = bufferedImage.createGraphics();
	    g.setColor(Color.white);
	    g.fillRect(0,0,img.getWidth(null),img.getHeight(null));
	   
	    // Paint the image onto the buffered image
	    g.drawImage(img, 0, 0, null);
	    g.dispose();
	    
	    return bufferedImage;
	}
		
	/** Call the close(WCSConnection) method with the current connection */
	public void close() throws Exception {
		this.close(this.conn);
	}
	
	/**
	 * Removes the current object from the WCSSource's list of viewers
	 * 
	 * @param _conn
	 * 
	 */
	public void close(WCSConnection _conn) throws Exception {
		SessionManager.getInstance().disconnect(this.sessionID);
		this.source.removeViewer(this);
	}

	/** @return the IPAddress of the current connection */
	public String getIPAddress() {
		return this.ipAddress;
	}

	public boolean isValid() {
		return valid;
	}
	
}
