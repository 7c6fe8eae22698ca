/*
 * Starts one server shared by all tests and checks the admin login, static files, the log page
 * under load, the user limit, chat, server settings, camera passwords, the camera script and the
 * echo page. Raw sockets serve where a test needs its own headers: adminWith sends any
 * Authorization value and fromElsewhere adds a Referer from another host. Tests change shared
 * state such as users, camera 1 and the settings file, and other test classes read ADMIN from
 * here.
 */
package com.ralvetix.wstreamd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvetix.wstreamd.db.Camera;
import com.ralvetix.wstreamd.db.CameraDAO;
import com.ralvetix.wstreamd.db.UserDAO;

import java.net.Socket;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

/** The admin pages and the plain HTTP jobs of the server. */
public class StreamServerTest {
	/**
	 * The default admin login, name and password joined by a colon as Basic auth expects.
	 */
	static final String ADMIN = "webcamsat:admin";

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	/**
	 * Sends the given Authorization header as is, so malformed values can be tried.
	 */
	static String adminWith(String authorization) throws Exception {
		try (Socket s = new Socket("127.0.0.1", TestServer.port)) {
			s.getOutputStream().write(("GET /admin HTTP/1.0\r\nAuthorization: " + authorization + "\r\n\r\n").getBytes());
			return new String(TestServer.readAll(s.getInputStream()));
		}
	}

	/** An admin request that a browser sends from a page of another site. */
	static String fromElsewhere(String path) throws Exception {
		// Host names this server while Referer names another host, which marks the request as
		// coming from another site's page.
		try (Socket s = new Socket("127.0.0.1", TestServer.port)) {
			s.getOutputStream().write(("GET " + path + " HTTP/1.0\r\nAuthorization: Basic " + Base64.encode(ADMIN)
					+ "\r\nHost: localhost:" + TestServer.port + "\r\nReferer: http://elsewhere.example/page.html\r\n\r\n").getBytes());
			return new String(TestServer.readAll(s.getInputStream()));
		}
	}

	@Test
	public void adminIndexNeedsTheAdminLogin() throws Exception {
		// Without credentials the admin page asks for a login.
		assertTrue(TestServer.get("/admin").startsWith("HTTP/1.1 401"));
		String page = TestServer.admin("/admin");
		assertTrue(page.startsWith("HTTP/1.1 200"));
		assertTrue(page.contains("Webcamsat Administration Tools"));

		assertTrue(adminWith("Basic " + Base64.encode("webcamsat:wrong")).startsWith("HTTP/1.1 401"));
		// A scheme with no token and one whose token is not Base64 must both get 401.
		assertTrue(adminWith("Basic").startsWith("HTTP/1.1 401"));
		assertTrue(adminWith("Basic %%%=").startsWith("HTTP/1.1 401"));
		// a shutdown from another site's page is not carried out
		assertTrue(fromElsewhere("/admin?command=shutdown").contains("Webcamsat Administration Tools"));
	}

	@Test
	public void staticFilesUnderTheDocumentRootOnly() throws Exception {
		String css = TestServer.get("/wcs_style.css");
		assertTrue(css.startsWith("HTTP/1.0 200 OK"));
		assertTrue(css.contains("Content-type: text/css"));
		assertTrue(TestServer.get("/images/ul.gif").contains("Content-type: image/gif"));
		// One keep-alive connection serves two requests in turn; the length of a separate fetch of
		// the same file tells how many bytes each reply holds.
		try (Socket s = new Socket("127.0.0.1", TestServer.port)) {
			for (int i = 0; i < 2; i++) {
				s.getOutputStream().write("GET /images/ul.gif HTTP/1.0\r\nConnection: keep-alive\r\n\r\n".getBytes());
				String reply = new String(s.getInputStream().readNBytes(TestServer.get("/images/ul.gif").length()));
				assertTrue(reply.startsWith("HTTP/1.0 200 OK"));
				assertTrue(reply.contains("Connection: Keep-Alive"));
			}
		}

		String missing = TestServer.get("/nothing.html");
		assertTrue(missing.startsWith("HTTP/1.0 404"));
		assertTrue(missing.contains("HTTP Error 404"));
		// A path that climbs above the document root gets 404, like a missing file.
		assertTrue(TestServer.get("/../wstreamd.properties").startsWith("HTTP/1.0 404"));
	}

