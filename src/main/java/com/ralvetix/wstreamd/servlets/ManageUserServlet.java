/*
 * Serves the admin pages that add, edit and delete user accounts, with the same action routing as
 * the camera pages. doGet shows the add and edit forms, doPost stores what they send, and delete
 * runs on either verb. Every read and write goes through the shared UserDAO, and passwords pass
 * through Util.cookPassword before they are stored. The forms post to userManager with the
 * userName, password, id and action fields that the handlers read.
 */
package com.ralvetix.wstreamd.servlets;

import com.ralvetix.wstreamd.Log;
import com.ralvetix.wstreamd.StreamServer;
import com.ralvetix.wstreamd.Util;
import com.ralvetix.wstreamd.db.User;
import com.ralvetix.wstreamd.db.UserDAO;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Each response is the inherited header, then the output of one action, then the footer.
 */
public class ManageUserServlet extends AdminServlet
{
	/**
	 * Handle GET requests for user management.
	 *
	 * @param req The HTTP request
	 * @param resp The HTTP response
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		resp.setContentType("text/html");
		PrintWriter out = resp.getWriter();
		printHeader("Manage Users", out);

		// A missing action gives null, which matches no branch.
		String action = req.getParameter("action");
		if ("add".equalsIgnoreCase(action))
			getAdd(req, out);
		else if ("delete".equalsIgnoreCase(action))
			handleDelete(req, out);
		else if ("edit".equalsIgnoreCase(action))
			getEdit(req, out);
		else
		{
			// Unknown or missing actions are logged at level 3 and answered with a generic error
			// text; the footer is still printed.
			Log.write(3, "[ManageUserHandler] - Unsupported action: " + action);
			out.println("<html><body>An error has occurred.  Please try your request again.</body></html>");
		}
		printFooter(out);
	}

	/**
	 * Handle POST requests for user management.
	 *
	 * @param req The HTTP request
	 * @param resp The HTTP response
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		resp.setContentType("text/html");
		PrintWriter out = resp.getWriter();
		printHeader("Manage Users", out);

		String action = req.getParameter("action");
		// Delete is accepted on POST as well as GET.
		if ("add".equalsIgnoreCase(action))
			postAdd(req, out);
		else if ("delete".equalsIgnoreCase(action))
			handleDelete(req, out);
		else if ("edit".equalsIgnoreCase(action))
			postEdit(req, out);
		else
		{
			Log.write(3, "[ManageUserHandler] - Unsupported action: " + action);
			out.println("<html><body>An error has occurred.  Please try your request again.</body></html>");
		}
		printFooter(out);
	}

	/******************************/
	/* PRIVATE HELPER METHODS ... */
	/******************************/

