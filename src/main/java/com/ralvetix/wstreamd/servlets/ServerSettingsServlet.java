/*
 * Admin page for viewing and saving the server's configuration parameters. GET and POST take the
 * same path: print the header, then either save (when action is "save" and sameOrigin accepts the
 * request) or show the form, then print the footer. The form fills each input from
 * StreamServer.getParameter. Saving merges the stored properties file with the submitted fields,
 * rewrites the file in the working directory and reloads the parameters so they take effect.
 */
package com.ralvetix.wstreamd.servlets;

import com.ralvetix.wstreamd.Log;
import com.ralvetix.wstreamd.StreamServer;
import com.ralvetix.wstreamd.http.HttpServletRequestImpl;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServerSettingsServlet extends AdminServlet {

    private DecimalFormat df = null;

    public ServerSettingsServlet()
    {
    }

    /**
     * A save through GET needs the same origin check as a POST. If the check fails, the form is
     * shown again and nothing is written.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String action = req.getParameter("action");
        resp.setContentType("text/html");
        PrintWriter out = resp.getWriter();

        printHeader("Server Settings", out);

        if ("save".equalsIgnoreCase(action) && sameOrigin(req))
        {
            handleSave(req, out);

        } else {
            listSettings(req, out);
        }

        printFooter(out);
    }

    /**
     * The form below posts here, so this is the usual route into handleSave.
     */
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        resp.setContentType("text/html");
        PrintWriter out = resp.getWriter();

        printHeader("Server Settings", out);

        String action = req.getParameter("action");

        if ("save".equalsIgnoreCase(action) && sameOrigin(req))
        {
            handleSave(req, out);

        } else {
            listSettings(req, out);
        }

        printFooter(out);
    }


    private void listSettings(HttpServletRequest req, PrintWriter out)
    {
        // The hidden action=save field is what routes a submission to handleSave; it is dropped
        // again before the settings are stored.
        out.println("<form action='serverSettings' method='POST'>");
        out.println("<input type='hidden' name='action' value='save'>");
        out.println("<table width=\"100%\" border=\"0\" cellpadding=\"2\" cellspacing=\"1\" style=\"font-size: 9pt\">");

        out.println("<tr><td><b>Server</b></td><td>&nbsp;</td></tr>");

        printParam(out, "hostname", "Server's primary public IP address or hostname");
        printParam(out, "maxConnections", "Maximum number of active connections");
        printParam(out, "sessionTimeout", "Session inactivity timeout (seconds)");
        printParam(out, "allowedHosts", "Comma delimited list of allowed IP addresses (leave blank to allow all)");

        out.println("<tr><td><b>Administrator Account</b></td><td>&nbsp;</td></tr>");

        printParam(out, "adminUser");
        printParam(out, "adminPassword");

        out.println("<tr><td><b>Files & Directories</b></td><td>&nbsp;</td></tr>");

        printParam(out, "htdocs");
        printParam(out, "scriptTemplateDir");
        printParam(out, "archiveDirectory");
        printParam(out, "userActivityLog");
        printParam(out, "viewTemplate");
        printParam(out, "loginTemplate");

        out.println("<tr><td><b>Database / JDBC</b></td><td>&nbsp;</td></tr>");

        printParam(out, "dbDriver");
        printParam(out, "dbUrl");
        printParam(out, "dbUser");
        printParam(out, "dbPassword");
        printParam(out, "databaseFile", "Omit if not using default embedded database");

        // The LDAP rows appear only when groups are enabled. When they are hidden, their stored
        // values still survive a save because handleSave starts from the file's contents.
        if (StreamServer.groupsEnabled())
        {
            out.println("<tr><td><b>LDAP Authentication</b></td><td>&nbsp;</td></tr>");

            printParam(out, "ldapFactory");
            printParam(out, "ldapProviderUrl");
            printParam(out, "ldapSearchBase");

            printParam(out, "ldapUserSearchFilter", "At least one '${userName}' token must be present, see RFC 2254");
            printParam(out, "ldapUserAttribute");
            printParam(out, "ldapPasswordAttribute");

            printParam(out, "ldapSecurityPrincipal", "Omit if your LDAP server permits anonymous lookups");
            printParam(out, "ldapSecurityAuthentication", "Omit if your LDAP server permits anonymous lookups");
            printParam(out, "ldapSecurityCredentials", "Omit if your LDAP server permits anonymous lookups");

        }

        out.println("<tr><td>&nbsp;</td><td><input type='submit' value='Save'></td></tr>");
        out.println("</table></form>");
    }

    /**
     * The "Password" and "Credentials" checks are case-sensitive substring tests. They make
     * password inputs for adminPassword, dbPassword and ldapSecurityCredentials, and also for
     * ldapPasswordAttribute. A parameter with no value shows an empty field. Only the value is
     * escaped; the name is written as given.
     */
    private void printParam(PrintWriter out, String name)
    {
        String type = "text";
        // very naive use of type in the input element
        if (name.indexOf("Password") != -1 || name.indexOf("Credentials") != -1) {
            type = "password";
        }
        String value = StreamServer.getParameter(name);
        if (null == value) {
            value = "";
        }
        out.println("<tr><td align='right' valign='top' width=\"35%\">" + name + "</td><td width=\"65%\" valign='top'>" +
            "<input type='" + type + "' style='width:100%' name=\"" + name + "\" value=\"" + escapeAttr(value) + "\"></td></tr>");

    }

    /**
     * Same as the two-argument form, plus the description printed in small text under the input.
     * The description is inserted without escaping.
     */
    private void printParam(PrintWriter out, String name, String description)
    {
        String type = "text";
        if (name.indexOf("Password") != -1 || name.indexOf("Credentials") != -1) {
            type = "password";
        }
        String value = StreamServer.getParameter(name);
        if (null == value) {
            value = "";
        }
        out.println("<tr><td align='right' valign='top' width=\"35%\">" + name + "</td><td width=\"65%\" valign='top'>" +
            "<input type='" + type + "' style='width:100%' name=\"" + name + "\" value=\"" + escapeAttr(value) +"\">" + "<br><span style='font-size:7pt;'>" + description + "</span>" + "</td></tr>");

    }

    // escape a value for use inside a double-quoted HTML attribute
    private static String escapeAttr(String value)
    {
        // The ampersand goes first so that later entities are not escaped twice. The value must
        // not be null; both callers replace null with "".
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * The order is load the stored file, overlay the request fields, write the file and reload. If
     * the file is missing or unreadable, that is logged at level 1 and the save starts from an
     * empty set.
     */
    private void handleSave(HttpServletRequest req, PrintWriter out)
    {
        boolean saveOk = false;
        Properties props = new Properties();
        // settings that the form does not list are kept; keys are stored in lower case
        try {
            Properties stored = new Properties();
            FileInputStream in = new FileInputStream("wstreamd.properties");
            stored.load(in);
            in.close();
            for (String key : stored.stringPropertyNames())
                props.setProperty(key.toLowerCase(), stored.getProperty(key));
        } catch (IOException e) {
            Log.write(1, "No settings stored yet: " + e);
        }

        // The request must be an HttpServletRequestImpl, otherwise the cast throws. Any value that
        // is not a String, including null, is saved as an empty string.
        Map paramMap = ((HttpServletRequestImpl)req).getParameterMap();
        for (String key : (Set<String>)paramMap.keySet())
        {
            // This skips the routing field so that "action" does not become a setting.
            if ("action".equals(key)) {
                continue;
            }
            String values = "";
            Object tmp = paramMap.get(key);
            if (null != tmp && tmp instanceof String) {
                values = (String)tmp;
            }
            props.setProperty(key, values);
        }

        try {
            // store replaces the whole file with the merged set and writes a dated comment line at
            // the top.
            FileOutputStream fOut = new FileOutputStream("wstreamd.properties");
            props.store(fOut, "Webcamsat Settings " + new Date());
            fOut.close();
            // saveOk is set only when both the write and the reload succeed. Any exception shows
            // the failure message with a link to the server log.
            StreamServer.loadParameters();
            saveOk = true;

        } catch (Exception e) {
            Log.write(3, "Error saving server settings: " + e);
        }
        if (saveOk) {
            out.println("Server settings saved");
        } else {
            out.println("<font color='red'>Save failed, see <a href='/log?view=server'>server log</a></font>");
        }
    }
}
