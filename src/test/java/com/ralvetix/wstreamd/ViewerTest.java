/*
 * Checks the viewer page for the robot camera and two ways of sending commands to the robot's
 * client: buttons pressed on srv.cgi and messages added with the camera's password. Both kinds
 * reach /streamStatus as message elements for the stream, and one status read takes each message
 * away. All tests share one server started before them, so queued messages and stream state carry
 * over between tests.
 */
package com.ralvetix.wstreamd;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

/** The SRV-1 viewer page, its buttons and the status the robot's client polls. */
public class ViewerTest {
	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	@Test
	public void srvButtonIsQueuedForTheRobotsClient() throws Exception {
		assertTrue(TestServer.get("/cgi-bin/srv.cgi?button=3").startsWith("HTTP/1.1 200"));
		// The pressed button shows up as a message for stream 1.jpeg.
		assertTrue(TestServer.get("/streamStatus?id=1.jpeg").contains("<message data=\"3\" />"));

		// Without a button the page reports that none was pressed, and the earlier status read
		// already took the queued message, so none is left.
		assertTrue(TestServer.get("/cgi-bin/srv.cgi").contains("No button pressed"));
		assertFalse(TestServer.get("/streamStatus?id=1.jpeg").contains("<message"));
	}

	@Test
	public void viewerPageHasTheButtonPanelOfSrvConfig() throws Exception {
		String page = TestServer.get("/view");
		assertTrue(page.contains("<param name=\"url\" value=\"/1.jpeg?\">"));
		// Buttons 1 to 6 each link to srv.cgi and load their answer into the srv_status frame; the
		// panel stops at six.
		for (int i = 1; i <= 6; i++)
			assertTrue(page.contains("<a href=\"/cgi-bin/srv.cgi?button=" + i + "\" target=\"srv_status\"><img border=0 src=\"/images/srv_button" + i + ".gif\"></a>"));
		assertFalse(page.contains("button=7"));
		assertTrue(page.contains("<iframe name=\"srv_status\""));
	}

	@Test
	public void streamStatusShowsActivityAndHandsOutMessagesOnce() throws Exception {
		// only with the camera's password
		TestServer.get("/streamStatus?action=addMessage&id=1.jpeg&message=stranger");
		TestServer.get("/streamStatus?action=addMessage&id=1.jpeg&message=stranger&pass=wrong");
		// Only this request carries the right password; the two before it, with no password or a
		// wrong one, must leave no message.
		TestServer.get("/streamStatus?action=addMessage&id=1.jpeg&message=hello%20robot&pass=srv");
		String status = TestServer.get("/streamStatus?id=1.jpeg");
		// active stays false while no camera pushes.
		assertTrue(status.contains("<streamStatus id=\"1.jpeg\" active=\"false\">"));
		assertTrue(status.contains("<message data=\"hello robot\" />"));
		assertFalse(status.contains("stranger"));
		// A second read finds the message gone, since each one is handed out once.
		assertFalse(TestServer.get("/streamStatus?id=1.jpeg").contains("hello robot"));

		try (TestServer.Camera cam = new TestServer.Camera(TestServer.jpeg(320, 240, Color.RED));
				Socket viewer = new Socket("127.0.0.1", TestServer.port)) {
			viewer.getOutputStream().write("GET /1.jpeg HTTP/1.0\r\n\r\n".getBytes());
			// Reading 100 bytes makes sure the server is streaming to this viewer before the
			// status is asked for.
			viewer.getInputStream().readNBytes(100);
			assertTrue(TestServer.get("/streamStatus?id=1.jpeg").contains("active=\"true\""));
		}
	}
}