	// Escapes HTML special characters in text echoed back from the request.
	private static String escapeHtml(String s)
	{
		// Null comes back as null and prints as null when joined into a string; the five
		// characters below become entities, so <x> is shown as &lt;x&gt;.
		if (s == null)
			return s;
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			char ch = s.charAt(i);
			switch (ch)
			{
				case '&': buffer.append("&amp;"); break;
				case '<': buffer.append("&lt;"); break;
				case '>': buffer.append("&gt;"); break;
				case '"': buffer.append("&quot;"); break;
				case '\'': buffer.append("&#39;"); break;
				default: buffer.append(ch);
			}
		}
		return buffer.toString();
	}

	private void getAdd(HttpServletRequest req, PrintWriter out)
	{
		// The form is withheld once the stored user count reaches the StreamServer user limit, and
		// only the notice is shown.
		if (UserDAO.getInstance().getUsers().size() >= StreamServer.getUserLimit())
		{
			out.println("<b>Webcamsat - Unable to Add User</b>");
			out.println("<p>This build of Webcamsat is limited to " + StreamServer.getUserLimit() + " user account(s).");
			out.println("<br>Please email <a href=\"mailto:support@vendor.example\">support@vendor.example</a>");
			return;
		}
		out.println("<b>Webcamsat - Add User</b>");
		out.println("<form method=\"POST\" action=\"userManager\"><table>");
		out.println("<tr><td align=right>User Name</td><td><input type=text name=\"userName\" size=20></td></tr>");
		out.println("<tr><td align=right>Password</td><td><input type=password name=password size=20></td></tr>");
		out.println("<tr><td colspan=2><input type=submit name=\"action\" value=\"Add\"></td></tr>");
		out.println("</table></form>");
	}

	private void postAdd(HttpServletRequest req, PrintWriter out)
	{
		UserDAO userDAO = UserDAO.getInstance();
		// Checked again on POST because the request need not follow the form, and other users may
		// have been added since it was shown.
		if (userDAO.getUsers().size() >= StreamServer.getUserLimit())
		{
			out.println("<b>Webcamsat - Unable to Add User</b>");
			out.println("<p>This build of Webcamsat is limited to " + StreamServer.getUserLimit() + " user account(s).");
			out.println("<br>Please email <a href=\"mailto:support@vendor.example\">support@vendor.example</a>");
			return;
		}

		String name = req.getParameter("userName");

		// Names must be unique on add: an existing user with this name stops the request before an
		// id is taken. A null name skips the lookup.
		if (name != null && userDAO.getUser(name) != null)
		{
			out.println("<b>Webcamsat - Unable to Add User</b>");
			out.println("<p>User (" + escapeHtml(name) + ") already exists.");
			return;
		}

		// getNextID is reached only after both the limit check and the name check have passed.
		User u = new User(userDAO.getNextID(),
		                  name,
		                  Util.cookPassword(req.getParameter("password")));
		userDAO.addUser(u);

		out.println("<b>Webcamsat - User Added</b><table>");
		out.println("<tr><td align=right>ID:</td><td>" + u.id + "</td></tr>");
		out.println("<tr><td align=right>User Name:</td><td>" + escapeHtml(u.name) + "</td></tr></table>");
	}

	private void handleDelete(HttpServletRequest req, PrintWriter out)
	{
		UserDAO userDAO = UserDAO.getInstance();
		// A missing or non-numeric id leaves 0, which is looked up like any other id; a null
		// result gives the failure text.
		int id = 0;
		try
		{
			id = Integer.parseInt(req.getParameter("id"));
		}
		catch (Exception ex)
		{ /* Ignore */ }

		User u = userDAO.getUser(id);
		if (u != null)
		{
			userDAO.removeUser(u);
			out.println("<b>Webcamsat - User Deleted</b><table>");
			out.println("<tr><td align=right>Name</td><td>" + escapeHtml(u.name) + "</td></tr></table>");
		}
		else
		{
			// Couldn't delete user.
			out.println("<b>Webcamsat - User Delete Failed</b><br>");
			// The raw id parameter is echoed as sent, escaped.
			out.println("Unable to delete user " + escapeHtml(req.getParameter("id")));
		}
	}

	private void getEdit(HttpServletRequest req, PrintWriter out)
	{
		UserDAO userDAO = UserDAO.getInstance();
		int id = 0;
		try
		{
			id = Integer.parseInt(req.getParameter("id"));
		}
		catch (Exception ex)
		{ /* Ignore */ }

		// An unknown or unparseable id falls through to editFail instead of showing the form.
		User u = userDAO.getUser(id);
		if (u != null)
		{
			out.println("<b>Webcamsat - Edit User</b>");
			out.println("<form method=\"POST\" action=\"userManager\">");
			out.println("<input type=hidden name=id value=\"" + u.id + "\">");
			// The hidden value Edit sends the POST to postEdit; the submit button is named button
			// so only one action value is posted.
			out.println("<input type=hidden name=action value=Edit>");
			out.println("<table>");
			out.println("<tr><td align=right>User Name</td><td><input type=text name=userName size=20 value=\"" + escapeHtml(u.name) + "\"></td></tr>");
			// The box holds a fixed mask rather than the stored password, and postEdit cooks
			// whatever text is submitted.
			out.println("<tr><td align=right>Password</td><td><input type=password name=password size=20 value=\"********\"></td></tr>");
			out.println("<tr><td colspan=2><input type=submit name=\"button\" value=\"Save\"></td></tr>");
			out.println("</table></form>");
		}
		else
			editFail(req, out);
	}

	private void postEdit(HttpServletRequest req, PrintWriter out)
	{
		UserDAO userDAO = UserDAO.getInstance();
		int id = 0;
		try
		{
			id = Integer.parseInt(req.getParameter("id"));
		}
		catch (Exception ex)
		{ /* Ignore */ }

		// The user keeps its old id; unlike postAdd, no lookup by name runs before the posted name
		// is stored.
		User oldU = userDAO.getUser(id);
		if (oldU != null)
		{
			User newU = new User(oldU.id,
			                     req.getParameter("userName"),
			                     Util.cookPassword(req.getParameter("password")));
			// replaceUser swaps the old record for one built only from the posted name and the
			// cooked password.
			userDAO.replaceUser(oldU, newU);
			out.println("<b>Webcamsat - User Modifed</b><table>");
			out.println("<tr><td align=right>Name:</td><td>" + escapeHtml(newU.name) + "</td></tr></table>");
		}
		else
			editFail(req, out);
	}

	/**
	 * Shared failure output for getEdit and postEdit, which echoes the escaped id.
	 */
	private void editFail(HttpServletRequest req, PrintWriter out)
	{
		out.println("<b>Webcamsat - User Edit Failed</b><br>");
		out.println("Unable to modify user with id: " + escapeHtml(req.getParameter("id")));
	}
}
