/*
 * Keeps a list of timestamped messages in the servlet instance, shared by every request to that
 * instance. GET and POST are handled the same way. Action "view" renders the list as an escaped
 * HTML bullet list, "clear" empties it, and any other action, or none, appends the current date
 * and time plus the "msg" parameter. Only "view" writes a body.
 */
package com.ralvetix.wstreamd.servlets;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EchoServlet extends HttpServlet {

    /**
     * The list is never trimmed except by "clear".
     */
    List messages = new ArrayList();

    public void doPost(HttpServletRequest request,
                       HttpServletResponse response)
        throws ServletException, IOException {

        doGet(request, response);

    }


    public void doGet(HttpServletRequest request,
                      HttpServletResponse response)
        throws ServletException, IOException {

        response.setContentType("text/html");
        PrintWriter out = response.getWriter();


        String action = request.getParameter("action");

        if ("view".equalsIgnoreCase(action)) {
            out.println("<html><head><title>Webcamsat" +
                " - EchoServlet</title></head><body>");
            out.println("<ul style=\"font-family: " +
                "Helvetica, Arial, sans-serif;\">");
            for (Iterator j = messages.iterator(); j.hasNext();) {
                out.println("<li>" + escapeHtml((String) j.next()) + "</li>");
            }
            out.println("</ul></body></html>");

        } else if ("clear".equalsIgnoreCase(action)) {
            messages.clear();

        } else { // store message
            // String concatenation turns a missing msg parameter into the text "null", so a
            // request without msg still adds an entry.
            messages.add(new Date().toString() + ": " + request.getParameter("msg"));
        }
    }


    /**
     * Null in gives null out; the five characters that are special in HTML are replaced with
     * entities, so stored messages show as plain text.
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
}
