package com.ralvetix.wstreamd.clients;

/**
 * The WCSState.java file defines the base WCSState class which is used for all
 * other states.
 *
 */

public class WCSState {

	public boolean read(WCSConnection _conn) throws Exception {
		return false;
	}
	
	public boolean write(WCSConnection _conn) throws Exception {
		return false;
	}
	
	public boolean isValid() {
		return false;
	}
	
	public void close(WCSConnection _conn) throws Exception {
	}
	
	/**
	 * Changes the current state of the connection object that is passed.
	 *
	 * @param   _conn   A valid WCSConnection.
	 * @param   _state  The new state to change the connection to.
	 */
	public void changeState(WCSConnection _conn, WCSState _state) {
		_conn.changeState(_state);
	}
	
}
