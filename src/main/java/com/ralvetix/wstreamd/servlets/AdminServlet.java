/*
 * Renders the administration page and handles the shutdown command. A GET with command=shutdown
 * that passes sameOrigin writes a short notice and ends the JVM. Any other GET draws the page:
 * printHeader, then forms for camera accounts, user accounts and scheduled archives, then
 * printFooter. The camera section appears only when StreamServer.srv1Enabled() returns false.
 * printHeader leaves tables and a cell open that printFooter closes, so the two must be called as
 * a pair with the page body written between them.
 */
package com.ralvetix.wstreamd.servlets;

import com.ralvetix.wstreamd.StreamServer;
import com.ralvetix.wstreamd.db.ArchiveDAO;
import com.ralvetix.wstreamd.db.ArchiveSchedule;
import com.ralvetix.wstreamd.db.Camera;
import com.ralvetix.wstreamd.db.CameraDAO;
import com.ralvetix.wstreamd.db.User;
import com.ralvetix.wstreamd.db.UserDAO;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles requests to the /admin URL, and serves up the corresponding
 * administrative page which contains options for camera/user management,
 * scheduled archives, and shutting down the server.
 */
public class AdminServlet extends HttpServlet {

  /**
   * Handle an HTTP get operation
   */
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    // The content type is set before getWriter, because a writer that is already obtained keeps
    // the encoding in force when it was created.
    res.setContentType("text/html"); 
    PrintWriter out = res.getWriter();

    // Both conditions must hold, otherwise the request falls through to the normal page. Calling
    // equals on the literal means a missing command parameter simply gives false.
    if ("shutdown".equals(req.getParameter("command")) && sameOrigin(req)) {
      out.println("<html><body>Webcamsat shutdown in progress...</body></html>");
      // The flush pushes the notice to the client before System.exit(-1) ends the JVM, so nothing
      // after this block runs for a shutdown.
      out.flush();
      System.exit(-1);
    }

    // An empty title makes printHeader emit the bare "Webcamsat" page title.
    printHeader("", out);
    out.println("<p><b>Webcamsat Administration Tools</b></p>");

    //
    // Camera accounts
    // Print drop down menu and buttons to delete/edit
    //
    if (!StreamServer.srv1Enabled()) {
      // The form sends the selected camera ID as id, and the clicked button as action=Delete or
      // action=Edit, to cameraManager.
      out.println("Camera Accounts:<br>");
      out.println("<form action=cameraManager method=GET>");
      out.println("<select name=id>");
      Iterator cams = CameraDAO.getInstance().getCameras().iterator();
      while (cams.hasNext()) {
        Camera c = (Camera)cams.next();
        // Each option's value is the camera ID, and its label is "ID - name", for example "3 -
        // Lobby".
        out.println("<option value=" + c.getID() + ">" + c.getID() + " - " + c.getName() + "</option>");
      }
      out.println("</select>");
      out.println("<input type=submit name=action value=Delete>");
      out.println("<input type=submit name=action value=Edit>");
      out.println("</form>");
      // A separate form is needed so that "add" goes out without an id, through the hidden action
      // field.
      out.println("<form action=\"cameraManager\" method=\"GET\">");
      out.println("<input type=hidden name=action value=add>");
      out.println("<input type=submit name=\"add\" value=\"Add New Camera\"></form>");
    }

    // 
    // User account administration
    //
    out.println("User Accounts:<br>");
    // The user section follows the camera section's pattern, but names are passed through
    // LoginServlet.escapeHtml before going into the option label.
    out.println("<form action='userManager' method='GET'>");
    out.println("<select name=id>");
    Iterator users = UserDAO.getInstance().getUsers().iterator();
    while(users.hasNext()) {
      User u = (User)users.next();
      // accounts with non-positive ids are not listed
      if(u.id > 0) {
        out.println("<option value=" + u.id + ">" + LoginServlet.escapeHtml(u.name) + "</option>");
      }
    }
    out.println("</select>");
    out.println("<input type=submit name=action value=Delete>");
    out.println("<input type=submit name=action value=Edit>");
    out.println("</form>");
    out.println("<form action=\"userManager\" method=\"GET\">");
    out.println("<input type=hidden name=action value=add>");
    out.println("<input type=submit name=\"add\" value=\"Add New User\"></form>");

    // 
    // Scheduled Archives
    //
    out.println("Scheduled Archives:<br>");
    // The archive form uses Cancel instead of Delete, and archiveScheduleManager receives the
    // schedule ID as id.
    out.println("<form action='archiveScheduleManager' method='GET'>");
    out.println("<select name='id'>"); 
    Iterator aiter = ArchiveDAO.getInstance().getArchiveSchedules().iterator(); 
    while (aiter.hasNext()) { 
      ArchiveSchedule archive = (ArchiveSchedule)aiter.next(); 

      // if we are past the end time already, remove this and don't print it
      if (System.currentTimeMillis() > archive.getStop().getTime()) { 
        // Viewing this page also purges expired schedules. With a stop time of 12:00:00.000, a
        // request at 12:00:00.001 removes the schedule, while one exactly at 12:00:00.000 still
        // lists it, since the test is strict.
        ArchiveDAO.getInstance().removeArchiveSchedule(archive);
        continue;
      }

      // otherwise print it out
      out.println("<option value=" + archive.getID() +
                  ">Camera " + archive.getCameraID() + 
                  ", " + archive.getStartString() + 
                  " -- " + archive.getStopString() + "</option>");
    }
    out.println("</select>");
    out.println("<input type='submit' name='action' value='Cancel'>");
    out.println("<input type='submit' name='action' value='Edit'>");
    out.println("</form>");

