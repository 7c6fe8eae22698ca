/*
 * Pulls JPEG images from a camera's HTTP URL on a background thread and passes each one to the
 * viewers of this source. The thread reads the response in chunks and cuts out each image between
 * the 0xFFD8 and 0xFFD9 markers. Each complete image goes to newFrame, which copies it into the
 * shared wholeFrame after a 16-byte gap while holding frameLock, then distributes it. While no
 * viewer is attached, the thread drops the camera connection. It reconnects when viewers return.
 * Pause, resume, URL updates and destroy are all passed on to the thread.
 */
package com.ralvetix.wstreamd.clients;

import com.ralvetix.wstreamd.Base64;
import com.ralvetix.wstreamd.Log;
import com.ralvetix.wstreamd.StreamServer;
import com.ralvetix.wstreamd.db.Camera;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Date;

/** This class is a source that pulls JPEG frames from an IP camera over HTTP.
 */
public class WCSPullSource extends WCSSource {
	private static final int HDR_SIZE = 16;
	private PullThread pullThread;
	
	public WCSPullSource(Camera cam) {
		camID = cam.getID();
		streamID = camID + ".jpeg";
		if (null != cam && null != cam.pullURL) {
			// The thread is created and started only when the camera has a pull URL.
			pullThread = new PullThread(this, cam.pullURL, 200);
			pullThread.start();
		}
	}
	
	/**
	 * Frames come from the pull thread, not from the connection, so nothing is read here;
	 * returning true makes the connection record activity.
	 */
	public boolean read(WCSConnection c) throws Exception {	
		return true;
	}
	
	public boolean isPaused() {
		return pullThread.isPaused();
	}
	
	public boolean isConnected() {
		return pullThread.isConnected();
	}
	
	public void pause() {
		pullThread.pausePull();
	}
	
	public void resume() {
		pullThread.resumePull();
	}
	
	public void destroy() {
		pullThread.destroy();
	}
	
	public void updateURL(String url) {
		pullThread.updateURL(url);
	}
	
	public Frame getReferenceFrame() {
		return null;
	}
	
	/** Stores a pulled image behind a header gap and sends it to the viewers */
	public void newFrame(byte[] img) {
		// For a 1000-byte image, size is 1016: the image is written at positions 16 to 1015 and
		// the flip leaves position 0 and limit 1016, with the first 16 bytes not written here.
		int size = img.length + HDR_SIZE;
		synchronized (frameLock) {
			// The existing buffer is reused when it is large enough; otherwise a new direct buffer
			// replaces it.
			if (null != wholeFrame && size <= wholeFrame.capacity()) {
				wholeFrame.clear();
				wholeFrame.position(HDR_SIZE);
				wholeFrame.put(img);
				wholeFrame.flip();
			} else {
				ByteBuffer b = ByteBuffer.allocateDirect(size);
				b.position(HDR_SIZE);
				b.put(img);
				b.flip();
				wholeFrame = b;
			}
			wfTimeStamp = System.currentTimeMillis();
			totalFrames += 1;
			totalBytes += size;
			// This runs inside the lock, so viewers receive the buffer before the next image can
			// overwrite it.
			distributeToViewers(wholeFrame);
		}
	}
	
	/** Strips user info (credentials) from a URL before it is logged */
	private static String safeURL(String s) {
		if (null == s)
			return null;
		int scheme = s.indexOf("://");
		if (scheme == -1)
			return s;
		int end = s.indexOf('/', scheme+3);
		if (end == -1)
			end = s.length();
		int at = s.lastIndexOf('@', end);
		if (at > scheme)
			return s.substring(0, scheme+3) + s.substring(at+1);
		return s;
	}
	
