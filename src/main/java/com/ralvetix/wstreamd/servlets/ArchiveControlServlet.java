/*
 * Serves the archive pages for a camera: a form to start recording or a link to stop it, a table
 * of today's recordings with download links, a viewer page with playback links, and a bare
 * playback-rate endpoint. doGet handles action "c" first, answering 204 and passing a rate to
 * ArchiveController for a viewer session. Every other action writes an HTML page: it checks the
 * session's camera where needed, then dispatches to one helper. Start and stop go through
 * ArchiveController and then redraw the form or the list. The list comes from ArchiveDAO, and
 * records whose file is empty or missing are deleted while it is built.
 */
package com.ralvetix.wstreamd.servlets;

import com.ralvetix.wstreamd.ArchiveController;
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
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ArchiveControlServlet extends HttpServlet {

    /**
     * Created on the first bytesToString call and then reused by every later request to this
     * servlet instance.
     */
    private DecimalFormat df = null;

    /**
     * Processes HTTP <code>GET</code> requests.
     *
     * @param request  servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException      if an I/O error occurs
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        String action = request.getParameter("action");
        // Playback-rate requests come from the links built in generateViewHTML; they skip the HTML
        // page and the camera/session check below.
        if ("c".equals(action)) {
            // 204 tells the browser to stay on the viewer page, so clicking a playback link does
            // not navigate away.
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
            response.getWriter();
            String webCamSatSessionID = request.getParameter("s");
            // Without the viewer session id there is no playback to change, so the empty 204 is
            // the whole answer.
            if (null == webCamSatSessionID)
                return;
            ArchiveController controller =
                ArchiveController.getInstance();
            // Integer.parseInt throws NumberFormatException on a missing or non-numeric "d", so
            // the rate stays at 1 in those cases.
            int rate = 1;
            try {
                rate = Integer.parseInt(request.getParameter("d"));
            } catch (NumberFormatException nfe) {
            }
            controller.setPlaybackState(webCamSatSessionID, rate);
            return;
        }
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        out.println("<html><head><title>Webcamsat - " +
            "Archive Control</title></head>");
        out.println("<body style='font-family: " +
            "Arial,Helvetica,Sans-serif;'>");

        // cameraID comes from Util.getIntParameter; the same value is read again by each helper
        // below.
        int cameraID = Util.getIntParameter(request, "cameraID");
        String sessionID = request.getParameter("sessionID");

        Camera c = CameraDAO.getInstance().getCamera(cameraID);
        // allow public access to viewing archives; starting and stopping needs a session
        if ((c != null && !c.isPublic()) || "start".equalsIgnoreCase(action) || "stop".equalsIgnoreCase(action))
        {
            // The session must map to exactly the requested camera; a session for another camera
            // is rejected the same way as an expired one.
            int savedCameraID = SessionManager.getInstance()
                .getCameraID(sessionID);
            if (savedCameraID != cameraID) {
                out.println("<p>Your session has expired.</p>");
                out.println("</body></html>");
                return;
            }
        }

        // Action names are compared ignoring case; an unknown or missing action shows the record
        // form or stop link.
        if ("list".equalsIgnoreCase(action)) {
            listArchives(request, out);
        } else if ("start".equalsIgnoreCase(action)) {
            handleStart(request, out);
        } else if ("stop".equalsIgnoreCase(action)) {
            handleStop(request, out);
        } else if ("view".equalsIgnoreCase(action)) {
            generateViewHTML(request, out);
        } else {
            controlInterface(request, out);
        }
        out.println("</body></html>");
    }


    // this method asks the archive controller
    // to start recording to disk according to
    // the options supplied in the html form.
    private void handleStart(HttpServletRequest request,
                             PrintWriter out) {
        // segmentSize and maxSegSize are read as ints, and segmentUnits must be exactly "MB" or
        // "minutes", case-sensitive.
        int cameraID = Util.getIntParameter(request, "cameraID");
        int segSize = Util.getIntParameter(request, "segmentSize");
        int maxSegSize = Util.getIntParameter(request, "maxSegSize");
        String segmentUnits = request.getParameter("segmentUnits");

        // Any other unit value, including null, clears both the size and the unit, so startArchive
        // gets 0 and "".
        if ((null == segmentUnits) ||
            (!"MB".equals(segmentUnits) &&
                !"minutes".equals(segmentUnits))) {
            segSize = 0;
            segmentUnits = "";
        }
        // Clamping only applies when a positive maximum is given; for example segmentSize 50 with
        // maxSegSize 30 starts with 30, while maxSegSize 0 leaves 50.
        if ((maxSegSize > 0) && (segSize > maxSegSize)) {
            segSize = maxSegSize;
        }

        ArchiveController controller =
            ArchiveController.getInstance();
        controller.startArchive(cameraID, segSize, segmentUnits);
        // Redraws the control view, which asks the controller again for the camera's current
        // archive id.
        controlInterface(request, out);
    }


    // this method asks the archive controller
    // to stop the specified recording
    private void handleStop(HttpServletRequest request,
                            PrintWriter out) {
        int archiveID = Util.getIntParameter(request, "archiveID");
        ArchiveController controller =
            ArchiveController.getInstance();
        controller.stopArchive(archiveID);
        // Shows the archive table afterwards, using the cameraID still present on the request.
        listArchives(request, out);
    }


    private void controlInterface(HttpServletRequest request,
                                  PrintWriter out) {
        int cameraID = Util.getIntParameter(request, "cameraID");

        ArchiveController controller =
            ArchiveController.getInstance();
        // A positive id means a recording is in progress; zero or less shows the start form.
        int archiveID = controller.getArchiveID(cameraID);
        if (archiveID > 0) {
            // there is already an archive in progress,
            // formulate links for stopping the archive
            out.println("Saving Stream...<br>");
            out.println(
                "<a href='archiveControl?action=stop" +
                    "&archiveID=" + archiveID +
                    "&sessionID=" +
                    escapeHtml(request.getParameter("sessionID")) +
                    "&cameraID=" +
                    escapeHtml(request.getParameter("cameraID")) +
                    "'>Stop</a>");
        } else {
            // use values of the request as defaults,
            // allow user to submit custom settings
            String segSize = request.getParameter("segmentSize");
            String segUnits = request.getParameter("segmentUnits");
            String maxS = request.getParameter("maxSegSize");

            out.println(
                "<form name='startArchive'" +
                    " method='GET' action='archiveControl'>");
            out.println("<input type='hidden'" +
                " name='action' value='start'>");
            out.println("<input type='hidden'" +
                " name='cameraID' value='" + cameraID + "'>");
            // maxSegSize is carried in a hidden field so the clamp in handleStart applies again on
            // the next submit.
            out.println("<input type='hidden'" +
                " name='maxSegSize' value='" + escapeHtml(maxS) + "'>");
            out.println("<input type='hidden'" +
                " name='sessionID' value='" +
                escapeHtml(request.getParameter("sessionID")) +
                "'>");
            // An empty or missing segmentSize falls back to maxS, so the box is pre-filled with
            // the maximum.
            out.println("<input type='text' size='4'" +
                " name='segmentSize' value='" +
                escapeHtml(((null == segSize) || "".equals(segSize))
                    ? maxS : segSize) + "'>&nbsp;");
            out.println("<select name='segmentUnits'>");
            out.println("<option" +
                ("MB".equals(segUnits) ? " selected" : "") +
                ">MB</option>");
            // "minutes" is pre-selected when the request had no unit or an empty one, so exactly
            // one option is marked selected.
            out.println("<option" +
                (("minutes".equals(segUnits) ||
                    (null == segUnits) ||
                    "".equals(segUnits)) ? " selected" : "") +
                ">minutes</option>");
            out.println("</select> per segment<br>");
            out.println(
                "<a href='javascript:" +
                    "document.startArchive.submit()'>Record Stream</a>");
            out.println("</form>");
        }
    }


    private void listArchives(HttpServletRequest request,
                              PrintWriter out) {
        List archives = null;
        int cameraID = Util.getIntParameter(request, "cameraID");
        // A missing or non-positive cameraID gives an empty table, with only the header row.
        if (cameraID > 0) {
            archives = ArchiveDAO.getInstance()
                .getArchiveMetadataByCamera(cameraID);
        }
        if (null == archives) {
            archives = new ArrayList();
        }

        // only archives started on the current date are listed
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so month is stored one-based here and compared below as
        // month - 1.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DATE);
        int year = cal.get(Calendar.YEAR);

        // print the archive table
        out.println("<table width=\"100%\" border=\"0\"" +
            " cellpadding=\"2\" cellspacing=\"1\"" +
            " style=\"font-size: 9pt; font-family: " +
            "Arial,Helvetica,Sans-serif;\">");
        out.println("<tr bgcolor=\"#cccccc\"><th>Start</th>" +
            "<th>Duration<br>(hh:mm:ss)</th>" +
            "<th>Size</th><td>&nbsp;</td></tr>");

        String tableColor = "#ffffff";
        for (Iterator
             iter = archives.iterator(); iter.hasNext(); ) {
            ArchiveMetadata am = (ArchiveMetadata) iter.next();
            // Duration is in whole seconds, truncated, taken from the record's start and stop
            // timestamps.
            long duration =
                (am.getStop().getTime() -
                    am.getStart().getTime()) / 1000;
            long size = -1;
            try {
                // File.length returns 0 for a file that does not exist, so a missing file reaches
                // the delete branch as well as an empty one.
                size = new File(am.getFileName()).length();
            } catch (Exception e) {
            }
            // This runs before the date filter, so empty or missing files are deleted even for
            // recordings from other days.
            if (size <= 0) {
                // remove the archive metadata record
                // (the file no longer exists)
                // (or was truncated due to zero length)
                ArchiveDAO.getInstance()
                    .removeArchiveMetadata(am);
                continue;
            }
            Calendar startCal = Calendar.getInstance();
            startCal.setTimeInMillis(am.getStart().getTime());
            // Each check drops a recording that started on a different day; all three must match
            // today's local date.
            if ((month > 0) && ((month - 1) != startCal.get(Calendar.MONTH))) {
                continue;
            }
            if ((day > 0) && (day != startCal.get(Calendar.DATE))) {
                continue;
            }
            if ((year > 0) && (year != startCal.get(Calendar.YEAR))) {
                continue;
            }

            Camera c = CameraDAO.getInstance().getCamera(cameraID);
            String outFile = cameraID + "";
            try {
                // get rid of invalid filename characters
                // in the timestamp part of the name
                if (c != null) {
                    outFile += " - " + c.getName();
                }
                // Only the start-time suffix has colons replaced, e.g. "12:30:05" becomes
                // "12.30.05"; the camera name is used as it is.
                outFile += (" - " + am.getStartString() +
                    ".avi").replaceAll(":", ".");
                // The whole suggested name, including its spaces, is URL-encoded so it can be
                // passed as the localFile query value.
                outFile = URLEncoder.encode(outFile, "UTF-8");
            } catch (UnsupportedEncodingException uee) {
            }

            out.println("<tr bgcolor=\"" + tableColor + "\">" +
                "<td nowrap>" + am.getStartString() +
                "</td>" +
                "<td nowrap align='right'>" +
                secondsToString(duration) + "</td>" +
                "<td nowrap align='right'>" +
                bytesToString(size) + "</td>" +
                "<td nowrap style=\"font-size: 7pt\">" +
                "[ <a href=\"archiveDownload?id=" +
                am.getID() +
                "&localFile=" +
                outFile + "\">AVI</a> ] " +
                "</td></tr>");
            // Swaps between the two row colours after each row that is printed; skipped records do
            // not change the colour.
            tableColor =
                (tableColor.equals("#eeeeee") ?
                    "#ffffff" : "#eeeeee");
        }
        out.println("</table>");
    }


    // this method generates a web page with a JavaViewer applet
    // for the requested archive
    private void generateViewHTML(HttpServletRequest request,
                                  PrintWriter out) {
        String streamServerURL = StreamServer.getURL();
        if ("127.0.0.1".equals(request.getParameter(
            "clientIP"))) {
            streamServerURL = "http://localhost:8888/";
        }
        // A new session id is made for each viewer page; the applet URL and every playback link
        // below carry this id.
        String sessionID =
            SessionManager.getInstance().generateSessionID();
        String jwsURL = streamServerURL +
            "archive?id=" +
            escapeHtml(request.getParameter("id")) +
            "&sessionID=" + sessionID;

        int archiveID = Util.getIntParameter(request, "id");
        int cameraID = Util.getIntParameter(request, "cameraID");
        // The archive id is read twice: escaped as text for the applet URL, and as an int here for
        // the lookup.
        ArchiveMetadata am =
            ArchiveDAO.getInstance().getArchiveMetadata(archiveID);
        // the archive must belong to the camera that access was checked for
        if (null != am && am.getCameraID() != cameraID) {
            out.println("<p>Archive not found.</p>");
            return;
        }
        // 320x240 is used for the applet and table only when no metadata is found; then the info
        // line is empty too.
        int width = 320;
        int height = 240;
        String streamInfoHTML = "";
        if (null != am) {
            width = am.getWidth();
            height = am.getHeight();
            streamInfoHTML = "Camera " + am.getCameraID() +
                ", " + am.getStartString() + " - " +
                am.getStopString() + "<br>";
        }
        out.println("<table width='" + width + "' border='0'>" +
            "<tr><td align='center' style='font-family: " +
            "Arial,Helvetica,Sans-serif;'>");
        out.println("<span style='font-size: 9pt'>" +
            streamInfoHTML + "</span>");
        out.println("<applet code=\"JavaViewer.class\" " +
            "archive=\"JavaViewer.jar\" codebase=\"applet/\" " +
            "width=" + width + " height=" + height + ">");
        out.println("<param name=\"url\" value=\"" + jwsURL +
            "\">");
        out.println("</applet>");
        out.println("<br>");

        // playback control
        out.println("<div style='font-size: 8pt'>" +
            "<a href='/archiveControl" +
            "?action=c&s=" + sessionID +
            "&d=-2004'>|&lt;</a>&nbsp;" +
            "<a href='/archiveControl" +
            "?action=c&s=" + sessionID +
            "&d=-10'>&lt;&lt;&lt;</a>&nbsp;" +
            "<a href='/archiveControl" +
            "?action=c&s=" + sessionID +
            "&d=-5'>&lt;&lt;</a>&nbsp;" +
            "<a href='/archiveControl" +
            "?action=c&s=" + sessionID +
            "&d=-2'>&lt;</a>&nbsp;" +
            "<a href='/archiveControl" +
            "?action=c&s=" + sessionID +
            "&d=1'>Play</a>&nbsp;" +
            "<a href='/archiveControl" +
            "?action=c&s=" + sessionID +
            "&d=0'>Pause</a>&nbsp;" +
            "<a href='/archiveControl" +
            "?action=c&s=" + sessionID +
            "&d=2'>&gt;</a>&nbsp;" +
            "<a href='/archiveControl" +
            "?action=c&s=" + sessionID +
            "&d=5'>&gt;&gt;</a>&nbsp;" +
            "<a href='/archiveControl" +
            "?action=c&s=" + sessionID +
            "&d=12'>&gt;&gt;&gt;</a>&nbsp;" +
            "<a href='/archiveControl" +
            "?action=c&s=" + sessionID +
            "&d=2004'>&gt;|</a>&nbsp;" +
            "</div>");

        // Close returns to the control page for this camera, passing on the caller's original
        // sessionID.
        out.println("<div align='center' style='font-size: 8pt'>" +
            "<a href='/archiveControl" +
            "?cameraID=" +
            cameraID +
            "&sessionID=" +
            escapeHtml(request.getParameter("sessionID")) +
            "'>Close</a>" +
            "</div>");

        out.println("</td></tr></table>");
    }


    /**
     * Null in gives null out; the five characters that are special in HTML text and quoted
     * attributes are replaced with entities.
     */
    private static String escapeHtml(String s) {
        if (null == s) {
            return null;
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }


    private String secondsToString(long s) {
        long seconds = s;
        int sec = (int) (seconds % 60);
        int min = (int) ((seconds / 60) % 60);
        // The two terms add up to total hours, so days are folded into hours: 90000 s gives hr 25
        // and "25:00:00".
        int hr = (int) ((seconds / 3600) % 24) +
            (int) ((seconds / 3600) / 24) * 24;

        String ssec = (sec < 10 ? "0" : "") + sec;
        String smin = (min < 10 ? "0" : "") + min;
        String shr = (hr < 10 ? "0" : "") + hr;
        String hrsMins = "";
        // Hours are shown only when non-zero: 125 s gives "02:05", while 3725 s gives "01:02:05".
        if (hr > 0) {
            hrsMins = shr + ":";
        }

        String output = hrsMins + smin + ":" + ssec;
        return new String(output);
    }


    private String bytesToString(long b) {
        if (null == df) {
            df = new DecimalFormat("#,##0");
            df.setDecimalSeparatorAlwaysShown(false);
        }
        long bytes = b;
        // Integer division drops the remainder, e.g. 1500 bytes shows "1 KB" and 1000 bytes shows
        // "0 KB".
        long kb = (bytes / 1024);
        String output = "";
        // Below 200000 KB the value is shown in KB with thousands separators, e.g. 5000000 bytes
        // gives "4,882 KB".
        if (kb < 200000) {
            output = df.format(kb) + " KB";
        } else {
            // Larger sizes are divided again with truncation: 300000000 bytes is 292968 KB, which
            // gives "286 MB".
            kb = (kb / 1024);
            output = df.format(kb) + " MB";
        }
        return output;
    }
}
