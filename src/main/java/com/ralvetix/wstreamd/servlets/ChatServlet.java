package com.ralvetix.wstreamd.servlets;

import com.ralvetix.wstreamd.Log;
import com.ralvetix.wstreamd.StreamServer;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet handles requests from clients to
 * view chat or post new messages.  Methods in this servlet
 * access chat channel information from a buffer in the StreamServer.
 */
public class ChatServlet extends HttpServlet {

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
        // only the applet page is HTML; pending chat messages go out as plain text
        response.setContentType("genHTML".equalsIgnoreCase(request.getParameter("action")) ? "text/html" : "text/plain");
        PrintWriter out = response.getWriter();

        Hashtable chatBuffer = StreamServer.getChatBuffer();

        String action = request.getParameter("action");
        String channel = request.getParameter("channel");
        String user = request.getParameter("user");

        Hashtable chatChannel = (Hashtable) chatBuffer.get(channel);

        if ("join".equalsIgnoreCase(action) &&
            channel != null && user != null) {
            // creates the channel
            if (chatChannel == null) {
                chatChannel = new Hashtable();
                chatBuffer.put(channel, chatChannel);
                Log.write(1, "Created chat channel: " + channel);
            }
            chatChannel.put(user, new ArrayList());
            out.println("OK");
        } else if ("part".equalsIgnoreCase(action) &&
            channel != null && user != null) {
            // removes user from the chat channel
            if (chatChannel != null)
                chatChannel.remove(user);
            out.println("OK");
        } else if ("genHTML".equalsIgnoreCase(action)) {
            // handle generation of HTML page
            // with applet for access to the
            // specified chatChannel
            out.println("<html><body bgcolor=#ffffff>");
            out.println("<applet code=\"WCSChat.class\" " +
                "archive=\"chat.jar\" " +
                "codebase=\"applet/\" " +
                "width=500 height=360>");
            out.println("<param name=\"channel\" value=\"" +
                escapeHtml(channel) + "\">");
            out.println("<param name=\"userName\" value=\"" +
                escapeHtml(request.getParameter("userName")) + "\">");
            out.println("<param name=\"sessionID\" value=\"" +
                escapeHtml(request.getParameter("sessionID")) + "\">");
            out.println("</applet>");
            out.println("</body></html>");
        }

        else {
            // return all pending chat messages,
            // if no chatChannel has been specified,
            // just break

            if (chatChannel == null)
                return;

            List messages = (List) chatChannel.get(user);

            if (messages == null)
                return;

            // send the messages, remove as required
            Iterator j = messages.iterator();
            while (j.hasNext()) {
                String n = (String) j.next();
                out.println(n + "\r\n");
                j.remove();
            }
        }
    }


    /**
     * This method adds a posted message to the chat channel.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();

        Hashtable chatBuffer = StreamServer.getChatBuffer();

        Log.write(1, request.toString());
        String channel = request.getParameter("channel");
        String user = request.getParameter("user");
        String message = request.getParameter("message");

        Hashtable chatChannel = (Hashtable) chatBuffer.get(channel);
        if (chatChannel == null)
            return;

        String posting = "<" + user + "> " + message;
        for (Iterator j = chatChannel.values().iterator(); j.hasNext();) {
            List messages = (List) j.next();
            messages.add(posting);
        }

        Log.write(1, chatBuffer.toString());
        out.println("OK");
    }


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


    /**
     * Always grants access.
     */
    public boolean authorize() {
            return true;
    }
}