	@Test
	public void logAnswersWhileTheServerLogs() throws Exception {
		// Writes 200000 debug lines from another thread while the loop below keeps fetching the
		// log page, so each page is built while the log changes.
		Thread logger = new Thread(() -> {
			for (int i = 0; i < 200000; i++)
				Log.write(Log.DEBUG, "message " + i);
		});
		logger.start();
		while (logger.isAlive())
			assertTrue(TestServer.admin("/log?view=server&lines=1000").contains("</textarea>"));

		String log = TestServer.admin("/log?view=server&lines=3");
		String lines = log.substring(log.indexOf("8pt;'>") + 7, log.indexOf("</textarea>"));
		// lines=3 limits the text area to three lines.
		assertEquals(3, lines.split("\n").length);

		// a repeat between new messages adds a line too, and the buffer still keeps to its size
		for (int i = 0; i < 3000; i++) {
			Log.write(Log.DEBUG, "alternating " + i);
			Log.write(Log.DEBUG, "alternating " + i);
		}
		// 6000 writes are far above 1024, so the size check would catch an unbounded buffer.
		assertTrue(Log.getBuffer("server").size() <= 1024);
	}

	@Test
	public void usersUpToTheLimitOfFiveCountingAll() throws Exception {
		// Four users plus the built-in All user make the limit of five.
		for (int i = 1; i <= 4; i++)
			assertTrue(TestServer.post("/userManager", ADMIN, "action=Add&userName=u" + i + "&password=pw").contains("User Added"));
		// At the limit even the blank add form is refused.
		assertTrue(TestServer.admin("/userManager?action=add").contains("Unable to Add User"));
		assertTrue(TestServer.post("/userManager", ADMIN, "action=Add&userName=u5&password=pw").contains("limited to 5 user account(s)"));

		assertTrue(TestServer.admin("/userManager?action=edit&id=1").contains("value=\"u1\""));
		// each password gets a salt of its own
		assertFalse(UserDAO.getInstance().getUser("u1").getPassword().equals(UserDAO.getInstance().getUser("u2").getPassword()));
		// the masked password keeps the stored one; names are shown as text
		assertTrue(TestServer.post("/userManager", ADMIN, "action=Edit&id=1&userName=re%3Ci%3Enamed&password=********").contains("<td>re&lt;i&gt;named</td>"));
		// The escaped name also appears in the admin page's user list.
		assertTrue(TestServer.admin("/admin").contains("<option value=1>re&lt;i&gt;named</option>"));
		assertTrue(TestServer.admin("/userManager?action=edit&id=1").contains("value=\"re&lt;i&gt;named\""));
		// Logging in with the new name and the old password succeeds, so the password was kept.
		assertFalse(TestServer.post("/login", null, "userName=re%3Ci%3Enamed&password=pw&camera=1").contains("Authentication Failed"));
		assertTrue(TestServer.admin("/userManager?action=edit&id=99").contains("User Edit Failed"));

		// The delete reply shows the deleted user.
		assertTrue(TestServer.admin("/userManager?action=delete&id=1").contains("<td>re&lt;i&gt;named</td>"));
		// Deleting the same id again fails.
		assertTrue(TestServer.admin("/userManager?action=delete&id=1").contains("User Delete Failed"));
		// A name that already exists is refused.
		assertTrue(TestServer.post("/userManager", ADMIN, "action=Add&userName=u2&password=pw").contains("User (u2) already exists"));
		// After the delete one slot is free again.
		assertTrue(TestServer.post("/userManager", ADMIN, "action=Add&userName=u5&password=pw").contains("User Added"));
	}

	@Test
	public void chatDeliversPostsToThoseWhoJoined() throws Exception {
		// ann and bob join channel 1; a post goes to those who joined.
		assertTrue(TestServer.get("/chat?action=join&channel=1&user=ann").contains("OK"));
		TestServer.get("/chat?action=join&channel=1&user=bob");
		assertTrue(TestServer.post("/chat", null, "channel=1&user=ann&message=hi").contains("OK"));
		String poll = TestServer.get("/chat?channel=1&user=bob");
		assertTrue(poll.contains("<ann> hi"));
		assertTrue(poll.contains("Content-type: text/plain"));
		// A poll takes the waiting messages, so bob's second poll gets nothing.
		assertFalse(TestServer.get("/chat?channel=1&user=bob").contains("<ann> hi"));

		TestServer.get("/chat?action=part&channel=1&user=bob");
		TestServer.post("/chat", null, "channel=1&user=ann&message=again");
		// ann receives her own post, and bob gets none after parting.
		assertTrue(TestServer.get("/chat?channel=1&user=ann").contains("<ann> again"));
		assertFalse(TestServer.get("/chat?channel=1&user=bob").contains("again"));
		// genHTML builds a page that passes the channel on as a parameter.
		assertTrue(TestServer.get("/chat?action=genHTML&channel=1&userName=ann").contains("<param name=\"channel\" value=\"1\">"));
	}

