/*
 * Lists every record from UsageDAO as an HTML table inside the admin page frame, shading alternate
 * rows so long listings stay readable. The page header is written first, then one table row per
 * record with its camera ID, user ID, minutes and seconds, then the footer.
 */
package com.ralvetix.wstreamd.servlets;

import com.ralvetix.wstreamd.db.UsageDAO;
import com.ralvetix.wstreamd.db.UsageRecord;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UsageServlet extends AdminServlet
{
	/**
	 * Method doGet
	 * Provides usage stats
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
        response.setContentType("text/html");
        
        PrintWriter out = response.getWriter();
        
        List liUsage = UsageDAO.getInstance().getUsage();
        String rowColor = "ffffff";
        
        // The header goes out before the table and the footer after it, so the table ends up
        // inside the admin page layout.
        printHeader("Usage Statistics", out);

        out.println("<table border='0' cellspacing='1'>"
                   +"<tr bgcolor='#cccccc'><th>Camera ID</th><th>User ID</th>"
                   +"<th>Minutes</th><th>Seconds</th></tr>");
        
        Iterator i = liUsage.iterator();
        
        while (i.hasNext())
        {
            UsageRecord ur = (UsageRecord) i.next();
            
            out.println( "<tr bgcolor='#" + rowColor + "'><td>" + ur.cameraID 
                        + "</td><td>" + ur.userID + "</td><td>"
                        + ur.minutes + "</td><td>" + ur.seconds + "</td></tr>" );
            
            // Flips the colour after each row, so rows run white, grey, white, and so on, starting
            // with white.
            if ("ffffff".equals(rowColor))
            {
                rowColor = "eeeeee";
            }
            else
            {
                rowColor = "ffffff";
            }
        }
        
        out.println("</table>");
        printFooter(out);
	}

}