	private static class PullThread extends Thread {
		private volatile boolean shouldRun;
		private volatile boolean paused;
		private String url;
		private int frequency;
		private int attempts;
		private boolean connected;
		private InputStream is;
		/**
		 * inJPEG is true from a start marker until its end marker; SOI marks only the chunk in
		 * which the start was found; EOI marks a finished image.
		 */
		private boolean inJPEG;
		private boolean SOI, EOI;
		private final int BUF_SIZE;
		private ByteArrayOutputStream collector;
		private final WCSPullSource owner;	
		
		public PullThread(WCSPullSource owner, String url, int frequency) {
			this.owner = owner;			
			shouldRun = false;
			paused = false;
			attempts = 1;
			connected = false;
			is = null;
			inJPEG = false;
			SOI = false;
			EOI = false;
			BUF_SIZE = 1024*2;
			collector = new ByteArrayOutputStream(BUF_SIZE*2);
			
			shouldRun = true;			
			this.url = url;
			this.frequency = frequency;
		}
		
		public void updateURL(String url) {
			Log.write(0, "updateURL called with: " + safeURL(url) + ", this.url: " + safeURL(this.url));
			disconnect();
			this.url = url;
		}
		
		public void run() {
			byte[] buf = new byte[BUF_SIZE];
									
			while(shouldRun) {			
				// catch a snooze if paused
				while (paused) {
					try {
						Thread.sleep(250);
					} catch (InterruptedException e) {}
				}
				
				// With no viewers, the camera connection is closed and the thread checks again
				// every 250 ms.
				if (owner.getViewerCount()<=0) {
					// shutdown connection
					if (connected)
						disconnect();
					// snooze
					try {
						Thread.sleep(250);
					} catch (InterruptedException e) {}
					continue;
				}
				
				// connect if need be
				if (!connected)
					connect();
				
				try {
					// catch exception and fall back to disconnect
					int len = is.read(buf, 0, BUF_SIZE);
					// End of stream is turned into an exception so that the catch below
					// disconnects and the next pass reconnects.
					if (len == -1) {
						throw new SocketException("read -1 bytes");
					}
					
					for (int x=0; x<len-1; ++x) {
						byte c = buf[x];
						byte n = buf[x+1];
						
						// 0xFFD8 marks the start of a JPEG image, 0xFFD9 its end
						if (!inJPEG && (c==(byte)0xFF && n==(byte)0xD8)) {
							inJPEG = true;
							SOI = true;
							// The marker is kept and the rest of the chunk is read again, so an end
							// marker in it is found. SOI stops the chunk being added again below.
							collector.write(buf, x, 2);
							((PushbackInputStream)is).unread(buf, x + 2, len - x - 2);
							break;
						} else if (inJPEG && (c==(byte)0xFF && n==(byte)0xD9)) {
							inJPEG = false;
							EOI = true;
							// The chunk is kept up to and including the two end-marker bytes; the
							// rest, where the next image may start, is read again.
							collector.write(buf, 0, x + 2);
							((PushbackInputStream)is).unread(buf, x + 2, len - x - 2);							
							break;
						}
					}
					
					// A chunk is added whole only in the middle of an image. The chunk that held
					// the start marker has already been handled, and the pushed-back rest is read
					// on the next pass.
					if (inJPEG && !SOI) {
						collector.write(buf, 0, len);
					}
					SOI = false;
					
					if (EOI) {
						// The collected bytes run from 0xFFD8 through 0xFFD9 inclusive.
						byte[] img = collector.toByteArray();
						
						// send to viewers
						owner.newFrame(img);
						
						inJPEG = false;
						EOI = false;
						SOI = false;
						collector.reset();
					}
												 
				
				} catch (Exception e) {
					Log.write(0, "Error during pull: " + e);
					disconnect();
				}								
			}
		}
			
		
		public void pausePull() {
			disconnect();
			paused = true;
		}
		
		public void resumePull() {
			paused = false;
		}
		
		public boolean isConnected() { return connected; }
		public boolean isPaused() { return paused; }
		
