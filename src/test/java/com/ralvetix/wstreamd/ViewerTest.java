package com.ralvetix.wstreamd;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
		assertTrue(TestServer.get("/streamStatus?id=1.jpeg").contains("<message data=\"3\" />"));

		assertTrue(TestServer.get("/cgi-bin/srv.cgi").contains("No button pressed"));
		assertFalse(TestServer.get("/streamStatus?id=1.jpeg").contains("<message"));
	}
}
