package com.ralvetix.wstreamd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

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
	public void sessionCreatedForANamedUserReachesTheActivityLog() throws Exception {
		assertTrue(TestServer.get("/createSession?user=lena&camera=1").startsWith("HTTP/1.1 401"));
		assertTrue(TestServer.admin("/createSession?user=lena&camera=9").contains("Failure"));
		String id = new String(TestServer.body(TestServer.request("GET", "/createSession?user=lena&camera=1", "webcamsat:admin", null))).trim();
		assertTrue(id, id.matches("[0-9a-f]{20}"));

		try (TestServer.Camera cam = new TestServer.Camera(TestServer.jpeg(320, 240, Color.RED))) {
			watch("?sessionID=" + id);
		}
		String log = new String(Files.readAllBytes(Paths.get("user_activity.log")));
		assertTrue(log, log.startsWith("lena;"));
	}
}
