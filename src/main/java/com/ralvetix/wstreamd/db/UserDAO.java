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
import java.util.List;

public class UserDAO {

  private static UserDAO instance = null;
  private final int ID_MAX = 4096;
  int maxID = 0;
  private Connection conn = null;


  private UserDAO() {
    conn = DatabaseManager.getInstance().getConnection();
  }



  public synchronized static UserDAO getInstance() {
    if (instance == null) {
      instance = new UserDAO();
    }

    return instance;
  }


  /**
   * Updates the record with the new user's ID to the new user's name and password.
   * An empty new password keeps the existing user's password.
   */
  public void replaceUser(User existingUser, User newUser) {
    if (conn == null) return;

    try {
      String password = newUser.getPassword();
      if (password == null || "".equals(password)) {
        password = existingUser.getPassword();
      }

      PreparedStatement ps = conn.prepareStatement(
        "UPDATE wcs_user SET name = ?, password = ? WHERE id = ?"
      );
      ps.setString(1, newUser.name);
      ps.setString(2, password);
      ps.setInt(3, newUser.id);
      ps.executeUpdate();
      ps.close();

      checkpoint();
    }
    catch (SQLException sqlE) {
      Log.write(3, "Error modifying user " + sqlE);
    }
  }



  /**
   * Adds a new User to the database.
   */
  public void addUser(User user) {
    if (conn == null) return;
    if (this.getUserCount() >= 5)  return;

    String password = user.getPassword();
		
    try {
      PreparedStatement ps = conn.prepareStatement(
        "INSERT INTO wcs_user (id, name, password)" +
         " VALUES (?,?,?)"
      );
      ps.setInt(1, user.id);
      ps.setString(2, user.name);
      if (password != null && !"".equals(password)) {
        ps.setString(3, password);
      }
      else {
        ps.setNull(3, Types.VARCHAR);
      }
      ps.executeUpdate();
      ps.close();
			
      checkpoint();
    }
    catch (SQLException sqlE) {
      Log.write(3, "Error adding a user " + sqlE);
    }
  }



  /**
   * Removes a User from the database.
   */
  public void removeUser(User user) {
    if (conn == null) return;

    try {
      PreparedStatement ps = conn.prepareStatement("DELETE FROM wcs_user WHERE id = ?");
      ps.setInt(1, user.id);
      ps.executeUpdate();
      ps.close();

      //Remove the user's rows in the wcs_camera_users table
      ps = conn.prepareStatement("DELETE FROM wcs_camera_users WHERE user_id = ?");
      ps.setInt(1, user.id);
      ps.executeUpdate();
      ps.close();

      checkpoint();
    }
    catch (SQLException e) {
      Log.write(3, "Error removing user " + e);
    }
  }


  /**
   * Perform a checkpoint operation on HSQLDB databases.
   */
  private void checkpoint() throws SQLException {
    if (!"org.hsqldb.jdbcDriver".equals(StreamServer.getParameter("dbDriver"))) return;

    Statement st = conn.createStatement();
    st.execute("CHECKPOINT");
    st.close();
  }


  /**
   * Returns a User object matching the ID number parameter.
   */
  public User getUser(int id) {
    if (conn == null) return null;

    User user = null;
    String query = "SELECT id, name, password FROM wcs_user WHERE id = ?";
		
    try {
      PreparedStatement ps = conn.prepareStatement(query);
      ps.setInt(1, id);
      ResultSet rs = ps.executeQuery();

      if (rs.next()) {
        user = buildUserObject(rs);
      }
      ps.close();
    }
    catch (SQLException sqlE) {
      Log.write(1, "Unable to retrieve Users - " + sqlE);
    }
		
    return user;
  }
	
	
  /**
   * Returns a User object matching the username parameter.
   */
  public User getUser(String name) {
    if (conn == null) return null;

    User user = null;
    String query = "SELECT id, name, password FROM wcs_user WHERE name = ?";
		
    try {
      PreparedStatement ps = conn.prepareStatement(query);
      ps.setString(1, name);
      ResultSet rs = ps.executeQuery();

      if (rs.next()) {
        user = buildUserObject(rs);
      }
      ps.close();
    }
    catch (SQLException sqlE) {
      Log.write(1, "Unable to retrieve User - " + sqlE);
    }

    return user;
  }


  /**
   * Returns a list of User objects from the wcs_user table,
   * skipping negative IDs and holding at most five users.
   */
  public List getUsers() {
    List list = new ArrayList();
		
    if (conn == null) return list;

    String query = "SELECT id, name, password FROM wcs_user";
		
    try {
      Statement st = conn.createStatement();
      ResultSet rs = st.executeQuery(query);

      while (rs.next()) {
        User user = buildUserObject(rs);
        if (user.id >= 0) list.add(user);
				
        if (list.size() >= 5)  
          break;
      }
			
      st.close();
    }
    catch (SQLException sqlE) {
      Log.write(1, "Unable to retrieve Users - " + sqlE);
    }

    return list;
  }
	
	
  /**
   * Returns the first ID number that is not currently in use.
   */
  public int getNextID() {
    for (int i=1; i < ID_MAX; i++) {
      if (getUser(i)==null) {
        return i;
      }
    }
    return -1;
  }


  /**
   * Builds a User object from the wcs_user table register
   * pointed to by the ResultSet.
   */
  private User buildUserObject(ResultSet rs)
    throws SQLException {
    return new User(
      rs.getInt("id"),
      rs.getString("name"),
      rs.getString("password")
    );
  }


  /**
   * Returns the current number of user accounts configured in the database
   */
  public int getUserCount() {
    if (conn == null) return 0;

    int count = 0;
    String query = "SELECT COUNT(*) FROM wcs_user";
    try {
      Statement st = conn.createStatement();
      ResultSet rs = st.executeQuery(query);
      if (rs.next()) {
        count = rs.getInt(1);
      }

      st.close();
    }
    catch (SQLException sqlE) {
      Log.write(3, "Error retrieving user count - " + sqlE);
    }
		
    return count;
  }
}
