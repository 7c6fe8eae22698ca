/*
 * Accumulates viewing time per camera and user in wcs_usage and reads the totals back. recordUsage
 * looks up each record's camera and user pair and either adds to the stored minutes and seconds or
 * inserts a new row. On HSQLDB it then checkpoints so the totals reach disk. All work goes through
 * the shared connection taken from DatabaseManager when the singleton is built.
 */
package com.ralvetix.wstreamd.db;

import com.ralvetix.wstreamd.Log;
import com.ralvetix.wstreamd.StreamServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UsageDAO {
    private Connection conn = null;

    private static UsageDAO instance = null;

    private UsageDAO() {
        conn = DatabaseManager.getInstance().getConnection();
    }

    public static synchronized UsageDAO getInstance() {
        if (null == instance) {
            instance = new UsageDAO();
        }
        return instance;
    }

    /**
     * Does nothing without a connection. The lookup runs again for each record, so a pair repeated
     * in the list adds to the row written for its earlier record.
     */
    public void recordUsage(List usage) {
        if (null == conn) {
            return;
        }
        try {
            PreparedStatement select = conn.prepareStatement("SELECT minutes, seconds FROM wcs_usage WHERE camera_id = ? AND user_id = ?");
            PreparedStatement insert = conn.prepareStatement("INSERT INTO wcs_usage (camera_id, user_id, minutes, seconds) VALUES (?,?,?,?)");
            PreparedStatement update = conn.prepareStatement("UPDATE wcs_usage SET minutes = ?, seconds = ? WHERE camera_id = ? AND user_id = ?");

            for (Iterator iter = usage.iterator(); iter.hasNext();) {
                UsageRecord record = (UsageRecord) iter.next();
                select.setInt(1, record.cameraID);
                select.setInt(2, record.userID);
                ResultSet rs = select.executeQuery();
                if (rs.next()) {
                    // update the current entry
                    int minutes = rs.getInt("minutes");
                    int seconds = rs.getInt("seconds");
                    minutes += record.minutes;
                    seconds += record.seconds;
                    // Carries whole minutes out of the seconds sum: stored 10m50s plus 2m25s gives
                    // 12m75s, which becomes 13m15s.
                    minutes += (seconds / 60);
                    seconds = (seconds % 60);

                    update.setInt(1, minutes);
                    update.setInt(2, seconds);
                    update.setInt(3, record.cameraID);
                    update.setInt(4, record.userID);
                    update.executeUpdate();
                } else {
                    // create a new entry
                    insert.setInt(1, record.cameraID);
                    insert.setInt(2, record.userID);
                    // New rows take the record's minutes and seconds as given, with no carry of
                    // seconds above 59.
                    insert.setInt(3, record.minutes);
                    insert.setInt(4, record.seconds);
                    insert.executeUpdate();
                }
            }
            // Statements are closed and the checkpoint runs only when every record succeeded; an
            // SQLException skips them and is logged.
            select.close();
            insert.close();
            update.close();
            checkpoint();
        } catch (SQLException e) {
            Log.write(3, "error recording usage " + e);
        }
    }

    /**
     * Returns an empty list, never null, when there is no connection; after a query error it
     * returns the rows read so far.
     */
    public List getUsage() {
        List usage = new ArrayList();
        if (null == conn) {
            return usage;
        }
        String query = "SELECT camera_id, user_id, minutes, seconds FROM wcs_usage";
        try {
            Statement stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(query);
            while (rs.next()) {
                usage.add(new UsageRecord(rs.getInt("camera_id"), rs.getInt("user_id"), rs.getInt("minutes"), rs.getInt("seconds")));
            }
            stmt.close();
        } catch (SQLException e) {
            Log.write(1, "Unable to retrieve usage - " + e);
        }
        return usage;
    }

    /**
     * Checks the driver parameter directly; a failing CHECKPOINT propagates to recordUsage, which
     * logs it.
     */
    private void checkpoint() throws SQLException {
        if (!"org.hsqldb.jdbcDriver".equals(StreamServer.getParameter("dbDriver"))) {
            return;
        }
        // persist the recorded usage to disk
        Statement stmt = conn.createStatement();
        stmt.execute("CHECKPOINT");
        stmt.close();
    }
}
