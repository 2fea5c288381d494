/*
 * Registers HttpRequestProcessor handlers against URL paths and serves them through a small
 * HTTP/1.x server. Each registration stores the normalised path in a shared map and starts one
 * listening thread per port the first time that port is used. Each accepted socket gets its own
 * thread, which reads the request line and headers, looks up the handler by path and writes the
 * response. The path map and the port table each have their own lock object, because registration
 * threads and connection threads use them at the same time. A handler either takes the whole body
 * as bytes and returns a reply, or receives the raw streams after a 200 header carrying its
 * declared length.
 */
package com.syrorio.nodelink.http;

import com.syrorio.nodelink.InfiniteLoop;
import com.syrorio.nodelink.Robustness;
import com.syrorio.nodelink.http.extend.HttpRequestProcessor;
import com.syrorio.nodelink.http.extend.HttpServerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;

public class DefaultHttpServerFactory implements HttpServerFactory {
    /**
     * Guards map: registration threads write to it and connection threads read from it.
     */
    Object map_LOCK = new Object();
    /**
     * Keys are normalised paths such as "/api/", and values are the registered processors;
     * registering the same path again replaces the earlier processor.
     */
    HashMap map = new HashMap();

    Object ports_LOCK = new Object();
    /**
     * Maps the port as a decimal string, e.g. "8080", to its PortServer, so each port gets at most
     * one listener; it is only touched under ports_LOCK.
     */
    HashMap ports = new HashMap();

    /**
     * When true, request lines, headers and response lines are echoed to standard output.
     */
    private static boolean VERBOSE = false;

    public void redirectUrlRequests(URL url,
            HttpRequestProcessor transport)
    throws Exception {
        String host = url.getHost();
        int port = url.getPort();

        if (port == -1) {
            port = 80;
        }

        String res = url.getPath();
        res = normaliseResource(res);

        synchronized (map_LOCK) {
            // The mapping is stored before the listener starts, so it stays in place even if
            // opening the port throws below.
            map.put(res, transport);
        }

        ensureListeningOn(port);
    }

    /**
     * Adds a leading and a trailing slash where missing, so registration and lookup agree: "svc"
     * and "/svc" both become "/svc/", and an empty path becomes "/".
     */
    private String normaliseResource(String res) {
        if (!res.startsWith("/")) {
            res = "/" + res;
        }

        if (!res.endsWith("/")) {
            res = res + "/";
        }

        return res;
    }

    /**
     * Opens a listener only the first time a port is seen. If the ServerSocket cannot be created,
     * the exception propagates and nothing is recorded, so a later registration tries that port
     * again.
     */
    private void ensureListeningOn(int port)
    throws Exception {
        synchronized (ports_LOCK) {
            String key = "" + port;

            if (ports.get(key) == null) {
                PortServer ps = new PortServer(port);
                ps.start();
                ports.put(key, ps);
            }
        }
    }

    /**
     * Runs the accept loop for one port; as a daemon thread it does not keep the JVM alive.
     */
    private class PortServer extends Thread {
        ServerSocket ssock;

        public PortServer(int port)
        throws Exception {
            setName("DefaultHttpServerFactory$PortServer");
            // Binding happens here in the constructor, so a port that is already in use fails the
            // registration call rather than the thread.
            ssock = new ServerSocket(port);
            setDaemon(true);
            setPriority(Thread.MAX_PRIORITY);
        }

