/*
 * Keeps one shared JDBC connection for the stream server and brings the database schema up to date
 * at startup. The lazily built singleton reads the driver, URL, user and password parameters and
 * opens the connection. On HSQLDB, a failed login first creates the configured account. It then
 * learns the driver's own type names, so that every later table and column check uses them. Each
 * verify step creates missing tables with a single id column, adds any missing columns one at a
 * time, and seeds default rows, with an HSQLDB checkpoint at the end. DAOs take the same
 * connection through getConnection, and teardown shuts HSQLDB down.
 */
package com.ralvetix.wstreamd.db;

import com.ralvetix.wstreamd.Log;
import com.ralvetix.wstreamd.StreamServer;
import com.ralvetix.wstreamd.Util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class DatabaseManager {
    private final String driver;
    private final String url;
    private final String user;
    private final String pass;

    // these can change if we're connecting to different types of dbs.
    private static String INT_TYPE = "INT";
    /**
     * Being static, whatever getTypes writes into these is shared by every caller and goes into
     * all later CREATE TABLE and ALTER TABLE text.
     */
    private static String STRING_TYPE = "VARCHAR";
    private static String BOOL_TYPE = "BIT";
    private static String DATETIME_TYPE = "TIMESTAMP";
    private static String PK_QUALIFIER = "PRIMARY KEY";

    private static DatabaseManager _instance = null;
    /**
     * The only connection this class hands out; it stays null when opening fails, and the
     * constructor then skips all schema work.
     */
    private Connection conn = null;
    private DatabaseManager() {
        driver = StreamServer.getParameter("dbDriver");
        url = StreamServer.getParameter("dbUrl");
        user = StreamServer.getParameter("dbUser");
        pass = StreamServer.getParameter("dbPassword");

        // getTypes has to run before any verify step, since the table and column definitions take
        // their type names from the fields it sets.
        conn = openConnection();
        if (null != conn) {
            getTypes(conn);
            // Order matters: each verify step creates its tables and columns before inserting
            // default rows, and the camera columns must exist before the SRV-1 row goes into
            // wcs_camera.
            verifyUserTable();
            verifyCameraTable();
            verifyUsageTable();
            verifyGroupTable();
            verifyArchiveScheduleTable();
            verifyArchiveMetadataTable();

            if (StreamServer.srv1Enabled()) {
                verifySRV1Account();
            }

            // Writes the schema changes to disk on HSQLDB; other drivers skip this.
            checkpoint();
            Log.write(1, "Database initialization complete");
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; the constructor does
     * all the connection and schema work, so the first caller bears that cost.
     */
    public static synchronized DatabaseManager getInstance() {
        if (null == _instance) {
            _instance = new DatabaseManager();
        }
        return _instance;
    }

    /**
     * Acts only on HSQLDB, issuing SHUTDOWN and then closing the connection; errors are ignored,
     * and with any other driver the connection is left open.
     */
    public void teardown() {
        if (usingHsqldb()) {
            System.out.println("Closing HSQL database...");
            try {
                Statement stmt = conn.createStatement();
                stmt.execute("SHUTDOWN");
                stmt.close();
                conn.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Compares the configured driver class name exactly; teardown, checkpoint and the login
     * fallback in openConnection all branch on this result.
     */
    public boolean usingHsqldb() {
        return "org.hsqldb.jdbcDriver".equals(driver);
    }

    /**
     * Does nothing; the single shared connection stays open.
     * @param _conn
     */
    public void releaseConnection(Connection _conn) {
        // noop
    }

    /**
     * Reopens only when the field is null and otherwise returns the existing connection without
     * testing it, so the result can still be null.
     */
    public Connection getConnection() {
        Log.write(0, "getConnection() called - " + conn);
        if (null == conn) {
            conn = openConnection();
        }
        return conn;
    }

    /**
     * Loads the driver class and then logs in with the configured credentials. A login
     * SQLException on HSQLDB gets a second attempt through createHsqlAccount. Any other driver, or
     * a missing driver class, logs at level 3 and returns null.
     */
    private Connection openConnection() {
        Connection conn = null;
        try {
            Class.forName(driver);
            conn = DriverManager.getConnection(url, user, pass);
        } catch (SQLException e) {
            if (usingHsqldb()) {
                conn = createHsqlAccount();
            } else {
                conn = null;
                Log.write(3, e.toString());
            }
        } catch (ClassNotFoundException e) {
            conn = null;
            Log.write(3, e.toString());
        }
        return conn;
    }

    /**
     * We now try and create the configured HSQLDB user as an admin, with
     * the default "sa" account actually making the change, then connect as it.
     */
    private Connection createHsqlAccount() {
        Connection conn = null;
        Statement stmt = null;
        try {
            conn = DriverManager.getConnection(url, "sa", "");
            stmt = conn.createStatement();
            stmt.execute("CREATE USER " + user + " PASSWORD " + pass + " ADMIN");
        } catch (Exception e) {
            // most of the time, this just means our user already exists
            if (e.toString().indexOf("already exists") == -1) {
                Log.write(0, "Error creating HSQLDB master user - " + e);
            }
        } finally {
            // Statement and connection are closed whichever way the create went, and errors while
            // closing are ignored.
            try {
                stmt.close();
                conn.close();
            } catch (Exception e2) {
            }
        }
        // at this point, try and execute our original connect
        try {
            // Second login as the configured user; a null result tells openConnection, and through
            // it the constructor, that there is no connection.
            conn = DriverManager.getConnection(url, user, pass);
        } catch (SQLException e) {
            conn = null;
        }
        return conn;
    }

    /**
     * Scans the driver's type list and records the database's name for each of four JDBC types. A
     * later row for the same JDBC type overwrites an earlier one, so the last reported name wins.
     * A type that is never reported keeps its default: a driver that lists its boolean only under
     * Types.BIT leaves BOOL_TYPE as "BIT". Query errors are logged and the defaults stay.
     */
    private void getTypes(Connection conn) {
        try {
            DatabaseMetaData dmd = conn.getMetaData();
            ResultSet rs = dmd.getTypeInfo();
            while (rs.next()) {
                int dataType = rs.getInt("DATA_TYPE");
                String typeName = rs.getString("TYPE_NAME");
                if (dataType == Types.BOOLEAN) {
                    BOOL_TYPE = typeName;
                } else if (dataType == Types.VARCHAR) {
                    STRING_TYPE = typeName;
                } else if (dataType == Types.INTEGER) {
                    INT_TYPE = typeName;
                } else if (dataType == Types.TIMESTAMP) {
                    DATETIME_TYPE = typeName;
                }
            }
        } catch (SQLException e) {
            Log.write(3, e.toString());
        }
        Log.write(0, "BOOL => " + BOOL_TYPE);
        Log.write(0, "STRING => " + STRING_TYPE);
        Log.write(0, "INT => " + INT_TYPE);
        Log.write(0, "DATEETIME => " + DATETIME_TYPE);
    }

    /**
     * Ensures wcs_user has id, name and password columns and a row with id 0 named 'All'.
     */
    private void verifyUserTable() {
        String table = "wcs_user";
        checkTable(table, "id", INT_TYPE);
        checkColumn(table, "name", STRING_TYPE);
        checkColumn(table, "password", STRING_TYPE);
        boolean defaultExists = false;
        try {
            // check to see if the default "All" user exists.
            Statement stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery("SELECT id, name FROM wcs_user WHERE id = 0");
            defaultExists = rs.next();
            stmt.close();
            // A missing row is turned into an SQLException so it takes the same creation path as a
            // failed query.
            if (!defaultExists) {
                throw new SQLException();
            }
        } catch (SQLException e) {
            Log.write(1, "Default user not found, creating...");
            try {
                Statement stmt = conn.createStatement();
                // we leave the password empty
                stmt.executeUpdate("INSERT INTO wcs_user (id, name, password) VALUES (0, 'All', '')");
                stmt.close();
            } catch (SQLException e2) {
                Log.write(3, "Error creating default user 'All' " + e2);
            }
        }
    }

    /**
     * Builds the camera table and the camera-to-user link table; verifySRV1Account relies on these
     * camera columns existing.
     */
    private void verifyCameraTable() {
        String table = "wcs_camera";
        checkTable(table, "id", INT_TYPE);
        checkColumn(table, "name", STRING_TYPE);
        checkColumn(table, "password", STRING_TYPE);
        checkColumn(table, "description", STRING_TYPE);
        checkColumn(table, "chat", BOOL_TYPE);
        checkColumn(table, "video", BOOL_TYPE);
        checkColumn(table, "audio", BOOL_TYPE);
        checkColumn(table, "pull_url", STRING_TYPE);
        checkColumn(table, "script_file", STRING_TYPE);

        // check to make sure we have a camera_users table already
        table = "wcs_camera_users";
        checkTable(table, "id", INT_TYPE);
        checkColumn(table, "camera_id", INT_TYPE);
        checkColumn(table, "user_id", INT_TYPE);
    }

    /**
     * Schema behind UsageDAO: minutes and seconds hold a running total for each camera and user
     * pair.
     */
    private void verifyUsageTable() {
        String table = "wcs_usage";
        checkTable(table, "id", INT_TYPE);
        checkColumn(table, "camera_id", INT_TYPE);
        checkColumn(table, "user_id", INT_TYPE);
        checkColumn(table, "minutes", INT_TYPE);
        checkColumn(table, "seconds", INT_TYPE);
        checkColumn(table, "recent_ip", STRING_TYPE);
    }

    /**
     * Schema behind GroupDAO, with one row per camera and group name pair.
     */
    private void verifyGroupTable() {
        String table = "wcs_group_cameras";
        checkTable(table, "id", INT_TYPE);
        checkColumn(table, "camera_id", INT_TYPE);
        checkColumn(table, "group_name", STRING_TYPE);
    }

    private void verifyArchiveScheduleTable() {
        String table = "wcs_archive_schedule";
        checkTable(table, "id", INT_TYPE);
        checkColumn(table, "camera_id", INT_TYPE);
        checkColumn(table, "start_time", DATETIME_TYPE);
        checkColumn(table, "stop_time", DATETIME_TYPE);
        checkColumn(table, "segment_size", INT_TYPE);
        checkColumn(table, "segment_units", STRING_TYPE);
    }

    /**
     * One row per archived file, with its time span, frame count and frame size.
     */
    private void verifyArchiveMetadataTable() {
        String table = "wcs_archive_metadata";
        checkTable(table, "id", INT_TYPE);
        checkColumn(table, "camera_id", INT_TYPE);
        checkColumn(table, "start_time", DATETIME_TYPE);
        checkColumn(table, "stop_time", DATETIME_TYPE);
        checkColumn(table, "file_name", STRING_TYPE);
        checkColumn(table, "frames", INT_TYPE);
        checkColumn(table, "width", INT_TYPE);
        checkColumn(table, "height", INT_TYPE);
    }

    private void createFilterDefs() {
    }

    private void createDefaultChains() {
    }

    /**
     * Probes for a column by selecting it. Any SQLException, not only a missing column, leads to
     * an ADD COLUMN attempt, and a failure of that attempt is only logged. For example, on a table
     * just created by checkTable, a call for "name" with the default types runs ALTER TABLE
     * wcs_user ADD COLUMN name VARCHAR.
     */
    private void checkColumn(String table, String col, String type) {
        String query = "SELECT " + col + " FROM " + table;
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            stmt.executeQuery(query);
        } catch (SQLException e) {
            Log.write(1, table + "." + col + " column not found, adding...");
            try {
                Statement alter = conn.createStatement();
                alter.executeUpdate("ALTER TABLE " + table + " ADD COLUMN " + col + " " + type);
                alter.close();
            } catch (SQLException e2) {
                Log.write(3, "Error adding " + table + "." + col + " column - " + e2);
            }
        }
        // The probe statement is closed whether or not the column existed.
        try {
            if (null != stmt) {
                stmt.close();
            }
        } catch (SQLException e) {
        }
    }

    /**
     * Probes with SELECT *. On failure it creates the table with only the given column and grants
     * all rights on it to the configured database user. Every other column is left to checkColumn,
     * which is why each verify method calls this first.
     */
    private void checkTable(String table, String col, String type) {
        String query = "SELECT * FROM " + table;
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            stmt.executeQuery(query);
        } catch (SQLException e) {
            Log.write(1, table + " table not found, creating...");
            try {
                Statement create = conn.createStatement();
                stmt.executeUpdate("CREATE TABLE " + table + "(" + col + " " + type + ")");
                create.close();

                Statement grant = conn.createStatement();
                grant.execute("GRANT ALL ON " + table + " TO " + StreamServer.getParameter("dbUser"));
                grant.close();
            } catch (SQLException e2) {
                Log.write(3, "Error creating " + table + " table " + e2);
            }
        }
        try {
            if (null != stmt) {
                stmt.close();
            }
        } catch (SQLException e) {
        }
    }

    /**
     * Makes sure the default "SRV-1" camera account exists, creating it if not.
     */
    private void verifySRV1Account() {
        boolean defaultExists = false;
        try {
            // check to see if the default "SRV-1" camera exists.
            Statement stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery("SELECT id, name FROM wcs_camera WHERE id = 1");
            defaultExists = rs.next();
            stmt.close();
            // A missing row becomes an SQLException, sharing the creation path with a failed
            // query.
            if (!defaultExists) {
                throw new SQLException();
            }
        } catch (SQLException e) {
            Log.write(1, "SRV-1 camera account not found, creating...");
            // the default password "srv" is stored as its crypt(3) hash, as the camera servlets check it
            String password = Util.cookPassword("srv");
            Camera srv1Cam = new Camera(1, "SRV-1", password, "SRV-1 Robot Account", true, false, false, null);

            try {
                // Parameter positions follow this explicit column list, which places audio, video
                // and chat in that order.
                PreparedStatement update = conn.prepareStatement("INSERT INTO wcs_camera (id, name, password, description, audio, video, chat, pull_url, script_file) VALUES (?,?,?,?,?,?,?,?,?)");
                update.setInt(1, srv1Cam.id);
                update.setString(2, srv1Cam.name);
                // A null or empty hash is stored as SQL NULL instead of an empty string.
                if (null != password && !"".equals(password)) {
                    update.setString(3, password);
                } else {
                    update.setNull(3, Types.VARCHAR);
                }
                update.setString(4, srv1Cam.description);
                update.setBoolean(5, srv1Cam.audio);
                update.setBoolean(6, srv1Cam.video);
                update.setBoolean(7, srv1Cam.chat);
                update.setString(8, srv1Cam.pullURL);
                update.setString(9, srv1Cam.getScriptFile());
                update.executeUpdate();
                update.close();
            } catch (SQLException e2) {
                Log.write(3, "Error creating SRV-1 camera account - " + e2);
            }
        }
    }

    /**
     * Makes HSQLDB write its state to disk once schema setup is done; errors are ignored, and
     * other drivers return at once.
     */
    private void checkpoint() {
        if (!usingHsqldb()) {
            return;
        }
        try {
            Statement stmt = conn.createStatement();
            stmt.execute("CHECKPOINT");
            stmt.close();
        } catch (SQLException e) {
        }
    }
}
