package com.ralvetix.wstreamd.servlets;

import com.ralvetix.wstreamd.Base64;
import com.ralvetix.wstreamd.Crypt;
import com.ralvetix.wstreamd.Log;
import com.ralvetix.wstreamd.SessionManager;
import com.ralvetix.wstreamd.StreamServer;
import com.ralvetix.wstreamd.clients.WCSSource;
import com.ralvetix.wstreamd.db.Camera;
import com.ralvetix.wstreamd.db.CameraDAO;
import com.ralvetix.wstreamd.db.GroupDAO;
import com.ralvetix.wstreamd.db.User;
import com.ralvetix.wstreamd.db.UserDAO;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoginServlet extends HttpServlet {

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        printLoginPage("", "", request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // get user name and password
        String userName = request.getParameter("userName");
        String password = request.getParameter("password");
        String cameraId = request.getParameter("camera");
        int id = 0;
        try {
            id = Integer.parseInt(cameraId);
        } catch(NumberFormatException e) {
        }

        // authenticate through LDAP if configured, otherwise through the database
        String sessionID = null;

        String ldapProviderUrl = StreamServer.getParam("ldapProviderUrl");
        if(null != ldapProviderUrl && !"".equals(ldapProviderUrl)) {
            sessionID = authenticateThroughLdap(userName, password, id);
        } else {
            sessionID = authenticateThroughDB(userName, password, id);
        }

        if (null == sessionID) {
            printLoginPage("<font color='red'>Authentication Failed, Please Try Again</font>", userName, request, response);
        } else {
            generateViewer(sessionID, userName, request, response);
        }
    }

    private String authenticateThroughLdap(String userName, String password, int cameraId) {
        String sessionID = null;
        String ldapUserSearchFilter = StreamServer.getParam("ldapUserSearchFilter");
        String ldapPasswordAttribute = StreamServer.getParam("ldapPasswordAttribute");
        String ldapSearchBase = StreamServer.getParam("ldapSearchBase");

        // construct an LDAP Environment and attempt to bind
        Hashtable environment = new Hashtable();
        environment.put(Context.INITIAL_CONTEXT_FACTORY, StreamServer.getParam("ldapFactory"));
        environment.put(Context.PROVIDER_URL, StreamServer.getParam("ldapProviderUrl"));
        String ldapSecurityPrincipal = StreamServer.getParam("ldapSecurityPrincipal");
        if(null != ldapSecurityPrincipal && !"".equals(ldapSecurityPrincipal)) {
            environment.put(Context.SECURITY_PRINCIPAL, ldapSecurityPrincipal);
            environment.put(Context.SECURITY_AUTHENTICATION, StreamServer.getParam("ldapSecurityAuthentication"));
            environment.put(Context.SECURITY_CREDENTIALS, StreamServer.getParam("ldapSecurityCredentials"));
        }
        DirContext dctx = null;
        try {
            dctx = new InitialDirContext(environment);

            // fetch the search controls and set the appropriate things to return
            SearchControls ctrl = new SearchControls();
            String[] attributeFilter = new String[]{ldapPasswordAttribute, "utcUniqueID"};
            ctrl.setReturningAttributes(attributeFilter);
            ctrl.setSearchScope(SearchControls.SUBTREE_SCOPE);

            // find and verify the user from LDAP
            NamingEnumeration results = null;
            String filter = ldapUserSearchFilter.replaceAll("\\$\\{userName\\}", ldapFilterValue(userName));
            results = dctx.search(ldapSearchBase, filter, ctrl);
            Log.write(0, "Searching LDAP for user '"+userName+"' using filter '"+filter+"'");
            while (results.hasMore()) {
                // get the SearchResult and attributes
                SearchResult sr = (SearchResult) results.next();
                Attributes attrs = sr.getAttributes();

                // verify password from LDAP and login
                if (verifyPassword(new String((byte[]) attrs.get(ldapPasswordAttribute).get()), password)) {
                    Log.write(1, "LDAP password verified, checking group membership");

                    // check if user is a member of any allowed groups before registering a session
                    String dn = sr.getName()+","+ldapSearchBase;
                    Log.write(0, "Retrieved DN: "+dn);

                    if(isGroupMember(dctx, dn, cameraId)) {
                        Log.write(1, "LDAP group membership verified, registering session");
                        sessionID = SessionManager.getInstance().register(userName, cameraId);
                    } else {
                        Log.write(0, "Unable to verify LDAP group membership for user '"+userName+"'");
                    }
                } else {
                    Log.write(0, "LDAP password verification failed for user '"+userName+"'");
                }
            }

        } catch (NamingException e) {
            // something went wrong with binding to the LDAP source
            Log.write(3, "error binding to LDAP - "+e);
        } catch (NoSuchElementException e) {
            Log.write(3, "error retrieving element - "+e);
        } catch (NullPointerException e) {
            Log.write(3, "error retrieving element - "+e);
        } catch (Exception e) {
            Log.write(3, "unspecified error - "+e);
            e.printStackTrace();
        } finally {
            // clean up
            try { if (null != dctx) dctx.close(); } catch (NamingException e) { }
        }

        return sessionID;
    }

    // escapes LDAP filter special characters and quotes the result for use as a replaceAll replacement
    private static String ldapFilterValue(String value) {
        if (value == null) {
            return null;
        }
        StringBuffer escaped = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': escaped.append("\\5c"); break;
                case '*': escaped.append("\\2a"); break;
                case '(': escaped.append("\\28"); break;
                case ')': escaped.append("\\29"); break;
                case '\u0000': escaped.append("\\00"); break;
                default: escaped.append(c);
            }
        }
        return Matcher.quoteReplacement(escaped.toString());
    }

    private boolean isGroupMember(DirContext dirContext, String dn, int cameraId) {
        // fetch a list of allowed group names
        List groups = GroupDAO.getInstance().getGroups(cameraId);

        // stays false until a membership is found
        boolean groupMember = false;

        if (null != groups && !groups.isEmpty()) {
            // lets check to make sure she's a group member that is allowed to view this camera
            try {
                // search the whole subtree
                SearchControls ctrl = new SearchControls();
                ctrl.setSearchScope(SearchControls.SUBTREE_SCOPE);

                // now, check the user's membership in the allowed groups
                Log.write(0, "Verifying group membership for user '"+dn+"'");

                for(Iterator groupIterator = groups.iterator() ; groupIterator.hasNext() ;) {
                    String groupSearchBase = (String) groupIterator.next();

                    NamingEnumeration results = null;
                    String filter = "(&("+groupSearchBase+")(uniqueMember="+dn+"))";
                    Log.write(0, "Checking group '"+groupSearchBase+"' for user '"+dn+"' (using search filter: "+filter+")");
                    results = dirContext.search(StreamServer.getParam("ldapSearchBase"), filter, ctrl);
                    if(results.hasMore()) {
                        groupMember = true;
                        Log.write(0, "User '"+dn+"' is a member of group '"+groupSearchBase+"'");
                    } else {
                        Log.write(0, "No results for user '"+dn+"' within group '"+groupSearchBase+"'");
                    }
                }
            } catch (NamingException e) {
                Log.write(3, "Unable to verify group membership - "+e);
            } catch (NullPointerException e) {
                Log.write(3, "Unable to verify group membership - "+e);
                e.printStackTrace();
            } catch (NoSuchElementException e) {
                Log.write(3, "Unable to verify group membership - "+e);
                e.printStackTrace();
            }

            return groupMember;
        }

        return true;
    }

    private boolean verifyPassword(String passwordCompare, String password) {
        if(null == passwordCompare || "".equals(passwordCompare) || null == password || "".equals(password)) {
            return false;
        }

        String pCompare = passwordCompare.toLowerCase();

        // start by just comparing the plain-text strings; a hashed value must be matched by its scheme
        if(!pCompare.startsWith("{") && passwordCompare.equals(password)) {
            return true;
        }

        // check crypt
        if(pCompare.startsWith("{crypt}")) {
            // the salt is the first two characters after the prefix
            String salt = passwordCompare.substring(7, 9);
            return passwordCompare.substring(7).equals(Crypt.crypt(salt, password));
        }

        // check MD5
        if(pCompare.startsWith("{md5}")) {
            return passwordCompare.substring(5).equals(cook("MD5", password));
        }

        // check SHA
        if(pCompare.startsWith("{sha}")) {
            return passwordCompare.substring(5).equals(cook("SHA", password));
        }

        return false;
    }

    private String cook(String cookHow, String password) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance(cookHow);
        } catch(NoSuchAlgorithmException e) {
            Log.write(3, "Unable to find algorithm - "+e);
            return null;
        }

        byte[] bytes = digest.digest(password.getBytes());
        return Base64.getString(Base64.encode(bytes));
    }

    private String authenticateThroughDB(String userName, String password, int cameraId) {
        String sessionID = null;
        try {
            UserDAO userDAO = UserDAO.getInstance();
            User   user = userDAO.getUser(userName);

            CameraDAO cameraDAO = CameraDAO.getInstance();
            Camera camera = cameraDAO.getCamera(cameraId);

            String userPassword = user.getPassword();
            if (userPassword != null && !"".equals(userPassword)) {
                String cryptedPassword = Crypt.crypt(userPassword, password);
                if (userPassword.equals(cryptedPassword) && camera.authorized(user.getID())) {
                    sessionID = SessionManager.getInstance().register(user.id, cameraId);
                }
            }
        } catch (NullPointerException ex) {
        }

        return sessionID;
    }

    static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&#39;").replace("\"", "&quot;");
    }

    private void printLoginPage(String message, String userName, HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/html");
        PrintWriter writer = response.getWriter();
        // get the camera
        String cameraId = request.getParameter("camera");
        int id = 0;
        try {
            id = Integer.parseInt(request.getParameter("camera"));
        } catch(NumberFormatException e) {
        }
        if(0 == id) {
            try {
                id = Integer.parseInt(request.getParameter("id"));
            } catch(NumberFormatException e) {
            }
        }
        CameraDAO cameraDAO = CameraDAO.getInstance();
        Camera camera = cameraDAO.getCamera(id);

        // print the login page
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(StreamServer.getParam("loginTemplate")));
        } catch (Exception e) {
            // no template file, output default
            printHeader(writer);

            writer.println("<form method='POST' action='/login'>");
            writer.println("<input type='hidden' name='camera' value='"+escapeHtml(cameraId)+"'>");
            writer.println("<table width='60%' align='center'>");
            writer.println("<tr><td colspan='2' align='center'><b>Webcamsat - User Login</b></td></tr>");
            writer.println("<tr><td colspan='2' align='center'>"+message+"&nbsp;</td></tr>");
            writer.println("<tr><td align='right'>User Name</td>");
            writer.println("<td><input type='text' name='userName' size='20' value='"+escapeHtml(userName)+"'></td></tr>");
            writer.println("<tr><td align='right'>Password</td>");
            writer.println("<td><input type='password' name='password' size='20'></td></tr>");
            writer.println("<tr><td>&nbsp;</td><td><input type='submit' value='Login'></td></tr>");
            writer.println("</table></form>");

            printFooter(writer);
            return;
        }

        try {
            String line = null;
            while ((line = br.readLine()) != null) {
                line = line.replaceAll("\\$\\{camera\\}", Matcher.quoteReplacement(escapeHtml(cameraId)+""));
                line = line.replaceAll("\\$\\{message\\}", Matcher.quoteReplacement(message));
                line = line.replaceAll("\\$\\{userName\\}", Matcher.quoteReplacement(escapeHtml(userName)+""));
                // camera info, empty when no camera is given
                line = line.replaceAll("\\$\\{cameraName\\}", Matcher.quoteReplacement(null == camera ? "" : camera.name+""));
                line = line.replaceAll("\\$\\{cameraDescription\\}", Matcher.quoteReplacement(null == camera ? "" : camera.description+""));
                line = line.replaceAll("\\$\\{cameraID\\}", null == camera ? "" : camera.id+"");

                writer.println(line+"\r\n");
            }

            br.close();
        } catch (IOException e) {
            Log.write(1, "error reading user Login template "+e);
        }
    }

    private void generateViewer(String sessionID, String userName, HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/html");
        PrintWriter writer = response.getWriter();

        writer.println(getViewHTML(sessionID, userName, request));
    }

	public static String getViewHTML(String sessionID, String userName, HttpServletRequest request) {
	    StringBuffer buffer = new StringBuffer("<span align='center'>");

        // figure out which camera to show
	    String url = StreamServer.getURL();
        if("127.0.0.1".equals(request.getParameter("clientIP"))) {
            url = "http://localhost:8888/";
        }
	    int id = 0;
	    try {
	        id = Integer.parseInt(request.getParameter("camera"));
	    } catch(NumberFormatException e) { }
	    if(0 == id) {
	        try {
	            id = Integer.parseInt(request.getParameter("id"));
	        } catch(NumberFormatException e) { }
	    }
	    CameraDAO cameraDAO = CameraDAO.getInstance();
	    Camera camera = cameraDAO.getCamera(id);

	    if (camera == null) {
	        buffer.append("Camera not found</span>");
	        return buffer.toString();
	    }

	    int cameraID = camera.id;

		// get a object reference to the video source
		int feedWidth = 320;
		int feedHeight = 240;

		String applet = "<table bgcolor='blue' width='"+feedWidth+"' height='"+feedHeight+"'>" +
				"<tr><td align='center' valign='center'>" +
				"<b>Video Offline</b>" +
				"</td></tr></table>";

		WCSSource source = (WCSSource) StreamServer.getSources().get(cameraID + ".jpeg");
		if(null != source)
		{
				feedWidth = source.getFrameWidth();
				feedHeight = source.getFrameHeight();

				applet = "<applet code=\"JavaViewer.class\" archive=\"JavaViewer.jar\"" +
						" codebase=\"applet/\" width=" + feedWidth + " height=" + feedHeight + ">" +
						"<param name=\"url\" value=\"" + url + "" + cameraID + ".jpeg?\">";
				// add sessionID to the applet for camera control
				if (null != sessionID && !"".equals(sessionID)) {
					applet += "<param name='sessionID' value='" + sessionID + "'>";
				}
				applet += "</applet>";
		} else {
			source = (WCSSource) StreamServer.getSources().get(cameraID + ".mpeg4");
			if(null != source) {
				feedWidth = source.getFrameWidth();
				feedHeight = source.getFrameHeight();

				applet = "<applet code=\"MPEG4Viewer.class\" archive=\"mpeg4.jar,xvid.jar\"" +
						" codebase=\"applet/\" width=" + feedWidth + " height=" + feedHeight + ">" +
						"<param name=\"url\" value=\"" + url + "" + cameraID + ".mpeg4?\">";
				// add sessionID to the applet for camera control
				if (null != sessionID && !"".equals(sessionID)) {
					applet += "<param name='sessionID' value='" + sessionID + "'>";
				}

				applet += "</applet>";
			}
		}

        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(StreamServer.getParam("viewTemplate")));

            String line = null;
            while ((line = br.readLine()) != null) {
                line = line.replaceAll("\\$\\{applet\\}", applet);
                // camera info
                line = line.replaceAll("\\$\\{cameraName\\}", camera.name);
                line = line.replaceAll("\\$\\{cameraDescription\\}", camera.description);
                line = line.replaceAll("\\$\\{cameraID\\}",cameraID+"");
                line = line.replaceAll("\\$\\{sessionID\\}",sessionID+"");
                line = line.replaceAll("\\$\\{feedWidth\\}",feedWidth+"");
                line = line.replaceAll("\\$\\{feedHeight\\}",feedHeight+"");

                buffer.append(line+"\r\n");
            }

            br.close();
            br = null;
            return buffer.toString();
        } catch (Exception e) {
            // no template file, output default
            buffer.append(applet);
            if(camera.audio) {
                buffer.append("<br><applet code=\"GsmApplet.class\" archive=\"gsm.jar\" "+
                "codebase=\"applet/\" width=80 height=40>");
                buffer.append("<param name=\"url\" value=\""+ url + "" + cameraID + ".gsm?raw=true\">");

                buffer.append("</applet>");
            }
            buffer.append("<p><b>" + camera.name + "</b> " + camera.description);
            if(camera.chat) {
                String chatUrl = "chat?action=genHTML&channel="+camera.id+"&sessionID="+urlEncode(sessionID)+"&userName="+urlEncode(userName);
                buffer.append("&nbsp;[<a href=# onClick=\"javascript:window.open('"+chatUrl+"', 'chat', 'fullscreen=no,toolbar=no,status=no,menubar=yes,scrollbars=no,resizable=yes,directories=no,location=no,width=510,height=370');\">Chat</a>]");
            }
            buffer.append("</p></span>");
            return buffer.toString();
        }
	}

    private static String urlEncode(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    protected boolean authorize() {
        return true;
    }

    public static void printHeader(PrintWriter out) {
        out.println("<html><head><title>Webcamsat Index</title>");
        out.println("<link href='/wcs_style.css' rel='styleSheet' type='text/css'></head>");
        out.println("<body bgcolor='white' marginheight='5' marginwidth='10' topmargin='5' "+
        "leftmargin='10'>");
        out.println("<img src='/images/webcamsat_title.gif'><br>");

        out.println("<br>");
        out.println("<table border='0' cellpadding='0' cellspacing='0' width='550'>");
        out.println("<tr height='10'>");
        out.println("<td width='10' height='10'><img src='/images/ul.gif' height='10' width='10'></td>");
        out.println("<td width='530' height='10' background='/images/ut.gif'><img src='/images/ut.gif' height='10' width='100%'></td>");
        out.println("<td width='10' height='10'><img src='/images/ur.gif' height='10' width='10'></td>");
        out.println("</tr><tr>");
        out.println("<td width='10' background='/images/ls.gif'><img src='/images/ls.gif' height='100%' width='10'></td>");
        out.println("<td width='530' valign='top'>");
    }

    public static void printFooter(PrintWriter out) {
        out.println("</td>");
        out.println("<td width='10' background='/images/rs.gif'><img src='/images/rs.gif' height='100%' width='10'></td>");
        out.println("</tr><tr height='10'>");
        out.println("<td width='10' height='10'><img src='/images/ll.gif' height='10' width='10'></td>");
        out.println("<td width='530' height='10' background='/images/lb.gif'><img src='/images/lb.gif' height='10' width='100%'></td>");
        out.println("<td width='10' height='10'><img src='/images/lr.gif' height='10' width='10'></td>");
        out.println("</tr></table>");

        out.println("<br>Powered by <a href='http://www.vendor.example' target='_blank'>Example Vendor Inc.</a></body></html>");
    }
}
