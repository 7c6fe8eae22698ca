/*
 * Serves the admin pages that add, edit and delete camera accounts, writing HTML straight to the
 * response between the inherited header and footer. doGet and doPost read the action parameter
 * without regard to case. On GET they route to a form builder, on POST to the handler that saves
 * the form, and delete runs on either verb. Changes go to the shared CameraDAO, to GroupDAO when
 * groups are enabled, and to the StreamServer source table, whose entries are keyed by camera id
 * plus ".jpeg". The add and edit forms post back to cameraManager with the field names that
 * postAdd and postEdit read, so the two sides must change together.
 */
package com.ralvetix.wstreamd.servlets;

import com.ralvetix.wstreamd.Log;
import com.ralvetix.wstreamd.StreamServer;
import com.ralvetix.wstreamd.Util;
import com.ralvetix.wstreamd.clients.WCSPullSource;
import com.ralvetix.wstreamd.db.Camera;
import com.ralvetix.wstreamd.db.CameraDAO;
import com.ralvetix.wstreamd.db.GroupDAO;
import com.ralvetix.wstreamd.db.User;
import com.ralvetix.wstreamd.db.UserDAO;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Every response is the inherited header, then the output of one action, then the footer.
 */
public class ManageCameraServlet extends AdminServlet
{

	/**
	 * Handle GET requests for camera management.
	 *
	 * @param req The HTTP request
	 * @param resp The HTTP response
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		resp.setContentType("text/html");
		PrintWriter out = resp.getWriter();
		printHeader("Manage Cameras", out);

		// A missing action parameter gives null, which matches no branch and falls through to the
		// error text.
		String action = req.getParameter("action");
		if ("add".equalsIgnoreCase(action))
			getAdd(req, out);
		else if ("delete".equalsIgnoreCase(action))
			handleDelete(req, out);
		else if ("edit".equalsIgnoreCase(action))
			getEdit(req, out);
		else
		{
			// Unknown actions, including an absent one, are logged at level 3 and answered with a
			// generic error text; printFooter still runs afterwards.
			Log.write(3, "Unsupported action: " + action);
			out.println("<html><body>An error has occurred.  Please try your request again.</body></html>");
		}
		printFooter(out);
	}

	/**
	 * Handle POST requests for camera management.
	 *
	 * @param req The HTTP request
	 * @param resp The HTTP response
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		resp.setContentType("text/html");
		PrintWriter out = resp.getWriter();
		printHeader("Manage Cameras", out);

		// Delete is accepted on POST as well as GET, so either a link or a form can remove a
		// camera; add and edit POSTs go to the handlers that store changes.
		String action = req.getParameter("action");
		if ("add".equalsIgnoreCase(action))
			postAdd(req, out);
		else if ("delete".equalsIgnoreCase(action))
			handleDelete(req, out);
		else if ("edit".equalsIgnoreCase(action))
			postEdit(req, out);
		else
		{
			Log.write(3, "Unsupported action: " + action);
			out.println("<html><body>An error has occurred.  Please try your request again.</body></html>");
		}
		printFooter(out);
	}

	/******************************/
	/* PRIVATE HELPER METHODS ... */
	/******************************/

	private void refreshPullSource(Camera camera)
	{
		// Keeps the live source table in step with the camera's pull URL. An existing
		// WCSPullSource under the key is given the new URL whatever it is, even empty or null. A
		// new source is started only when no entry exists and the URL is non-empty. An entry of
		// any other type is left alone. For camera id 7 the key is "7.jpeg".
		String newUrl = camera.getPullURL();
		Hashtable sources = StreamServer.getSources();
		Object obj = sources.get("" + camera.getID() + ".jpeg");
		if (null != obj && obj instanceof WCSPullSource)
			((WCSPullSource)obj).updateURL(newUrl);
		else if (obj == null && null != newUrl && !"".equals(newUrl))
			sources.put("" + camera.getID() + ".jpeg",
			            new WCSPullSource(camera));
	}

