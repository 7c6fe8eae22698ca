/*
 * Serves the viewer page for the single stream registered as "1.jpeg". When StreamServer reports
 * SRV1 support, it writes an applet sized to that stream's frames, a grid of control buttons read
 * from srv.config, and an iframe that shows the replies to the buttons. Otherwise it returns
 * LoginServlet's view HTML, called with two empty strings.
 */
package com.ralvetix.wstreamd.servlets;

import com.ralvetix.wstreamd.StreamServer;
import com.ralvetix.wstreamd.clients.WCSSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * ViewServlet
 * generateViewer web interface for a single stream
 */
public class ViewServlet extends HttpServlet
{
    /** CAM_ID */
    private final String CAM_ID = "1.jpeg";
    
	/**
	 * Method doGet
	 * generateViewer viewer for only 1 stream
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
        response.setContentType("text/html");

        PrintWriter out = response.getWriter();
        
        // if srv1Enabled
        if (StreamServer.srv1Enabled())
        {
            {
                generateSRV1Viewer(out, request);
            }
        }
        else
        {
            out.println(LoginServlet.getViewHTML("", "", request));
        }
	}
    
    private void generateSRV1Viewer(PrintWriter out, HttpServletRequest request)
    {
        String url = StreamServer.getURL();
        
        if ("127.0.0.1".equals(request.getParameter("clientIP")))        
        {
            url = "http://localhost:8888/";
        }
        
        // If no source is registered under CAM_ID, the applet falls back to 320x240. Otherwise it
        // uses the live frame size of that source.
        String strXImageWidth = "320";
        String strXImageHeight = "240";
        
        WCSSource wSrc = (WCSSource) StreamServer.getSources().get(CAM_ID);
        
        if (wSrc != null)
        {
            strXImageWidth = "" + wSrc.getFrameWidth();
            strXImageHeight = "" + wSrc.getFrameHeight();            
        }
        
        // The applet's url parameter becomes "/1.jpeg?", a path relative to the page's own host.
        String xImage = "<applet code=\"JavaViewer.class\" "
                        +"archive=\"JavaViewer.jar\" codebase=\"applet/\" "
                        +"width="+strXImageWidth
                        +" height="+strXImageHeight
                        +">"
                        +"<param name=\"url\" value=\"/" + CAM_ID + "?\">";
                         
        xImage += "</applet>";
        
        out.println("<html><body bgcolor=white>");
                
        out.println("<table border=0 cellpadding=3>");
        
        out.println("<tr><td align=center>" + xImage + "</td></tr>");
        
        out.println("<tr><td align=center>");
        
        printButtonPanel(out);
        
        out.println("</td></tr>");
        
        out.println("</table>");
        
        // The iframe name matches the target of every button link, so srv.cgi replies load here
        // and the viewer page stays in place.
        out.println("<iframe name=\"srv_status\" width=400 height=75></iframe>");
        
        out.println("</body></html>");
    }
    
    private void printButtonPanel(PrintWriter out)
    {
        // srv.config is read from the process working directory. If it cannot be opened or loaded,
        // only a notice is printed and no button table appears.
        Properties config = new Properties();
        int columns = -1;
        
        try
        {
            FileInputStream in = new FileInputStream("srv.config");
            config.load(in);
            in.close();
        }
        catch (Exception e)
        {
            out.println("<i>SRV.CONFIG not found</i>");
            return;
        }
        
        try
        {
            // columns stays -1 when button.columns is missing or not a number. The inner loop then
            // never runs, and the table gets ten empty rows.
            columns = Integer.parseInt((String) config.get("button.columns"));
        }
        catch (Exception e)
        {
        }
        
        out.println("<table border=0 cellpadding=3><tr>");
         
        int idx = 0;
        
        // Lays out a grid of ten rows by columns, numbering buttons left to right across rows.
        // With columns=3, row one uses button.1 to button.3 and row two uses button.4 to button.6,
        // up to button.30.
        for (int j = 0; j < 10; j++)
        {
            for (int i = 0; i < columns; i++)
            {
                idx++;
                
                String strImg = (String) config.get("button." + idx);
                
                // idx has already been advanced, so skipping a blank entry keeps later buttons at
                // their numbered positions but leaves that row shorter.
                if (strImg == null || "".equals(strImg))
                    continue;
                
                out.println("<td>");
                // The button number goes to srv.cgi as the button parameter.
                out.println("<a href=\"/cgi-bin/srv.cgi?button=" + idx
                            + "\" target=\"srv_status\">"
                            +"<img border=0 src=\"/" + strImg + "\"></a>");
                out.println("</td>");
            }
            
            // Each row is closed and a new one opened, so the last pass leaves an empty row, which
            // is closed at the end.
            out.println("</tr><tr>");            
        }
         
        out.println("</tr></table>");        
    }
    
    /**
     * @return boolean
     */
    public boolean authorize()
    {
        // TODO: Implement
        return true;        
    }
    
} /// END CLASS DEFINITION
