package com.ralvetix.wstreamd.servlets;

import com.ralvetix.wstreamd.SessionManager;
import com.ralvetix.wstreamd.Util;
import com.ralvetix.wstreamd.db.CameraDAO;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Registers a viewing session on behalf of a named user for one camera and
 * prints its session ID as plain text.
 */
public class CreateSessionServlet extends AdminServlet {

  public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    res.setContentType("text/plain");
    PrintWriter out = res.getWriter();

    int cameraID = Util.getIntParameter(req, "camera");
    if (null == CameraDAO.getInstance().getCamera(cameraID)) {
      out.println("Failure: unknown camera");
      return;
    }
    out.println(SessionManager.getInstance().register(req.getParameter("user"), cameraID));
  }
}
