/*
 * Sends a file-like input stream as an HTTP/1.0 response while acting as a connection state. The
 * constructor writes the status line and headers into a 16 KB buffer. Each write call pushes
 * buffered bytes without blocking and refills the buffer from the input only once it has been
 * fully sent. At end of input, a keep-alive request has its connection recycled and moved to the
 * closed state; otherwise an exception ends the exchange.
 */
package com.ralvetix.wstreamd.servlets;

import com.ralvetix.wstreamd.clients.WCSClientClosed;
import com.ralvetix.wstreamd.clients.WCSConnection;
import com.ralvetix.wstreamd.clients.WCSState;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SocketChannel;

public class StaticFileHandler extends WCSState {

  private WCSConnection conn = null;
  private ReadableByteChannel fc = null;
  private ByteBuffer buf = null;

  public StaticFileHandler(InputStream f, String extension, int length) {
    this(f, extension, length, null);
  }

  public StaticFileHandler(InputStream f, String extension, int length, String attachment)
  {
    fc = Channels.newChannel(f);
    buf = ByteBuffer.allocate(1024*16);

    // setup content-type
    String contentType = "text/html";
    // Extensions are compared case-insensitively. Any other extension, including null, gets
    // text/html.
    if ("gif".equalsIgnoreCase(extension))
    {
      contentType = "image/gif";
    } else if ("jpg".equalsIgnoreCase(extension)) {
      contentType = "image/jpeg";
    } else if ("jpeg".equalsIgnoreCase(extension)) {
      contentType = "image/jpeg";
    } else if ("jar".equalsIgnoreCase(extension)) {
      contentType = "application/x-java-archive";
    } else if ("css".equalsIgnoreCase(extension)) {
      contentType = "text/css";
    } else if ("avi".equalsIgnoreCase(extension)) {
      contentType = "video/avi";
    }

    // write header
    String hdrContentLen = "";
    // A length of zero or less leaves out Content-Length.
    if (length > 0)
    {
      hdrContentLen = "Content-Length: " + length + "\r\n";
    }
    String contentDisposition = "";
    if (null != attachment && !"".equals(attachment))
    {
        contentDisposition = "Content-Disposition: attachment; filename=\"" + attachment + "\"\r\n";
    }
    // The headers must fit in the 16384-byte buffer. flip then readies them so that the first
    // write sends them before any file data.
    buf.put( ("HTTP/1.0 200 OK\r\n" +
        "Server: Webcamsat\r\n" +
        "Content-type: " + contentType + "\r\n" + hdrContentLen + contentDisposition + "Connection: Keep-Alive\r\n" +
        "\r\n").getBytes());
    buf.flip();
  }

  public boolean write(WCSConnection conn) throws Exception {
    SocketChannel sc = conn.getSocketChannel();
    // The buffer is refilled only once it is empty, so a partial socket write resumes where it
    // stopped.
    if (!buf.hasRemaining()) {
      buf.clear();
      int numBytes= fc.read(buf);
      buf.flip();
      // A negative count means the input is exhausted. A read of zero bytes leaves an empty
      // buffer, so the write below sends nothing and returns false.
      if (numBytes < 0) {
        if ("keep-alive".equalsIgnoreCase(conn.getRequest().getHeader("Connection"))) {
          conn.recycle();
          changeState(conn, WCSClientClosed.getInstance());
          return true;
        }
        throw new Exception("Done");
      }
    }
    // do non-blocking write
    if (sc.write(buf) == 0) {
        // write 0, not performed yet
        return false;
     }
     // True means at least one byte went out on this call.
     return true;
  }
}
