/*
 * Stand-in for the host the ID-card SDK downloads its card-face backgrounds from (HttpManager.downIdCardBg; the
 * host the code names is out of reach): HTTP on 127.0.0.1, GET /<name> answers the placeholder PNG shipped in
 * stub/decoder/backgrounds (396x252, one card-shaped rounded rectangle each: id_bef_bg.9.png the ID card's front,
 * pale yellow; id_back_bg.9.png its back, pale green; ga_back.png and tw_back.png the backs of the Hong Kong/Macau
 * and Taiwan permits, pale pink and pale violet), 404 for any other name. The SDK is pointed at it with
 * HttpManager.init.idCardBgUrl = url().
 */
package stub.decoder;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Set;

public class CardBackgroundServer implements AutoCloseable {
    private static final Set<String> NAMES = Set.of("id_bef_bg.9.png", "id_back_bg.9.png", "ga_back.png", "tw_back.png");
    private final HttpServer server;

    /** Listens on a free port of 127.0.0.1. */
    public CardBackgroundServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            byte[] png = null;
            if (NAMES.contains(name)) {
                try (InputStream in = CardBackgroundServer.class.getResourceAsStream("backgrounds/" + name)) {
                    png = in.readAllBytes();
                }
            }
            if (png == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, png.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(png);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /** The base URL the backgrounds are fetched under (the file name follows). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
