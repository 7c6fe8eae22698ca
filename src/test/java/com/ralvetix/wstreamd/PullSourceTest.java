/*
 * Acts as an IP camera with a thread that serves a multipart MJPEG stream on a free loopback port,
 * sets camera 1's pull URL to it before the server starts, and checks that 1.jpeg returns the
 * served JPEG exactly. It also checks that the stats page pauses and resumes the pull and that a
 * changed URL takes effect, using a second stream that packs two images into each write.
 */
package com.ralvetix.wstreamd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.ralvetix.wstreamd.clients.WCSPullSource;
import com.ralvetix.wstreamd.db.Camera;
import com.ralvetix.wstreamd.db.CameraDAO;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Camera 1 pulled from an IP camera, here a small HTTP server on 127.0.0.1 serving JPEGs. */
public class PullSourceTest {
	static byte[] jpeg;

	@BeforeClass
	public static void startServers() throws Exception {
		jpeg = TestServer.jpeg(640, 480, Color.MAGENTA);
		// Port 0 picks a free port, which goes into the pull URL below.
		ServerSocket ipCamera = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Thread serve = new Thread(() -> {
			// Accepts one connection after another for the whole run; each is fed frames until a
			// write fails, then the next is awaited.
			while (true) {
				try (Socket s = ipCamera.accept()) {
					OutputStream out = s.getOutputStream();
					out.write("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n\r\n".getBytes());
					while (true) {
						out.write("--frame\r\nContent-Type: image/jpeg\r\n\r\n".getBytes());
						// in pieces, so that markers and images fall across reads
						for (int i = 0; i < jpeg.length; i += 1000) {
							out.write(jpeg, i, Math.min(1000, jpeg.length - i));
							out.flush();
							Thread.sleep(5);
						}
						out.write("\r\n".getBytes());
						Thread.sleep(100);
					}
				} catch (Exception e) {
				}
			}
		});
		// A daemon thread, so the endless loop does not keep the JVM alive after the tests.
		serve.setDaemon(true);
		serve.start();

		TestServer.prepare();
		// an administrator sets camera 1's pull URL in the database
		Camera cam = CameraDAO.getInstance().getCamera(1);
		cam.pullURL = "http://127.0.0.1:" + ipCamera.getLocalPort() + "/video.mjpg";
		CameraDAO.getInstance().replaceCamera(cam, cam);
		TestServer.startPrepared();
	}

	@Test
	public void pulledWhileWatchedAndPausedFromStats() throws Exception {
		// The first request starts the pull, and the frame equals the served bytes, so no header
		// or boundary text got into it.
		assertArrayEquals(jpeg, TestServer.body(TestServer.request("GET", "/1.jpeg?frames=1", null, null)));
		// The stats page lists 1.jpeg as a pull source.
		assertTrue(TestServer.admin("/stats").contains("<td>1.jpeg</td><td>Pull</td>"));
		assertTrue(TestServer.admin("/log?view=server").contains("Connected: http://127.0.0.1:"));

		assertTrue(TestServer.admin("/stats?stream=1.jpeg&stat=pause").contains("stat=resume\">Resume"));
		// While paused, the stream answers 404.
		assertTrue(TestServer.get("/1.jpeg?frames=1").startsWith("HTTP/1.0 404"));
		assertTrue(TestServer.admin("/stats?stream=1.jpeg&stat=resume").contains("stat=pause\">Pause"));
		assertArrayEquals(jpeg, TestServer.body(TestServer.request("GET", "/1.jpeg?frames=1", null, null)));

		// a camera whose images arrive two in one read, after the pull URL was changed
		byte[] a = TestServer.jpeg(40, 30, Color.RED), b = TestServer.jpeg(40, 30, Color.BLUE);
		ServerSocket ipCamera = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Thread serve = new Thread(() -> {
			try (Socket s = ipCamera.accept()) {
				OutputStream out = s.getOutputStream();
				out.write("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n\r\n".getBytes());
				// Each write holds two whole parts, red then blue, 100 times at 100 ms intervals.
				for (int i = 0; i < 100; i++) {
					ByteArrayOutputStream two = new ByteArrayOutputStream();
					for (byte[] image : new byte[][] { a, b }) {
						two.write("--frame\r\nContent-Type: image/jpeg\r\n\r\n".getBytes());
						two.write(image);
						two.write("\r\n".getBytes());
					}
					out.write(two.toByteArray());
					Thread.sleep(100);
				}
			} catch (Exception e) {
			}
		});
		serve.setDaemon(true);
		serve.start();
		((WCSPullSource)StreamServer.getSources().get("1.jpeg")).updateURL("http://127.0.0.1:" + ipCamera.getLocalPort() + "/video.mjpg");
		for (int i = 0; i < 3; i++) {
			byte[] image = TestServer.body(TestServer.request("GET", "/1.jpeg?frames=1", null, null));
			// Each image must equal one of the two whole images, so two parts in one read were
			// split at their boundary.
			assertTrue(Arrays.equals(a, image) || Arrays.equals(b, image));
		}
	}
}
