package com.ralvetix.wstreamd.db;

import com.ralvetix.wstreamd.Log;
import com.ralvetix.wstreamd.StreamServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/** Manages database operations for archives.
 */
public class ArchiveDAO
{
   /** Singleton instance.
    */
   private static ArchiveDAO instance=null;

   /** Maximum number of Archive IDs.
    */
   private final int ID_MAX=4096;

   /** Holds connection to the database.
    */
   private Connection conn=null;


   /**
    * The connection is fetched only once, here, and never replaced. If it is null, every method of
    * this instance returns early with no effect, null or an empty list.
    */
   private ArchiveDAO() {
      conn=DatabaseManager.getInstance().getConnection();
   }


   /**
    * Synchronized so that concurrent first calls still create one instance and do one connection
    * lookup.
    */
   public static synchronized ArchiveDAO getInstance() {
      if (instance==null) {
         instance=new ArchiveDAO();
      }
      return instance;
   }


   /** Alters an archive schedule.
    */
   public void replaceArchiveSchedule(ArchiveSchedule old, ArchiveSchedule as) {
      if (conn==null) {
         return;
      }

      // Only the times and segment fields are rewritten. The row is found by old's ID, so as's ID
      // and camera ID are never written and the row keeps its original ones.
      try {
         PreparedStatement pstmt=conn.prepareStatement("UPDATE wcs_archive_schedule"+
            " SET start_time = ?, stop_time = ?, segment_size = ?, segment_units = ?"+
            " WHERE id = ?");
         pstmt.setTimestamp(1,as.getStart());
         pstmt.setTimestamp(2,as.getStop());
         pstmt.setInt(3,as.getSegmentSize());
         pstmt.setString(4,as.getSegmentUnits());
         pstmt.setInt(5,old.getID());
         pstmt.executeUpdate();
         pstmt.close();
         // Runs only after the update succeeded; an SQLException from the checkpoint is logged
         // under this same message.
         checkpoint();
      } catch (SQLException e) {
         Log.write(3, "Error modifying wcs_archive_schedule "+e);
      }
   }

   /** Adds an archive schedule.
    */
   public void addArchiveSchedule(ArchiveSchedule as) {
      if (conn==null) {
         return;
      }

      try {
         // The ID is inserted as given, so the caller must supply an unused one, for example from
         // getNextID.
         PreparedStatement pstmt=conn.prepareStatement("INSERT INTO"+
            " wcs_archive_schedule (id, camera_id, start_time, stop_time, segment_size, segment_units)"+
            " VALUES (?,?,?,?,?,?)");

          pstmt.setInt(1,as.getID());
          pstmt.setInt(2,as.getCameraID());
          pstmt.setTimestamp(3,as.getStart());
          pstmt.setTimestamp(4,as.getStop());
          pstmt.setInt(5,as.getSegmentSize());
          pstmt.setString(6,as.getSegmentUnits());
          pstmt.executeUpdate();
          pstmt.close();
          checkpoint();
      } catch (SQLException e) {
         Log.write(3, "Error adding to wcs_archive_schedule "+e);
      }
   }


   /** Removes an archive schedule.
    */
   public void removeArchiveSchedule(ArchiveSchedule as) {
      if (conn==null) {
         return;
      }

      try {
         // Deletes by ID alone; an ID with no row deletes nothing and is not reported.
         PreparedStatement pstmt=conn.prepareStatement("DELETE FROM wcs_archive_schedule"+
                                                       " WHERE id = ?");
         pstmt.setInt(1,as.getID());
         pstmt.executeUpdate();
         pstmt.close();
         checkpoint();
      } catch (SQLException e) {
         Log.write(3, "Error removing archive schedule "+e);
      }
   }


   /** Retrieves a single Archive Schedule.
    * @param archiveID the ID of the Archive Schedule
    * @return the Archive Schedule or null if not valid ID
    */
   public ArchiveSchedule getArchiveSchedule(int archiveID) {
      if (conn==null) {
         return null;
      }

      // Stays null when no row matches, when the query fails, or, above, when there is no
      // connection.
      ArchiveSchedule as=null;
      String getArchiveSQL="SELECT id, camera_id, start_time, stop_time, segment_size, segment_units"+
         " FROM wcs_archive_schedule WHERE id = ?";

      try {
         ResultSet rs;
         PreparedStatement pstmt=conn.prepareStatement(getArchiveSQL);
         pstmt.setInt(1,archiveID);
         rs=pstmt.executeQuery();
         // If several rows share the ID, only the first is used.
         if (rs.next()) {
            as=new ArchiveSchedule(rs.getInt("id"),rs.getInt("camera_id"),
                          rs.getTimestamp("start_time"),rs.getTimestamp("stop_time"),
                          rs.getInt("segment_size"),rs.getString("segment_units"));
         }
         pstmt.close();
      } catch (SQLException e) {
         Log.write(1,"Unable to retrieve Archive Schedule - "+e);
      }
      return as;
   }


