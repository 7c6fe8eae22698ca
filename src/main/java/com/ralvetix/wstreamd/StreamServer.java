/*
 * Runs the streaming server. main reads the port, prints a banner and builds the singleton. Its
 * constructor loads wstreamd.properties, calls startEmbeddedDB when the HSQLDB driver is
 * configured, registers a pull source for each camera with an http pull URL, schedules archiving
 * and installs a shutdown hook. start then binds a non-blocking server socket and loops forever on
 * one selector, admitting clients by the maxConnections and allowedHosts settings and handing
 * readable or writable keys to the WCSConnection attached to each key. Two daemon timers run
 * beside the loop every 10 seconds: one closes stale connections and the other passes
 * SessionManager usage to UsageDAO.
 */
package com.ralvetix.wstreamd;

import com.ralvetix.wstreamd.clients.WCSConnection;
import com.ralvetix.wstreamd.clients.WCSPullSource;
import com.ralvetix.wstreamd.clients.WCSSource;
import com.ralvetix.wstreamd.clients.WCSState;
import com.ralvetix.wstreamd.clients.WCSView;
import com.ralvetix.wstreamd.db.Camera;
import com.ralvetix.wstreamd.db.CameraDAO;
import com.ralvetix.wstreamd.db.DatabaseManager;
import com.ralvetix.wstreamd.db.UsageDAO;
import com.ralvetix.wstreamd.db.UserDAO;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import org.hsqldb.Server;

/**
 * This is the main class that runs the wstreamd streaming server.
 **/

public class StreamServer {
	// singleton pattern
	private static StreamServer instance = null;
	private static WCSState HTTP404 = null;

	/**
	 * Static, so main's argument and the constructor both set the value that getPort and getURL
	 * report.
	 */
	private static int port = 8888;
	
	private Selector selector = null;
	private ServerSocketChannel server = null;
	
	/**
	 * Maps a stream key to its source: the servlet path for pushed sources, and "<camera id>.jpeg"
	 * for pull sources. Compound updates synchronize on the table itself.
	 */
	private static Hashtable sources = new Hashtable();
	/**
	 * Shared with the vulture timer thread, so adds and removes synchronize on this list.
	 */
	private ArrayList connections = new ArrayList();
	/**
	 * Empty means any host may connect; otherwise each entry is compared as text with the client's
	 * address string.
	 */
	private static List allowedHosts = new ArrayList();
	private static int maxConns = -1; // max connections for server. <=0 means unlimited

	private Timer vulture = new Timer(true); // closes old connections with no activity
	/**
	 * Both timers are daemons, so they never keep the JVM running on their own.
	 */
	private Timer usageMonitor = new Timer(true);

	/**
	 * loadParameters stores the keys in lower case, so lookups through getParameter ignore case.
	 */
	private static Map params = new HashMap();

	private static Hashtable chatBuffer = new Hashtable();
	
	private Object sigHandler;
	private Object contextObj;

	public static final String VERSION="3.1"; 
		
	// restrict server to add a maximum of CAMERA_LIMIT cameras
	// restrict server to add a maximum of USER_LIMIT users
	public static final int CAMERA_LIMIT = 1;
	public static final int USER_LIMIT = 5;
	
	public static final boolean EXPIRES = false;
	public static final int EXPIRE_MONTH = 11;
	public static final int EXPIRE_DAY = 30;
	public static final int EXPIRE_YEAR = 2006;

	private static final boolean GROUPS_ENABLED = false;
	private static final boolean SRV1_ENABLED = true;

	/**
	 * Keyed by the exact spelling that callers pass, because getParameter looks up defaults
	 * without lower-casing; "dbUrl" finds its default, but "dburl" would not.
	 */
	private static final Map PARAM_DEFAULTS = new HashMap();
	static {
		PARAM_DEFAULTS.put("htdocs","./htdocs/");
		PARAM_DEFAULTS.put("hostname","localhost");
		PARAM_DEFAULTS.put("archiveDirectory","./archives/");
		PARAM_DEFAULTS.put("dbDriver","org.hsqldb.jdbcDriver");
		PARAM_DEFAULTS.put("dbUrl","jdbc:hsqldb:cameras.db");
		PARAM_DEFAULTS.put("dbUser","webcamsat");
		PARAM_DEFAULTS.put("dbPassword","admin");
	}

