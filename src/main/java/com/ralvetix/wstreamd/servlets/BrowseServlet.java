/*
 * Lists every camera from CameraDAO as a row in an HTML table, between the shared LoginServlet
 * header and footer. A camera for which authorized(0) is false gets a link to the login page.
 * Otherwise the row depends on which live source StreamServer has for the camera: a ".jpeg" source
 * gives a 100x75 thumbnail and a view link, and a ".mpeg4" source gives a view link only. A camera
 * with neither source is left out of the list.
 */
package com.ralvetix.wstreamd.servlets;

import com.ralvetix.wstreamd.StreamServer;
import com.ralvetix.wstreamd.db.Camera;
import com.ralvetix.wstreamd.db.CameraDAO;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BrowseServlet extends AdminServlet {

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

        response.setContentType("text/html");
        PrintWriter out = response.getWriter();

        LoginServlet.printHeader(out);

        out.println("<b>Webcamsat Index - Active Cameras</b>");

        out.println("<table border='0'><table>");
        for (Iterator iter = CameraDAO.getInstance().getCameras().iterator();
             iter.hasNext();) {
            Camera c = (Camera) iter.next();

            // if the camera is password protected, just show the name
            if (!c.authorized(0)) {
                // The link uses the id field directly, while the other rows use getID().
                out.println(
                    "<tr><td>&nbsp;</td><td>" +
                    "<a href=\"login?camera=" + c.id + "\"><b>" +
                    c.getName() + "</b></a> - " +
                    c.getDescription() + "</td></tr>");
            } else if (StreamServer.getSources().get(
                c.getID() + ".jpeg") != null) {
                // The thumbnail is a one-frame request to the camera's jpeg stream, scaled to
                // 100x75 to fit the image cell.
                out.println(
                    "<tr><td><img width='100' height='75' src='/" +
                    c.getID() +
                    ".jpeg?frames=1&width=100&height=75'></td>" +
                    "<td valign='top'><a href=\"view?id=" + c.getID() +
                    "\"><b>" + c.getName() + "</b></a> - " +
                    c.getDescription() +
                    "</td>"
                );
            } else if (StreamServer.getSources().get(
                c.getID() + ".mpeg4") != null) {
                out.println(
                    "<tr><td>&nbsp;</td><td>" +
                    "<a href=\"view?id=" + c.getID() +
                    "\"><b>" + c.getName() + "</b></a> - " +
                    c.getDescription() + "</td></tr>");
            }
        }
        out.println("</table>");

        LoginServlet.printFooter(out);
    }

}
