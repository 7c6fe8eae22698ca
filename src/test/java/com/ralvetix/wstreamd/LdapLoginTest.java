/*
 * Starts an in-memory LDAP directory holding user dana, whose password is stored as a {SHA}
 * digest, and a group viewers with dana as member, then starts the server pointed at it with
 * camera 1 open to that group. The one test posts logins and checks that only the real password
 * opens camera 1's viewer. The directory is shut down after the class.
 */
package com.ralvetix.wstreamd;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvetix.wstreamd.db.GroupDAO;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.net.URLEncoder;
import java.security.MessageDigest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Viewer logins through an LDAP directory, here an in-memory one on 127.0.0.1. */
public class LdapLoginTest {
	static InMemoryDirectoryServer directory;

	@BeforeClass
	public static void startServers() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// Port 0 lets the system pick a free port, read back with getListenPort when the server is
		// configured.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		directory = new InMemoryDirectoryServer(config);
		directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		// A {SHA} value is the Base64 of the password's raw SHA-1 digest.
		String sha = Base64.getString(Base64.encode(MessageDigest.getInstance("SHA").digest("secret".getBytes())));
		directory.add("dn: uid=dana,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: dana", "cn: Dana", "sn: Dana",
				"userPassword: {SHA}" + sha);
		directory.add("dn: cn=viewers,dc=example,dc=com", "objectClass: groupOfUniqueNames", "cn: viewers",
				"uniqueMember: uid=dana,dc=example,dc=com");
		directory.startListening();
		// Camera 1's group is set between prepare and startPrepared, so the server starts with it
		// in place.
		TestServer.prepare("ldapProviderUrl=ldap://127.0.0.1:" + directory.getListenPort(), "ldapSearchBase=dc=example,dc=com");
		// camera 1 is open to the members of one group of the directory
		GroupDAO.getInstance().setGroups(1, "cn=viewers");
		TestServer.startPrepared();
	}

	@AfterClass
	public static void stopDirectory() {
		directory.shutDown(true);
	}

	@Test
	public void userOfTheDirectoryGetsTheViewer() throws Exception {
		String failed = "Authentication Failed";
		assertTrue(TestServer.post("/login", null, "userName=dana&password=wrong&camera=1").contains(failed));
		// the stored hash is no password
		String sha = Base64.getString(Base64.encode(MessageDigest.getInstance("SHA").digest("secret".getBytes())));
		// URL-encoded because the braces, plus signs and slashes of the value would otherwise be
		// altered in a form body.
		assertTrue(TestServer.post("/login", null, "userName=dana&password=" + URLEncoder.encode("{SHA}" + sha, "UTF-8") + "&camera=1").contains(failed));
		String viewer = TestServer.post("/login", null, "userName=dana&password=secret&camera=1");
		assertFalse(viewer.contains(failed));
		// The viewer page shows camera 1's name.
		assertTrue(viewer.contains("<b>SRV-1</b>"));
	}
}