   /** Retrieves a list filled with all archive schedules.
    * @return the list of archive schedules or an empty list
    */
   public List getArchiveSchedules() {
      List archiveSchedules=new ArrayList();
      if (conn==null) {
         return archiveSchedules;
      }

      String getArchiveSQL="SELECT id, camera_id, start_time, stop_time, segment_size, segment_units"+
         " FROM wcs_archive_schedule";

      try {
         ResultSet rs;
         Statement stmt=conn.createStatement();
         rs=stmt.executeQuery(getArchiveSQL);
         // On an SQLException the schedules read before the failure are still returned.
         while (rs.next()) {
            archiveSchedules.add(new ArchiveSchedule(rs.getInt("id"),rs.getInt("camera_id"),
                          rs.getTimestamp("start_time"),rs.getTimestamp("stop_time"),
                          rs.getInt("segment_size"),rs.getString("segment_units")));
         }
         stmt.close();
      } catch (SQLException e) {
         Log.write(1,"Unable to retrieve Archive Schedules - "+e);
      }
      return archiveSchedules;
   }


   /** Adds metadata for a new archive stored on disk.
    */
   public void addArchiveMetadata(ArchiveMetadata meta) {
      if (conn==null) {
         return;
      }

      try {
         // The ID is inserted as given, so the caller must supply an unused one, for example from
         // getNextMetadataID.
         PreparedStatement pstmt=conn.prepareStatement("INSERT INTO"+
            " wcs_archive_metadata (id, camera_id, start_time, stop_time, file_name, frames, width, height)"+
            " VALUES (?,?,?,?,?,?,?,?)");

          pstmt.setInt(1,meta.getID());
          pstmt.setInt(2,meta.getCameraID());
          pstmt.setTimestamp(3,meta.getStart());
          pstmt.setTimestamp(4,meta.getStop());
          pstmt.setString(5,meta.getFileName());
          pstmt.setInt(6,meta.getFrames());
          pstmt.setInt(7,meta.getWidth());
          pstmt.setInt(8,meta.getHeight());
          pstmt.executeUpdate();
          pstmt.close();
          checkpoint();
      } catch (SQLException e) {
         Log.write(3, "Error adding to wcs_archive_metadata "+e);
      }
   }


   /** Removes archive metadata objects after an archive has been removed from disk.
    */
   public void removeArchiveMetadata(ArchiveMetadata meta) {
      if (conn==null) {
         return;
      }

      try {
         // Only the metadata row is deleted here; this method does nothing with the file.
         PreparedStatement pstmt=conn.prepareStatement("DELETE FROM wcs_archive_metadata"+
                                                       " WHERE id = ?");
         pstmt.setInt(1,meta.getID());
         pstmt.executeUpdate();
         pstmt.close();
         checkpoint();
      } catch (SQLException e) {
         Log.write(3, "Error removing archive metadata "+e);
      }
   }


   /** Retrieves a single Archive Metadata object.
    * @param archiveID the ID of the Archive Metadata
    * @return the Archive Metadata or null if not valid ID
    */
   public ArchiveMetadata getArchiveMetadata(int archiveID) {
      if (conn==null) {
         return null;
      }

      ArchiveMetadata meta=null;
      String getArchiveSQL="SELECT id, camera_id, start_time, stop_time, file_name, frames, width, height"+
         " FROM wcs_archive_metadata WHERE id = ?";

      try {
         ResultSet rs;
         PreparedStatement pstmt=conn.prepareStatement(getArchiveSQL);
         pstmt.setInt(1,archiveID);
         rs=pstmt.executeQuery();
         // If several rows share the ID, only the first is used.
         if (rs.next()) {
            meta=new ArchiveMetadata(rs.getInt("id"),rs.getInt("camera_id"),
                          rs.getTimestamp("start_time"),rs.getTimestamp("stop_time"),
                          rs.getString("file_name"),rs.getInt("frames"),
                          rs.getInt("width"), rs.getInt("height"));
         }
         pstmt.close();
      } catch (SQLException e) {
         Log.write(1,"Unable to retrieve Archive metatdata - "+e);
      }
      return meta;
   }


