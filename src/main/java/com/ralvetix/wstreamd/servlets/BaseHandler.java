/*
 * Builds a complete HTTP/1.0 response in the constructor and then streams it to a non-blocking
 * channel. The constructor checks the Basic Authorization header against the adminUser and
 * adminPassword parameters of the StreamServer. If the check passes, it calls doGet or doPost,
 * which subclasses override to append HTML, and it prepends a 200 status header. If the check
 * fails, it builds a 401 page instead. write drains the prepared buffer and throws once the buffer
 * is empty.
 */
package com.ralvetix.wstreamd.servlets;

import com.ralvetix.wstreamd.Base64;
import com.ralvetix.wstreamd.HTTPRequest;
import com.ralvetix.wstreamd.Log;
import com.ralvetix.wstreamd.StreamServer;
import com.ralvetix.wstreamd.clients.WCSConnection;
import com.ralvetix.wstreamd.clients.WCSState;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.StringTokenizer;

public class BaseHandler extends WCSState {
    // no access until adminUser and adminPassword are configured
    protected String authString = "";
    protected HTTPRequest req;
    protected StreamServer ss;
    /**
     * Collects the response body, and later the headers, before the text is turned into buf.
     */
    protected StringBuffer out = new StringBuffer(1024);
    /**
     * Holds the finished response bytes; it stays null for the no-arg constructor, so write sends
     * nothing then.
     */
    protected ByteBuffer buf = null;


    //~ Constructors ...........................................................

    public BaseHandler() {
        super();
    }

    public BaseHandler(HTTPRequest req, StreamServer ss,
                       WCSConnection conn) {

        this.req = req;
        this.ss = ss;

        // if Authorization Header is valid...
        if (authorize()) {
                if (req != null && req.getMethod() != null) {
                    if (req.getMethod().equals("POST")) {
                        doPost();
                    } else if (req.getMethod().equals("GET")) {
                        doGet();
                    } else {
                        out("<html><body>Method not implemented</body></html>");
                    }
            }

                // Content-length is taken from the body alone, because out.length() is evaluated
                // before the header is inserted at index 0.
                out.insert(0, "HTTP/1.0 200 OK\r\nServer: Webcamsat" +
                    "\r\n" +
                    "Content-length: " + out.length() + "\r\n" +
                    "Content-type: text/html\r\n" +
                    "\r\n");
            // Encoded with the platform default charset.
            buf = ByteBuffer.wrap(out.toString().getBytes());
        } else {
                out("HTTP/1.0 401 Authorization Required\r\n" +
                        "Server: Webcamsat\r\n" +
                        "WWW-Authenticate: Basic realm=\"Webcamsat\"" +
                        "\r\n" +
                        "Content-type: text/html\r\n" +
                        "\r\n" +
                        "<html><head><title>Authorization Required" +
                        "</title></head>" +
                        "<body><h1>Authorization Required</h1>The server" +
                        " could not verify that you have access to the " +
                        "resource you requested</body></html>");
            buf = ByteBuffer.wrap(out.toString().getBytes());
        }
    }

    //~ Methods ................................................................

    /**
     * The response is prepared up front, so reading is not expected;
     * the connection is switched to write interest.
     */
    public boolean read(WCSConnection ch) throws Exception {
        // Switching to OP_WRITE lets the selector move straight on to write.
        ch.interestOps(SelectionKey.OP_WRITE);
        Log.write(3, "this method should never have been invoked");
        return false;
    }


    /**
     * send a http response
     */
    public boolean write(WCSConnection ch) throws Exception {
        SocketChannel sc = ch.getSocketChannel();
        if (null == buf) {
            return false;
        }

        // A non-blocking write may send only part of the buffer; the remaining bytes go out on the
        // next write call.
        if (buf.remaining() > 0) {
            sc.write(buf);
        }
        // The finished state is signalled by throwing rather than by the return value.
        if (buf.remaining() <= 0) { // We are done. Get rid of me!
            throw new Exception("Operation finished");
        }
        return true;
    }

    protected void out(String s) {
        out.append(s);
    }

    public void doGet() {
        //overide me to implement get operations
            out("<html><body>Method not implemented</body></html>");
    }


    public void doPost() {
        //overide me to implement post operations
            out("<html><body>Method not implemented</body></html>");
    }

    // checks the Basic authorization header against the
    // configured adminUser:adminPassword pair
    protected boolean authorize() {

        String userName = ss.getParam("adminUser");
        String passWord = ss.getParam("adminPassword");

        if (userName != null && passWord != null &&
            !userName.equals("") &&
            !passWord.equals(""))
            authString = userName + ":" + passWord;

        String auth = req.getHeader("authorization");
        if (auth == null || auth.equals(""))
            return false;
        // The first token is taken as the scheme, e.g. "Basic", and skipped; only the second token
        // is checked.
        StringTokenizer st = new StringTokenizer(auth, " ");
        if (st.hasMoreTokens()) {
            st.nextToken();
            if (st.hasMoreTokens()) {
                String encodedAuthString = st.nextToken();
                // The credential token is accepted if it equals user:password as sent or after
                // Base64 decoding; any other header shape returns false.
                if (encodedAuthString.equals(authString) ||
                    authString.equals(Base64.decode(encodedAuthString)))
                    return true;
            } else
                return false;
        } else
            return false;
        return false;
    }

}
