/*
 * Stores which groups each camera belongs to in wcs_group_cameras and reads the names of the
 * available groups from an LDAP directory. The singleton takes the shared connection from
 * DatabaseManager once, when it is built, and every database method returns early if that
 * connection is null. setGroups replaces a camera's groups by deleting all of its rows and then
 * inserting the new ones; the string form first splits a semicolon-separated list. getGroups with
 * no argument queries LDAP instead of the database.
 */
package com.ralvetix.wstreamd.db;

import com.ralvetix.wstreamd.Log;
import com.ralvetix.wstreamd.StreamServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class GroupDAO {
    private static GroupDAO instance = null;
    /**
     * Captured only in the constructor, so a connection that DatabaseManager opens later is not
     * seen here.
     */
    private Connection conn = null;
    private GroupDAO() {
        conn = DatabaseManager.getInstance().getConnection();
    }

    public static synchronized GroupDAO getInstance() {
        if (null == instance) {
            instance = new GroupDAO();
        }
        return instance;
    }

    /**
     * Builds a JNDI environment from server parameters, binds, and collects the cn of each entry
     * directly under the fixed groups base. Errors are logged and the names gathered up to that
     * point are returned, so the list may be empty or partial but is never null.
     */
    public List getGroups() {
        List groups = new java.util.ArrayList();
        String ctxPath = "ou=groups,o=corp.example";
        
        // setup LDAP connection here
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, StreamServer.getParam("ldapFactory"));
        env.put(Context.PROVIDER_URL, StreamServer.getParam("ldapProviderUrl"));
        // required for server that support auth
        
        String principle = StreamServer.getParam("ldapSecurityPrincipal");
        // Authentication settings are added only for a non-empty principal; otherwise the bind
        // uses just the factory and URL.
        if (null != principle && !"".equals(principle)) {
            env.put(Context.SECURITY_PRINCIPAL, principle);
            env.put(Context.SECURITY_AUTHENTICATION ,StreamServer.getParam("ldapSecurityAuthentication"));
            env.put(Context.SECURITY_CREDENTIALS, StreamServer.getParam("ldapSecurityCredentials"));
        }
        DirContext dctx = null;
        try {
            dctx = new InitialDirContext(env);
            
            SearchControls sctls = new SearchControls();
            sctls.setReturningAttributes(new String[] {"cn"} );
            // This next line is the magic for getting first-level children:
            sctls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
            
            NamingEnumeration results = dctx.search(ctxPath,"(cn=*)", sctls);
            
            while (results.hasMore()) {
                SearchResult sr = (SearchResult) results.next();
                Attributes attrs = sr.getAttributes();
                // An entry with no cn makes attrs.get return null, and the NullPointerException
                // handler below then ends the loop.
                Object cn = attrs.get("cn").get();
                groups.add(cn.toString());
                Log.write(0, "Registered group: " + cn);
            }
        } catch (NamingException e) {
            Log.write(3, "error binding to LDAP - " + e);
        } catch (NoSuchElementException e2) {
            Log.write(3, "error retrieving element - " + e2);
            e2.printStackTrace();
        } catch (NullPointerException e3) {
            Log.write(3, "error retrieving element - " + e3);
            e3.printStackTrace();
        } finally {
            // The context is closed on every path, and a failure while closing is ignored.
            try { if (null != dctx) dctx.close(); } catch (NamingException e) { }
        }
        
        return groups;
    }

    /**
     * Returns null when there is no connection, unlike the LDAP overload; after an SQL error it
     * returns the names read so far.
     */
    public List getGroups(int camID) {
        if (null == conn) {
            return null;
        }
        List groups = new java.util.ArrayList();
        String query = "SELECT group_name FROM wcs_group_cameras WHERE camera_id = ?";
        try {
            PreparedStatement get = conn.prepareStatement(query);
            get.setInt(1, camID);
            ResultSet rs = get.executeQuery();
            while (rs.next()) {
                groups.add(rs.getString("group_name"));
            }
            get.close();
        } catch (SQLException e) {
            Log.write(3, "Error retrieving groups for camera " + e);
        }
        return groups;
    }

    public void deleteGroups(int camID) {
        if (null == conn) {
            return;
        }
        String deleteQuery = "DELETE FROM wcs_group_cameras WHERE camera_id = ?";
        try {
            PreparedStatement delete = conn.prepareStatement(deleteQuery);
            delete.setInt(1, camID);
            delete.executeUpdate();
            delete.close();
        } catch (SQLException e) {
            Log.write(3, "Error deleting group/camera associations - " + e);
        }

    }

    /**
     * Splits on semicolons, and StringTokenizer already skips empty pieces, so "lobby;;staff;"
     * yields [lobby, staff].
     */
    public void setGroups(int camID, String groups) {
        List groupList = new ArrayList();
        StringTokenizer tk = new StringTokenizer(groups, ";");
        while (tk.hasMoreTokens()) {
            String group = tk.nextToken();
            if (!"".equals(group)) {
                groupList.add(group);
            }
        }
        setGroups(camID, groupList);
    }

    /**
     * Every existing row for the camera is deleted before any insert, so a failed insert leaves
     * only the groups inserted before it. Duplicate names in the list become duplicate rows.
     */
    public void setGroups(int camID, List groups) {
        if (null == conn) {
            return;
        }
        String query = "INSERT INTO wcs_group_cameras (camera_id, group_name) VALUES (?,?)";
        deleteGroups(camID);
        try {
            PreparedStatement set = conn.prepareStatement(query);
            // One prepared statement is reused, with both parameters reset for each group.
            for (Iterator iter = groups.iterator(); iter.hasNext();) {
                String group = (String) iter.next();
                set.setInt(1, camID);
                set.setString(2, group);
                set.executeUpdate();
            }
            set.close();
        } catch (SQLException e) {
            Log.write(3, "Error setting groups for camera " + e);
        }
    }
}
