/*
 * Resolves a request path to a servlet instance through one process-wide registry. The singleton's
 * constructor fills a fixed table that maps path strings to fully qualified servlet class names,
 * and two of its entries depend on StreamServer.srv1Enabled(). findServlet first checks a cache of
 * servlets already created for a path. Only on a miss does it load the mapped class by reflection
 * and call its public no-argument constructor. Both methods are synchronized, so each path's
 * servlet is created at most once.
 */
package com.ralvetix.wstreamd;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;

public class ServletManager {
	private static ServletManager instance = null;
	private Map servlets = null;
	private Map servletMappings = null;	

	private ServletManager() {
		servlets = new HashMap();
		servletMappings = new HashMap();
		servletMappings.put("admin", "com.ralvetix.wstreamd.servlets.AdminServlet");
		servletMappings.put("stats", "com.ralvetix.wstreamd.servlets.StatsServlet");
		// This check and the one at the end of the constructor test opposite conditions, so
		// exactly one of cameraManager and cgi-bin/srv.cgi is ever mapped.
		if(!StreamServer.srv1Enabled())
			servletMappings.put("cameraManager", "com.ralvetix.wstreamd.servlets.ManageCameraServlet");
		servletMappings.put("userManager", "com.ralvetix.wstreamd.servlets.ManageUserServlet");
		servletMappings.put("getScript", "com.ralvetix.wstreamd.servlets.ScriptServlet");
		servletMappings.put("cgi-bin/wcs/get_script.cgi", "com.ralvetix.wstreamd.servlets.ScriptServlet");
		servletMappings.put("view", "com.ralvetix.wstreamd.servlets.ViewServlet");
		// The empty path and wcs name the same class, but the cache is keyed by path, so each of
		// the two gets its own instance.
		servletMappings.put("", "com.ralvetix.wstreamd.servlets.BrowseServlet");
		servletMappings.put("wcs", "com.ralvetix.wstreamd.servlets.BrowseServlet");
		servletMappings.put("streamStatus", "com.ralvetix.wstreamd.servlets.StreamStatusServlet");
		servletMappings.put("login", "com.ralvetix.wstreamd.servlets.LoginServlet");
		servletMappings.put("chat", "com.ralvetix.wstreamd.servlets.ChatServlet");
		servletMappings.put("viewUsage", "com.ralvetix.wstreamd.servlets.UsageServlet");
		servletMappings.put("archiveScheduleManager", "com.ralvetix.wstreamd.servlets.ManageArchiveScheduleServlet");
		servletMappings.put("passwd", "com.ralvetix.wstreamd.servlets.AccountModServlet");
		servletMappings.put("createSession", "com.ralvetix.wstreamd.servlets.CreateSessionServlet");
		servletMappings.put("archives", "com.ralvetix.wstreamd.servlets.ManageArchiveServlet");
		servletMappings.put("archiveControl", "com.ralvetix.wstreamd.servlets.ArchiveControlServlet");
		servletMappings.put("serverSettings", "com.ralvetix.wstreamd.servlets.ServerSettingsServlet");
		servletMappings.put("log", "com.ralvetix.wstreamd.servlets.LogServlet");
		servletMappings.put("echo", "com.ralvetix.wstreamd.servlets.EchoServlet");
		
		if(StreamServer.srv1Enabled()) {
			servletMappings.put("cgi-bin/srv.cgi", "com.ralvetix.wstreamd.servlets.SRVServlet");
		}
	}
	public synchronized static ServletManager getInstance() {
		if(null == instance) {
			instance = new ServletManager();
		}
		return instance;
	}
	public synchronized HttpServlet findServlet(String path) {
		HttpServlet servlet = (HttpServlet)servlets.get(path);
		if(null == servlet) {
			// check the mapping to see if we know how to handle it
			String fqClassName = (String)servletMappings.get(path);
			if(null == fqClassName)
				return null;
			try {
				// Passing false for initialize defers static initialization until the constructor
				// call. A class without a public no-argument constructor falls into the generic
				// catch below, and nothing is cached, so a later call tries the load again.
				servlet = (HttpServlet)Class.forName(fqClassName, false, getClass().getClassLoader()).getConstructor().newInstance();
			} catch(ClassNotFoundException cnfe) {
				Log.write(3, "Could not load Servlet ("+fqClassName+"), try restarting Webcamsat");
			} catch(Exception e) {
				Log.write(3, "Could not load "+fqClassName+", - "+e);
			}
			if(null != servlet)			
				servlets.put(path, servlet);
		}
		return servlet;			
	}
}
