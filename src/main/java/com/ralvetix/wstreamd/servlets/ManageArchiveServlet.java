/*
 * Serves the admin page for recorded archives: both GET and POST print a header, dispatch on the
 * "action" parameter to view, delete or list, then print the footer. The list reads metadata
 * through ArchiveDAO and drops records whose file is missing or empty. It filters the rest by the
 * month, day and year of their start time and renders rows with checkboxes that post back as a
 * delete. Delete removes both the file and the database record for each checked id. View builds an
 * applet URL and playback links that share one freshly generated session id.
 */
package com.ralvetix.wstreamd.servlets;

import com.ralvetix.wstreamd.SessionManager;
import com.ralvetix.wstreamd.StreamServer;
import com.ralvetix.wstreamd.Util;
import com.ralvetix.wstreamd.db.ArchiveDAO;
import com.ralvetix.wstreamd.db.ArchiveMetadata;
import com.ralvetix.wstreamd.db.Camera;
import com.ralvetix.wstreamd.db.CameraDAO;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ManageArchiveServlet extends AdminServlet {
	
    /**
     * Built on the first bytesToString call and reused by later calls on this servlet instance.
     */
    private DecimalFormat df = null;

	
	/**
	 * The action match ignores case, and a missing or unknown action falls through to the list, so
	 * a bare request shows the archive table.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException ,IOException {

		// Outputs the Archives HTML page
		// Makes use of the ArchiveDAO class
		
		String action = request.getParameter("action");

		// Headers
		response.setContentType("text/html");
		// The content type is set before the writer is obtained, since the servlet API applies the
		// charset only when it is set first.
		PrintWriter out = response.getWriter();

		// Header
		printHeader("Archives", out);
		
		// View window
		if ("view".equalsIgnoreCase(action)) {
			
			generateViewHTML(request, out);
			
		// Delete archive	
		} else if ("delete".equalsIgnoreCase(action)) {
			
			handleDelete(request, out);
						
		// List
		}else {

			listArchives(request, out);
			
		}
		
		// Footer
		printFooter(out);
		
	}
	

	/**
	 * Mirrors doGet, so the filter form (GET) and the delete form (POST) reach the same dispatch.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException ,IOException {

		// Headers
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();

		// Header
		printHeader("Archives", out);

		String action = request.getParameter("action");
		
		// View window
		if ("view".equalsIgnoreCase(action)) {
			
			generateViewHTML(request, out);
		
			// Delete archive	
		} else if ("delete".equalsIgnoreCase(action)) {
	
			handleDelete(request, out);

			
		}else {

			listArchives(request, out);
					
		}
		
		// Footer
		printFooter(out);

	}
	

	/**
	 * Prints a list of archive in the database
	 * @param request
	 * @param out
	 */
	private void listArchives(HttpServletRequest request, PrintWriter out) {

		String bgColor = "";
		
		List archiveList = null;
			
		// Only a positive value selects a camera; the filter's "All" option sends -1.
		int cameraID = Util.getIntParameter(request, "cameraID");
			
		// Get camera archive list
		if (cameraID > 0) {
			archiveList = ArchiveDAO.getInstance().getArchiveMetadataByCamera(cameraID);
		}
				
		// If the list is empty, get archive list for all cameras			
		if ( null == archiveList || archiveList.isEmpty()) {
			
			archiveList = ArchiveDAO.getInstance().getArchiveMetadata();
		}

		// Get filter options
		int month = Util.getIntParameter(request, "month");
		int day = Util.getIntParameter(request, "day");
		int year = Util.getIntParameter(request, "year");

		// The current filter values are passed in so the chosen options stay selected after
		// submitting.
		printFilterForm(out, month, day, year, cameraID);
					

		// Each checked row submits its own "id" value, and handleDelete reads them all as repeated
		// parameters.
		out.println("<form action='archives' method='POST'>");
		out.println("<input type='hidden' name='action' value='delete'>");

		out.println("<table width=\"100%\" border=\"0\" cellpadding=\"2\" cellspacing=\"1\" style=\"font-size: 9pt\">");
		out.println(
				"<tr bgcolor=\"#cccccc\">" +
					"<th>&nbsp;</th>" +
					"<th>Camera</th>" +
					"<th>Start</th>" +
					"<th>Duration<br>(hh:mm:ss)</th>" +
					"<th>Size</th>" +
					"<td>&nbsp;</td>" +
				"</tr>");


		bgColor="#ffffff";
		
		Iterator iterator = archiveList.iterator();
		while (iterator.hasNext()) {
			
			ArchiveMetadata archiveMetadata = (ArchiveMetadata)iterator.next();

			// Calculate duration in seconds
			long seconds = ((archiveMetadata.getStop().getTime() - archiveMetadata.getStart().getTime()) / 1000);
			
			// Check the filename
			long size = -1;
			// size stays -1 if building the File or reading its length throws; File.length gives 0
			// for a file that does not exist.
			try {
				File archiveFile = new File(archiveMetadata.getFileName());
				size = archiveFile.length();
			} catch (Exception ex) {
				
			}
			
			// If size is zero then the file is invalid. Delete the archive
			if (size <= 0){
				
				// Remove the archive from the database
				ArchiveDAO.getInstance().removeArchiveMetadata(archiveMetadata);
				continue;
			}
			
			// Filter the list
			Calendar calendar = Calendar.getInstance();
			// Calendar uses the default time zone and numbers months from 0, so a filter month of
			// 3 matches Calendar.MONTH 2 (March); a filter value of zero or less matches any date.
			calendar.setTimeInMillis(archiveMetadata.getStart().getTime() );
			
			if ( (month <= 0 || (month - 1) == calendar.get(Calendar.MONTH)) ){
				
				if ( (day <= 0 || day == calendar.get(Calendar.DAY_OF_MONTH)) ) {
					
					if ( (year <= 0 || year == calendar.get(Calendar.YEAR)) ) {
					
						// Get camera name
						String cameraListName = "" + archiveMetadata.getCameraID();
						
						Camera camera = CameraDAO.getInstance().getCamera(archiveMetadata.getCameraID());
						if(null != camera) {
							cameraListName = camera.getID() + " - " + camera.getName();
						}
						
						// Format filename
						String fileName = archiveMetadata.getCameraID() + "";
						try {
							if (camera != null) fileName = fileName + " - " + camera.getName();
							fileName = fileName + " - " + archiveMetadata.getStartString() + ".avi";
							
							// Replace colons (:) with periods (.)
							fileName = fileName.replaceAll(":", ".");

							// URL Encode the file name
							fileName = URLEncoder.encode(fileName, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							
						}
						
						
						// Print list item
						out.println(
								"<tr bgcolor=\"" + bgColor + "\">" +
								"<td><input type='checkbox' name='id' value='" + archiveMetadata.getID() + "'></td>" +
								"<td nowrap>" + htmlEscape(cameraListName) + "</td>" +
								"<td nowrap>" + archiveMetadata.getStartString() + "</td>" +
								"<td nowrap align='right'>" + secondsToString(seconds) + "</td>" +
								"<td nowrap align='right'>" + bytesToString(size) + "</td>" +
								"<td nowrap style=\"font-size: 7pt\">" +
								"[ <a href=\"archives?action=view&id=" + archiveMetadata.getID() + "\">View</a> ] " + 
								"[ <a href=\"archiveDownload?id=" + archiveMetadata.getID() + "&localFile=" + fileName +"\">AVI</a> ] " +
								"</td>" +
								"</tr>");

						// The stripe color toggles only for printed rows, so filtered-out and
						// removed records do not break the alternation.
						bgColor = ("#eeeeee".equals(bgColor)) ? "#ffffff" : "#eeeeee";
				
					}
				}
			}
		}
		
		// The Delete button is printed even when no rows matched.
		out.println("<tr><td colspan='6' bgcolor='#dddddd'><input type='submit' value='Delete'></td></tr>");


		out.println("</table>");
			
		out.println("</form>");
	}
	
	
	/**
	 * Prints a simple form for filtering archives by camera and start date
	 * @param out
	 * @param month
	 */
	private void printFilterForm(PrintWriter out, int month, int day, int year, int cameraID) {

		// Index i holds the name of month i+1, matching the 1-based option values below and the
		// month-1 comparison in listArchives.
		List months = new ArrayList(12);
		months.add(0, "January");
		months.add(1, "February");
		months.add(2, "March");
		months.add(3, "April");
		months.add(4, "May");
		months.add(5, "June");
		months.add(6, "July");
		months.add(7, "August");
		months.add(8, "September");
		months.add(9, "October");
		months.add(10, "November");
		months.add(11, "December");
		
		out.println("<form action='archives' method='GET'>");
		out.println("<table border=0><tr>");
		
		
		// Camera list dropdown
		out.println("<td><span style='font-size:8pt;'>Camera:</span><br>");
		
		out.println("<select name='cameraID'>");
		
		// The -1 value reaches listArchives as a non-positive ID, which means all cameras.
		out.println("<option value='" + -1 + "'>All</option>");
		
		List cameraList = CameraDAO.getInstance().getCameras();
		
		for (Iterator it = cameraList.iterator(); it.hasNext();) {
			Camera camera = (Camera)it.next();
			
			// The camera name is escaped because it is shown as option text.
			out.println("<option value='" + camera.getID() + "'" + 
					(cameraID == camera.getID() ? " selected" : "") + ">" + camera.getID() + " - " + htmlEscape(camera.getName()) + "</option>");
		}
			
		out.println("</select>");		

		out.println("</td><td><span style='font-size:8pt;'>Month:</span><br>");

		out.println("<select name='month'>");
		
		out.println("<option value='" + -1 + "'>All</option>");
		
		for (int i = 0; i <= 11; i++) {
			
			out.println("<option value='" + (i + 1) + "'" + (month == (i + 1) ? " selected" : "") + ">" + months.get(i) + "</option>");
			
		}
			
		out.println("</select>");

		out.println("</td><td><span style='font-size:8pt;'>Day:</span><br>");

		out.println("<select name='day'>");
		
		out.println("<option value='" + -1 + "'>All</option>");		

		for (int i = 1; i <= 31; i++) {
			
			out.println("<option value='" + i + "'" + (day == i ? " selected" : "") + ">" + i + "</option>");
			
		}
			
		out.println("</select>");

		out.println(", ");

		out.println("</td><td><span style='font-size:8pt;'>Year:</span><br>");

		out.println("<select name='year'>");
		
		out.println("<option value='" + -1 + "'>All</option>");		

		// Years run from 2004 through one past the current year, which the loop condition reads on
		// each pass.
		for (int i = 2004; i <= Calendar.getInstance().get(Calendar.YEAR) + 1; i++) {
			
			out.println("<option value='" + i + "'" + (year == i ? " selected" : "") + ">" + i + "</option>");
			
		}
			
		out.println("</select>");
		
		out.println("<input type='submit' value='Filter List'>");

		
		out.println("</td></tr></table>");
		out.println("</form>");
			
		
	}
	
	
	/**
	 * Handles remove archive requests
	 * @param request
	 * @param out
	 */
	private void handleDelete(HttpServletRequest request, PrintWriter out) {

		// getParameterValues returns null when no checkbox was checked.
		String idValues[] = request.getParameterValues("id");

		// Nothing selected
		if (idValues == null) {
			return;
		}

		for (int i = 0; i < idValues.length; i++) {

			// A value that does not parse stays -1 and is skipped without a message; an id of 0 is
			// still processed.
			int id = -1;
			try {
				id = Integer.parseInt(idValues[i]);
			} catch (Exception ex) {
				
			}
			
			if (id >= 0) {
				
				ArchiveMetadata am = ArchiveDAO.getInstance().getArchiveMetadata(id);
				
				// If archive is null, skip it
				if (null == am) {
			 		// An id with no matching record is reported, and the loop moves on to the next
			 		// one.
			 		out.println("Archive delete failed. (Archive ID: " + id + ")<br>");
					continue;
				}
				
				// Delete the file		
				boolean success = (new File(am.getFileName()).delete());
				
				// Remove the archive from the database
				ArchiveDAO.getInstance().removeArchiveMetadata(am);
												
				if (!success) {
			 		out.println("Archive delete failed. (Archive ID: " + id + ", File: " + htmlEscape(am.getFileName()) + ")<br>");
		 		} else {
		 			out.println("Deleted Archive: (" + htmlEscape(am.toString()) + ")<br>");
		 		}
				
			}
		}
	}
	
	
	/**
	 * Generate view HTML
	 * @param request
	 * @param out
	 */
	private void generateViewHTML(HttpServletRequest request, PrintWriter out) {

		String urlBase = StreamServer.getURL();
		
		// Check if the viewer is on localhost
		if ("127.0.0.1".equals(request.getParameter("clientIP"))) {
			urlBase = "http://localhost:8888/";
		}
							
		// Get session id
		String sessionID = SessionManager.getInstance().generateSessionID();
			
		// The raw "id" parameter string goes into the URL, while the metadata lookup below uses
		// the parsed integer.
		String viewURL = urlBase + "archive" + "?id=" + request.getParameter("id") + "&sessionID=" + sessionID;
		
		// Get archive from database
		int id = Util.getIntParameter(request, "id");
		ArchiveMetadata am = ArchiveDAO.getInstance().getArchiveMetadata(id);

		
		// Stream info
		int width = 320, height = 240;
		String streamInfo = "";
		if (null != am) {
			width = am.getWidth();
			height = am.getHeight();
			streamInfo = "Camera " + 
				am.getCameraID() + ", " + am.getStartString() + " - " 
				+ am.getStopString() + "<br>";
		}
		
		out.println("<table width='" + width + "' border='0'><tr><td align='center'>");

		// Print stream info
		out.println("<span style='font-size: 9pt'>" + streamInfo + "</span>");

		
		out.println("<applet code=\"JavaViewer.class\" archive=\"JavaViewer.jar\" codebase=\"applet/\" width=" + width + " height=" + height + ">");
		// The URL contains "&", so it is escaped to sit inside the attribute.
		out.println("<param name=\"url\" value=\"" + htmlEscape(viewURL) + "\">");
		out.println("</applet>");
		
		out.println("<br>");

		// Playback control
		out.println("<span style='font-size: 7pt'>" + 
				"<a href='/archiveControl?action=c&s=" + sessionID + "&d=-2004'>|&lt;</a>&nbsp;" +
				"<a href='/archiveControl?action=c&s=" + sessionID + "&d=-10'>&lt;&lt;&lt;</a>&nbsp;" +
				"<a href='/archiveControl?action=c&s=" + sessionID + "&d=-5'>&lt;&lt;</a>&nbsp;" +
				"<a href='/archiveControl?action=c&s=" + sessionID + "&d=-2'>&lt;</a>&nbsp;" +
				"<a href='/archiveControl?action=c&s=" + sessionID + "&d=1'>Play</a>&nbsp;" +
				"<a href='/archiveControl?action=c&s=" + sessionID + "&d=0'>Pause</a>&nbsp;" +
				"<a href='/archiveControl?action=c&s=" + sessionID + "&d=2'>&gt;</a>&nbsp;" +
				"<a href='/archiveControl?action=c&s=" + sessionID + "&d=5'>&gt;&gt;</a>&nbsp;" +
				"<a href='/archiveControl?action=c&s=" + sessionID + "&d=12'>&gt;&gt;&gt;</a>&nbsp;" +
				"<a href='/archiveControl?action=c&s=" + sessionID + "&d=2004'>&gt;|</a>&nbsp;" + 
			"</span>");

		
		out.println("</td></tr></table>");

		
	}
	
	
	/**
	 * Escapes a value for use inside an HTML attribute
	 */
	private static String htmlEscape(String value) {
		// A null value passes through, and string concatenation then prints it as "null".
		if (value == null) {
			return null;
		}
		// "&" is replaced first so entities produced by the later replacements are not escaped
		// again; "<" becomes "&lt;", not "&amp;lt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
	
	
	/**
	 * Converts a number of seconds into a string with format [HH:]MM:SS
	 */
	private String secondsToString(long seconds) {
		
		// Determine seconds				
		int sec = (int)(seconds % 60);
		// Example: 3725 s gives sec 5, min 2, hours 1, days 0, so "01:02:05"; 90000 s gives 1 day
		// and 1 hour, folded into 25 hours, so "25:00:00".
		int min = (int)((seconds / 60) % 60);
		int hours = (int)((seconds / 3600) % 24);
		int days = (int)((seconds / 3600) / 24);
		hours = hours + (days * 24);

		// Format in leading 0's
		String hoursStr = ((hours < 10) ? "0" : "") + hours;
		String minStr = ((min < 10) ? "0" : "") + min;
		String secStr = ((sec < 10) ? "0" : "") + sec;
		
		// Build the string
		String strHr = "";
		// With zero hours the hour field is dropped, so 125 s prints "02:05".
		if (hours > 0) {
			strHr = hoursStr + ":";
		}
		
		return new String(strHr + minStr + ":" + secStr);
	}
	
	/**
	 * Converts bytes into a string
	 * @param bytes
	 * @return
	 */
	private String bytesToString(long bytes) {

		if (null == df) {
			// The pattern groups thousands and shows no fraction digits.
			df = new DecimalFormat("#,##0");
			df.setDecimalSeparatorAlwaysShown(false);
		}
				
		// Integer division truncates, so anything under 1024 bytes shows as 0 KB.
		bytes = bytes / 1024;
		
		String str = "KB";
		// Sizes under 200000 KB stay in KB; e.g. 300,000,000 bytes is 292,968 KB, which is divided
		// again to give "286 MB".
		if (bytes < 200000) {
			return df.format(bytes) + " " + str;
		} else {
			bytes = bytes / 1024;
			str = "MB";
		}
		
		return df.format(bytes) + " " + str;
			
	}
	
	
	
}