    // As with the other sections, adding a schedule uses its own form carrying only action=add.
    out.println("<form action=\"archiveScheduleManager\" method=\"GET\">");
    out.println("<input type=hidden name=action value=add>");
    out.println("<input type=submit name=\"add\" value=\"Schedule New Archive\"></form>");

    // This closes the tables that printHeader left open; without it the page body stays inside
    // unterminated table cells.
    printFooter(out);
  }

  /**
   * False for a request that a browser sent from a page of another site: one whose
   * Sec-Fetch-Site, Origin or Referer header names a site other than this server.
   */
  protected boolean sameOrigin(HttpServletRequest req) {
    // Sec-Fetch-Site "same-origin" or "none" passes, while values such as "same-site" or
    // "cross-site" fail at once. When the header is absent, this test is skipped.
    String site = req.getHeader("Sec-Fetch-Site");
    if (null != site && !"same-origin".equals(site) && !"none".equals(site))
      return false;
    // Origin is checked in preference to Referer, and Referer is used only when Origin is absent.
    String from = req.getHeader("Origin");
    if (null == from)
      from = req.getHeader("Referer");
    String host = req.getHeader("Host");
    return null == from || (null != host && (from.equals("http://" + host) || from.startsWith("http://" + host + "/")));
  }

  /**
   * A non-empty title is appended after a dash, so "Users" gives the page title "Webcamsat -
   * Users", while null and "" leave it as "Webcamsat".
   */
  protected void printHeader(String title, PrintWriter out) {
    String pgTitle = "<html><head><title>Webcamsat";
    if (null != title && !"".equals(title)) {
      pgTitle += " - " + title;
    }
    out.println(pgTitle + "</title>");
    out.println("  <link href='/wcs_style_admin.css' rel='styleSheet' type='text/css'></link>");
    // helpPop closes any help window that is still open before opening the next one under the
    // window name wcsHelp, so only one help popup exists at a time.
    out.println("  <script language=\"JavaScript\"><!--");
    out.println("    var wcsPopup;");
    out.println("    function helpPop(URL){");
    out.println("      if (wcsPopup != null && !wcsPopup.closed) { ");
    out.println("        wcsPopup.close();");
    out.println("      }");
    out.println("      wcsPopup=window.open(URL,\"wcsHelp\",\"width=540,height=375,resizable=1,scrollbars=1,status=1,toolbar=1\");");
    out.println("    }");
    out.println("  // --></script>");
    out.println("</head>");
    out.println("<body marginheight='0' marginwidth='0' topmargin='0' leftmargin='0'>");
    out.println("  <table border='0' cellpadding='0' cellspacing='0' width='650'>");
    out.println("     <tr><td width='100' valign='top'>");
    out.println("     <img src='/images/1x1red.gif' width='100' height='100'><br>");
    out.println("     <img src='/images/circle.gif' height='90' width='90'><br>");
    out.println("     <div align='right'>");
    out.println("       <img src='/images/circle.gif' height='10' width='10'><br>");
    out.println("     </div>");
    out.println("     <img src='/images/circle.gif' height='30' width='30'>");
    out.println("     <img src='/images/circle.gif' height='20' width='20'>");
    out.println("     <img src='/images/circle.gif' height='60' width='60'>");
    out.println("     <img src='/images/1x1red.gif' width='100' height='30'>");
    out.println("     <div align='right'>");
    out.println("       <img src='/images/circle.gif' height='30' width='30'><br>");
    out.println("       <img src='/images/circle.gif' height='20' width='20' hspace='30'><br><br>");
    out.println("       <img src='/images/circle.gif' height='10' width='10' hspace='40'>");
    out.println("     </div>");
    out.println("     <img src='/images/1x1red.gif' width='100' height='50'><br>");
    out.println("     <img src='/images/circle.gif' height='30' width='30' hspace='30'><br><br>");
    out.println("     <img src='/images/circle.gif' height='20' width='20' hspace='40'><br>");
    out.println("     <img src='/images/circle.gif' height='10' width='10'>");
    out.println("     <img src='/images/circle.gif' height='90' width='90'><br>");
    out.println("     </td>");
    out.println("     <td width='5'><br><img src='/images/1x1red.gif' width='5'></td>");
    out.println("     <td width='550' valign='top' align='center'>");
    out.println("     <img src='/images/webcamsat_admin.gif'><br>");
    out.println("     <table border='0' cellpadding='0' cellspacing='0' width='100%'>");
    out.println("     <tr>");
    out.println("     <td width='100%' align='center' bgcolor='#f0f8ff'>");
    out.println("       <table border='0' cellpadding='0' cellspacing='0' width='100%'>");
    out.println("         <tr height='5'>");
    out.println("          <td width='5' height='5'><img src='/images/b_ul.gif' height='5' width='5'></td>");
    out.println("          <td width='550' height='5' background='/images/b_ut.gif'><img src='/images/b_ut.gif' height='5' width='100%'></td>");
    out.println("          <td width='5' height='5'><img src='/images/b_ur.gif' height='5' width='5'></td>");
    out.println("        </tr><tr>");
    out.println("         <td width='5' background='/images/b_ls.gif'><img src='/images/b_ls.gif' width='5'></td>");
    out.println("         <td width='100%' align='center'>");
    // Browse Cameras and Admin Tools use absolute paths, while the other links are relative to the
    // current page's path.
    out.println("           <a href='/wcs'>Browse Cameras</a> - ");
    out.println("           <a href='/admin'>Admin Tools</a> - ");
    out.println("           <a href='stats'>Server Stats</a> - ");
    out.println("           <a href='archives'>Archives</a> - ");
    out.println("           <a href='serverSettings'>Settings</a> - ");
    out.println("           <a href='log?view=server'>Log</a> - ");
    out.println("           <a href='javascript:helpPop(\"http://www.vendor.example/support/webcamsat/index.html\");'>Help</a> - ");
    // The shutdown link asks for confirmation in the browser and then issues a GET to /admin with
    // command=shutdown, which doGet honours only when sameOrigin accepts the request headers.
    out.println("           <a href='/admin?command=shutdown' onClick='return confirm(\"Webcamsat Shutdown: Are you sure?\");'>Shutdown</a>");
    out.println("         </td>");
    out.println("         <td width='5' background='/images/b_rs.gif'><img src='/images/b_rs.gif' width='5'></td>");
    out.println("       </tr><tr height='5'>");
    out.println("         <td width='5' height='5'><img src='/images/b_ll.gif' height='5' width='5'></td>");
    out.println("         <td width='100' height='5' background='/images/b_lb.gif'><img src='/images/b_lb.gif' height='5' width='100%'></td>");
    out.println("         <td width='5' height='5'><img src='/images/b_lr.gif' height='5' width='5'></td>");
    out.println("</tr>");
    out.println("</table>");
    out.println("</td>");
    out.println("</tr>");
    out.println("<tr>");
    out.println("<td valign='top'><br>");
    out.println("</td>");
    out.println("</tr>");
    out.println("<tr>");
    out.println("<td valign='top'>");
    out.println("<table border='0' cellpadding='0' cellspacing='0' width='550'>");
    out.println("<tr height='10'>");
    out.println("<td width='10' height='10'><img src='/images/ul.gif' height='10' width='10'></td>");
    out.println("<td width='530' height='10' background='/images/ut.gif'><img src='/images/ut.gif' height='10' width='100%'></td>");
    out.println("<td width='10' height='10'><img src='/images/ur.gif' height='10' width='10'></td>");
    out.println("</tr>");
    out.println("<tr>");
    out.println("<td width='10' background='/images/ls.gif'><img src='/images/ls.gif' width='10'></td>");
    out.println("<td width='530' valign='top'>");
    // This innermost cell stays open on purpose: the caller's page body is written into it, and
    // printFooter closes it.
    out.println("<table border='0' cellpadding='5' cellspacing='0' width='90%'><tr><td width='100%' valign='top'>");
  }

  /**
   * The closing tags must mirror printHeader's nesting in reverse order: first the content cell
   * and inner table, then the framed border rows, then the outer layout tables.
   */
  protected void printFooter(PrintWriter out) {
    out.println("</td></tr></table></td>");
    out.println("<td width='10' background='/images/rs.gif'><img src='/images/rs.gif' width='10'></td>");
    out.println("</tr>");
    out.println("<tr height='10'>");
    out.println("<td width='10' height='10'><img src='/images/ll.gif' height='10' width='10'></td>");
    out.println("<td width='530' height='10' background='/images/lb.gif'><img src='/images/lb.gif' height='10' width='100%'></td>");
    out.println("<td width='10' height='10'><img src='/images/lr.gif' height='10' width='10'></td>");
    out.println("</tr></table>");
    out.println("</td></tr></table>");
    out.println("</td></tr></table>");
    // "(LDAP Enabled)" is added after the version only when StreamServer.groupsEnabled() returns
    // true. This line also closes body and html, so nothing may be printed after printFooter.
    out.println("<br>Webcamsat v" + StreamServer.getVersion() + " " 
                                  + (StreamServer.groupsEnabled() ? "(LDAP Enabled) " : "") + "<br>"
      + "Powered by <a href='http://www.vendor.example' target='_blank'>Example Vendor</a></body></html>");
  }
}
