/*
 * Stores camera records in wcs_camera and the user IDs allowed to view each camera in
 * wcs_camera_users, using one connection taken from DatabaseManager when the singleton is first
 * built. Write methods change the camera row, then delete and reinsert its user rows, then call
 * checkpoint. Read methods load the camera row, run a second query for its user IDs as strings,
 * and pass both to buildCameraObject. Database methods return null, an empty list or 0 when the
 * connection is null, and SQL errors are logged rather than thrown.
 */
package com.ralvetix.wstreamd.db;

import com.ralvetix.wstreamd.Log;
import com.ralvetix.wstreamd.StreamServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/** Manages database operations for Cameras. This class makes no attempt
 * to synchronize access to the database.
 */
public class CameraDAO
{
   /** Singleton instance.
    */
   private static CameraDAO instance=null;

   /** Maximum number of account IDs.
    */
   private final int ID_MAX=4096;

   /** Holds connection to the database.
    */
   private Connection conn=null;


   /**
    * The connection is fetched only once, here; if it is null, each database method below returns
    * without touching the database.
    */
   private CameraDAO() {
      conn=DatabaseManager.getInstance().getConnection();
   }


   /**
    * Synchronized so that concurrent first calls build only one instance; later calls return that
    * same instance.
    */
   public static synchronized CameraDAO getInstance() {
      if (null==instance) {
         instance=new CameraDAO();
      }
      return instance;
   }


   /** Alters a camera record.
    */
   public void replaceCamera(Camera old, Camera c) {
      if (conn==null) {
         return;
      }

      // A null or empty new password keeps the stored one. For example, saving an edit with an
      // empty password field leaves old.password in the row.
      String password=c.password;
      if (password==null || "".equals(password)) {
         password=old.password;
      }

      try {
         PreparedStatement pstmt=conn.prepareStatement("UPDATE wcs_camera SET"+
            " name = ?, password = ?, description = ?, audio = ?, video = ?, chat = ?,"+
            " pull_url = ?, script_file = ?"+
            " WHERE id = ?");
         pstmt.setString(1,c.name);
         pstmt.setString(2,password);
         pstmt.setString(3,c.description);
         pstmt.setBoolean(4,c.audio);
         pstmt.setBoolean(5,c.video);
         pstmt.setBoolean(6,c.chat);
         pstmt.setString(7,c.pullURL);
         pstmt.setString(8,c.getScriptFile());
         // The WHERE clause uses c.id, not old.id, so the new object must carry the existing row's
         // id; old only supplies the fallback password.
         pstmt.setInt(9,c.id);
         pstmt.executeUpdate();
         pstmt.close();

         // User rows are replaced as a whole. An empty c.users leaves no rows, which
         // Camera.authorized treats as open to any user ID.
         removeCameraUsers(c.id);
         populateCameraUsers(c.id,c.users);

         checkpoint();
      } catch (SQLException e) {
         Log.write(3, "Error modifying camera account "+e);
      }
   }


   /** Adds a camera record.
    */
   public void addCamera(Camera c) {
      // The insert is refused once any camera row exists, so this method never adds a second
      // camera. This check runs before the null-connection test, and getCameraCount returns 0 when
      // there is no connection.
      if (getCameraCount()>=1) {
         Log.write(3, "Too many camera accounts - this copy is limited to 1");
         return;
      }

      if (conn==null) {
         return;
      }

      String password=c.password;

      try {
         PreparedStatement pstmt=conn.prepareStatement("INSERT INTO"+
            " wcs_camera (id, name, password, description, audio, video, chat, pull_url, script_file)"+
            " VALUES (?,?,?,?,?,?,?,?,?)");

          pstmt.setInt(1,c.id);
          pstmt.setString(2,c.name);

          // An empty password is stored as SQL NULL. When the camera is loaded again,
          // passwordMatches returns false for any input.
          if (password==null  || "".equals(password)) {
             pstmt.setNull(3,Types.VARCHAR);
          } else {
             pstmt.setString(3,password);
          }
          pstmt.setString(4,c.description);
          pstmt.setBoolean(5,c.audio);
          pstmt.setBoolean(6,c.video);
          pstmt.setBoolean(7,c.chat);
          pstmt.setString(8,c.pullURL);
          pstmt.setString(9,c.getScriptFile());
          pstmt.executeUpdate();
          pstmt.close();

          // User links are inserted after the camera row, keyed by the same c.id.
          populateCameraUsers(c.id,c.users);

          checkpoint();
      } catch (SQLException e) {
         Log.write(3, "Error adding camera "+e);
      }
   }