	// Escapes HTML special characters in text echoed back from the request.
	private static String escapeHtml(String s)
	{
		// Null comes back as null, which string concatenation then prints as the text null.
		if (s == null)
			return s;
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			char ch = s.charAt(i);
			// Each of the five characters that can close an attribute or open a tag becomes an
			// entity, so a<b"c turns into a&lt;b&quot;c; all other characters are copied as they
			// are.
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

	// A script template is named by a single entry of the template directory.
	private static boolean isTemplateName(String name)
	{
		// Accepts null and any name that holds no forward slash, backslash or platform separator
		// and is neither . nor .., so "cam.wcs" passes while "../x.wcs" and "sub/x.wcs" fail.
		return name == null
		    || (name.indexOf('/') < 0 && name.indexOf('\\') < 0
		        && name.indexOf(File.separatorChar) < 0
		        && !".".equals(name) && !"..".equals(name));
	}

	private void getAdd(HttpServletRequest req, PrintWriter out)
	{
		CameraDAO cameraDAO = CameraDAO.getInstance();
		// The form is withheld once the stored camera count reaches the StreamServer limit: with a
		// limit of 5 and 5 cameras stored, only the notice is shown.
		if (cameraDAO.getCameras().size() >= StreamServer.getCameraLimit())
		{
			out.println("<b>Webcamsat - Unable to Add Camera</b>");
			out.println("<p>This build of Webcamsat is limited to " + StreamServer.getCameraLimit() + " camera account(s).");
			out.println("<br>Please email <a href=\"mailto:support@vendor.example\">support@vendor.example</a>");
			return;
		}
		out.println("<b>Webcamsat - Add Camera</b>");
		out.println("<form method=\"POST\" action=\"cameraManager\"><table>");
		out.println("<tr><td align=right>Name</td><td><input type=text name=name size=20></td></tr>");
		out.println("<tr><td align=right>Password</td><td><input type=password name=password size=20></td></tr>");
		out.println("<tr><td align=right>Description</td><td><input type=text name=description size=50></td></tr>");

		out.println("<tr><td align=right valign=top>Script Template</td><td>");
		out.println("<select name='scriptTemplate' style=\"width:250;\">");
		// The fixed pull option comes first. Choosing it makes postAdd build a script path ending
		// in pull, and the pullURL field then supplies the stream.
		out.println("<option value=pull>External Source (Enter URL below)</option>");
		try
		{
			// If the directory parameter is unset or the directory cannot be listed, the exception
			// ends the loop and a single error option is printed after the pull option; only names
			// ending in .wcs are offered.
			String names[] = new File(StreamServer.getParameter("scriptTemplateDir")).list();
			for (int i = 0; i < names.length; i++)
			{
				if (names[i].endsWith(".wcs"))
					out.println("<option value=" +names[i]+ ">" +names[i]+ "</option>");
			}
		}
		catch (Exception ex)
		{
			out.println("<option value=error>**No Script Templates Installed**</option>");
		}
		out.println("</select></td></tr>");
		out.println("<tr><td align=right>Source Stream</td><td><input type=text name=pullURL size=50>");
		out.println("<br><span style='font-size:10px'>Leave blank for Satcam accounts.</span></td></tr>");
		out.println("<tr><td align=right valign=top>Authorized Users</td><td>");
		out.println("<select name=users multiple size=6 style=\"width:250;\">");
		// Each user id becomes an option value, so the users parameter posted back is the list of
		// selected ids.
		for (User user : (List<User>) UserDAO.getInstance().getUsers())
			out.println("<option value=" + user.id + ">" + user.name + "</option>");
		out.println("</select></td></tr>");
		// The groups field is shown only when groups are enabled, which matches the guarded
		// setGroups call in postAdd.
		if (StreamServer.groupsEnabled())
		{
			out.println("<tr><td align=right valign=top>Authorized Groups</td><td>");
			out.println("<input type='text' name='groups' style=\"width:250;\"></td></tr>");
		}
		out.println("<tr><td colspan=2><input type=submit name=\"action\" value=\"Add\"></td></tr>");
		out.println("</table></form>");
	}

	private void postAdd(HttpServletRequest req, PrintWriter out)
	{
		// A ticked checkbox sends on, so each flag is true only for that value; an absent
		// parameter gives false.
		boolean audioOn = "on".equalsIgnoreCase(req.getParameter("audio"));
		boolean videoOn = "on".equalsIgnoreCase(req.getParameter("video"));
		boolean chatOn = "on".equalsIgnoreCase(req.getParameter("chat"));

		// A pull source always turns video on.
		String pullURL = req.getParameter("pullURL");
		if (null != pullURL && !"".equals(pullURL))
			videoOn = true;

		// The template name is checked before it is joined to the directory path; a rejected name
		// writes a notice and nothing is stored.
		if (!isTemplateName(req.getParameter("scriptTemplate")))
		{
			out.println("<b>Webcamsat - Unable to Add Camera</b>");
			out.println("<p>Invalid script template.");
			return;
		}

		// The path is built by plain string joining, so the directory parameter needs its trailing
		// separator: "/srv/tpl/" plus "cam.wcs" gives /srv/tpl/cam.wcs.
		String filename = new File(StreamServer.getParameter("scriptTemplateDir") +
			                           req.getParameter("scriptTemplate")).getAbsolutePath();

		CameraDAO cameraDAO = CameraDAO.getInstance();
		// The limit is checked again because a POST can arrive without the add form having been
		// shown, or after other cameras were added in between.
		if (cameraDAO.getCameras().size() >= StreamServer.getCameraLimit())
		{
			out.println("<b>Webcamsat - Unable to Add Camera</b>");
			out.println("<p>This build of Webcamsat is limited to " + StreamServer.getCameraLimit() + " camera account(s).");
			out.println("<br>Please email <a href=\"mailto:support@vendor.example\">support@vendor.example</a>");
			return;
		}
		// The id comes from the DAO, the password is kept only in the form Util.cookPassword
		// returns, and the raw pullURL parameter is stored even when it is empty.
		Camera c = new Camera(cameraDAO.getNextID(),
		                      req.getParameter("name"),
		                      Util.cookPassword(req.getParameter("password")),
		                      req.getParameter("description"),
		                      videoOn,
		                      audioOn,
		                      chatOn,
		                      Arrays.asList(req.getParameterValues("users")),
		                      req.getParameter("pullURL"),
		                      filename);
		// The camera is stored first, and then refreshPullSource registers a pull source for it
		// when a URL was given.
		cameraDAO.addCamera(c);
		refreshPullSource(c);

		if (StreamServer.groupsEnabled())
			GroupDAO.getInstance().setGroups(c.id, req.getParameter("groups"));

		out.println("<b>Webcamsat - Camera Added</b><table>");
		out.println("<tr><td align=right>ID:</td><td>" + c.id + "</td></tr>");
		out.println("<tr><td align=right>Name:</td><td>" + escapeHtml(c.name) + "</td></tr>");
		out.println("<tr><td align=right>Description:</td><td>" + escapeHtml(c.description) + "</td></tr>");
		// Without a pull URL, the template is shown as the tail of the stored path from its last
		// separator, so /srv/tpl/cam.wcs shows as /cam.wcs.
		if (null == c.pullURL || "".equals(c.pullURL))
			out.println("<tr><td align=right valign=top>Script Template:</td><td>" + c.getScriptFile().substring(c.getScriptFile().lastIndexOf(File.separator)) + "</td></tr></table>");
		else
			out.println("<tr><td align=right>Source Stream:</td><td>" + escapeHtml(c.pullURL) + "</td></tr>");
	}

	/**
	 * Removes the camera from the DAO, stops any WCSPullSource under its key, removes that key,
	 * and drops the camera's groups when groups are enabled.
	 */
	private void handleDelete(HttpServletRequest req, PrintWriter out)
	{
		CameraDAO cameraDAO = CameraDAO.getInstance();
		// A missing or non-numeric id leaves -1, which is looked up like any other id; a null
		// result leads to the failure message.
		int id = -1;
		try
		{
			id = Integer.parseInt(req.getParameter("id"));
		}
		catch (Exception ex)
		{ /* Ignore */ }

		Camera c = cameraDAO.getCamera(id);
		if (c != null)
		{
			cameraDAO.removeCamera(c);
			Map sources = StreamServer.getSources();
			Object obj = sources.get(c.id + ".jpeg");
			if (null != obj && obj instanceof WCSPullSource)
				((WCSPullSource)obj).destroy();
			// The key is removed whatever type its entry has, while destroy is called only for a
			// WCSPullSource.
			sources.remove(c.id + ".jpeg");
			if (StreamServer.groupsEnabled())
				GroupDAO.getInstance().deleteGroups(c.id);
			out.println("<b>Webcamsat - Camera Deleted</b><table>");
			out.println("<tr><td align=right>ID</td><td>" + c.id + "</td></tr>");
			out.println("<tr><td align=right>Name</td><td>" + c.name + "</td></tr>");
			out.println("<tr><td align=right>Description</td><td>" + c.description + "</td></tr></table>");
		}
		else
		{
			// Couldn't delete camera.
			out.println("<b>Webcamsat - Camera Delete Failed</b><br>");
			// The id is echoed exactly as it was sent, so it is escaped.
			out.println("Unable to delete camera with id: " + escapeHtml(req.getParameter("id")));
		}
	}

	/**
	 * Prefills the edit form from the stored camera; an unknown or unparseable id falls through to
	 * editFail.
	 */
	private void getEdit(HttpServletRequest req, PrintWriter out)
	{
		CameraDAO cameraDAO = CameraDAO.getInstance();
		int id = -1;
		try
		{
			id = Integer.parseInt(req.getParameter("id"));
		}
		catch (Exception ex)
		{ /* Ignore */ }

		Camera c = cameraDAO.getCamera(id);
		if (c != null)
		{
			out.println("<b>Webcamsat - Edit Camera</b>");
			out.println("<form method=\"POST\" action=\"cameraManager\">");
			out.println("<input type=hidden name=id value=\"" + c.id + "\">");
			// The hidden value Edit routes the POST to postEdit because the match ignores case.
			// The submit button is named button, so it adds no second action value.
			out.println("<input type=hidden name=\"action\" value=\"Edit\">");
			out.println("<table>");
			out.println("<tr><td align=right>ID</td><td>" + c.id + "</td></tr>");
			out.println("<tr><td align=right>Name</td><td><input type=text name=name size=20 value=\"" + escapeHtml(c.name) + "\"></td></tr>");
			// The password box shows a fixed mask rather than the stored value, and postEdit
			// passes whatever text comes back through Util.cookPassword.
			out.println("<tr><td align=right>Password</td><td><input type=password name=password size=20 value=\"********\"></td></tr>");
			out.println("<tr><td align=right>Description</td><td><input type=text name=description size=50 value=\"" + escapeHtml(c.description) + "\"></td></tr>");
			out.println("<tr><td align=right valign=top>Script Template</td><td>");
			out.println("<select name=\"scriptTemplate\" style=\"width:250;\">");
			out.println("<option value=pull>External Source (Enter URL below)</option>");
			try
			{
				String names[] = new File(StreamServer.getParameter("scriptTemplateDir")).list();
				for (int i = 0; i < names.length; i++)
				{
					if (names[i].endsWith(".wcs"))
					{
						String selected = "";
						// The stored script path is absolute, so a template is marked selected
						// when that path ends with its name: /srv/tpl/cam.wcs selects cam.wcs.
						if (c.getScriptFile() != null && c.getScriptFile().endsWith(names[i]))
							selected = " selected";
						out.println("<option value=\"" + names[i] + "\"" + selected + ">" + names[i] + "</option>");
					}
				}
			}
			catch (Exception ex)
			{
				out.println("<option value=error>**No Script Templates Installed**</option>");
			}
			out.println("</select></td></tr>");
			out.println("<tr><td align=right>Source Stream</td><td><input type=text name=pullURL size=50 value=\"" + escapeHtml(c.pullURL) + "\">");
			out.println("<br><span style='font-size:8pt'>Leave blank for Satcam accounts.</span>");
			out.println("</td></tr>");
			out.println("<tr><td align=right valign=top>Authorized Users</td><td>");
			out.println("<select name=users multiple size=6 style=\"width:250;\">");
			for (User user : (List<User>) UserDAO.getInstance().getUsers())
				out.println("<option value=" + user.id + (c.authorized(user.id) ? " selected>" : ">") + user.name + "</option>");
			out.println("</select></td></tr>");
			StringBuffer groupsBuffer = new StringBuffer();
			if (StreamServer.groupsEnabled())
			{
				// Groups are joined with semicolons and the trailing one is removed, so [a, b]
				// shows as a;b in the field that postEdit hands to setGroups.
				for (String group : (List<String>) GroupDAO.getInstance().getGroups(c.id))
				{
					groupsBuffer.append(group);
					groupsBuffer.append(";");
				}
				if (groupsBuffer.length() > 0)
					groupsBuffer.deleteCharAt(groupsBuffer.length()-1);
				out.println("<tr><td align=right valign=top>Authorized Groups</td><td>");
				out.println("<input type='text' name='groups' style=\"width:250;\" value='" + escapeHtml(groupsBuffer.toString()) + "'></td></tr>");
			}
			out.println("<tr><td colspan=2><input type=submit name=button value=Save></td></tr>");
			out.println("</table></form>");
		}
		else
			editFail(req, out);
	}

	/**
	 * Rebuilds the camera from the posted fields under the old id, swaps it in with replaceCamera,
	 * then refreshes its source and its groups.
	 */
	private void postEdit(HttpServletRequest req, PrintWriter out)
	{
		boolean audioOn = "on".equalsIgnoreCase(req.getParameter("audio"));
		boolean videoOn = "on".equalsIgnoreCase(req.getParameter("video"));
		boolean chatOn = "on".equalsIgnoreCase(req.getParameter("chat"));
		// A pull source always turns video on.
		String pullURL = req.getParameter("pullURL");
		if (null != pullURL && !"".equals(pullURL))
			videoOn = true;

		if (!isTemplateName(req.getParameter("scriptTemplate")))
		{
			out.println("<b>Webcamsat - Camera Edit Failed</b><br>");
			out.println("Invalid script template.");
			return;
		}

		String filename = new File(StreamServer.getParameter("scriptTemplateDir") +
			                           req.getParameter("scriptTemplate")).getAbsolutePath();

		CameraDAO cameraDAO = CameraDAO.getInstance();
		// A missing or non-numeric id leaves 0, which is looked up like any other id.
		int id = 0;
		try
		{
			id = Integer.parseInt(req.getParameter("id"));
		}
		catch (Exception ex)
		{ /* Ignore */ }

		Camera oldC = cameraDAO.getCamera(id);
		if (oldC != null)
		{
			// Only an audio or chat parameter that is present but empty keeps the stored flag; an
			// absent parameter is read as off through audioOn or chatOn.
			Camera newC = new Camera(oldC.id,
			                         req.getParameter("name"),
			                         Util.cookPassword(req.getParameter("password")),
			                         req.getParameter("description"),
			                         videoOn,
			                         // the forms have no audio or chat inputs, so an edit keeps the stored flags
			                         "".equals(req.getParameter("audio")) ? oldC.audio : audioOn,
			                         "".equals(req.getParameter("chat")) ? oldC.chat : chatOn,
			                         Arrays.asList(req.getParameterValues("users")),
			                         req.getParameter("pullURL"),
			                         filename);

			// The new camera is stored first. refreshPullSource then gives an existing source the
			// new URL, or starts one when the key had no entry and a URL is now given.
			cameraDAO.replaceCamera(oldC, newC);
			refreshPullSource(newC);

			if (StreamServer.groupsEnabled())
				GroupDAO.getInstance().setGroups(oldC.id, req.getParameter("groups"));

			out.println("<b>Webcamsat - Camera Modifed</b><table>");
			out.println("<tr><td align=right>ID:</td><td>" + newC.id + "</td></tr>");
			out.println("<tr><td align=right>Name:</td><td>" + escapeHtml(newC.name) + "</td></tr>");
			out.println("<tr><td align=right>Description:</td><td>" + escapeHtml(newC.description) + "</td></tr>");
			if (null == newC.pullURL || "".equals(newC.pullURL))
				out.println("<tr><td align=right valign=top>Script Template:</td><td>" + newC.getScriptFile().substring(newC.getScriptFile().lastIndexOf(File.separator)) + "</td></tr></table>");
			else
				out.println("<tr><td align=right>Source Stream:</td><td>" + newC.pullURL + "</td></tr>");
		}
		else
			editFail(req, out);
	}

	/**
	 * Shared failure output for getEdit and postEdit, which echoes the id as sent, escaped.
	 */
	private void editFail(HttpServletRequest req, PrintWriter out)
	{
		out.println("<b>Webcamsat - Camera Edit Failed</b><br>");
		out.println("Unable to modify camera with id: " + escapeHtml(req.getParameter("id")));
	}
}
