/*
 * Starts the streaming server in-process and drives it only through sockets, as a browser, an
 * admin or a pushing camera would. Tests call start, or prepare and then startPrepared, once per
 * class. prepare resets the database and activity log and writes the settings; startPrepared runs
 * StreamServer.main on a free port and blocks until the server answers. The chosen port is kept in
 * the static port field, which every helper and Camera connects to. request and its wrappers send
 * one HTTP/1.0 request and read until the server closes, while jpeg and svf build the bytes a
 * camera pushes.
 */
package com.ralvetix.wstreamd;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import javax.imageio.ImageIO;

/**
 * Runs the server as StreamServer.main does, in the working folder that the build prepares
 * (target/test-run), and talks to it over sockets as a browser or a camera client would.
 */
public class TestServer {
	public static int port;

	/** Fresh database and user activity log, the repo's settings plus the given setting lines. */
	public static void prepare(String... settings) throws IOException {
		// Deletes every file in the working folder whose name starts with cameras.db, plus the
		// activity log; all other files stay.
		for (File f : new File(".").listFiles())
			if (f.getName().startsWith("cameras.db") || f.getName().equals("user_activity.log"))
				f.delete();
		Path props = Paths.get("wstreamd.properties");
		Files.copy(Paths.get(System.getProperty("basedir"), "wstreamd.properties"), props, StandardCopyOption.REPLACE_EXISTING);
		// Appends each setting on its own line; the leading newline keeps the first setting off
		// the last line of the copied file, and with no settings only two newlines are added.
		Files.write(props, ("\n" + String.join("\n", settings) + "\n").getBytes(), StandardOpenOption.APPEND);
	}

	public static void start(String... settings) throws Exception {
		prepare(settings);
		startPrepared();
	}

	public static void startPrepared() throws Exception {
		// Port 0 makes the system pick a free port; the probe socket closes again before the
		// server binds the same number.
		port = freePort();
		Thread main = new Thread(() -> StreamServer.main(new String[] { "" + port }));
		// Daemon so the running server does not keep the JVM alive after the tests finish.
		main.setDaemon(true);
		main.start();
		waitForPort(port);
	}

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Waits until the port answers a request. */
	public static void waitForPort(int pPort) throws InterruptedException {
		// Makes 150 tries 100 ms apart, about 15 s; a refused connection throws IOException and
		// waits, while a complete reply to the stylesheet request means the server is serving.
		for (int i = 0; i < 150; i++) {
			try (Socket s = new Socket("127.0.0.1", pPort)) {
				s.getOutputStream().write("GET /wcs_style.css HTTP/1.0\r\n\r\n".getBytes());
				readAll(s.getInputStream());
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("server did not start on " + pPort);
	}

	public static String get(String path) throws IOException {
		return new String(request("GET", path, null, null));
	}

	public static String admin(String path) throws IOException {
		return new String(request("GET", path, "webcamsat:admin", null));
	}

	public static String post(String path, String auth, String body) throws IOException {
		return new String(request("POST", path, auth, body));
	}

	/** The whole reply, status line and headers included, read until the server closes. */
	public static byte[] request(String method, String path, String auth, String body) throws IOException {
		try (Socket s = new Socket("127.0.0.1", port)) {
			// HTTP/1.0 makes the server close after its reply, which is what ends readAll; the 20
			// s read timeout keeps a silent server from hanging the test.
			s.setSoTimeout(20000);
			String req = method + " " + path + " HTTP/1.0\r\n";
			if (auth != null)
				req += "Authorization: Basic " + Base64.encode(auth) + "\r\n";
			if (body != null)
				req += "Content-Length: " + body.length() + "\r\n";
			s.getOutputStream().write((req + "\r\n" + (body == null ? "" : body)).getBytes());
			return readAll(s.getInputStream());
		}
	}

	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	/** The body of a reply, after the first blank line. */
	public static byte[] body(byte[] reply) {
		String s = new String(reply, java.nio.charset.StandardCharsets.ISO_8859_1);
		int crlf = s.indexOf("\r\n\r\n"), lf = s.indexOf("\n\n");
		// Starts after whichever blank line comes first, CRLF or bare LF: for "HTTP/1.0 200
		// OK\r\n\r\nXY" only the CRLF form is found, at index 15, so the body starts at 19 and is
		// XY.
		int start = (lf != -1 && (crlf == -1 || lf < crlf)) ? lf + 2 : crlf + 4;
		return java.util.Arrays.copyOfRange(reply, start, reply.length);
	}

	public static byte[] jpeg(int w, int h, Color c) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(c);
		g.fillRect(0, 0, w, h);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpeg", out);
		return out.toByteArray();
	}

	public static byte[] svf(char type, byte[] jpeg) {
		// Frame layout: S, V, F, the type letter, then twelve zero bytes, then the JPEG from
		// offset 16; a 1000-byte JPEG makes a 1016-byte frame.
		byte[] frame = new byte[16 + jpeg.length];
		frame[0] = 'S';
		frame[1] = 'V';
		frame[2] = 'F';
		frame[3] = (byte)type;
		System.arraycopy(jpeg, 0, frame, 16, jpeg.length);
		return frame;
	}

	/** A camera client pushing SVF frames of one JPEG to /1.jpeg every 100 ms until closed. */
	public static class Camera extends Thread implements AutoCloseable {
		private final Socket socket;
		private final byte[] frame;
		private volatile boolean running = true;

		public Camera(byte[] jpeg) throws Exception {
			frame = svf('J', jpeg);
			socket = new Socket("127.0.0.1", port);
			socket.getOutputStream().write("SOURCE /1.jpeg HTTP/1.0\r\n\r\n".getBytes());
			setDaemon(true);
			start();
			// The pause lets the server register the source before the test asks for frames.
			Thread.sleep(300);
		}

		public void run() {
			try {
				OutputStream out = socket.getOutputStream();
				// Any write failure, such as the server closing the socket, ends the loop through
				// the catch below and so ends the thread.
				while (running) {
					out.write(frame);
					out.flush();
					Thread.sleep(100);
				}
			} catch (Exception e) {
			}
		}

		public void close() throws Exception {
			running = false;
			// Waiting for the thread first means no write overlaps the closing of the socket; the
			// loop stops within one 100 ms pause.
			join();
			socket.close();
			// Gives the server time to see the source gone before the next test pushes or watches.
			Thread.sleep(300);
		}
	}
}
