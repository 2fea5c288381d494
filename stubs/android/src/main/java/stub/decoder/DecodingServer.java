/*
 * Stand-in for the ID-card SDK's decoding server (not served anywhere): TCP on 127.0.0.1, one JSON object
 * per line. A "login" from a known appId opens a session and is answered with code "00" and a fresh
 * token; an unknown appId gets code "01". Any other request must carry a token of an open session, or it
 * is answered "token已过期"; with one it is acknowledged with code "00", its type and its uid.
 */
package stub.decoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONObject;

public class DecodingServer implements AutoCloseable {
    private final ServerSocket server;
    private final Set<String> appIds;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public DecodingServer(Set<String> appIds) throws IOException {
        this.appIds = appIds;
        server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "DecodingServer");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "DecodingSession");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (Socket socket = s;
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
            String line;
            while ((line = in.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    out.println(answer(new JSONObject(line)));
                }
            }
        } catch (Exception ignored) {
            // the client closed the session
        }
    }

    JSONObject answer(JSONObject request) throws Exception {
        JSONObject reply = new JSONObject().put("type", request.optString("type"));
        if ("login".equals(request.optString("type"))) {
            if (!appIds.contains(request.optString("appId"))) {
                return reply.put("code", "01").put("msg", "appId无效");
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            return reply.put("code", "00").put("msg", "登录成功").put("token", token);
        }
        if (!tokens.contains(request.optString("token"))) {
            return reply.put("code", "01").put("msg", "token已过期");
        }
        return reply.put("code", "00").put("msg", "ok").put("uid", request.optString("uid"));
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
