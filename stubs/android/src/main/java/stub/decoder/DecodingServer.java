/*
 * Stand-in for the ID-card SDK's decoding server (not served anywhere): TCP on 127.0.0.1, one JSON object
 * per line. A "login" from a known appId opens a session and is answered with code "00" and a fresh
 * token; an unknown appId gets code "01". Any other request must carry a token of an open session, or it
 * is answered "token已过期". Requests carrying "data" (bytes, TEA-encrypted with the SDK's key but for
 * "BBBB") read an ID card through the client, one card a connection, acting as the card's security module:
 * BB AA 01|02 AA BB FF FF + DN(32) + 90 00 00 starts it (02: fingerprints wanted) and is answered with data
 * BB A2 len + internal authenticate APDU (00 88 00 52 0A F0 00 + 8 random bytes) + XOR for the card; BB B2 + the card's answer(8)
 * + 90 00 00 FF FF + the card's challenge(8) + 90 00 00 is checked against the card key (cardKey, derived
 * from the DN) and answered BB A3 len + external authenticate APDU (00 82, the same form) + XOR; then BB 11|12|13|21 + file
 * (6011, 6012 text, 6013 photo, 6021 fingerprints) are acknowledged, or BBBB carries them all in one
 * packet; type BB21_2 (no fingerprints), BB21 or BBBB is followed by the card: one line of Base64 gzip
 * JSON {code, msg, type, idCard{name, sex, nation, birthday, address, id, issue, startDate, endDate, image,
 * fingerPrint}} decoded from the text file, the photo as the card holds it (none for dn0), fingerprints
 * when wanted. BB FF (a SAM reset) drops the files and is not answered. Requests without data are
 * acknowledged with code "00", their type and their uid. Each request is logged (standard output and log): its
 * type, with the appId for a login.
 * "startTalvadex" (an ePassport read the server drives through the client) and "startTalvadexDG" (data groups
 * a reader board read) go to PassportSession.
 */
package stub.decoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONObject;

public class DecodingServer implements AutoCloseable {
    private final ServerSocket server;
    private final Set<String> appIds;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** The requests received, in order: their type, with the appId for a login. */
    public final List<String> log = new CopyOnWriteArrayList<>();
    private static final int[] TEA_KEY = {0x43534854, 0x52454144, 0x43415244, 0x53444b31};
    private static final byte[] ISSUER_KEY = "stand-in issuer master key".getBytes(StandardCharsets.US_ASCII);
    private static final Map<Integer, Integer> FILE_SIZES = Map.of(0x11, 214, 0x12, 256, 0x13, 1024, 0x21, 1024);
    private static final String[] NATIONS = ("汉 蒙古 回 藏 维吾尔 苗 彝 壮 布依 朝鲜 满 侗 瑶 白 土家 哈尼 哈萨克 傣 黎 傈僳 佤 畲 "
            + "高山 拉祜 水 东乡 纳西 景颇 柯尔克孜 土 达斡尔 仫佬 羌 布朗 撒拉 毛南 仡佬 锡伯 阿昌 普米 塔吉克 怒 乌孜别克 "
            + "俄罗斯 鄂温克 德昂 保安 裕固 京 塔塔尔 独龙 鄂伦春 赫哲 门巴 珞巴 基诺").split(" ");

