/*
 * Starts a server, records two clips of camera 1 through the archive control page, then checks
 * their AVI download, the archive admin pages, playback with pause and play, and a reschedule on
 * the controller. record runs a TestServer.Camera pushing one blue JPEG while recordPushed sends
 * the start and stop requests with a session from the admin-only createSession page. The two
 * recordings are made once and shared, and a test that deletes one records its own.
 */
package com.ralvetix.wstreamd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralvetix.wstreamd.db.ArchiveDAO;
import com.ralvetix.wstreamd.db.ArchiveSchedule;

import java.awt.Color;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** Recording, archives and their playback. */
public class ArchiveTest {
	/**
	 * Ids of a 2.5 s and a 0.8 s recording of camera 1, made once in startServer.
	 */
	static String recording, shortRecording;

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
		recording = record(2500);
		shortRecording = record(800);
	}

	/** Records camera 1 for the given time through the archive control page, gives the recording's id. */
	static String record(int millis) throws Exception {
		// try-with-resources closes the camera once recordPushed returns, which ends its pushing.
		try (TestServer.Camera cam = new TestServer.Camera(TestServer.jpeg(320, 240, Color.BLUE))) {
			return recordPushed(millis);
		}
	}

	/** Records camera 1, which a camera client pushes meanwhile. */
	static String recordPushed(int millis) throws Exception {
		assertTrue(TestServer.get("/archiveControl?cameraID=1").contains("Record Stream"));
		// recording needs a session, also for a public camera
		assertTrue(TestServer.get("/archiveControl?action=start&cameraID=1").contains("Your session has expired"));
		// createSession answers an admin with the session id on one line; trim drops the line end
		// before it goes into the query.
		String session = "&sessionID=" + new String(TestServer.body(TestServer.request("GET", "/createSession?user=rec&camera=1", StreamServerTest.ADMIN, null))).trim();
		String control = TestServer.get("/archiveControl?action=start&cameraID=1" + session);
		assertTrue(control.contains("Saving Stream..."));
		// The id in the start reply is the one the stop requests name.
		String archive = find(control, "archiveID=(\\d+)");
		Thread.sleep(millis);
		// A stop without a session is refused as well, so the recording runs on until the next
		// request.
		assertTrue(TestServer.get("/archiveControl?action=stop&cameraID=1&archiveID=" + archive).contains("Your session has expired"));
		String list = TestServer.get("/archiveControl?action=stop&cameraID=1&archiveID=" + archive + session);
		// The stop reply lists download links, and the loop keeps the last match, which becomes
		// the returned id.
		Matcher ids = Pattern.compile("archiveDownload\\?id=(\\d+)").matcher(list);
		String id = null;
		while (ids.find())
			id = ids.group(1);
		// The list action needs no session, and its link names the local file after the camera's
		// id and name.
		assertTrue(TestServer.get("/archiveControl?action=list&cameraID=1").contains("archiveDownload?id=" + id + "&localFile=1+-+SRV-1+-+"));
		return id;
	}

	/**
	 * Returns the first group of the first match of regex in text, and fails with text as the
	 * message when there is none.
	 */
	static String find(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(text, m.find());
		return m.group(1);
	}

	@Test
	public void recordingDownloadsAsMotionJpegAvi() throws Exception {
		// Fetched without credentials; localFile sets the name in the attachment header.
		byte[] reply = TestServer.request("GET", "/archiveDownload?id=" + recording + "&localFile=rec.avi", null, null);
		assertTrue(new String(reply).contains("Content-Disposition: attachment; filename=\"rec.avi\""));
		// AVI integers are little-endian, so the order must be set before getInt.
		ByteBuffer avi = ByteBuffer.wrap(TestServer.body(reply)).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(avi.array(), 0, 4));
		assertEquals("AVI ", new String(avi.array(), 8, 4));
		// Fixed byte offsets tie these checks to the header layout the server writes: the MJPG
		// codec, a 320x240 size matching the camera's JPEG, and a movi list whose first chunk is
		// an 00dc frame.
		assertEquals("MJPG", new String(avi.array(), 112, 4));
		assertEquals(320, avi.getInt(64));
		assertEquals(240, avi.getInt(68));
		assertEquals("movi", new String(avi.array(), 244, 4));
		assertEquals("00dc", new String(avi.array(), 248, 4));
	}

	@Test
	public void archivesAdminListsFiltersViewsAndDeletes() throws Exception {
		// A fresh recording, so the delete below leaves the shared ones to the other tests.
		String doomed = record(500);
		String list = TestServer.admin("/archives");
		assertTrue(list.contains("archives?action=view&id=" + recording));
		assertTrue(list.contains("archives?action=view&id=" + doomed));
		// The recordings were made just now, so a filter on a past year leaves them out.
		assertFalse(TestServer.admin("/archives?year=2004").contains("archives?action=view&id=" + recording));
		assertTrue(TestServer.admin("/archives?action=view&id=" + recording).contains("archive?id=" + recording + "&amp;sessionID="));
		// the archive control page views an archive of the camera it was asked for only
		assertTrue(TestServer.get("/archiveControl?action=view&cameraID=1&id=" + recording).contains("archive?id=" + recording + "&sessionID="));
		assertTrue(TestServer.get("/archiveControl?action=view&cameraID=2&id=" + recording).contains("Archive not found"));
		// An unknown archive id leads back to the camera's control page.
		assertTrue(TestServer.get("/archiveControl?action=view&cameraID=1&id=999").contains("archiveControl?cameraID=1&sessionID="));

		// The file name is read before the delete, while the metadata still exists.
		String file = ArchiveDAO.getInstance().getArchiveMetadata(Integer.parseInt(doomed)).getFileName();
		assertTrue(TestServer.post("/archives", StreamServerTest.ADMIN, "action=delete&id=" + doomed).contains("Deleted Archive"));
		assertFalse(new File(file).exists());
		assertFalse(TestServer.admin("/archives").contains("archives?action=view&id=" + doomed));
	}

	@Test
	public void playbackPausesAndPlaysOnControl() throws Exception {
		// Session id ctl names this playback in the control requests below.
		try (Socket s = new Socket("127.0.0.1", TestServer.port)) {
			s.getOutputStream().write(("GET /archive?id=" + recording + "&sessionID=ctl HTTP/1.0\r\n\r\n").getBytes());
			InputStream in = s.getInputStream();
			// The first 3000 bytes prove that playback is running before the pause.
			in.readNBytes(3000);
			// Action c with d=0 pauses session ctl, answered with 204 and no body.
			assertTrue(TestServer.get("/archiveControl?action=c&s=ctl&d=0").startsWith("HTTP/1.1 204"));
			s.setSoTimeout(1000);
			// Drains what was sent before the pause took effect; the second drain after 300 ms
			// catches frames still in flight.
			in.readNBytes(in.available());
			Thread.sleep(300);
			in.readNBytes(in.available());
			try {
				// With the 1 s timeout, a timeout here shows that nothing more arrives while
				// paused.
				in.read();
				fail("paused playback went on");
			} catch (SocketTimeoutException e) {
			}
			// d=1 resumes, and 3000 more bytes must then arrive before the timeout.
			TestServer.get("/archiveControl?action=c&s=ctl&d=1");
			assertEquals(3000, in.readNBytes(3000).length);
		}
	}

	@Test
	public void firstPlaybackRequestStreamsFrames() throws Exception {
		// A long and a short recording, each with its own session id.
		for (String id : new String[] { recording, shortRecording }) {
			try (Socket s = new Socket("127.0.0.1", TestServer.port)) {
				s.setSoTimeout(5000);
				s.getOutputStream().write(("GET /archive?id=" + id + "&sessionID=first" + id + " HTTP/1.0\r\n\r\n").getBytes());
				String played = new String(s.getInputStream().readNBytes(3000), "ISO-8859-1");
				assertTrue(played.startsWith("HTTP/1.0 200 OK"));
				// ff d8 is the JPEG start-of-image marker, so a frame follows the headers within
				// the first 3000 bytes.
				assertTrue(played.contains("\u00ff\u00d8"));
			}
		}
	}

	@Test
	public void playbackSendsEachFrameWhateverTheSizeOfTheOneBefore() throws Exception {
		// The frames alternate between 640x480 and 80x60, so each one is larger or smaller than
		// the one before.
		byte[] big = TestServer.svf('J', TestServer.jpeg(640, 480, Color.GREEN)), small = TestServer.svf('J', TestServer.jpeg(80, 60, Color.GREEN));
		String id;
		try (Socket cam = new Socket("127.0.0.1", TestServer.port)) {
			OutputStream out = cam.getOutputStream();
			// The SOURCE request makes this socket the camera client for 1.jpeg; the thread then
			// writes 30 frames, one every 100 ms, about 3 s in all.
			out.write("SOURCE /1.jpeg HTTP/1.0\r\n\r\n".getBytes());
			Thread pushing = new Thread(() -> {
				try {
					for (int i = 0; i < 30; i++) {
						out.write(i % 2 == 0 ? big : small);
						Thread.sleep(100);
					}
				} catch (Exception e) {
				}
			});
			pushing.start();
			// Frames flow for 300 ms before recording starts, so both sizes reach the archive.
			Thread.sleep(300);
			// Records 1.5 s while the push goes on; join waits for all 30 frames before the camera
			// socket is closed.
			id = recordPushed(1500);
			pushing.join();
		}
		try (Socket s = new Socket("127.0.0.1", TestServer.port)) {
			s.setSoTimeout(10000);
			s.getOutputStream().write(("GET /archive?id=" + id + "&sessionID=sizes HTTP/1.0\r\n\r\n").getBytes());
			String played = new String(s.getInputStream().readNBytes(30000), "ISO-8859-1");
			// each frame's end marker is followed by at most its padding, then the next frame
			for (int end = played.indexOf("\u00ff\u00d9"); end != -1 && played.indexOf("\u00ff\u00d8", end) != -1; end = played.indexOf("\u00ff\u00d9", end + 2))
				assertTrue(played.indexOf("\u00ff\u00d8", end) - end <= 5);
		}
	}

	@Test
	public void activeArchiveStopsAtItsLastChangedStopTime() throws Exception {
		ArchiveController controller = ArchiveController.getInstance();
		try (TestServer.Camera cam = new TestServer.Camera(TestServer.jpeg(320, 240, Color.BLUE))) {
			// Drives the controller directly rather than through the pages; true means the archive
			// started.
			assertTrue(controller.startArchive(1, 0, ""));
			int id = controller.getArchiveID(1);
			ArchiveSchedule started = ArchiveDAO.getInstance().getArchiveSchedule(id);
			// Both new schedules keep the original start and change only the stop time.
			long start = started.getStart().getTime(), now = System.currentTimeMillis();
			ArchiveSchedule soon = new ArchiveSchedule(id, 1, start, now + 1000, 0, "");
			// The stop moves first to 1 s ahead and then to 60 s ahead; after 2 s the archive must
			// still be active, so the later change is the one in force.
			controller.rescheduleArchive(started, soon);
			controller.rescheduleArchive(soon, new ArchiveSchedule(id, 1, start, now + 60000, 0, ""));
			Thread.sleep(2000);
			assertEquals(id, controller.getArchiveID(1));
			// Stopped by hand, since its stop time is a minute away.
			controller.stopArchive(id);
		}
	}
}
