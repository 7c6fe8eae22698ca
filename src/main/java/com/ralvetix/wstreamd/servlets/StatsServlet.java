/*
 * Admin page that reports active stream sources and can pause or resume pull sources. doGet first
 * applies a pause or resume named by the stream and stat parameters. It then reads one line from
 * the system uptime command and requests garbage collection. Next it builds an HTML table in a
 * buffer with one row per source, including average bitrate, frame rate and viewers, and a totals
 * row. The header, buffer and footer are written last.
 */
package com.ralvetix.wstreamd.servlets;

import com.ralvetix.wstreamd.StreamServer;
import com.ralvetix.wstreamd.clients.WCSPullSource;
import com.ralvetix.wstreamd.clients.WCSSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StatsServlet extends AdminServlet {

    public StatsServlet()
    {
    }

    /**
     * POST requests get the same page and control handling as GET.
     */
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doGet(req, resp);
    }
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Hashtable streams = StreamServer.getSources();

        String pauseStream = req.getParameter("stream");
        String stat = req.getParameter("stat");
        WCSSource s = (WCSSource)streams.get(pauseStream);
        // Only pull sources can be paused; other stat values are ignored. This runs before the
        // table is built, so the row already shows the new state.
        if (null != s && s instanceof WCSPullSource)
        {
            if ("pause".equalsIgnoreCase(stat))
            {
                ((WCSPullSource)s).pause();
            } else if ("resume".equalsIgnoreCase(stat))
            {
                ((WCSPullSource)s).resume();
            }
        }
        resp.setContentType("text/html");
        final PrintWriter out = resp.getWriter();
        StringBuffer xmlBuffer = new StringBuffer("");

        String uptime = "";
        try {
            Runtime run = Runtime.getRuntime();
            // Only the first output line is kept. An IOException, for example when the command is
            // unavailable, leaves uptime empty and the row is omitted.
            Process proc = run.exec("uptime");
            BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            uptime = in.readLine();
            in.close();
            proc.destroy();
        } catch (IOException e) {
        }

        // Garbage collection is requested just before the free-memory figure is read.
        System.gc();

        xmlBuffer.append("<div>Active Feeds as of ");
        xmlBuffer.append(new Date());
        xmlBuffer.append("</div>");

        if (null != uptime && !"".equals(uptime))
        {
            xmlBuffer.append("<div>System Information: ");
            xmlBuffer.append(uptime);    
            xmlBuffer.append("</div>");
        }

        // write jvm statistics
        xmlBuffer.append("<div>JVM free memory: ");
        xmlBuffer.append(Runtime.getRuntime().freeMemory());
        xmlBuffer.append(" bytes </div>");

        xmlBuffer.append("<table border=\"0\" cellpadding=\"2\" cellspacing=\"1\" style=\"font-size: 9pt\">");
        xmlBuffer.append("<tr bgcolor=\"#cccccc\"><th>Feed ID</th><th>Stream<br> Type</th><th>Start Time</th><th>Bytes Received</th><th>Avg. Bitrate<br>(kilobits/sec)</th><th>Avg. Framerate</th><th>Viewers</th><th>&nbsp;</th></tr>");

        // iterate through active streams
        String rowColor = "#ffffff";
        // These running totals are summed across every listed source for the totals row.
        long totalBytes = 0, viewers = 0, totalBitrate = 0;
        double totalFramerate = 0;
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(2);
        nf.setMinimumFractionDigits(2);
        if (streams != null)
        {
            Enumeration streamList = streams.keys();
            
            while (streamList.hasMoreElements()) {
                String streamId = (String)streamList.nextElement();
                // The "stats" entry in the source table is not shown as a feed.
                if ("stats".equals(streamId))
                {
                  continue;
                }
                WCSSource source = (WCSSource)streams.get(streamId);
                xmlBuffer.append("<tr bgcolor=\"");
                xmlBuffer.append(rowColor);
                xmlBuffer.append("\">");
                Date startTime = source.getStartTime();
                long b = source.getTotalBytes();
                long tf = source.getTotalFrames();
                long activeViewers = source.getViewerCount();
                totalBytes += b;
                viewers += activeViewers;
            
                Calendar startCal = Calendar.getInstance();
                startCal.setTime(startTime);
                // Elapsed time in whole seconds; a source started less than a second ago gives 0,
                // so its bitrate and frame rate stay 0.
                long seconds = (System.currentTimeMillis() - startCal.getTimeInMillis()) / 1000;
                long bits = 0;
                if (seconds > 0)
                {
                    //! TODO - make this a float data type
                    bits = (b * 8) / 1024 / seconds;
                }
                totalBitrate += bits;
                float fps = 0;
                if (seconds > 0)
                {
                    // The float division keeps the fraction: 300 frames over 60 seconds gives 5.0,
                    // shown as 5.00 by nf.
                    fps = (float)tf / seconds;
                }

                totalFramerate += fps;

                // Short date and time in the default locale's format.
                String sStartTime = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(startTime);
                xmlBuffer.append("<td>"); xmlBuffer.append(streamId); xmlBuffer.append("</td>");
                xmlBuffer.append("<td>"); xmlBuffer.append((source instanceof WCSPullSource ? "Pull" : "Push")); xmlBuffer.append("</td>");
                xmlBuffer.append("<td nowrap>"); xmlBuffer.append(sStartTime); xmlBuffer.append("</td>");
                xmlBuffer.append("<td>"); xmlBuffer.append(b); xmlBuffer.append("</td>");
                xmlBuffer.append("<td>"); xmlBuffer.append(bits); xmlBuffer.append("</td>");
                xmlBuffer.append("<td>"); xmlBuffer.append(nf.format(fps)); xmlBuffer.append("</td>");
                xmlBuffer.append("<td>"); xmlBuffer.append(source.getViewerCount()); xmlBuffer.append("</td>");

                xmlBuffer.append("<td>");
                if (source instanceof WCSPullSource)
                {

                    WCSPullSource ps = (WCSPullSource)source;
                    // The link calls this page again with the opposite action, which the top of
                    // doGet applies.
                    xmlBuffer.append("[&nbsp;<a href=\"stats?stream=" + streamId + "&stat=");
                    if (ps.isPaused())
                    {
                        xmlBuffer.append("resume\">Resume");
                    } else {
                        xmlBuffer.append("pause\">Pause");
                    }
                    xmlBuffer.append("</a>&nbsp;]");
                }
                xmlBuffer.append("&nbsp;</td></tr>");
                // Row colours alternate, starting with white.
                if ("#eeeeee".equals(rowColor))
                {
                    rowColor = "#ffffff"; 
                } else {
                    rowColor = "#eeeeee";
                }
            }
        }
        // The label spans the first four columns, so the totals line up under bitrate, frame rate
        // and viewers.
        xmlBuffer.append("<tr bgcolor=\"#cccccc\"><td colspan=\"4\" align=\"right\">Totals:</td>");
        xmlBuffer.append("<td>"); xmlBuffer.append(totalBitrate); xmlBuffer.append("</td>");
        xmlBuffer.append("<td>"); xmlBuffer.append(nf.format(totalFramerate)); xmlBuffer.append("</td>");
        xmlBuffer.append("<td>"); xmlBuffer.append(viewers); xmlBuffer.append("</td>");
        xmlBuffer.append("<td>&nbsp;</td></tr>");
        xmlBuffer.append("</table><div>&nbsp;</div>");

        // The header is printed only after the table is complete, so a failure while reading
        // sources happens before any page output.
        printHeader("Server Statistics", out);
        out.println(xmlBuffer.toString());

        printFooter(out);
    }

}
