package com.ralvetix.wstreamd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** Recording, archives and their playback. */
public class ArchiveTest {
	static String recording;

	@BeforeClass
	public static void record() throws Exception {
		TestServer.start();
		try (TestServer.Camera cam = new TestServer.Camera(TestServer.jpeg(320, 240, Color.BLUE))) {
			String control = TestServer.get("/archiveControl?action=start&cameraID=1");
			String archive = find(control, "archiveID=(\\d+)");
			Thread.sleep(2500);
			String list = TestServer.get("/archiveControl?action=stop&cameraID=1&archiveID=" + archive);
			recording = find(list, "archiveDownload\\?id=(\\d+)");
		}
	}

	static String find(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(text, m.find());
		return m.group(1);
	}

	@Test
	public void recordingDownloadsAsMotionJpegAvi() throws Exception {
		byte[] reply = TestServer.request("GET", "/archiveDownload?id=" + recording + "&localFile=rec.avi", null, null);
		assertTrue(new String(reply).contains("Content-Disposition: attachment; filename=\"rec.avi\""));
		ByteBuffer avi = ByteBuffer.wrap(TestServer.body(reply)).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(avi.array(), 0, 4));
		assertEquals("AVI ", new String(avi.array(), 8, 4));
		assertEquals("MJPG", new String(avi.array(), 112, 4));
		assertEquals(320, avi.getInt(64));
		assertEquals(240, avi.getInt(68));
		assertEquals("movi", new String(avi.array(), 244, 4));
		assertEquals("00dc", new String(avi.array(), 248, 4));
	}

	@Test
	public void firstPlaybackRequestStreamsFrames() throws Exception {
		try (Socket s = new Socket("127.0.0.1", TestServer.port)) {
			s.setSoTimeout(5000);
			s.getOutputStream().write(("GET /archive?id=" + recording + "&sessionID=first HTTP/1.0\r\n\r\n").getBytes());
			InputStream in = s.getInputStream();
			String played = new String(in.readNBytes(3000), "ISO-8859-1");
			assertTrue(played.startsWith("HTTP/1.0 200 OK"));
			assertTrue(played.contains("\u00ff\u00d8"));
		}
	}
}
