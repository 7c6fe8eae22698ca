package com.ralvetix.wstreamd.clients;

import com.ralvetix.wstreamd.ArchiveController;
import com.ralvetix.wstreamd.Log;
import com.ralvetix.wstreamd.ServletManager;
import com.ralvetix.wstreamd.StreamServer;
import com.ralvetix.wstreamd.db.ArchiveDAO;
import com.ralvetix.wstreamd.db.ArchiveMetadata;
import com.ralvetix.wstreamd.http.HttpServletRequestImpl;
import com.ralvetix.wstreamd.servlets.StaticFileHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

/** This class manages a client whose socket has just opened.  Once a remote
 *  client signals a desire to become a listener or source, this class will 
 *  branch to that class to handle that client differently.
 */
public class WCSClientClosed extends WCSState {
	// shared singleton instance; the class holds no per-connection data
	private static WCSClientClosed instance = null;
	
	// HTTP404 error returned to the client if the page isn't found
	private static final WCSState HTTP404 = new WCSClientHTTPError(404);
	
	/**
	 * One shared instance serves all new connections, so no per-connection data may be stored
	 * here.
	 */
	private WCSClientClosed() {}
	
	public static WCSClientClosed getInstance() {
		if (null == instance)
			instance = new WCSClientClosed();
		return instance;
	}
	