	@Test
	public void serverSettingsAreSavedAndReloaded() throws Exception {
		assertTrue(TestServer.admin("/serverSettings").contains("name=\"userActivityLog\" value=\"./user_activity.log\""));
		assertTrue(TestServer.post("/serverSettings", ADMIN, "action=save&sessionTimeout=300&userActivityLog=./user_activity.log").contains("Server settings saved"));
		// The saved file holds the key in lower case.
		assertTrue(new String(Files.readAllBytes(Paths.get("wstreamd.properties"))).contains("sessiontimeout=300"));
		assertTrue(TestServer.admin("/serverSettings").contains("name=\"sessionTimeout\" value=\"300\""));
		// settings that the form does not list are kept
		assertTrue(new String(Files.readAllBytes(Paths.get("wstreamd.properties"))).contains("ldappasswordattribute=userPassword"));
		// a save from another site's page is not carried out
		fromElsewhere("/serverSettings?action=save&sessionTimeout=5");
		// The value is still 300, so the save from another site had no effect.
		assertTrue(TestServer.admin("/serverSettings").contains("name=\"sessionTimeout\" value=\"300\""));
	}

	@Test
	public void cameraPasswordChangesOnlyWithTheOldOne() throws Exception {
		Camera cam = CameraDAO.getInstance().getCamera(1);
		// cookPassword gives the stored form, against which the old password srv is checked.
		cam.password = Util.cookPassword("srv");
		CameraDAO.getInstance().replaceCamera(cam, cam);
		assertTrue(TestServer.get("/passwd?user=SRV-1&oldPass=srv&newPass=robot").contains("Success"));
		// stored as a crypt(3) hash, which is no password itself
		String stored = CameraDAO.getInstance().getCamera(1).password;
		// Using the stored hash as the salt reproduces it, which is how crypt(3) checks a
		// password.
		assertEquals(stored, Crypt.crypt(stored, "robot"));
		// srv is no longer the password.
		assertTrue(TestServer.get("/passwd?user=SRV-1&oldPass=srv&newPass=other").contains("Failure"));
		// Sending the stored hash itself as the old password fails.
		assertTrue(TestServer.get("/passwd?user=SRV-1&oldPass=" + URLEncoder.encode(stored, "UTF-8") + "&newPass=other").contains("Failure"));
		// A POST works as well as a GET.
		assertTrue(TestServer.post("/passwd", null, "user=SRV-1&oldPass=robot&newPass=robot2").contains("Success"));
	}

	@Test
	public void cameraScriptFromItsTemplateOrTheFallback() throws Exception {
		// A template with one placeholder each for host, port, camera id and password.
		Files.write(Paths.get("script.tmpl"), "host=${HOST} port=${PORT} id=${ID} pass=${PASSWORD}".getBytes());
		Camera cam = CameraDAO.getInstance().getCamera(1);
		cam.password = Util.cookPassword("secret");
		cam.scriptFile = "script.tmpl";
		CameraDAO.getInstance().replaceCamera(cam, cam);
		// The reply fills every placeholder, and the password is filled in only after it matches.
		assertTrue(TestServer.get("/getScript?id=1&pass=secret").contains("host=localhost port=" + TestServer.port + " id=1 pass=secret"));
		assertTrue(TestServer.get("/getScript?id=1&pass=wrong").contains("Invalid Credentials"));

		// Without a script file, the CGI path gives the built-in XML script naming the feed and
		// the password.
		cam.scriptFile = null;
		CameraDAO.getInstance().replaceCamera(cam, cam);
		String xml = TestServer.get("/cgi-bin/wcs/get_script.cgi?user=SRV-1&pass=secret");
		assertTrue(xml.contains("<param name=\"feedID\" value=\"1.jpeg\"/>"));
		assertTrue(xml.contains("<param name=\"password\" value=\"secret\"/>"));
	}

	@Test
	public void echoKeepsMessagesUntilCleared() throws Exception {
		// A message stays listed until clear is requested.
		TestServer.get("/echo?msg=hello");
		assertTrue(TestServer.get("/echo?action=view").contains(": hello</li>"));
		TestServer.get("/echo?action=clear");
		assertFalse(TestServer.get("/echo?action=view").contains("hello"));
	}
}