   /** Removes a camera record and the users that were associated
    * with it.
    */
   public void removeCamera(Camera c) {
      if (conn==null) {
         return;
      }

      try {
         PreparedStatement pstmt=conn.prepareStatement("DELETE FROM wcs_camera"+
                                                       " WHERE id = ?");
         pstmt.setInt(1,c.id);
         pstmt.executeUpdate();
         pstmt.close();
         // Both the camera row and all of its user links are deleted before the checkpoint runs.
         removeCameraUsers(c.id);
         checkpoint();
      } catch (SQLException e) {
         Log.write(3, "Error removing camera "+e);
      }
   }

   /** Removes the set of users associated with a camera.
    */
   private void removeCameraUsers(int camID) throws SQLException {
      // Deletes every user link for the camera. replaceCamera calls it before repopulating the
      // links, and removeCamera calls it after deleting the row.
      PreparedStatement pstmt=conn.prepareStatement("DELETE FROM wcs_camera_users"+
            " WHERE camera_id = ?");
      pstmt.setInt(1,camID);
      pstmt.executeUpdate();
      pstmt.close();
   }

   /** Populates the set of users associated with a camera.
    */
   private void populateCameraUsers(int camID, Set users) throws SQLException {
      // One prepared statement is reused: the camera id is bound once and the user id is rebound
      // for each element, giving one INSERT per user. Elements must be Integers, and an empty set
      // inserts nothing.
      PreparedStatement pstmt=conn.prepareStatement("INSERT INTO"+
            " wcs_camera_users (camera_id, user_id) VALUES (?,?)");

      pstmt.setInt(1,camID);
      for (Iterator iter=users.iterator() ; iter.hasNext() ; ) {
         pstmt.setInt(2,((Integer)iter.next()).intValue());
         pstmt.executeUpdate();
      }
      pstmt.close();
   }

   /** Builds a camera object given the resultset and a list of users.
    */
   private Camera buildCameraObject(ResultSet rs, List users) throws SQLException {
       // The user list holds strings from the user_id column. The Camera constructor decodes them
       // with Integer.decode and silently skips entries that fail to decode.
       return new Camera(rs.getInt("id"),rs.getString("name"),rs.getString("password"),
                          rs.getString("description"),rs.getBoolean("video"),
                          rs.getBoolean("audio"),rs.getBoolean("chat"),users,rs.getString("pull_url"),
                          rs.getString("script_file"));
   }

   /** Retrieves a single camera based on ID.
    * @param camID the ID of the camera
    * @return the camera or null if none with the given ID
    */
   public Camera getCamera(int camID) {
      if (conn==null) {
         return null;
      }

      Camera camera=null;
      String getCameraSQL="SELECT id, name, password,"+
         " description, video, audio, chat, pull_url, script_file FROM wcs_camera"+
         " WHERE id = ?";

      String getCameraUsersSQL="SELECT DISTINCT"+
                               " user_id FROM wcs_camera_users WHERE camera_id = ?";

      try {
         ResultSet rs;
         PreparedStatement camPs=conn.prepareStatement(getCameraUsersSQL);
         PreparedStatement pstmt=conn.prepareStatement(getCameraSQL);
         pstmt.setInt(1,camID);
         rs=pstmt.executeQuery();
         if (rs.next()) {
            // The user query is keyed by the id read back from the camera row, which matches camID
            // here.
            camPs.setInt(1,rs.getInt("id"));
            ResultSet user_rs=camPs.executeQuery();
            List users=new ArrayList();
            while (user_rs.next()) {
               users.add(user_rs.getString("user_id"));
            }
            camera=buildCameraObject(rs,users);
         }
         pstmt.close();
         camPs.close();
      } catch (SQLException e) {
         Log.write(3, "Error retrieving Cameras "+e);
      }
      return camera;
   }