	/** Read from the client socket to determine if this client should be 
	 *  a viewer, a source, or an unknown client.
	 *  @return false if nothing could be read, true otherwise.
	 *  @throws IOException on error.
	 */
	public boolean read(WCSConnection c) throws IOException {	
		HttpServletRequest req = c.getRequest();
		ByteBuffer buf = c.getBuffer();
		SocketChannel s = c.getSocketChannel();
		StringBuffer inBuf = c.getScratchBuffer();
				
		// try to read some data
		int len = s.read(buf);
		
		// Zero or -1 (end of stream) returns false, so the connection's activity time is not
		// refreshed.
		if (len <= 0) {
			return false;
		}
		
		// introduce tmp view of data
		buf.flip();		
		String tmp = StreamServer.decodeBuf(buf);		
		// The limit is reset to full capacity so the buffer accepts more data.
		buf.limit(buf.capacity());
		
		// add to string buffer
		inBuf.append(tmp);
		
		int idx = -1;
		boolean process = false;
		
		// parse the request once the end of the HTTP headers has arrived
		if ((idx=tmp.indexOf("\r\n\r\n"))!=-1) {
			req = new HttpServletRequestImpl(inBuf.toString(), s.socket());
			c.setRequest(req);
			// request init based on method
			if ("POST".equals(req.getMethod())) {
				// start building up the POST body
				inBuf.delete(0, inBuf.length());
				// The POST body starts four characters after the blank line. inBuf keeps only the
				// body from here on.
				inBuf.append(tmp.substring(idx+4));
			} else
				process = true;
			// compact read buf to save negotiated data (w/o using string buffers)
			if ("SOURCE".equals(req.getMethod())) {
				// For SOURCE, the bytes after the headers are moved to the start of buf so the
				// source state receives them.
				buf.flip().position(idx+4);
				buf.compact();
			} else
				buf.clear();
		}
						
		// determine if we've collected the whole request
		if (null != req && "POST".equals(req.getMethod())) {									
			// A POST waits until at least content-length body characters have collected.
			if (inBuf.length()<req.getIntHeader("content-length")) {
				// return since we want the whole request for post
				buf.clear();
				return true;
			}
			process = true;
			String reqTxt = inBuf.toString();
			// The body is read as form pairs. A part without exactly one "=" is dropped, as in
			// "flag" or "a=b=c". Values are stored undecoded.
			String[] parms = reqTxt.split("&");
			for (int p=0; p<parms.length; p++) {
				String[] attrs = parms[p].split("=");
				if (attrs.length==2)
					((HttpServletRequestImpl)req).setParameter(attrs[0], attrs[1]);
			}						
		}

		// time to process
		if (process) {
			// adjust interest set so that we don't constantly check for inputs!
			c.interestOps(SelectionKey.OP_WRITE);
							
			// determine requested page
			String location = req.getServletPath();
							
			// is this the stream source for the client?
			if ("SOURCE".equals(req.getMethod())) {
				// The order of the checks decides the handler: source, viewer, servlet, archive,
				// download, static file, then 404. If no source is registered, the viewer check
				// runs next.
				WCSSource src = StreamServer.registerSource(c);				
				if (null != src) {
					changeState(c, src);
					return true;
				}				
			}
			
			
			// is the stream the stream viewer?
			WCSView view = StreamServer.registerViewer(c);
			if (null != view) {
				changeState(c, view);
				return true;
			}
			
			// is this a servlet?
			HttpServlet servlet = ServletManager.getInstance().findServlet(location);
			if (null != servlet) {
				changeState(c, new ServletWrapper(servlet, req));
				return true;
			}
			
			// if here, check for archive playback
			if ("/archive".equalsIgnoreCase(location) ||
				"archive".equalsIgnoreCase(location)) {				
				WCSState player = ArchiveController.getInstance().getPlayer(req.getParameter("id"), req.getParameter("sessionID"));
					if (null != player) {
						changeState(c, player);
						return true;
					}
			}
			
			// broken out separately because we need to specify a file ext
			if ("/archiveDownload".equalsIgnoreCase(location) ||
				"archiveDownload".equalsIgnoreCase(location)) {
				try {
					int size = -1;
					FileInputStream fis = null;
					int aid = Integer.parseInt(req.getParameter("id"));
					ArchiveMetadata amd = ArchiveDAO.getInstance().getArchiveMetadata(aid);
					if (null!=amd) {
						File archiveFile = new File(amd.getFileName());
						fis = new FileInputStream(archiveFile);
						size = (int)archiveFile.length();
					}
					String desc = req.getParameter("localFile");
					if (null != fis) {							
						String ext = "avi";
						int extpos = location.lastIndexOf(".");
						if (extpos!=-1)
							ext = location.substring(extpos+1);
						changeState(c, new StaticFileHandler(fis, ext, size, desc));
						return true;						
					}
				} catch (Exception e) {
					// log it; the client falls through to the HTTP404 page
					Log.write(0, "ERROR: " + e);
				}
			}
			
			// check for a static page
			if (location.indexOf("..")==-1) { 
				try {
					int size = -1;
					InputStream fis = null;
									
					// search in jar-served resources first
					URL resource = getClass().getResource("/htdocs/" + location);
	
					if (null == resource) {
						String htdocs = StreamServer.getParam("htdocs");
						File file = new File(htdocs + location);
						// The comparison uses canonical paths, so symbolic links that lead outside
						// the root are refused too.
						if (!isInside(new File(htdocs + "/"), file))
							throw new IOException("Outside of document root: " + location);
						fis = new FileInputStream(file);
						size = (int)file.length();
						
					} else {
						URLConnection resourceConn = resource.openConnection();
						fis = resourceConn.getInputStream();
						// URLConnection reports -1 when the length is unknown.
						size = resourceConn.getContentLength();
					}
						
					if (null != fis) {
						String ext = "html";
						int extpos = location.lastIndexOf(".");
						if (extpos!=-1)
							ext = location.substring(extpos+1);
						changeState(c, new StaticFileHandler(fis, ext, size));
						return true;
					}
				} catch (NullPointerException e) {
					// silently gobble exception as 404 html error page has been prepared
				} catch (IOException e) {
				}
			}
			// if here, it is an unknown protocol
			changeState(c, HTTP404);
		}
						
		// no protocol interpreted
		return true;
	}
	
	/**
	 * The shared instance holds no per-connection resources, so there is nothing to release.
	 */
	public void close(WCSConnection c) {
		
	}
	
	/** Returns true if the file resolves to a location below the directory */
	private static boolean isInside(File dir, File f) throws IOException {
		String d = dir.getCanonicalPath();
		// The separator is appended so that "/docs" does not accept "/docs2/page".
		if (!d.endsWith(File.separator))
			d += File.separator;
		return f.getCanonicalPath().startsWith(d);
	}
	
}
