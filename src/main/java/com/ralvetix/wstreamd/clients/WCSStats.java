package com.ralvetix.wstreamd.clients;

import com.ralvetix.wstreamd.Base64;
import com.ralvetix.wstreamd.StreamServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * WCSStats.java creates a statistics page and manages user access.
 *
 */
public class WCSStats extends WCSSource  {

	// no access until adminUser and adminPassword are configured
	private String authString = "";
	
	private StreamServer server = null;
	
	private static ByteBuffer header200 = null;
	private static ByteBuffer header401 = null;
	
	private boolean finished = false;
	
	private boolean authorized = false;
	
	/**
	 * Constructor for WCSStats that associates the StreamServer that's being
	 * monitored and sets up the statistics page header.
	 * 
	 * @param _server
	 */	
	public WCSStats(StreamServer _server) {
		
		this.server = _server;
		
		this.header200 = ByteBuffer.wrap(
				("HTTP/1.0 200 OK\r\nContent-type: text/html\r\n\r\n").getBytes());
		this.header401 = ByteBuffer.wrap(
				("HTTP/1.0 401 Authorization Required\r\nServer: Webcamsat\r\nWWW-Authenticate: Basic realm=\"Webcamsat\"\r\nContent-type: text/html\r\n\r\n<html><head><title>Authorization Required</title></head><body><h1>Authorization Required</h1>The server could not verify that you have access to the resource you requested</body></html>").getBytes());
		
		String user = StreamServer.getParam("adminUser");
		String pass = StreamServer.getParam("adminPassword");
		
		if ((null != user) && (null != pass)) {
			this.authString = user + ":" + pass;
		}
		
	}
	
	/** 
	 * Empty function - Summary statistics information is held in this object.
	 * 
	 * @return	<b>false</b> always
	 */
	public synchronized boolean read(WCSConnection _conn) throws IOException {
		
		System.out.println("[WCSStats] - Unexpected invocation of read()");

		return false;
	
	}

	/**
	 * getFrame returns a Frame representing the current statistics page in HTML.
	 * 
	 * @param _current	an existing frame, not used
	 * 
	 * @return the frame representing the statistics page in HTML.
	 */
	public synchronized Frame getFrame(Frame _current) {
		
		// get the hashtable of current sources
		Hashtable info = this.server.getSources();
		
		// create the output stringstream
		StringBuffer out = new StringBuffer("<html><head><title>Webcamsat Server Statistics</title></head><body>");

		String uptimeInfo = "";
		try {
			Process process = Runtime.getRuntime().exec("uptime");
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			uptimeInfo = reader.readLine();
			reader.close();
			process.destroy();
		} catch (IOException e) {
		}
		
		System.gc();
		
		// output a status message based on the date
		out.append("<div>Active Feeds as of ");
		out.append(new Date());
		out.append("</div>");
		out.append("<div>System Information: ");
		out.append(uptimeInfo);
		out.append("</div>");
		out.append("<div>JVM free memory: ");
		out.append(Runtime.getRuntime().freeMemory());
		out.append(" bytes </div>");
		out.append("<table border=\"0\" cellpadding=\"3\" cellspacing=\"1\">");
		out.append("<tr bgcolor=\"#cccccc\"><th>Feed ID</th><th>Start Time</th><th>Bytes Received</th><th>Avg. Bitrate<br>(kilobits/sec)</th><th>Avg. Framerate</th><th>Number of Viewers</th></tr>");
		
		long totalBytes   = 0;
		long totalViewers = 0;
		long totalKbps    = 0;
		double totalFPS   = 0;

		// set up the NumberFormat object
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(2);

		// walk the source list.  Each key is the stream ID
		if (null != info) {
			
			Enumeration keys = info.keys();
	
			// set the background color
			String color = "#ffffff";
			
			while (keys.hasMoreElements()) {
			
				// get the source
				String key = (String) keys.nextElement();
				
				// make sure we are not displaying stats users
				if ("stats".equals(key)) {
					continue;
				}
				
				WCSSource source = (WCSSource) info.get(key);

				out.append("<tr bgcolor=\"");
				out.append(color);
				out.append("\">");
			
				// calculate some info 
				Date start = source.getStartTime();
				long bytes = source.getTotalBytes();
				long frames = source.getTotalFrames();
				long viewers = source.getViewerCount();
				// add the bytes and viewers to the totals
				totalBytes += bytes;
				totalViewers += viewers;

				Calendar then = Calendar.getInstance();
				then.setTime(start);
				
				// get the current time in milliseconds and subtract the start so the time
				// is in elapsed time
				long duration = (new Date().getTime()) - then.getTimeInMillis();
				
				// get the elapsed time in seconds
				duration /= 1000;
				
				// a source younger than a second would divide by zero
				if (duration <= 0) {
					duration = 1;
				}
				
				// convert the number of bytes to kilobits and then take the duration to
				// get real-time kbps
				long kbps = ((bytes * 8) / 1024) / duration;
				totalKbps += kbps;
				
				// get the average frames per second 
				float fps = ((float) frames) / ((float) duration);
				totalFPS += fps;
				
				out.append("<td>");
				out.append(key);
				out.append("</td>");
				out.append("<td>");
				out.append(start);
				out.append("</td>");
				out.append("<td>");
				out.append(bytes);
				out.append("</td>");
				out.append("<td>");
				out.append(kbps);
				out.append("</td>");
				out.append("<td>");
				out.append(nf.format(fps));
				out.append("</td>");
				out.append("<td>");
				out.append(source.getViewerCount());
				out.append("</td></tr>");

				// alternate the color
				if ("#eeeeee".equals(color)) {
					color = "#ffffff";
				} else {
					color = "#eeeeee";
				}
				
			}
				
		}
		
		// print out the totals
		out.append("<tr bgcolor=\"#cccccc\"><td colspan=\"3\" align=\"right\">Totals:</td>");
		
		// output the total bitrate
		out.append("<td>");
		out.append(totalKbps);
		out.append("</td>");
		
		// output the total framerate
		out.append("<td>");
		out.append(nf.format(totalFPS));
		out.append("</td>");

		// output the total number of viewers
		out.append("<td>");
		out.append(totalViewers);
		out.append("</td></tr>");
	
		// close the table tag and then HTML markup
		out.append("</table><div>&nbsp;</div></body></html>");

		// we're only supporting one data transfer per stats access, so setting
		// this to true allows the connection to be closed
		this.finished = true;
		
		// get the frame to output
		Frame ret = new Frame();
		ret.buf   = ByteBuffer.wrap(out.toString().getBytes());
		ret.timeStamp = System.currentTimeMillis();
		
		return ret;
		
	}

