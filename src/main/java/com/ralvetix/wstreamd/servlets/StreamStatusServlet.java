package com.ralvetix.wstreamd.servlets;

import com.ralvetix.wstreamd.Blackboard;
import com.ralvetix.wstreamd.StreamServer;
import com.ralvetix.wstreamd.clients.WCSSource;
import com.ralvetix.wstreamd.db.Camera;
import com.ralvetix.wstreamd.db.CameraDAO;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * StreamStatusServlet
 * Provides status of active streams via XML
 * <streamStatus id=\"1\" active=\"false\">
 * <message data=\"blah blah blah\"/>
 * <message data=\"blah blah blah\"/>
 * 
 */
public class StreamStatusServlet extends HttpServlet
{
	/**
	 * Method doGet
	 * Provides stream status via XML 
     * 
	 * @param request
	 * @param response
	 * 
	 * @throws ServletException
	 * @throws IOException
	 * 
	 * @see javax.servlet.http.HttpServlet#doGet(HttpServletRequest, HttpServletResponse)
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{

        //
        // Parameters
        //
        response.setContentType("text/xml");
        
        PrintWriter out = response.getWriter();
        
        String action = request.getParameter("action");
        String camID = request.getParameter("id");
        String pass   = request.getParameter("pass");
        String msg    = request.getParameter("message");
        
        //
        // Check for action
        //
        if (action == null || "".equals(action))
        {
            //
            // Just print status
            //
            {
                WCSSource wc = (WCSSource) StreamServer.getSources().get(camID);
                int viewerCount = 0;
                
                if (wc != null)
                {
                    viewerCount = wc.getViewerCount();
                }

                boolean hasViewers = viewerCount >= 1;

                List liTmp = Blackboard.getInstance().getMessages(camID);
                
                out.println("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
                out.println("<streamStatus id=\"" + escapeXml(camID) + "\" active=\""
                            + (hasViewers ? "true" : "false") + "\">");
                
                if (null != liTmp)
                {
                    Iterator i = liTmp.iterator();
                    
                    while (i.hasNext())
                    {
                        out.println("<message data=\"" + escapeXml(i.next()) + "\" />");
                    }
                }
                
                out.println("</streamStatus>");
            }
        }
        else if ("addMessage".equals(action))
        {
            if (camID != null && !"".equals(camID)
                && msg != null && !"".equals(msg) && authorize(camID, pass))
            {
                Blackboard.getInstance().add(camID, msg);
            }
        }
	}

    /**
     * Escapes a value for use inside an XML attribute.
     */
    private static String escapeXml(Object value)
    {
        String s = String.valueOf(value);
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * @return true if pass is the password of the camera whose stream is camID (as "1.jpeg")
     */
    protected boolean authorize(String camID, String pass)
    {
        int id = 0;
        try
        {
            id = Integer.parseInt(camID.split("\\.")[0]);
        }
        catch (NumberFormatException e)
        {
        }
        Camera c = CameraDAO.getInstance().getCamera(id);
        return null != c && c.passwordMatches(pass);
    }

}/// END CLASS DEFINITION StreamStatusServlet
