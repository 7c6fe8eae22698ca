/*
 * Starts a server with login.tmpl as its login template, adds users bob and carl with the same
 * password, and limits camera 1 to bob by editing the camera in the database. The tests check the
 * login form, failed and successful logins, the filling of the template, and that camera 1's
 * images need the session of a login. login.tmpl exists only during the template checks.
 */
package com.ralvetix.wstreamd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvetix.wstreamd.db.Camera;
import com.ralvetix.wstreamd.db.CameraDAO;
import com.ralvetix.wstreamd.db.UserDAO;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

/** Viewer logins against the database, and cameras limited to a list of users. */
public class LoginTest {
	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start("loginTemplate=login.tmpl");
		// Users are added through the admin user manager, so their passwords are stored in the
		// server's own form.
		TestServer.post("/userManager", "webcamsat:admin", "action=Add&userName=bob&password=pw");
		TestServer.post("/userManager", "webcamsat:admin", "action=Add&userName=carl&password=pw");
		// an administrator limits camera 1 to bob
		Camera cam = CameraDAO.getInstance().getCamera(1);
		// replaceCamera with the same object as old and new writes the changed user list back.
		cam.users.add(UserDAO.getInstance().getUser("bob").getID());
		CameraDAO.getInstance().replaceCamera(cam, cam);
	}

	@Test
	public void loginFormSessionOrFailure() throws Exception {
		assertTrue(TestServer.get("/login?camera=1").contains("<input type='hidden' name='camera' value='1'>"));
		String failed = "<font color='red'>Authentication Failed, Please Try Again</font>";
		assertTrue(TestServer.post("/login", null, "userName=bob&password=wrong&camera=1").contains(failed));
		// carl's password is right but he is not on camera 1's list, so he fails like a wrong
		// password.
		assertTrue(TestServer.post("/login", null, "userName=carl&password=pw&camera=1").contains(failed));
		assertTrue(TestServer.post("/login", null, "userName=nobody&password=pw&camera=1").contains(failed));
		String viewer = TestServer.post("/login", null, "userName=bob&password=pw&camera=1");
		assertFalse(viewer.contains(failed));
		assertTrue(viewer.contains("<b>SRV-1</b> SRV-1 Robot Account"));

		// the login template, also without a camera and for any user name
		Files.write(Paths.get("login.tmpl"), "${message} user=${userName} camera=${cameraName}".getBytes());
		try {
			// Without a camera parameter the user and camera placeholders are filled with empty
			// text.
			assertTrue(TestServer.get("/login").contains("user= camera="));
			// The name decodes to $x\ and must come out as typed, so the placeholder text is put
			// in without treating $ or \ specially.
			assertTrue(TestServer.post("/login", null, "userName=%24x%5C&password=pw&camera=1").contains("Authentication Failed, Please Try Again</font> user=$x\\ camera=SRV-1"));
		} finally {
			// Deleted in finally, so a failed check does not leave the template to later tests.
			Files.delete(Paths.get("login.tmpl"));
		}
	}

	@Test
	public void cameraWithAUserListNeedsASession() throws Exception {
		// A camera with a user list is linked to the login page.
		assertTrue(TestServer.admin("/wcs").contains("<a href=\"login?camera=1\"><b>SRV-1</b></a>"));
		byte[] jpeg = TestServer.jpeg(320, 240, Color.ORANGE);
		try (TestServer.Camera cam = new TestServer.Camera(jpeg)) {
			// Without a session the server sends no bytes at all.
			assertEquals(0, TestServer.request("GET", "/1.jpeg?frames=1", null, null).length);

			String viewer = TestServer.post("/login", null, "userName=bob&password=pw&camera=1");
			// The viewer carries its session id in a hidden field, reused here as a query
			// parameter.
			String id = ArchiveTest.find(viewer, "name='sessionID' value='([0-9a-f]+)'");
			// With the session, the one frame is exactly the JPEG the camera pushed.
			assertArrayEquals(jpeg, TestServer.body(TestServer.request("GET", "/1.jpeg?frames=1&sessionID=" + id, null, null)));
		}
	}
}
