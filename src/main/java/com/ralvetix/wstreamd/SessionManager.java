/*
 * Hands out random session IDs, each bound to a camera and to either a user ID or a name, and
 * turns their connect and disconnect times into usage records. A session is registered first, then
 * connect and disconnect are called with its ID. StreamServer's usage task calls getUsageUpdates
 * periodically; each call reports the seconds watched since the previous call and drops sessions
 * that ended, or never started, timeout seconds earlier. All times are whole seconds from time(),
 * and every method that reads or changes the session map is synchronized.
 */
package com.ralvetix.wstreamd;

import com.ralvetix.wstreamd.db.UsageRecord;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SessionManager {
	// singleton pattern
	private static SessionManager instance = null;

	private SecureRandom random = null;
	private Map sessions = null;
	/**
	 * Seconds; this stays at 120 when the sessionTimeout parameter is missing or not a number,
	 * because the parse exception is swallowed.
	 */
	private int timeout = 120;
	
	private static char hexChar[] = {
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
	};
	
	private class Session {
		public long connect;
		public long lastRead;
		public long disconnect;
		public int cameraID;
		public int userID;
		public String userName;
		public long created = time();

		public Session(String pOnBehalfOf, int pCameraID) {
			userID = -1; // no user record, so no usage is recorded
			userName = pOnBehalfOf;
			cameraID = pCameraID;
		}
		
		public Session(int pUserID, int pCameraID) {
			userID = pUserID;
			cameraID = pCameraID;
		}

		// return number of seconds elapsed since last check
		public long elapsed() {
			// Example: a connect at 100 sets lastRead to 100, and a check at 130 returns 30. A
			// disconnect at 145 makes the next check return 15, and later checks return 0. Before
			// any connect, this returns 0.
			long now = time();
			long elapsed = 0;
			if(disconnect > 0) {
				elapsed = disconnect - lastRead;
				lastRead = disconnect;
			} else if(connect > 0) {
				elapsed = now - lastRead;
				lastRead = now;
			}
			return elapsed;
		}		
	}
	private SessionManager() {
		random = new SecureRandom();
		sessions = new TreeMap();
		try {
			timeout = Integer.parseInt(StreamServer.getParameter("sessionTimeout"));
		} catch(Exception e) {}
	}
	public static synchronized SessionManager getInstance() {
		if(null == instance)
			instance = new SessionManager();
		return instance;
	}
	public String generateSessionID() {
		byte sessionID[] = new byte[10]; // 20 characters as hex string
		random.nextBytes(sessionID);
		return toHexString(sessionID);
	}
	public synchronized String register(int pUserID, int pCameraID) {
		String sessionID = generateSessionID();
		sessions.put(sessionID, new Session(pUserID, pCameraID));
		return sessionID;
	}	
	public synchronized String register(String pOnBehalfOf, int pCameraID) {
		String sessionID = generateSessionID();
		sessions.put(sessionID, new Session(pOnBehalfOf, pCameraID));
		return sessionID;
	}
	// if connection came in with non-null sessionID, add connection to session
	public synchronized boolean connect(String pSessionID) {
		if(pSessionID == null)
			return false;
		Object o = sessions.get(pSessionID);
		if(o == null)
			return false;
		Session session = (Session)o;
		// lastRead starts at the connect time, so the first usage check counts from this moment.
		session.connect = session.lastRead = time();
		return true;
	}
	public synchronized void disconnect(String pSessionID) {
		Session session = (Session)sessions.get(pSessionID);
		if(session != null) {
			session.disconnect = time();
			// Session times are kept in seconds, so they are scaled to milliseconds for the log.
			Log.logUser(session.userName, 1000L*session.connect, 1000L*session.disconnect);
		}
	}
	public synchronized List getUsageUpdates() {
		Session session;
		UsageRecord completeRec;
		long amt;
		List updates = new ArrayList();

		for(Iterator itr = sessions.values().iterator(); itr.hasNext();) {
			session = (Session)itr.next();

			if(session.userID != -1 && session.cameraID != -1) {
				// calculate usage since last session check.  
				// only record user if they viewed a camera.
				amt = session.elapsed();
				// Example: 130 seconds becomes 2 minutes and 10 seconds. A session that has not
				// connected yet still yields a 0-minute record.
				completeRec = new UsageRecord(session.cameraID, session.userID, (int)(amt/60),(int)(amt%60));			
				updates.add(completeRec);
			}
			// This runs after the usage step, so a disconnected session's last interval is
			// reported in the same pass that may remove it. With the default of 120, a session
			// that never connects is dropped at the first check 120 or more seconds after it was
			// created.
			if((session.disconnect != 0 && time() - session.disconnect >= timeout)
					|| (session.connect == 0 && time() - session.created >= timeout)) {
				// clean up any session records that have been closed, or never used, for timeout seconds
				itr.remove();
			}
		}
		return updates;
	}

	// return camera ID associated with session. can be used to validate session
	public synchronized int getCameraID(String pSessionID) {
		// An unknown ID yields 0, the same fallback that getUserID uses.
		int cameraID = 0;
		Session session = (Session)sessions.get(pSessionID);
		if(null != session)
			cameraID = session.cameraID;
		return cameraID;
	}

	public synchronized int getUserID(String pSessionID) {
		int userID = 0;
		Session session = (Session)sessions.get(pSessionID);
		if(null != session)
			userID = session.userID;
		return userID;
	}
	private String toHexString(byte[] pBuf) {
		StringBuffer s = new StringBuffer(pBuf.length*2);
		for(int i=0;i<pBuf.length;i++) {
			// Masking before the shift keeps a negative byte's sign bits out of the index; byte
			// 0xA7 becomes "a7".
			s.append(hexChar[(pBuf[i]&0xf0)>>>4]);
			s.append(hexChar[pBuf[i]&0x0f]);
		}
		return s.toString();
	}
	private long time() {
		return System.currentTimeMillis()/1000L;
	}
}