    /** The card being read on one connection. */
    static class Session {
        String type;
        byte[] dn;
        boolean fingerprints;
        byte[] random;
        boolean authenticated;
        final Map<Integer, byte[]> files = new HashMap<>();
    }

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
            Session session = new Session();
            while ((line = in.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    JSONObject request = new JSONObject(line);
                    String entry = request.optString("type") + ("login".equals(request.optString("type"))
                            ? " " + request.optString("appId") : "");
                    log.add(entry);
                    System.out.println("DecodingServer: " + entry);
                    if ("startTalvadex".equals(request.optString("type")) && tokens.contains(request.optString("token"))) {
                        new PassportSession(in, out).run(request);
                    } else if ("startTalvadexDG".equals(request.optString("type")) && tokens.contains(request.optString("token"))) {
                        out.println(PassportSession.decode(request));
                    } else {
                        answer(request, session).forEach(out::println);
                    }
                }
            }
        } catch (Exception ignored) {
            // the client closed the session
        }
    }

    List<Object> answer(JSONObject request, Session session) throws Exception {
        String type = request.optString("type");
        JSONObject reply = new JSONObject().put("type", type);
        if ("login".equals(type)) {
            if (!appIds.contains(request.optString("appId"))) {
                return List.of(reply.put("code", "01").put("msg", "appId无效"));
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            return List.of(reply.put("code", "00").put("msg", "登录成功").put("token", token));
        }
        if (!tokens.contains(request.optString("token"))) {
            return List.of(reply.put("code", "01").put("msg", "token已过期"));
        }
        JSONArray array = request.optJSONArray("data");
        if ("BB21_2".equals(type)) {
            return List.of(card(session));
        }
        if (array == null) {
            return List.of(reply.put("code", "00").put("msg", "ok").put("uid", request.optString("uid")));
        }
        byte[] data = new byte[array.length()];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) array.getInt(i);
        }
        if (!"BBBB".equals(type)) {
            data = tea(data, true);
        }
        int tag = data[1] & 0xFF;
        if (tag == 0xAA) {
            session.type = type;
            session.fingerprints = data[2] == 2;
            session.dn = Arrays.copyOfRange(data, 7, 39);
            session.authenticated = false;
            session.random = new byte[8];
            new SecureRandom().nextBytes(session.random);
            return List.of(reply.put("code", "00").put("msg", "ok").put("data", apdu(0xA2, 0x88, session.random)));
        }
        if (tag == 0xFF) {
            session.files.clear();
            return List.of();
        }
        if (session.dn == null) {
            return List.of(reply.put("code", "01").put("msg", "未读取DN"));
        }
        byte[] key = cardKey(session.dn);
        if (tag == 0xB2) {
            if (!Arrays.equals(Arrays.copyOfRange(data, 2, 10), encrypt(key, session.random))) {
                return List.of(reply.put("code", "01").put("msg", "卡片认证失败"));
            }
            session.authenticated = true;
            return List.of(reply.put("code", "00").put("msg", "ok")
                    .put("data", apdu(0xA3, 0x82, encrypt(key, Arrays.copyOfRange(data, 15, 23)))));
        }
        if (!session.authenticated) {
            return List.of(reply.put("code", "01").put("msg", "卡片未认证"));
        }
        reply.put("code", "00").put("msg", "ok");
        if (tag == 0xBB) {
            int at = 10;
            for (int i = 0; i < 4; i++) {
                int length = ((data[2 + 2 * i] & 0xFF) << 8) | (data[3 + 2 * i] & 0xFF);
                session.files.put(new int[] {0x11, 0x12, 0x13, 0x21}[i], Arrays.copyOfRange(data, at, at + length));
                at += length;
            }
            return List.of(reply, card(session));
        }
        session.files.put(tag, Arrays.copyOfRange(data, 2, 2 + FILE_SIZES.getOrDefault(tag, data.length - 2)));
        return tag == 0x21 ? List.of(reply, card(session)) : List.of(reply);
    }

    /** The card's key, as the issuer derives it from the card's DN. */
    public static byte[] cardKey(byte[] dn) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(ISSUER_KEY);
        return Arrays.copyOf(sha.digest(dn), 16);
    }

    private static byte[] encrypt(byte[] key, byte[] block) throws Exception {
        Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
        byte[] k = Arrays.copyOf(key, 24);
        System.arraycopy(key, 0, k, 16, 8);
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"));
        return c.doFinal(block);
    }

    /**
     * A frame for the card, TEA-encrypted: BB [step] len, the APDU 00 [ins] 00 52 0A F0 00 + [body] (its 8 bytes at
     * byte 10 of the frame, where the SERIALPORT and BLE_FX_YL readers take them), XOR.
     */
    private static JSONArray apdu(int step, int ins, byte[] body) {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.writeBytes(new byte[] {(byte) 0xBB, (byte) step, (byte) (7 + body.length), 0, (byte) ins, 0, 0x52,
                (byte) (2 + body.length), (byte) 0xF0, 0});
        f.writeBytes(body);
        byte x = 0;
        for (byte b : f.toByteArray()) x ^= b;
        f.write(x);
        JSONArray a = new JSONArray();
        for (byte b : tea(f.toByteArray(), false)) a.put(b);
        return a;
    }

    /** The decoded card, decoded from the text file, as one line of Base64 gzip JSON. */
    private static String card(Session session) throws Exception {
        JSONObject reply = new JSONObject().put("type", session.type);
        byte[] text = session.files.get(0x12);
        byte[] photo = session.files.get(0x13);
        if (!session.authenticated || text == null || photo == null) {
            reply.put("code", "01").put("msg", "卡片数据不全");
        } else {
            String t = new String(text, StandardCharsets.UTF_16LE);
            String nation = t.substring(16, 18).trim();
            String sex = t.substring(15, 16);
            JSONObject idCard = new JSONObject().put("name", t.substring(0, 15).trim())
                    .put("sex", "1".equals(sex) ? "男" : "2".equals(sex) ? "女" : sex)
                    .put("nation", nation.matches("0[1-9]|[1-4]\\d|5[0-6]") ? NATIONS[Integer.parseInt(nation) - 1] : nation)
                    .put("birthday", t.substring(18, 26).trim()).put("address", t.substring(26, 61).trim())
                    .put("id", t.substring(61, 79).trim()).put("issue", t.substring(79, 94).trim())
                    .put("startDate", t.substring(94, 102).trim()).put("endDate", t.substring(102, 110).trim())
                    .put("image", new JSONArray("dn0".equals(session.type) ? new byte[0] : photo))
                    .put("fingerPrint", new JSONArray(session.fingerprints && session.files.containsKey(0x21)
                            ? session.files.get(0x21) : new byte[0]));
            reply.put("code", "00").put("msg", "成功").put("idCard", idCard);
        }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
            gz.write(reply.toString().getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(zipped.toByteArray());
    }

    /** TEA as the SDK's native library does it: 32 rounds, 8-byte blocks big-endian, zero padding. */
    static byte[] tea(byte[] in, boolean decrypt) {
        byte[] b = Arrays.copyOf(in, (in.length + 7) / 8 * 8);
        for (int i = 0; i < b.length; i += 8) {
            int v0 = ((b[i] & 0xFF) << 24) | ((b[i + 1] & 0xFF) << 16) | ((b[i + 2] & 0xFF) << 8) | (b[i + 3] & 0xFF);
            int v1 = ((b[i + 4] & 0xFF) << 24) | ((b[i + 5] & 0xFF) << 16) | ((b[i + 6] & 0xFF) << 8) | (b[i + 7] & 0xFF);
            int delta = 0x9E3779B9, sum = decrypt ? 0xC6EF3720 : 0;
            for (int r = 0; r < 32; r++) {
                if (decrypt) {
                    v1 -= ((v0 << 4) + TEA_KEY[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + TEA_KEY[3]);
                    v0 -= ((v1 << 4) + TEA_KEY[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + TEA_KEY[1]);
                    sum -= delta;
                } else {
                    sum += delta;
                    v0 += ((v1 << 4) + TEA_KEY[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + TEA_KEY[1]);
                    v1 += ((v0 << 4) + TEA_KEY[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + TEA_KEY[3]);
                }
            }
            for (int j = 0; j < 4; j++) {
                b[i + j] = (byte) (v0 >>> (24 - 8 * j));
                b[i + 4 + j] = (byte) (v1 >>> (24 - 8 * j));
            }
        }
        return b;
    }

    /** Every token given so far runs out, as at the end of its lifetime. */
    public void expireTokens() {
        tokens.clear();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
