/*
 * Serves a per-camera client script after checking credentials. doGet finds the camera by numeric
 * id or by user name and requires its password to match. It then streams the camera's template
 * file, replacing the ${HOST}, ${PORT}, ${ID} and ${PASSWORD} tokens line by line. If reading or
 * substituting the template throws, the error is logged and fallback writes a built-in XML script
 * instead. Both paths escape the password with escapeXml before it enters the output.
 */
package com.ralvetix.wstreamd.servlets;

import com.ralvetix.wstreamd.Log;
import com.ralvetix.wstreamd.StreamServer;
import com.ralvetix.wstreamd.db.Camera;
import com.ralvetix.wstreamd.db.CameraDAO;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.regex.Matcher;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ScriptServlet extends HttpServlet {

    /**
     * A non-empty id takes priority over the user parameter. A non-numeric id leaves c null, so
     * the request ends in the credentials message and the user name is never tried.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        resp.setContentType("text/html");
        PrintWriter out = resp.getWriter();
        boolean runFallback = false;
        String pass = req.getParameter("pass");
        String id = req.getParameter("id");
        CameraDAO dao = CameraDAO.getInstance();
        Camera c = null;
        if (null != id && !"".equals(id))
        {
            // get the camera by id
            try {
                // Integer.parseInt throws NumberFormatException for input such as "12a"; it is
                // swallowed here and c stays null.
                c = dao.getCamera(Integer.parseInt(id));
            } catch (NumberFormatException e) {}
        } else {
            // get the camera by user name
            c = dao.getCamera(req.getParameter("user"));
        }
        // Both a found camera and a matching password are needed; every other case prints only the
        // plain-text message in the else branch.
        if (null != c && c.passwordMatches(pass)) {
            String templateFile = c.getScriptFile();
            // read script template and output
            try {
                String tmp;
                // The template path comes from the camera record, so each camera can have its own
                // script layout.
                BufferedReader in = new BufferedReader(new FileReader(templateFile));
                while((tmp = in.readLine()) != null)
                {
                    // replaceAll reads its second argument as a regex replacement string, where $
                    // and backslash have meaning. Host, port and id are inserted as they are.
                    tmp = tmp.replaceAll("\\$\\{HOST\\}", StreamServer.getParam("hostname"));
                    tmp = tmp.replaceAll("\\$\\{PORT\\}", StreamServer.getPort() + "");
                    tmp = tmp.replaceAll("\\$\\{ID\\}", c.id + "");
                    // The password is XML-escaped first, so a"b becomes a&quot;b. quoteReplacement
                    // then makes a $ or backslash in it copy literally; without it, "a$1" would be
                    // read as a group reference.
                    tmp = tmp.replaceAll("\\$\\{PASSWORD\\}", Matcher.quoteReplacement(escapeXml(pass)));
                    // println already ends the line, so each template line is followed by an
                    // explicit CRLF and then the writer's own line separator.
                    out.println(tmp + "\r\n");
                }
                in.close();
            } catch (FileNotFoundException e) {
                Log.write(3, "[ScriptHandler] - file not found " + e);
                runFallback = true;
            } catch (IOException e) {
                Log.write(3, "[ScriptHandler] - error reading file " + e);
                runFallback = true;
            } catch (Exception e) {
                Log.write(3, "[ScriptHandler] - script template error " + e);
                runFallback = true;
            }
            // if the generation of template file failed
            // generate a client side script
            if (runFallback)
            {
                fallback(c, out, pass);
            }
        } else {
            out.println("Invalid Credentials, Unable to generate script.");
        }
    }


    /**
     * Writes a fixed wcsScript document whose chains push data over TCP to this server's hostname
     * and port. Feed ids are the camera id plus a suffix, so camera 7 produces 7.jpeg, 7.thumb and
     * 7.gsm. The password is escaped once here and reused in every chain. With neither video nor
     * audio set, only the empty root element is written.
     */
    public void fallback(Camera c, PrintWriter out, String pass)
    {
        pass = escapeXml(pass);
        out.println("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\r\n");
        out.println("<wcsScript version=\"1.0\">\r\n");

        if (c.video)
        {
            // In the video chain, capture feeds a JPEG encoder at quality 75 and then the TCP push
            // filter. A second branch from capture goes to a local preview renderer.
            out.println("  <chain name=\"video\" frequency=\"4\">\r\n");
            out.println("    <filter name=\"vsrc\" object=\"vcap\" />\r\n");
            out.println("    <filter name=\"jpegpush\" object=\"tcppush\">\r\n");
            out.println("      <param name=\"server\" value=\"" + StreamServer.getParam("hostname") + "\"/>\r\n");
            out.println("      <param name=\"port\" value=\"" + StreamServer.getPort() + "\"/>\r\n");
            out.println("      <param name=\"feedID\" value=\"" + c.id + ".jpeg\"/>\r\n"); 
            out.println("      <param name=\"password\" value=\"" + pass + "\"/>\r\n");
            out.println("    </filter>\r\n");
            out.println("    <filter name=\"jenc\" object=\"jpegenc\">\r\n");
            out.println("      <param name=\"quality\" value=\"75\"/>\r\n");
            out.println("    </filter>\r\n");
            out.println("    <filter name=\"preview\" object=\"vrender\" />\r\n");
            out.println("    <connect src=\"vsrc\" dest=\"jenc\" />\r\n");
            out.println("    <connect src=\"jenc\" dest=\"jpegpush\" />\r\n");
            out.println("    <connect src=\"vsrc\" dest=\"preview\" />\r\n");
            out.println("  </chain>\n");
            
            // add thumbnail channel
            out.println("  <chain name=\"thumb\" frequency=\"1\">\r\n");
            // The thumbnail chain has its own capture filter and a frequency of 1, against 4 for
            // the full video chain.
            out.println("    <filter name=\"vsrc\" object=\"vcap\" />\r\n");
            out.println("    <filter name=\"thumbpush\" object=\"tcppush\">\r\n");
            out.println("      <param name=\"server\" value=\"" + StreamServer.getParam("hostname") + "\"/>\r\n");
            out.println("      <param name=\"port\" value=\"" + StreamServer.getPort() + "\"/>\r\n");
            out.println("      <param name=\"feedID\" value=\"" + c.id + ".thumb\"/>\r\n");
            out.println("      <param name=\"password\" value=\"" + pass + "\"/>\r\n");
            out.println("    </filter>\r\n");
            // scaled version
            out.println("    <filter name=\"scale\" object=\"videoscale\">\r\n");
            out.println("      <param name=\"scaledWidth\" value=\"100\" />\r\n");
            out.println("      <param name=\"scaledHeight\" value=\"75\" />\r\n");
            out.println("    </filter>\r\n");
            // 100x75
            out.println("    <filter name=\"tenc\" object=\"jpegenc\">\r\n");
            out.println("      <param name=\"quality\" value=\"75\"/>\r\n");
            out.println("    </filter>\r\n");
            // Frames are scaled to 100x75 before encoding, so the thumbnail feed carries only
            // small JPEGs.
            out.println("    <connect src=\"vsrc\" dest=\"scale\" />\r\n");
            out.println("    <connect src=\"scale\" dest=\"tenc\" />\r\n");
            out.println("    <connect src=\"tenc\" dest=\"thumbpush\" />\r\n");
            out.println("  </chain>\n");
        }

        if (c.audio)
        {
            // The audio chain runs capture into a GSM encoder, which takes no parameters, and then
            // into the push filter.
            out.println("  <chain name=\"audio\" frequency=\"2\">\r\n");
            out.println("    <filter name=\"asrc\" object=\"acap\" />\r\n");
            out.println("    <filter name=\"gsmpush\" object=\"tcppush\">\r\n");
            out.println("      <param name=\"server\" value=\"" + StreamServer.getParam("hostname") + "\"/>\r\n");
            out.println("      <param name=\"port\" value=\"" + StreamServer.getPort() + "\"/>\r\n");
            out.println("      <param name=\"feedID\" value=\"" + c.id + ".gsm\"/>\r\n");
            out.println("      <param name=\"password\" value=\"" + pass + "\"/>\r\n");
            out.println("    </filter>\r\n");
            out.println("    <filter name=\"gsm\" object=\"gsmenc\">\r\n");
            out.println("    </filter>\r\n");
            out.println("    <connect src=\"asrc\" dest=\"gsm\" />\r\n");
            out.println("    <connect src=\"gsm\" dest=\"gsmpush\" />\r\n");
            out.println("  </chain>\n");
        }

        out.println("</wcsScript>");
    }

    // escape a value for use inside XML text or a quoted attribute
    private static String escapeXml(String value)
    {
        // A null value is returned unchanged, so callers get null back rather than an empty
        // string.
        if (null == value) {
            return value;
        }
        // The ampersand is replaced first so that entities made by the later replacements are not
        // escaped again: "<" becomes "&lt;", not "&amp;lt;".
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** all users can use this servlet so disable checks
        @return boolean true
    */
    protected boolean authorize()
    {
        return true;
    }
}