	/**
	 * Returns the status 200 or 401 http header based on the username and
	 * password.
	 * 
	 * @return	the status 200 or 401 header, depending on the username and
	 * password
	 */
	public Frame getInitialFrame() {
		
		Frame ret = new Frame();
		ret.timeStamp = System.currentTimeMillis();

		if (this.authorized) {
			// set finished to false and the 200 header
			this.finished = false;
			ByteBuffer buf = this.header200.asReadOnlyBuffer();
			buf.rewind();
			ret.buf = buf;
		} else {
			// set finished to true and the 401 error
			this.finished = true;
			ByteBuffer buf = this.header401.asReadOnlyBuffer();
			buf.rewind();
			ret.buf = buf;
		}

		return ret;
		
	}
	
	/**
	 * @return	<b>true</b> when one transmission is completed, otherwise <b>false</b>
	 */
	public boolean finished() {
		return this.finished;
	}

	/** 
	 * Empty function - Statistics information is stored locally within the
	 * WCSStats object
	 */
	public void addViewer(WCSView _client) {
		return;
	}

	public boolean isProtected() {
		return true;
	}
	
	/**
	 * Basic authorization against the admin user and password from the
	 * server parameters.
	 * 
	 * @param req	the full http request passed from the user
	 */
	public void authorize(String req) {

		// find the Authorization: header string
		int start = req.indexOf("Authorization:");
		if (start < 0) {
			this.authorized = false;
			return;
		}
		
		// get the entire header row
		int end = req.indexOf("\r\n", start);
		String header = req.substring(start, end);
		
		// split the string so we can get the basic authentication
		StringTokenizer st = new StringTokenizer(header, " ");
		
		if (!st.hasMoreTokens()) {
			this.authorized = false;
			return;
		}

		// skip the header name
		st.nextToken();

		if (!st.hasMoreTokens()) {
			this.authorized = false;
			return;
		}
		
		// skip the scheme and grab the user and password
		st.nextToken();

		if (!st.hasMoreTokens()) {
			this.authorized = false;
			return;
		}

		String auth = st.nextToken();
		if (!auth.equals(this.authString) && !this.authString.equals(Base64.decode(auth))) {
			this.authorized = false;
		} else {
			this.authorized = true;
		}

	}

}