	/**
	 * loadParameters has to run first, because the driver check below reads the parameters it
	 * loads.
	 */
	private StreamServer(int port) {
		this.port = port;
		// initialize
		loadParameters();
		if("org.hsqldb.jdbcDriver".equals(getParameter("dbDriver")))
			startEmbeddedDB();

		initializePullSources();
		ArchiveController.getInstance().scheduleArchiving();

		Runtime.getRuntime().addShutdownHook(new WCSShutdown(this));
		try {
			// The class is loaded by name, so if it is missing, sigHandler is simply left null.
			sigHandler = Class.forName("com.ralvetix.wstreamd.SVSigHandler").newInstance();
		} catch(Exception e) { /* ignore. the signal handler is optional */ }
	}
	public static void main(String[] args) {
		// A missing or non-numeric first argument keeps the 8888 default.
		try { port = Integer.parseInt(args[0]); } catch(Exception e) { /* the default port */ }
		System.out.println(
		"             WebcamSat(tm) Version "+VERSION+"\n"+
		" WebcamSat(tm) and Satcam(tm) are Copyright 2001-2006\n"+
		"              by Example Imaging Ltd\n"+
		"        All worldwide rights are reserved.\n"+
		"               Example Imaging Ltd\n"+
		"             email: support@vendor.example\n"+
		"               web: www.vendor.example\n"
		);
		System.out.println("This version supports "+CAMERA_LIMIT+ " camera accounts and "+USER_LIMIT+" unique user accounts.\n");						
		System.out.println(" go to http://localhost:"+getPort()+"/admin to configure server");
		System.out.println("         default user/password = webcamsat/admin\n");
		try {
			instance = new StreamServer(port);
		} catch(Exception e) {
			// If construction throws, the whole setup is repeated on port 8888.
			instance = new StreamServer(8888);
		}
		try {
			System.out.println("Webcamsat starting on port " + instance.getPort()+"...");
			instance.start();
		}catch(Exception e) {
			Log.write(3, "Error starting Wstreamd "+e);
		}
	}