		/**
		 * Clears the parser state so a partly collected image is dropped, and zeroes the owner's
		 * frame and byte counters.
		 */
		private synchronized void disconnect() {
			try {
				if (null != is) {
					is.close();
					Log.write(0, "Disconnected from: " + safeURL(url));
				}

				inJPEG = false;
				EOI = false;
				SOI = false;
				collector.reset();
				is = null;
				
				owner.totalFrames=0;
				owner.totalBytes=0;

				connected = false;
				
			} catch (Exception e) {
				Log.write(3, "Disconnect error - " + e);
			}
		}
		
		private void connect() {
			// The first nine failed attempts each wait 500 ms; from the tenth attempt on, the wait
			// is 5 s. The loop ends early if the thread is paused or stopped.
			attempts=1;
			int wait = 500;
			
			while(shouldRun && !paused) {
				initializeConnection();	
				
				if (connected)
					break;
					
				try {
					Thread.sleep(wait);
				} catch (Exception e) {
					// ignore
				}
				attempts++;
				if (attempts>=10)
					wait = 5000;
			}			
		}
		
		private void initializeConnection() {
			// Closes any earlier stream before a new one is opened.
			disconnect();

			
			try {
				URL u = new URL(this.url);
				// build basic authentication header (no ssl support)
				String auth = buildBasicAuthHeader(u.getUserInfo());
				// determine port
				int port = u.getPort();
				// getPort returns -1 when the URL gives no port, so 80 is used then.
				if (port<=0 || port>=65535) 
					port = 80;
				// determine file
				String file = u.getFile();
				if (null==file || "".equals(file))
					file = "/";
				
				Log.write(0, "Attempting (try #" + attempts + "): " + safeURL(this.url));
				Socket s = new Socket();
				s.connect(new InetSocketAddress(u.getHost(), port), 4000);
				
				OutputStream os = s.getOutputStream();
				// The auth string is either empty or a complete header line; the final CRLF ends
				// the header block.
				String httpHDR =
					"GET " + file + " HTTP/1.1\r\n" +					
					"Host: " + u.getHost() + (port!=80?":"+port:"") + "\r\n" +
					"User-Agent: Webcamsat Pull Client v" + StreamServer.getVersion() + "\r\n" +
					auth + "\r\n";
				os.write(httpHDR.getBytes());
				os.flush();
				is = new PushbackInputStream(new BufferedInputStream(s.getInputStream(), BUF_SIZE), BUF_SIZE);
					
					// read the start of the status line to verify the status code
					byte[] firstLine = new byte[12];
					// Only the first 12 bytes are checked, which is enough for the version and
					// status code; the reply fails if "200" is not among them.
					int read = is.read(firstLine);
					String line = new String(firstLine);
					if (read<=0 || line.indexOf("200")==-1) {
						throw new SocketException(line);
					}
					
					// set timeout to read
					s.setSoTimeout(1000);
					
					owner.startTime = new Date();
					owner.totalFrames = 0;
					owner.totalBytes = 0;
					
					connected = true;
					
					
					Log.write(0, "Connected: " + safeURL(this.url));
				} catch (MalformedURLException e) {
					Log.write(3, "Invalid pull URL (" + safeURL(this.url) + ") - " + e);
					// A malformed URL stops the thread for good instead of retrying.
					shouldRun = false;
				} catch (IOException e) {
					Log.write(3, "Unable to connect to URL (" + safeURL(this.url) + ") - " + e);
				} catch (Exception e) {
					Log.write(3, "Unable to connect to URL (" + safeURL(this.url) + ") - " + e);
				}
			}		

		private String buildBasicAuthHeader(String u) {
			if (null==u || "".equals(u))
				return "";
			// The user info from the URL, such as "user:pass", is Base64-encoded as it is.
			return "Authorization: Basic " + Base64.encode(u) + "\r\n";
		}
				
		public void destroy() {
			// The loop checks shouldRun at the start of each pass, so the thread ends after its
			// current pass.
			disconnect();
			shouldRun = false;
		}
		
	}
}
