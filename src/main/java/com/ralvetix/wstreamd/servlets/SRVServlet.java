package com.ralvetix.wstreamd.servlets;

import com.ralvetix.wstreamd.Blackboard;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * SRVServlet
 * Queues a button of the SRV-1 viewer's panel for the robot's client, which
 * polls the Blackboard through StreamStatusServlet
 */
public class SRVServlet extends HttpServlet
{
    /** CAM_ID */
    private final String CAM_ID = "1.jpeg";

	public void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
        response.setContentType("text/html");

        PrintWriter out = response.getWriter();

        String button = request.getParameter("button");

        if (button == null || "".equals(button))
        {
            out.println("No button pressed");
            return;
        }

        Blackboard.getInstance().add(CAM_ID, button);

        out.println("Button sent to the SRV-1");
	}

} /// END CLASS DEFINITION
