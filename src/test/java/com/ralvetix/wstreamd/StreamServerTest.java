package com.ralvetix.wstreamd;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StreamServerTest {
	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	@Test
	public void adminIndexNeedsTheAdminLogin() throws Exception {
		assertTrue(TestServer.get("/admin").startsWith("HTTP/1.1 401"));
		String page = TestServer.admin("/admin");
		assertTrue(page.startsWith("HTTP/1.1 200"));
		assertTrue(page.contains("Webcamsat Administration Tools"));
	}
}
