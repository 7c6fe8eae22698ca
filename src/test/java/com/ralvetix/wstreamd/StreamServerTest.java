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

	@Test
	public void staticFilesUnderTheDocumentRootOnly() throws Exception {
		String css = TestServer.get("/wcs_style.css");
		assertTrue(css.startsWith("HTTP/1.0 200 OK"));
		assertTrue(css.contains("Content-type: text/css"));
		assertTrue(TestServer.get("/images/ul.gif").contains("Content-type: image/gif"));

		String missing = TestServer.get("/nothing.html");
		assertTrue(missing.startsWith("HTTP/1.0 404"));
		assertTrue(missing.contains("HTTP Error 404"));
		assertTrue(TestServer.get("/../wstreamd.properties").startsWith("HTTP/1.0 404"));
	}

	@Test
	public void logAnswersWhileTheServerLogs() throws Exception {
		Thread logger = new Thread(() -> {
			for (int i = 0; i < 200000; i++)
				Log.write(Log.DEBUG, "message " + i);
		});
		logger.start();
		while (logger.isAlive())
			assertTrue(TestServer.admin("/log?view=server&lines=1000").contains("</textarea>"));
	}
}