   /** Retrieves a List filled with all ArchiveMetadata objects.
    * @return the List of ArchiveMetadata objects or an empty list
    */
   public List getArchiveMetadata() {
      List archives=new ArrayList();
      if (conn==null) {
         return archives;
      }

      String getArchiveSQL="SELECT id, camera_id, start_time, stop_time, file_name, frames, width, height"+
         " FROM wcs_archive_metadata";

      try {
         ResultSet rs;
         Statement stmt=conn.createStatement();
         rs=stmt.executeQuery(getArchiveSQL);
         while (rs.next()) {
            archives.add(new ArchiveMetadata(rs.getInt("id"),rs.getInt("camera_id"),
                          rs.getTimestamp("start_time"),rs.getTimestamp("stop_time"),
                          rs.getString("file_name"),rs.getInt("frames"),
                          rs.getInt("width"), rs.getInt("height")));
         }
         stmt.close();
      } catch (SQLException e) {
         Log.write(1,"Unable to retrieve Archive Metadata - "+e);
      }
      return archives;
   }


   /** Retrieves a List filled with all ArchiveMetadata objects for a given camera.
    * @return the List of ArchiveMetadata objects or an empty list
    */
   public List getArchiveMetadataByCamera(int cameraID) {
      List archives=new ArrayList();
      if (conn==null) {
         return archives;
      }

      // The camera filter runs in the query; a camera ID with no archives gives an empty list.
      String getArchiveSQL="SELECT id, camera_id, start_time, stop_time, file_name, frames, width, height"+
         " FROM wcs_archive_metadata WHERE camera_id = ?";

      try {
         ResultSet rs;
         PreparedStatement pstmt=conn.prepareStatement(getArchiveSQL);
         pstmt.setInt(1,cameraID);
         rs = pstmt.executeQuery();
         while (rs.next()) {
            archives.add(new ArchiveMetadata(rs.getInt("id"),rs.getInt("camera_id"),
                          rs.getTimestamp("start_time"),rs.getTimestamp("stop_time"),
                          rs.getString("file_name"),rs.getInt("frames"),
                          rs.getInt("width"), rs.getInt("height")));
         }
         pstmt.close();
      } catch (SQLException e) {
         Log.write(1,"Unable to retrieve Archive Metadata - "+e);
      }
      return archives;
   }


   /** Generates a new ID for an Archive Schedule.
    * @return the ID or -1 if all possible IDs are used
    */
   public int getNextID() {
      // Returns the lowest free ID in 1..4095, one query per probe, so gaps left by removals are
      // reused. Example: with schedules 1, 2 and 4 stored, 3 is returned. A probe whose query
      // fails also yields null, so that ID counts as free.
      for (int schedID=1; schedID < ID_MAX; schedID++) {
         if (getArchiveSchedule(schedID)==null) {
            return schedID;
         }
      }
      return -1;
   }


   /** Generates a new ID for an Archive Metadata.
    * @return the ID or -1 if all possible IDs are used
    */
   public int getNextMetadataID() {
      // Same scan over the metadata table. Schedule and metadata IDs are allocated separately, so
      // one number can be used in both tables.
      for (int metaID=1; metaID < ID_MAX; metaID++) {
         if (getArchiveMetadata(metaID)==null) {
            return metaID;
         }
      }
      return -1;
   }



   /** Issues a CHECKPOINT when the HSQLDB driver is in use.
    */
   private void checkpoint() throws SQLException
   {
      // The constant is compared first, so a missing dbDriver parameter (null) counts as a
      // mismatch instead of throwing. Any other driver name, including a difference in case, skips
      // the checkpoint.
      if ("org.hsqldb.jdbcDriver".equals(StreamServer.getParameter("dbDriver"))==false) {
         return;
      }

      Statement stmt;

      stmt=conn.createStatement();
      // HSQLDB's CHECKPOINT writes the current data out to the database files; it is issued after
      // every change made through this class.
      stmt.execute("CHECKPOINT");
      stmt.close();
   }
}