   /** Retrieves a single camera based on name.
    * @param id name of the camera
    * @return camera or null if no camera has that name
    */
   public Camera getCamera(String id) {
      if (conn==null) {
         return null;
      }

      Camera camera=null;
      String getCameraSQL="SELECT id, name, password,"+
         " description, video, audio, chat, pull_url, script_file FROM wcs_camera"+
         " WHERE name = ?";

      String getCameraUsersSQL="SELECT DISTINCT"+
                               " user_id FROM wcs_camera_users WHERE camera_id = ?";

      try {
         ResultSet rs;
         PreparedStatement camPs=conn.prepareStatement(getCameraUsersSQL);
         PreparedStatement pstmt=conn.prepareStatement(getCameraSQL);
         // This looks a camera up by name. If several rows share the name, only the first row
         // returned is used.
         pstmt.setString(1,id);
         rs=pstmt.executeQuery();
         if (rs.next()) {
            camPs.setInt(1,rs.getInt("id"));
            ResultSet user_rs=camPs.executeQuery();
            List users=new ArrayList();
            while (user_rs.next()) {
               users.add(user_rs.getString("user_id"));
            }
            camera=buildCameraObject(rs,users);
         }
         pstmt.close();
         camPs.close();
      } catch (SQLException e) {
         Log.write(3, "Error retrieving Camera - "+e);
      }
      return camera;
   }


   /** Retrieves a List filled with all cameras, limited to the first one.
    * @return the List of cameras or an empty list
    */
   public List getCameras() {
      List cameras=new ArrayList();
      if (conn==null) {
         return cameras;
      }

      String getCameraSQL="SELECT id, name, password,"+
         " description, video, audio, chat, pull_url, script_file FROM wcs_camera"+
         " ORDER BY id";
      String getCameraUsersSQL="SELECT DISTINCT"+
                               " user_id FROM wcs_camera_users WHERE camera_id = ?";

      try {
         ResultSet rs, user_rs;
         PreparedStatement pstmt=conn.prepareStatement(getCameraUsersSQL);
         Statement stmt=conn.createStatement();
         rs=stmt.executeQuery(getCameraSQL);
         while (rs.next()) {
            // Get users for this camera.
            pstmt.setInt(1,rs.getInt("id"));
            user_rs=pstmt.executeQuery();
            List users=new ArrayList();
            while (user_rs.next()) {
               users.add(user_rs.getString("user_id"));
            }

            cameras.add(buildCameraObject(rs,users));
            // The loop stops after the first camera, so the list holds at most one element: the
            // lowest id, because the query uses ORDER BY id.
            if (cameras.size()>=1)
               break;
          }
          stmt.close();
          pstmt.close();
      } catch (SQLException e) {
         Log.write(3, "Error listing Cameras "+e);
      }
      return cameras;
   }

   /** Retrieves the configured camera count.
    * @return count of existing cameras.
    */
   public int getCameraCount() {
      if (conn==null) {
         return 0;
      }

      int count=0;
      String sqlCmd="SELECT COUNT(*) FROM wcs_camera";

      try {
         ResultSet rs;
         Statement stmt=conn.createStatement();
         rs = stmt.executeQuery(sqlCmd);
         // COUNT(*) yields exactly one row. If the query fails, count stays 0.
         if (rs.next()) {
            count=rs.getInt(1);
         }
         stmt.close();
      } catch (SQLException e) {
         Log.write(3, "Error retrieving camera count - "+e);
      }
      return count;
   }


   /** Generates a new ID for a camera.
    * @return the ID or -1 if all possible IDs are used
    */
   public int getNextID() {
      // Linear scan from 1 to 4095 that calls getCamera for each id and returns the lowest unused
      // one. For example, if ids 1 and 3 exist, it returns 2. With a null connection, getCamera
      // returns null, so the result is 1.
      for (int camID=1; camID < ID_MAX; camID++) {
         if (getCamera(camID)==null) {
            return camID;
         }
      }

      return -1;
   }


   /** Issues a CHECKPOINT when the HSQLDB driver is in use.
    */
   private void checkpoint() throws SQLException
   {
      // Any driver parameter other than the HSQLDB class name, including a missing one, skips the
      // checkpoint. With HSQLDB, CHECKPOINT writes the database state to its files.
      if ("org.hsqldb.jdbcDriver".equals(StreamServer.getParameter("dbDriver"))==false) {
         return;
      }

      Statement stmt;

      stmt=conn.createStatement();
      stmt.execute("CHECKPOINT");
      stmt.close();
   }
}
