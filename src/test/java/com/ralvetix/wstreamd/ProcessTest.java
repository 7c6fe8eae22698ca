/*
 * Runs the server as a separate JVM in a new temporary folder, first without and then with a copy
 * of the project's settings file, and checks the admin login, a shutdown from the admin page, its
 * console output and the database script left behind.
 */
package com.ralvetix.wstreamd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** The server as a process of its own: start in an empty folder, shut down from the admin page. */
public class ProcessTest {
	static Process start(File dir) throws Exception {
		// The port is stored in TestServer.port so the TestServer helpers talk to this process.
		TestServer.port = TestServer.freePort();
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"com.ralvetix.wstreamd.StreamServer", "" + TestServer.port).directory(dir).redirectErrorStream(true).start();
		// Waits until the server listens, so the first request does not come before it.
		TestServer.waitForPort(TestServer.port);
		return server;
	}

	@Test
	public void startsCreatesItsDatabaseAndShutsDownFromTheAdminPage() throws Exception {
		File dir = Files.createTempDirectory("wstreamd").toFile();
		// without its settings file the server has no admin login
		Process bare = start(dir);
		assertTrue(TestServer.admin("/admin").startsWith("HTTP/1.1 401"));
		bare.destroy();
		// destroy returns at once; waitFor ensures the first process has ended before the second
		// one starts on the same folder.
		bare.waitFor();

		// basedir is a system property expected from the build; the copied file gives the server
		// its admin login.
		Files.copy(Paths.get(System.getProperty("basedir"), "wstreamd.properties"), new File(dir, "wstreamd.properties").toPath());
		Process server = start(dir);

		TestServer.admin("/admin?command=shutdown");
		// readAll reads to end of stream, which comes when the process exits.
		String out = new String(TestServer.readAll(server.getInputStream()));
		assertEquals(255, server.waitFor());
		assertTrue(out.contains("WebcamSat(tm) Version 3.1"));
		assertTrue(out.contains("Webcamsat starting on port " + TestServer.port));
		assertTrue(out.contains("Closing HSQL database..."));

		// The database is written to the working folder, so its script shows the tables and
		// default rows created there.
		String db = new String(Files.readAllBytes(new File(dir, "cameras.db.script").toPath()));
		assertTrue(db.contains("CREATE MEMORY TABLE WCS_ARCHIVE_METADATA"));
		assertTrue(db.contains("INSERT INTO WCS_USER VALUES(0,'All','')"));
		assertTrue(db.contains("INSERT INTO WCS_CAMERA VALUES(1,'SRV-1'"));
	}
}
