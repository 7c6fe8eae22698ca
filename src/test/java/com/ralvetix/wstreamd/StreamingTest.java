/*
 * Checks the live-stream path end to end against one running server. Camera clients push
 * SVF-framed JPEGs after a SOURCE request. Viewers read them back as a multipart stream, a single
 * frame or a scaled thumbnail. The helpers read and watch open raw sockets as a viewer would,
 * while TestServer supplies the camera thread, the request helpers and the frame builders. Later
 * tests follow a viewer session from creation or login, through watching, to the activity log and
 * the usage table. Many steps sleep a few hundred milliseconds because the server handles pushed
 * data and ending sessions on its own threads.
 */
package com.ralvetix.wstreamd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvetix.wstreamd.db.UsageDAO;
import com.ralvetix.wstreamd.db.UsageRecord;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/** Live streams: pushing, watching and the sessions of viewers. */
public class StreamingTest {
	/**
	 * Starts one server for the whole class, so all its tests share its database, user list, usage
	 * rows and activity log.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	/** Watches /1.jpeg with the given query until some bytes came, then leaves. */
	static void watch(String query) throws Exception {
		// Reading 2000 bytes blocks until that much of the stream has arrived or the server has
		// closed; closing the socket afterwards ends the viewer's session.
		read("/1.jpeg" + query, 2000);
		// The pause gives the server time to notice the closed viewer and write its session out
		// before the caller checks the log or the usage.
		Thread.sleep(500);
	}

	@Test
	public void pushedStreamIsSplitIntoFramesAtSVF() throws Exception {
		byte[] key = TestServer.jpeg(320, 240, Color.YELLOW);
		try (Socket cam = new Socket("127.0.0.1", TestServer.port)) {
			OutputStream out = cam.getOutputStream();
			// Header and first key frame go out in one write, so the server meets the first frame
			// in the same read as the SOURCE request.
			out.write(("SOURCE /1.jpeg HTTP/1.0\r\n\r\n" + new String(TestServer.svf('K', key), "ISO-8859-1")).getBytes("ISO-8859-1"));
			Thread.sleep(300);
			// A delta frame after the key frame; the single-frame request below must still return
			// the key frame, not this one.
			out.write(TestServer.svf('J', TestServer.jpeg(1024, 768, Color.CYAN)));
			Thread.sleep(300);
			// a viewer gets the key frame first
			assertArrayEquals(key, TestServer.body(TestServer.request("GET", "/1.jpeg?frames=1", null, null)));

			// a later key frame replaces it; a stray S before a header stays with the frame before
			byte[] next = TestServer.jpeg(320, 240, Color.PINK);
			out.write(TestServer.svf('K', next));
			Thread.sleep(300);
			// Frames are split at each SVF header, so the lone S before this header is taken as
			// the last byte of the pink key frame.
			out.write(("S" + new String(TestServer.svf('J', key), "ISO-8859-1")).getBytes("ISO-8859-1"));
			Thread.sleep(300);
			// Expected body: the pink JPEG with that S appended, so an N-byte JPEG gives N+1
			// bytes.
			byte[] nextAndS = Arrays.copyOf(next, next.length + 1);
			nextAndS[next.length] = 'S';
			assertArrayEquals(nextAndS, TestServer.body(TestServer.request("GET", "/1.jpeg?frames=1", null, null)));
		}
		Thread.sleep(300);
		// the first frame in a read of its own
		try (Socket cam = new Socket("127.0.0.1", TestServer.port)) {
			OutputStream out = cam.getOutputStream();
			// The header goes alone and the key frame follows in a later write, so the first frame
			// starts a read of its own.
			out.write("SOURCE /1.jpeg HTTP/1.0\r\n\r\n".getBytes());
			Thread.sleep(300);
			out.write(TestServer.svf('K', key));
			Thread.sleep(300);
			out.write(TestServer.svf('J', TestServer.jpeg(1024, 768, Color.CYAN)));
			Thread.sleep(300);
			assertArrayEquals(key, TestServer.body(TestServer.request("GET", "/1.jpeg?frames=1", null, null)));
		}
		Thread.sleep(300);
		// a stream of a camera that has no account is shown to nobody
		try (Socket cam = new Socket("127.0.0.1", TestServer.port)) {
			OutputStream out = cam.getOutputStream();
			out.write(("SOURCE /7.jpeg HTTP/1.0\r\n\r\n" + new String(TestServer.svf('K', key), "ISO-8859-1")).getBytes("ISO-8859-1"));
			Thread.sleep(300);
			out.write(TestServer.svf('J', key));
			Thread.sleep(300);
			// An empty reply means the server closed the viewer's connection without sending even
			// a status line.
			assertEquals(0, TestServer.request("GET", "/7.jpeg?frames=1", null, null).length);
		}
	}

