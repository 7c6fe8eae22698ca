package com.ralvetix.wstreamd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

/** allowedHosts, maxConnections, idle connections and the admin users of an htpasswd file. */
public class AccessTest {
	@BeforeClass
	public static void startServer() throws Exception {
		// The single line is the name, a colon and a crypt(3) hash of the password with a
		// two-character salt, which selects traditional DES; it is written before the server
		// starts.
		Files.write(Paths.get("htpasswd"), ("ann:" + Crypt.crypt("xy", "annspw") + "\n").getBytes());
		TestServer.start("allowedHosts=127.0.0.2", "maxConnections=2", "htpasswdFile=htpasswd");
	}

	/** A connection from the given loopback address, sending nothing yet. */
	static Socket connect(String from) throws Exception {
		// Binding the local end to from makes the server see that address as the client.
		Socket s = new Socket(InetAddress.getByName("127.0.0.1"), TestServer.port, InetAddress.getByName(from), 0);
		// The 25 s timeout outlasts the 10 s idle closing checked below, so that read sees end of
		// stream rather than a timeout.
		s.setSoTimeout(25000);
		return s;
	}

	/** The admin page's reply, "" where the server closed the connection unanswered. */
	static String admin(String from, String user) throws Exception {
		try (Socket s = connect(from)) {
			s.getOutputStream().write(("GET /admin HTTP/1.0\r\nAuthorization: Basic " + Base64.encode(user) + "\r\n\r\n").getBytes());
			return new String(TestServer.readAll(s.getInputStream()));
		} catch (SocketException e) {
			// A refused host may have its connection reset, which shows up here as an exception
			// rather than as an empty read.
			return "";
		}
	}

	@Test
	public void onlyAllowedHostsUpToMaxConnectionsAndIdleOnesAreClosed() throws Exception {
		assertEquals("", admin("127.0.0.1", "ann:annspw"));
		assertTrue(admin("127.0.0.2", "ann:annspw").startsWith("HTTP/1.1 200"));

		// These two silent connections fill maxConnections=2, so the next admin request is
		// dropped.
		try (Socket idle1 = connect("127.0.0.2"); Socket idle2 = connect("127.0.0.2")) {
			Thread.sleep(200);
			assertEquals("", admin("127.0.0.2", "ann:annspw"));
			// the vulture closes connections idle for 10 s
			assertEquals(-1, idle1.getInputStream().read());
			// idle1 is closed by now, which frees a slot, so this request is answered.
			assertTrue(admin("127.0.0.2", "ann:annspw").startsWith("HTTP/1.1 200"));
		}
	}

	@Test
	public void htpasswdUsersReplaceTheDefaultAdmin() throws Exception {
		assertTrue(admin("127.0.0.2", "ann:wrong").startsWith("HTTP/1.1 401"));
		// Once an htpasswd file is set, the default admin login is refused.
		assertTrue(admin("127.0.0.2", "webcamsat:admin").startsWith("HTTP/1.1 401"));
		assertTrue(admin("127.0.0.2", "ann:annspw").startsWith("HTTP/1.1 200"));
	}
}