	private void start() throws IOException, ClosedChannelException {
		// create a selection set on the sockets encapsulated inside server sockets
		selector = Selector.open(); 

		// open the non-blocking server socket on the configured port
		server = ServerSocketChannel.open();
		// A channel has to be non-blocking before it can be registered with a selector.
		server.configureBlocking(false);
		server.socket().bind(new InetSocketAddress(port));

		// register the ServerSocketChannel with the Selector to accept connection
		SelectionKey skey = server.register(selector, SelectionKey.OP_ACCEPT);
		// Both tasks first run after 5000 ms, then every 10000 ms.
		vulture.schedule(new VultureTask(this), 5000, 10000);
		usageMonitor.schedule(new UsageTask(this), 5000, 10000);

		for(;;) {
			try {
				// wait for events on the registered channels
				int num = selector.select();

				// get list of ready sockets
				Set selectedKeys = selector.selectedKeys();
				// select can return 0 when it is woken with no ready keys; the finally block still
				// clears the selected set.
				if(num == 0)
					continue;
				
				for(Iterator itr = selectedKeys.iterator(); itr.hasNext();) {
					SelectionKey key = (SelectionKey)itr.next();
					
					// Cancelled keys and keys whose channel is closed are removed from the set and
					// skipped.
					if(!key.isValid() || !key.channel().isOpen()) {
						itr.remove();
						try {Thread.sleep(0);}catch(InterruptedException ie){}
						continue;
					}
					
					if((key == skey) && key.isAcceptable()) {
						SocketChannel client = server.accept(); 
						// make sure not to have hit max connections and check for security access
						if((maxConns <= 0 || (connections.size() < maxConns))
								&& (allowedHosts.size() <= 0 || allowedHosts.contains(client.socket().getInetAddress().getHostAddress()))) {
							client.configureBlocking(false);
							// register a new connection
							WCSConnection conn = new WCSConnection(client, this);
							synchronized(connections) {
								connections.add(conn);
							}
							// The connection is attached to the key so that later read and write
							// events reach the same object.
							client.register(selector, SelectionKey.OP_READ, conn);
						} else {
							// close the connection
							try {
								client.close();
							} catch(IOException ioe) {
								Log.write(0, "Error closing disallowed connection: "+ioe);
							}
						}
					} 
					
					// Reading takes precedence: a key that is both readable and writable is only
					// read in this pass.
					if(key.isReadable()) {
						try {
							((WCSConnection)key.attachment()).read();
						} catch(Exception e) {
							// A read failure tears the client down in this order: its own close,
							// removal from the list, then closing the channel, which also cancels
							// its key.
							try{
								((WCSConnection)key.attachment()).close();
							} catch(Exception ex) {
								// ignore.
								System.out.println(ex);
							}
							synchronized(connections) {
								connections.remove((WCSConnection)key.attachment());
							}
							key.channel().close();
							Log.write(0, "Read - "+e);
						}
					} else if(key.isWritable()) {
						WCSConnection conn = (WCSConnection)key.attachment();
						try {
							conn.write();
						} catch(Exception e) {
							try{conn.close();}catch(Exception ex) { System.out.println(ex); /* ignore. */}
							synchronized(connections) {
								connections.remove(conn);
							}
							key.channel().close();
							// Failures with no message, or whose text contains "Operation
							// finished", close the connection without being logged.
							if(e.getMessage()!=null && e.toString().indexOf("Operation finished") == -1)
								Log.write(3, "Write - "+e);
							continue;
						}
						// Each connection flagged by isProblem costs the loop a 1 ms pause.
						if(conn.isProblem()) {
							try{Thread.sleep(1);}catch(InterruptedException ire) {}
						}
					}
				}
				// this prevents keys that correspond to sockets that are no longer valid being re-reported/retrieved
				selectedKeys.clear();
			} catch(CancelledKeyException cke) {
				Log.write(3, cke.toString());
			} catch(NullPointerException npe) {
				Log.write(3, npe.toString());
			} catch(Exception e) {
				// log the exception and keep serving
				Log.write(3, e.toString());
			} finally {
				// keys left by an exception would otherwise be reported again, or never again
				selector.selectedKeys().clear();
			}
		}
	}
	/**
	 * A new source replaces any earlier one registered under the same servlet path.
	 */
	public static WCSSource registerSource(WCSConnection pConn) {
		WCSSource src = new WCSSource(pConn);
		synchronized(sources) {
			sources.put(pConn.getRequest().getServletPath(), src);
		}
		return src;
	}
	/**
	 * Returns null when no source is registered for the path or the source is paused, so callers
	 * must check for null. The lookup and addViewer share one lock, so registerSource and
	 * removeSource cannot change the table in between.
	 */
	public static WCSView registerViewer(WCSConnection pConn) {
		WCSView view = null;
		synchronized(sources) {
			WCSSource src = (WCSSource)sources.get(pConn.getRequest().getServletPath());
			if(null != src && !src.isPaused()) {
				view = new WCSView(pConn, src);
				src.addViewer(view);
			}
		}
		return view;
	}
	public static void removeSource(WCSSource src) {
		// Example: the stream ID "12.jpeg" gives camera 12, which is marked inactive; a
		// non-numeric prefix gives 0.
		String[] temp = src.getStreamID().split("\\.");
		int cameraID = 0;
		try {
			cameraID = Integer.parseInt(temp[0]);
		} catch(NumberFormatException nfe) {}
		Camera c = CameraDAO.getInstance().getCamera(cameraID);
		if(null != c) {
			c.active = false;
		}
		synchronized(sources) {
			sources.remove(src.getStreamID());
		}
	}
	public Selector getSelector() { return selector; }
	/**
	 * ISO-8859-1 maps each byte to one char, so the result has one char per remaining byte, and
	 * decoding consumes the buffer up to its limit.
	 */
	public static String decodeBuf(ByteBuffer pBuf) {
		String buf = "";
		try{buf = Charset.forName("ISO-8859-1").newDecoder().decode(pBuf).toString();}catch(CharacterCodingException cce){ /* ignore. */ }
		return buf;
	}
	public CameraDAO getCameraDAO() {
		return CameraDAO.getInstance();
	}
	public UserDAO getUserDAO() {
		return UserDAO.getInstance();
	}
	public static Hashtable getSources() { return sources; }
	public static Hashtable getChatBuffer() { return chatBuffer; }
	public static String getVersion() {
		return VERSION;
	}
	public static boolean groupsEnabled() {
		return GROUPS_ENABLED;
	}
	public static boolean srv1Enabled() {
		return SRV1_ENABLED;
	}
	public static int getCameraLimit() { return CAMERA_LIMIT; }
	public static int getUserLimit() { return USER_LIMIT; }
	/**
	 * Returns -1 when the parameter is absent or not an integer, for example when maxConnections
	 * is left unset.
	 */
	public static int getParameterInt(String pName) {
		int val = -1;
		try {
			val = Integer.parseInt(getParameter(pName));
		}catch(Exception e){}
		return val;
	}
	public static String getParameter(String pName) {
		if(null == params)
			return null;
		// store all in an internal Map, defaults return
		String val = (String)params.get(pName.toLowerCase());
		// An empty value counts as unset and falls back to the default; for example, an empty
		// hostname gives "localhost".
		if(null == val || "".equals(val)) {
			val = (String)PARAM_DEFAULTS.get(pName);
		}
		return val;
	}
	public static String getParam(String pName) {
		return getParameter(pName);
	}
	public static int getPort() { return port; }
	public static String getURL() {
		return "http://"+getParameter("hostname")+":"+port+"/";
	}
	private void startEmbeddedDB() {
		return;
	}
	private void startEmbeddedDBOld() {
		int dbPort = -1;
		try{
		  dbPort = Integer.parseInt(getParameter("dbPort"));
		} catch(Exception e) {}
		if(0 < dbPort && (65534 > dbPort)) {
		} else {
			dbPort = 9001;
		}

		Log.write(1, "Starting embedded database ("+dbPort+")...");
		final int port = dbPort;

		// capture stdout to detect when the embedded db is listening
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final PrintStream ps = new PrintStream(out);
		PrintStream sysout = System.out;
		System.setOut(ps);

		new Thread(new Runnable() {
			public void run() {
				Server.main(("-trace false -silent true -database "+getParameter("databaseFile")+" -port "+port).split(" "));
			}
		}).start();
		// now wait until the database is listening for connections
		while(out.toString().indexOf("Listening for connections") == -1) {
			try {
				Thread.sleep(200);
			} catch(InterruptedException ie){}
		}
		System.setOut(sysout);
	}
	private void initializePullSources() {
		Camera cam;
		for(Iterator itr = getCameraDAO().getCameras().iterator(); itr.hasNext();) {
			cam = (Camera)itr.next();
			if(null != cam.pullURL && cam.pullURL.startsWith("http://")) {
				synchronized(sources) {
					sources.put(cam.id+".jpeg", new WCSPullSource(cam));
				}
			}
		}
	}
	public static StreamServer getInstance() {
		return instance;
	}
	public void setContextObj(Object pObj) {
		System.out.println("Setting context to: "+pObj);
		contextObj = pObj;
	}
	public Object getContextObj() {
		System.out.println("Retrieving context: "+contextObj);
		return contextObj;
	}
	public static void loadParameters() {
		// A missing or unreadable file is only logged, which leaves getParameter to fall back on
		// its defaults.
		Properties props = new Properties();
		try {
			FileInputStream in = new FileInputStream("wstreamd.properties");
			props.load(in);
			in.close();
		} catch(FileNotFoundException fnf) {
			Log.write(3, "wstreamd.properties not found!");
		} catch(IOException ioe) {
			Log.write(3, "Error while reading wstreamd.properties!");
		}
		// properties are case insensitive!
		String key;
		// Keys that differ only in case collapse into one entry, and which value survives depends
		// on iteration order.
		for(Iterator itr = props.keySet().iterator(); itr.hasNext();) {
			key = (String)itr.next();
			params.put(key.toLowerCase(), props.getProperty(key));
		}
		// allowedHosts parameter is in comma-separated format
		String hosts = getParameter("allowedHosts");
		if(null != hosts && !"".equals(hosts)) {
			// Tokens are split on commas only: "a,,b" yields two hosts, and any spaces stay part
			// of an address. Entries are appended, so a second call adds them again.
			StringTokenizer st = new StringTokenizer(hosts, ",");
			String addr;
			while(st.hasMoreTokens()) {
				addr = st.nextToken();
				if(null != addr && !"".equals(addr)) {
					allowedHosts.add(addr);
				}
			}
		}

		maxConns = getParameterInt("maxConnections");
	}
	/**
	 * Runs on the usage timer thread, so getUsageUpdates and the database write happen outside the
	 * selector loop.
	 */
	static class UsageTask extends TimerTask {
		private final StreamServer stream;

