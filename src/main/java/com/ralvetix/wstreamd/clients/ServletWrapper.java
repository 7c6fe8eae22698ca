package com.ralvetix.wstreamd.clients;

import com.ralvetix.wstreamd.Base64;
import com.ralvetix.wstreamd.Crypt;
import com.ralvetix.wstreamd.Log;
import com.ralvetix.wstreamd.StreamServer;
import com.ralvetix.wstreamd.http.HttpServletResponseImpl;
import com.ralvetix.wstreamd.http.ServletOutputStreamImpl;
import com.ralvetix.wstreamd.servlets.AdminServlet;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The ServletWrapper class is used by WCS to execute Servlets.
 */
public class ServletWrapper extends WCSState {
	private HttpServlet servlet;
	private HttpServletRequest req;
	private ByteBuffer response;

	/**
	 * Instantiates the ServletWrapper object and executes the targeted Servlet.
	 * If authenticated, the servlet's service() method is called and the 
	 * response is created. Otherwise, an error response is wrapped.
	 * 
	 * @param servlet The servlet to execute
	 * @param req The servlet request to pass to the servlet
	 */
	public ServletWrapper(HttpServlet servlet, HttpServletRequest req) {
		this.servlet = servlet;
		this.req = req;
		HttpServletResponse resp = new HttpServletResponseImpl();
		PrintWriter writer = null;
		try {
			if (authorize(servlet, req)) {
				servlet.service(req, resp);
			} else {
				resp.setStatus(401);
				resp.setHeader("WWW-Authenticate", "Basic realm=\"Webcamsat\"");
				writer = resp.getWriter();
				writer.println("<html>" +
						"<head><title>Authorization Required</title></head>" +
						"<body><h1>Authorization Required</h1>The server could not verify that you have access to the resource you requested</body>" +
						"</html>");
			}
		} catch (Exception e) {
			Log.write(0, "Error invoking Servlet's service() method - " + e);
			e.printStackTrace();
			resp.setStatus(503);
			try { writer = resp.getWriter(); } catch (IOException e1) { Log.write(3, "Unable to write error response - " + e1); }
			writer.println("<html>" +
					"<head><title>Internal Webcamsat Error</title></head>" +
					"<body><h1>Internal Webcamsat Error</h1>Webcamsat encountered an error while processing this request. " +
					"See the server log for details</body>" +
					"</html>");
		}
		try {
			response = ByteBuffer.wrap(((ServletOutputStreamImpl) resp.getOutputStream()).getBytes());
		} catch (IOException e) {
			Log.write(0, "Error wrapping HttpResponse object - " + e);
		}
	}
	
	/**
	 * If the requested servlet should be authenticated, this method checks the 
	 * value of the "authorization" header. The credentials token is extracted
	 * and dispatched to the authHtpasswd() method for processing.
	 * 
	 * If no "authorization" header is supplied, false is returned. If the
	 * requested servlet does not need to be authenticated, true is returned
	 * immediately. 
	 * 
	 * @param servlet The servlet to authorize access to
	 * @param req The request to authorize
	 * @return true if the request is authorized, false otherwise.
	 */
	private boolean authorize(HttpServlet servlet, HttpServletRequest req) {
		if (servlet instanceof AdminServlet) {
			String auth = req.getHeader("authorization");
			if (auth == null || auth.equals("")) {
				return false;
			}
			StringTokenizer st = new StringTokenizer(auth, " ");
			if (st.hasMoreTokens()) {
				st.nextToken();
				if (st.hasMoreTokens()) {
					String token = st.nextToken();
					return authHtpasswd(token);
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return true;
		}
	}
	
	/**
	 * This method uses the configured admin user and password to 
	 * authorize the request.
	 * 
	 * @param str A <username>:<password> string to authorize
	 * @return true if the string matches the configured admin credentials
	 */
	private boolean authDefault(String str) {
		if (null == StreamServer.getParameter("adminUser") || null == StreamServer.getParameter("adminPassword")) {
			return false;
		}
		String adminPW = StreamServer.getParameter("adminUser") + ":" + StreamServer.getParameter("adminPassword");
		if (str.equals(adminPW) || adminPW.equals(Base64.decode(str))) {
			return true;
		}
		return false;
	}
	
	/**
	 * Attempts to authorize a users request using an Apache-style htpasswd
	 * file. If the htpasswd file is missing or unreadable, the authDefault()
	 * method is called to authorize the request. 
	 * 
	 * @param str A <username>:<password> string to authorize
	 * @return true if the request is authorized, false otherwise
	 */
	private boolean authHtpasswd(String str) {
		BufferedReader in;
		try {
			in = new BufferedReader(new FileReader(StreamServer.getParameter("htpasswdFile")));
		} catch (Exception e) {
			return authDefault(str);
		}
		try {
			String username = null;
			String password = null;
			String[] vals = Base64.decode(str).split(":");
			if (vals.length < 2) {
				return false;
			}
			username = vals[0];
			password = vals[1];
			
			String line = "";
			while ((line = in.readLine()) != null) {
				vals = line.split(":");
				if (vals.length >= 2 && vals[1].length() >= 2 && username.equals(vals[0])) {
					if (Crypt.crypt(vals[1].substring(0, 2), password).equals(vals[1])) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			return false;
		} finally {
			try { in.close(); } catch (IOException e) { }
		}
		return false;
	}
	
	public boolean read(WCSConnection conn) throws Exception {
		return false;
	}
	
	public boolean write(WCSConnection conn) throws Exception {
		SocketChannel sock = conn.getSocketChannel();
		int i = sock.write(response);
		if (!response.hasRemaining()) {
			throw new Exception("Operation finished");
		}
		return (i >= 0);
	}
	
	public void close(WCSConnection conn) throws Exception {
		
	}
}
