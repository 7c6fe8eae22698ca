/*
 * Renders the tail of a log buffer as an HTML textarea page, and GET and POST produce the same
 * page. Both handlers wrap printLog in the inherited header and footer. The "view" parameter
 * chooses the buffer and "lines" chooses how many entries to show.
 */
package com.ralvetix.wstreamd.servlets;

import com.ralvetix.wstreamd.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LogServlet extends AdminServlet {

    private DecimalFormat decimalFormat = null;

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,IOException {
        response.setContentType("text/html");
        PrintWriter writer = response.getWriter();
        printHeader("Log", writer);
        printLog(request, writer);
        printFooter(writer);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,IOException {
        response.setContentType("text/html");
        PrintWriter writer = response.getWriter();
        printHeader("Log", writer);
        printLog(request, writer);
        printFooter(writer);
    }

    private void printLog(HttpServletRequest request, PrintWriter writer) {
        LinkedList log = Log.getBuffer(request.getParameter("view"));

        // Stays 100 when "lines" is missing or not numeric, since parseInt then throws.
        int displayedLogLines = 100;
        try {
            displayedLogLines = Integer.parseInt(request.getParameter("lines"));
        } catch(Exception ignored) {
        }

        writer.println("<textarea cols='80' rows='20' style='width:640px; font-size: 8pt;'>");

        // For example, 250 entries with lines=100 starts at 150, while lines=500 gives -250,
        // clamped to 0.
        int startLine = log.size() - displayedLogLines;
        if(startLine < 0) {
            startLine = 0;
        } else if(startLine > log.size()) {
            // a negative line count shows no lines
            startLine = log.size();
        }

        ListIterator i = log.listIterator(startLine);

        while(i.hasNext()) {
            Object statement = i.next();
            // Escaping keeps an entry from closing the textarea early.
            writer.println(escapeText(String.valueOf(statement)));
        }

        writer.println("</textarea>");
    }

    private static String escapeText(String value) {
        // "&" is replaced first so the added entities are not escaped twice.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