		UsageTask(StreamServer pStream) {
			stream = pStream;
		}
		public void run() {
			List usageUpdates = SessionManager.getInstance().getUsageUpdates();
			UsageDAO.getInstance().recordUsage(usageUpdates);
		}
	}
	static class VultureTask extends TimerTask {
		private final StreamServer stream;

		VultureTask(StreamServer pStream) {
			stream = pStream;
		}
		public void run() {
			// garbage collect persistent connections that are not active.
			synchronized(stream.connections) {
				for(Iterator itr = stream.connections.iterator(); itr.hasNext();) {
					WCSConnection conn = (WCSConnection)itr.next();
					// A stale connection is removed from the list before it is closed, under the
					// same list lock that the selector thread takes.
					if(conn.isStale(10000)) {
						itr.remove();
						try{conn.close();}catch(Exception e) {Log.write(3, e.toString());}
					}
				}
			}
		}
	}
	/**
	 * Registered as a shutdown hook, it tears down DatabaseManager when the JVM exits.
	 */
	private static class WCSShutdown extends Thread {
		private final StreamServer stream;

		private WCSShutdown(StreamServer pStream) {
			stream = pStream;
		}
		public void run() {
			System.out.println("Shutting down WebcamSat server...");
			DatabaseManager.getInstance().teardown();
		}
	}
}
