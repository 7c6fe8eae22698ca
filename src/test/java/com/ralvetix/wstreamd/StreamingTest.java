package com.ralvetix.wstreamd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** Live streams: pushing, watching and the sessions of viewers. */
public class StreamingTest {
	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	/** Watches /1.jpeg with the given query until some bytes came, then leaves. */
	static void watch(String query) throws Exception {
		try (Socket s = new Socket("127.0.0.1", TestServer.port)) {
			s.getOutputStream().write(("GET /1.jpeg" + query + " HTTP/1.0\r\n\r\n").getBytes());
			InputStream in = s.getInputStream();
			in.readNBytes(2000);
		}
		Thread.sleep(500);
	}

	@Test
	public void pushedStreamIsSplitIntoFramesAtSVF() throws Exception {
		byte[] key = TestServer.jpeg(320, 240, Color.YELLOW);
		try (Socket cam = new Socket("127.0.0.1", TestServer.port)) {
			OutputStream out = cam.getOutputStream();
			out.write(("SOURCE /1.jpeg HTTP/1.0\r\n\r\n" + new String(TestServer.svf('K', key), "ISO-8859-1")).getBytes("ISO-8859-1"));
			Thread.sleep(300);
			out.write(TestServer.svf('J', TestServer.jpeg(1024, 768, Color.CYAN)));
			Thread.sleep(300);
			// a viewer gets the key frame first
			assertArrayEquals(key, TestServer.body(TestServer.request("GET", "/1.jpeg?frames=1", null, null)));
		}
	}

	@Test
	public void sessionCreatedForANamedUserReachesTheActivityLog() throws Exception {
		assertTrue(TestServer.get("/createSession?user=lena&camera=1").startsWith("HTTP/1.1 401"));
		assertTrue(TestServer.admin("/createSession?user=lena&camera=9").contains("Failure"));
		String id = new String(TestServer.body(TestServer.request("GET", "/createSession?user=lena&camera=1", "webcamsat:admin", null))).trim();
		assertTrue(id, id.matches("[0-9a-f]{20}"));

		try (TestServer.Camera cam = new TestServer.Camera(TestServer.jpeg(320, 240, Color.RED))) {
			watch("?sessionID=" + id);
		}
		String log = new String(Files.readAllBytes(Paths.get("user_activity.log")));
		assertTrue(log, Pattern.compile("(?m)^lena;").matcher(log).find());
	}

	@Test
	public void loggedInViewerUsageIsRecorded() throws Exception {
		TestServer.post("/userManager", "webcamsat:admin", "action=Add&userName=ann&password=pw");
		try (TestServer.Camera cam = new TestServer.Camera(TestServer.jpeg(320, 240, Color.GREEN))) {
			String viewer = TestServer.post("/login", null, "userName=ann&password=pw&camera=1");
			String id = ArchiveTest.find(viewer, "name='sessionID' value='([0-9a-f]+)'");
			watch("?sessionID=" + id);
		}
		for (int i = 0; i < 30 && !TestServer.admin("/viewUsage").contains("<td>1</td><td>1</td>"); i++)
			Thread.sleep(500);
		assertTrue(TestServer.admin("/viewUsage").contains("<td>1</td><td>1</td>"));
	}
}
