package com.ralvetix.wstreamd.servlets;

import com.ralvetix.wstreamd.Util;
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

    // the old password must match the stored crypt(3) hash before the new one is stored, hashed
    if (null!=cam && cam.passwordMatches(pass)) {
      Camera rep = cam;
      rep.password = Util.cookPassword(req.getParameter("newPass"));
      CameraDAO.getInstance().replaceCamera(cam, rep);
      out.println("Success");
    }
    else {
      out.println("Failure");
    }
  }

  /**
   * Handle an HTTP post operation, which keeps the passwords out of the URL
   */
  public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    doGet(req, res);
  }

  /**
   * Every user is allowed to hit this page.
   */
  public boolean authorize() {
    return true;
  }
}