	@Test
	public void viewersGetTheStreamOneFrameOrAThumbnail() throws Exception {
		byte[] jpeg = TestServer.jpeg(320, 240, Color.RED);
		try (TestServer.Camera cam = new TestServer.Camera(jpeg)) {
			// Reads 20000 bytes of the multipart stream, enough to span the headers and at least
			// one pushed frame.
			String stream = new String(read("/1.jpeg", 20000), "ISO-8859-1");
			assertTrue(stream.contains("Content-type: image/jpeg"));
			assertTrue(stream.contains("SVFJ"));
			// raw=true strips the SVF headers, so none of the pushed frame markers appear in the
			// bytes.
			assertFalse(new String(read("/1.jpeg?raw=true", 20000), "ISO-8859-1").contains("SVF"));

			// localFile names the download: the reply asks the browser to save the frame as that
			// file, and the body is still the exact JPEG the camera pushed.
			byte[] reply = TestServer.request("GET", "/1.jpeg?frames=1&localFile=snap.jpg", null, null);
			assertTrue(new String(reply).contains("Content-disposition: attachment; filename=snap.jpg"));
			assertArrayEquals(jpeg, TestServer.body(reply));

			// width and height ask for a scaled image, so the 320x240 frame comes back as 100x75.
			BufferedImage thumb = ImageIO.read(new ByteArrayInputStream(TestServer.body(
					TestServer.request("GET", "/1.jpeg?frames=1&width=100&height=75", null, null))));
			assertEquals(100, thumb.getWidth());
			assertEquals(75, thumb.getHeight());
		}
	}

	/**
	 * Opens its own HTTP/1.0 connection and returns as many leading bytes of the reply as the
	 * second argument asks, or fewer if the server closes first; readNBytes blocks until one of
	 * the two happens, and the socket closes on return.
	 */
	static byte[] read(String path, int bytes) throws Exception {
		try (Socket s = new Socket("127.0.0.1", TestServer.port)) {
			s.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes());
			return s.getInputStream().readNBytes(bytes);
		}
	}

	@Test
	public void browseAndStatsShowTheLiveCamera() throws Exception {
		// Before any camera pushes, the browse page carries no thumbnail link for camera 1.
		assertFalse(TestServer.admin("/").contains("1.jpeg?frames=1&width=100&height=75"));
		try (TestServer.Camera cam = new TestServer.Camera(TestServer.jpeg(320, 240, Color.RED))) {
			// Without credentials the camera overview is refused with 401; with them it shows the
			// live camera's 100x75 thumbnail.
			assertTrue(TestServer.get("/wcs").startsWith("HTTP/1.1 401"));
			assertTrue(TestServer.admin("/wcs").contains("<img width='100' height='75' src='/1.jpeg?frames=1&width=100&height=75'>"));
			assertTrue(TestServer.admin("/").contains("view?id=1"));
			// The stats table lists the stream by file name together with its source kind, Push
			// for a camera connected by SOURCE.
			assertTrue(TestServer.admin("/stats").contains("<td>1.jpeg</td><td>Push</td>"));
		}
	}

	@Test
	public void usageCarriesWholeMinutesOutOfSeconds() throws Exception {
		// Two records with the same first two values are summed: 3 min 50 s plus 0 min 25 s gives
		// 3 min 75 s, carried to 4 min 15 s as the row shows.
		UsageDAO dao = UsageDAO.getInstance();
		dao.recordUsage(Arrays.asList(new UsageRecord(1, 7, 3, 50)));
		dao.recordUsage(Arrays.asList(new UsageRecord(1, 7, 0, 25)));
		assertTrue(TestServer.admin("/viewUsage").contains("<td>1</td><td>7</td><td>4</td><td>15</td>"));
	}

	@Test
	public void sessionCreatedForANamedUserReachesTheActivityLog() throws Exception {
		// Creating a session needs admin credentials and an existing camera: camera 9 fails, while
		// camera 1 returns the session id as the plain reply body.
		assertTrue(TestServer.get("/createSession?user=lena&camera=1").startsWith("HTTP/1.1 401"));
		assertTrue(TestServer.admin("/createSession?user=lena&camera=9").contains("Failure"));
		String id = new String(TestServer.body(TestServer.request("GET", "/createSession?user=lena&camera=1", "webcamsat:admin", null))).trim();
		// The id must be exactly 20 lowercase hex characters; the assertion message shows the body
		// if it is not.
		assertTrue(id, id.matches("[0-9a-f]{20}"));

		try (TestServer.Camera cam = new TestServer.Camera(TestServer.jpeg(320, 240, Color.RED))) {
			watch("?sessionID=" + id);
		}
		// The log sits in the working folder, which prepare emptied; a line beginning with the
		// user name and a semicolon shows the session was written when the viewer left.
		String log = new String(Files.readAllBytes(Paths.get("user_activity.log")));
		assertTrue(log, Pattern.compile("(?m)^lena;").matcher(log).find());
	}

	@Test
	public void loggedInViewerUsageIsRecorded() throws Exception {
		// Adds a viewer account through the user manager form, so it can log in to camera 1 while
		// the camera pushes.
		TestServer.post("/userManager", "webcamsat:admin", "action=Add&userName=ann&password=pw");
		try (TestServer.Camera cam = new TestServer.Camera(TestServer.jpeg(320, 240, Color.GREEN))) {
			String viewer = TestServer.post("/login", null, "userName=ann&password=pw&camera=1");
			// The login page hands the session id to the browser as a hidden sessionID field, and
			// the regex captures its hex value.
			String id = ArchiveTest.find(viewer, "name='sessionID' value='([0-9a-f]+)'");
			watch("?sessionID=" + id);
		}
		// Polls up to 30 times at 500 ms, about 15 s, for a usage row starting with 1 and 1, since
		// the row may appear some time after the viewer leaves.
		for (int i = 0; i < 30 && !TestServer.admin("/viewUsage").contains("<td>1</td><td>1</td>"); i++)
			Thread.sleep(500);
		assertTrue(TestServer.admin("/viewUsage").contains("<td>1</td><td>1</td>"));
	}
}
