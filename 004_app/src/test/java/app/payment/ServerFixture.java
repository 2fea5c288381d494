package app.payment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** A loopback HTTP server for one test: records each request body and answers with the reply set. */
public final class ServerFixture implements HttpHandler {
    public final Vector requests = new Vector();
    public String reply = "<response><result-code>0</result-code></response>";
    private final HttpServer server;

    public ServerFixture() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
        System.setProperty(RequestBuilder.SERVER_PROPERTY,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/xml");
    }

    public void handle(HttpExchange exchange) throws java.io.IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;) {
            body.write(b);
        }
        requests.addElement(body.toString("UTF-8"));
        byte[] out = reply.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    public void stop() {
        server.stop(0);
    }
}
