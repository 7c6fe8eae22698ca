package com.ralvetix.wstreamd.servlets;

import com.ralvetix.wstreamd.db.Camera;
import com.ralvetix.wstreamd.db.CameraDAO;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Processes requests for changing a camera account's password.
 */
public class AccountModServlet extends HttpServlet {

  /**
   * Handle an HTTP get operation
   */
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    res.setContentType("text/html"); 
    PrintWriter out = res.getWriter();

    Camera cam = CameraDAO.getInstance().getCamera(req.getParameter("user"));
    String pass = req.getParameter("oldPass");

    // the old password must match before the new one is stored
    if (null!=cam && cam.password.equals(pass)) {
      Camera rep = cam;
      rep.password = req.getParameter("newPass");
      CameraDAO.getInstance().replaceCamera(cam, rep);
      out.println("Success");
    }
    else {
      out.println("Failure");
    }
  }

  /**
   * Every user is allowed to hit this page.
   */
  public boolean authorize() {
    return true;
  }
}