        public void run() {
            InfiniteLoop il = new InfiniteLoop();

            for (;;) {
                il.LOOP();

                try {
                    // Each accepted socket is handed to its own thread. Any failure while
                    // accepting or setting up a connection is printed, and the loop carries on
                    // with the next connection.
                    Socket sock = ssock.accept();
                    (new ConnectionServer(sock)).start();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Serves one client socket, handling successive requests until the client closes, sends an
     * HTTP/1.0 or unsupported request, times out or an error occurs.
     */
    private class ConnectionServer extends Thread {
        Socket sock;
        OutputStream out;
        InputStream in;
        InetAddress addr;

        public ConnectionServer(Socket sock)
        throws Exception {
            this.sock = sock;
            // This client address is passed to every processor call made on this connection.
            this.addr = ((InetSocketAddress) sock.getRemoteSocketAddress())
                                 .getAddress();

            setName("DefaultHttpServerFactory$ConnectionServer");
            setDaemon(true);
            setPriority(Thread.MAX_PRIORITY);

            // Reads block for at most 15 seconds; an idle client then raises
            // SocketTimeoutException, which ends the loop.
            sock.setSoTimeout(15000);
            out = new BufferedOutputStream(sock.getOutputStream());
            in = new BufferedInputStream(sock.getInputStream());
        }

        public void run() {
            boolean loop = true;
            // OK is true only while waiting for a request line, which separates an error between
            // requests from one inside a request.
            boolean OK = false;

            InfiniteLoop il = new InfiniteLoop();

            while (loop) {
                il.LOOP();

                try {
                    int n;

                    OK = true;
                    String s = nextLine();
                    OK = false;

                    // When the global flag is set, this socket is closed and the flag cleared, so
                    // the next read or write here fails and ends the connection.
                    if (Robustness.BROKEN_UNDERLYING_CONNECTION) {
                        sock.close();
                        Robustness.BROKEN_UNDERLYING_CONNECTION = false;
                    }

                    if (s == null) {
                        loop = false;
                        continue;
                    }

                    // raw keeps the original case for the resource path, while s is lowercased
                    // only to match the method and version.
                    String raw = s.trim();
                    s = s.toLowerCase().trim();

                    if (VERBOSE)
                        System.out.println("NEW REQUEST: " + s);

                    // Only GET, HEAD and POST are served. For any other method the headers are
                    // drained, then a 501 with Connection: close is sent and the loop ends.
                    if (!(s.startsWith("get") || s.startsWith("head") ||
                            s.startsWith("post"))) {
                        // не обрабатывается
                        InfiniteLoop il2 = new InfiniteLoop();

                        String head;

                        while ((head = nextLine().trim()).length() > 0) {
                            il2.LOOP();

                            if (VERBOSE)
                                System.out.println("HEADER: " + head);
                        }

                        loop = false;
                        respondBad();

                        continue;
                    }

                    // A request line ending in "1.0", e.g. "get /svc http/1.0", means no
                    // keep-alive, so this is the last request read on the socket.
                    if (s.endsWith("1.0")) {
                        loop = false;
                    }

                    // the method must be checked before the request line is cut down to the resource
                    boolean isHead = s.startsWith("head");

                    // Cuts out the target between the method and "http". For GET, index 4 is
                    // already the start of the path; for HEAD and POST it is the space, which trim
                    // removes. For example, "POST /svc/ HTTP/1.1" gives "/svc/".
                    s = raw.substring(4, s.lastIndexOf("http")).trim();

                    if (VERBOSE)
                        System.out.println("RESOURCE: " + s);

                    int contentLen = -1;

                    InfiniteLoop il2 = new InfiniteLoop();

                    String head;

                    // Headers run until the first blank line, which readLine returns as an empty
                    // array.
                    while ((head = nextLine().trim()).length() > 0) {
                        il2.LOOP();

                        if (VERBOSE)
                            System.out.println("HEADER: " + head);

                        // Any header whose text contains content-length sets the length from the
                        // text after its last colon, e.g. "Content-Length: 42" gives 42. A
                        // non-numeric value throws and ends the connection.
                        if (head.toLowerCase().indexOf("content-length") != -1) {
                            contentLen = Integer.parseInt(head
                                         .substring(head.lastIndexOf(':') + 1)
                                         .trim());
                        }
                    }

                    // HEAD gets a bare 200 with no Content-Length and no processor lookup.
                    if (isHead) {
                        respondHead(null, "application/octet-stream");
                    } else {
                        // Bodies are framed only by Content-Length, so a GET or POST without that
                        // header gets a 501 and the connection closes.
                        if (contentLen == -1) {
                            loop = false;
                            respondBad();

                            continue;
                        }

                        // Query and fragment are dropped and the path normalised before lookup, so
                        // "/svc?x=1" matches the "/svc/" registration.
                        n = s.indexOf('?');

                        if (n != -1)
                            s = s.substring(0, n);

                        n = s.indexOf('#');

                        if (n != -1)
                            s = s.substring(0, n);

                        s = normaliseResource(s);

                        HttpRequestProcessor proc;

                        synchronized (map_LOCK) {
                            proc = (HttpRequestProcessor) map.get(s);
                        }

                        // The unread body is consumed first, so the next request on this
                        // connection starts at its request line.
                        if (proc == null) {
                            readBytes(in, contentLen);
                            write("HTTP/1.1 404 Not Found");
                            write("Content-Length: 0");
                            write("");

                            continue;
                        }

                        // A processor that supplies a lock object runs under it, so its requests
                        // are handled one at a time across all connections; otherwise calls may
                        // overlap.
                        if (proc.getLockObject() != null) {
                            synchronized (proc.getLockObject()) {
                                if (proc.isStreamProcessor()) {
                                    if (VERBOSE)
                                        System.out
                                                .println("Processing HTTP STREAM request "
                                                        + contentLen);

                                    // For stream processors, the 200 header with the processor's
                                    // own declared length is flushed first. No body is read here;
                                    // in and out go straight to the processor.
                                    respondDatStream(proc
                                            .getStreamContentLength(),
                                            "application/octet-stream");
                                    proc.processHttpRequest(in,
                                            out, false, addr);
                                } else {
                                    if (VERBOSE)
                                        System.out.println("Processing HTTP request "
                                                + contentLen);

                                    // Non-stream processors get exactly contentLen body bytes and
                                    // return the whole reply, which is sent with its length.
                                    byte[] resp = proc.processHttpRequest(
                                            readBytes(in, contentLen), false,
                                            addr);

                                    if (VERBOSE)
                                        System.out.println("Processed HTTP request "
                                                + resp.length);

                                    respondDat(resp, "application/octet-stream");
                                }
                            }
                        } else {
                            if (proc.isStreamProcessor()) {
                                if (VERBOSE)
                                    System.out
                                            .println("Processing HTTP STREAM request "
                                                    + contentLen);

                                respondDatStream(proc.getStreamContentLength(),
                                        "application/octet-stream");
                                proc.processHttpRequest(in, out,
                                        false, addr);
                            } else {
                                if (VERBOSE)
                                    System.out.println("Processing HTTP request "
                                            + contentLen);

                                byte[] resp = proc.processHttpRequest(readBytes(
                                        in, contentLen), false, addr);

                                if (VERBOSE)
                                    System.out.println("Processed HTTP request "
                                            + resp.length);

                                respondDat(resp, "application/octet-stream");
                            }
                        }
                    }
                } catch (Exception e) {
                    // Every exception closes the socket and ends the loop; the type checks below
                    // take no action in any branch.
                    try {
                        sock.close();
                    } catch (Exception e2) {
                    }

                    loop = false;

                    if ((!OK)&&(e instanceof IOException)) {}
                    else if ((e instanceof SocketTimeoutException)) {
                        // в любом случае выходим
                    } else if (OK && (e instanceof IOException)) {
                        // выходим
                    } else if (e instanceof IOException) {
                        // выходим нафиг
                    } else if (e instanceof SocketException) {
                        // выходим...
                    } else {
                    }
                }
            }

            // This close covers the normal exits, where loop became false without an exception.
            try {
                sock.close();
            } catch (Exception e) {
            }
        }

        /**
         * Sends only the status line and headers; the caller writes the len body bytes afterwards.
         */
        private void respondDatStream(int len, String mime)
        throws IOException {
            write("HTTP/1.1 200 OK");
            write("Content-Type: " + mime);
            write("Content-Length: " + len);
            write("");

            out.flush();
        }

        private void respondDat(byte[] dat, String mime)
        throws IOException {
            write("HTTP/1.1 200 OK");
            write("Content-Type: " + mime);
            write("Content-Length: " + dat.length);
            write("");

            out.write(dat);
            out.flush();
        }

        /**
         * With dat null, as its one caller passes, no Content-Length header is written.
         */
        private void respondHead(byte[] dat, String mime)
        throws IOException {
            write("HTTP/1.1 200 OK");
            write("Content-Type: " + mime);

            if (dat != null) {
                write("Content-Length: " + dat.length);
            }

            write("");

            out.flush();
        }

        /**
         * write flushes each line, so no separate flush is needed here.
         */
        private void respondBad()
        throws IOException {
            write("HTTP/1.1 501 Not Implemented");
            write("Connection: close");
            write("Content-Length: 0");
            write("");
        }

        private String nextLine()
        throws IOException {
            return new String(readLine(in), "ASCII");
        }

        /**
         * Appends CRLF, encodes the line as ASCII and flushes after every line.
         */
        private void write(String str)
        throws IOException {
            str = str + "\r\n";
            out.write(str.getBytes("ASCII"));
            out.flush();

            if (VERBOSE)
                System.out.println("RESPONSE: " + str);
        }

        /**
         * Returns one line without its terminator. A line ends at '\n', and a '\r' just before it
         * is dropped because each byte is held in last until the next byte arrives: "GET /
         * HTTP/1.1\r\n" yields "GET / HTTP/1.1", and "\r\n" yields an empty array. End of stream
         * before any byte throws; end of stream mid-line returns the partial line.
         */
        private byte[] readLine(InputStream in)
        throws IOException {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            int last = -1;
            int c;

            c = in.read();

            if (c == -1)
                throw new IOException("End of stream");

            InfiniteLoop il = new InfiniteLoop();

            while ((c != '\n') && (c != -1)) {
                il.LOOP();

                if (last != -1)
                    bout.write(last);

                last = c;
                c = in.read();
            }

            if ((last != -1) && (last != '\r')) {
                bout.write(last);
            }

            return bout.toByteArray();
        }

        /**
         * Reads exactly len bytes in chunks of at most 8192, never reading past len, so bytes of
         * the next request stay in the stream. A len of 0 returns an empty array, a negative len
         * throws, and end of stream before len bytes throws EOFException.
         */
        private byte[] readBytes(InputStream in, int len)
        throws IOException {
            if (len < 0)
                throw new IOException("Invalid content length: " + len);

            // Initial capacity is capped at 8192, so a large declared length is not allocated all
            // at once.
            ByteArrayOutputStream bout = new ByteArrayOutputStream(Math.min(len, 8192));
            byte[] b = new byte[8192];
            int red = 0;
            int tot = 0;

            InfiniteLoop il = new InfiniteLoop();

            while (tot < len) {
                il.LOOP();

                red = in.read(b, 0, Math.min(b.length, len - tot));

                if (red == -1)
                    throw new EOFException("End of stream");

                bout.write(b, 0, red);
                tot += red;
            }

            return bout.toByteArray();
        }
    }
}
