/*
 * Stand-in for the wallet's payment server, which can't be had here: a small HTTP server on
 * 127.0.0.1 that answers the XML requests of 004_app (one POST per request, envelope
 * <request><request-type>name</request-type><terminal-id>phone</terminal-id><token>..</token>...)
 * from the state it keeps: accounts with password, balances and session token, the SMS codes it
 * "sends" (printed, and readable through lastSms), payments made, favourites, bills and cards.
 * Start: java stub.wallet.WalletServer [port]  (prints the URL to give as -Dapp.server.url).
 */
package stub.wallet;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class WalletServer {
    /** One user of the wallet. Sums are in kopecks/cents. */
    public static final class Account {
        public final String phone;
        public String password;
        public final Map<Integer, Long> balances = new LinkedHashMap<>();
        public String token;
        final Map<String, String> pendingCodes = new HashMap<>();
        public final List<Map<String, String>> payments = new ArrayList<>();
        public final List<Map<String, String>> favorites = new ArrayList<>();
        public final List<Map<String, String>> bills = new ArrayList<>();
        public final List<Map<String, String>> cards = new ArrayList<>();

        Account(String phone, String password) {
            this.phone = phone;
            this.password = password;
        }
    }

    /** A provider the server knows: its name, account pattern, tariff, other fields. */
    static final class ProviderInfo {
        final String name, pattern;
        final double percent;
        /** The least commission, in kopecks. */
        long minCommission;
        final String[] fields;

        /** fields: name, title, pattern, ... of the fields after the account. */
        ProviderInfo(String name, String pattern, double percent, String... fields) {
            this.name = name;
            this.pattern = pattern;
            this.percent = percent;
            this.fields = fields;
        }

        /** The tariff's commission on a sum: the percent, and not less than the minimum. */
        long commission(long sum) {
            return Math.max(Math.round(sum * percent / 100), minCommission);
        }
    }

    /** Cross rates {from, to, rate, rate with the exchange commission}: a sum in "from" times rate is the sum in "to". */
    private static final double[][] RATES = {{840, 643, 80.0, 78.0}, {643, 840, 0.0125, 0.012}};

    private final HttpServer server;
    public final Map<String, Account> accounts = new HashMap<>();
    private final Map<Integer, ProviderInfo> providers = new HashMap<>();
    public final List<String> feedback = new ArrayList<>();
    /** Money transfers waiting to be received, by "sender:pin". */
    private final Map<String, Map<String, String>> transfers = new HashMap<>();
    private final Map<String, String> lastSms = new HashMap<>();
    private final Random random = new Random();
    private int nextId = 1;

    public WalletServer(int port) throws Exception {
        providers.put(1, new ProviderInfo("МТС", "\\d{10}", 0));
        providers.put(2, new ProviderInfo("Билайн", "\\d{10}", 0));
        providers.put(3, new ProviderInfo("МегаФон", "\\d{10}", 0));
        providers.put(42, new ProviderInfo("Tele2", "\\d{10}", 0));
        providers.put(198, new ProviderInfo("Интернет", "\\d{6,12}", 1.0));
        providers.put(99, new ProviderInfo("Перевод на кошелек", "\\d{10}", 0));
        providers.put(5001, new ProviderInfo("Сампл Банк", "\\d{20}", 1.5));
        providers.get(5001).minCommission = 3000; // as the app's bundled tariff (resources banks/5001)
        providers.put(944, new ProviderInfo("Перевод на карту", "\\d{16}", 1.0, "phone", "Телефон получателя", "\\d{10}"));
        String[] names = {"city", "country", "rec_code", "status", "to_addr", "to_name", "to_name_f", "from_name",
                "from_name_p", "from_name_f"};
        String[] anelik = new String[names.length * 3];
        for (int i = 0; i < names.length; i++) {
            anelik[3 * i] = names[i];
            anelik[3 * i + 1] = names[i];
            anelik[3 * i + 2] = "\\w*";
        }
        providers.put(1895, new ProviderInfo("Денежные переводы Anelik", "\\d{8}", 0, anelik));
        Map<String, String> transfer = new HashMap<>();
        transfer.put("to_name", "Арам");
        transfer.put("to_name_f", "Петросян");
        transfer.put("to_addr", "ул. Абовяна, 1");
        transfer.put("city", "Ереван");
        transfer.put("country", "Армения");
        transfer.put("rec_code", "12345678");
        transfer.put("status", "ready");
        transfer.put("bank", "Anelik Bank");
        transfer.put("account", "12345678");
        transfers.put("Иванов:4321", transfer);
        Account demo = new Account("9161234567", "secret1");
        demo.balances.put(643, 500000L);
        demo.balances.put(840, 10000L);
        Map<String, String> card = new HashMap<>();
        card.put("id", "1");
        card.put("pan", "4000****0002");
        card.put("pan_full", "4000000000000002");
        card.put("exp", "20281200");
        card.put("bal", "1500.00");
        demo.cards.add(card);
        Map<String, String> bill = new HashMap<>();
        bill.put("id", "7");
        bill.put("from", "Интернет-магазин");
        bill.put("amount", "250.00");
        bill.put("date", "2026-12-01");
        bill.put("status", "50");
        bill.put("comment", "Заказ 1001");
        demo.bills.add(bill);
        accounts.put(demo.phone, demo);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/xml";
    }

    public void stop() {
        server.stop(0);
    }

    /** The SMS code last "sent" to the phone. */
    public synchronized String lastSms(String phone) {
        return lastSms.get(phone);
    }

    public static void main(String[] args) throws Exception {
        WalletServer s = new WalletServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Wallet server stand-in: " + s.url() + " (user 9161234567, password secret1)");
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        String reply;
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new java.io.ByteArrayInputStream(body.toByteArray()));
            synchronized (this) {
                reply = answer(doc.getDocumentElement());
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = code(300);
        }
        System.out.println("[wallet server] " + body.toString("UTF-8") + "\n  -> " + reply);
        byte[] out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><response>" + reply + "</response>").getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    private static String code(int code) {
        return "<result-code>" + code + "</result-code>";
    }

    private static String text(Element e, String tag) {
        NodeList list = e.getElementsByTagName(tag);
        return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
    }

    private static String extra(Element e, String name) {
        NodeList list = e.getElementsByTagName("extra");
        for (int i = 0; i < list.getLength(); i++) {
            if (name.equals(((Element) list.item(i)).getAttribute("name"))) {
                return list.item(i).getTextContent().trim();
            }
        }
        return null;
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static long minor(String s) {
        return Math.round(Double.parseDouble(s) * 100);
    }

    static String decimal(long minor) {
        return String.format(java.util.Locale.ROOT, "%d.%02d", minor / 100, Math.abs(minor % 100));
    }

    private String answer(Element request) {
        String name = text(request, "request-type");
        String phone = text(request, "terminal-id");
        if ("get-phone-provider".equals(name)) {
            String p = text(request, "phone");
            int id = p == null || p.length() < 3 ? -1 : p.startsWith("916") ? 1 : p.startsWith("903") ? 2
                    : p.startsWith("926") ? 3 : p.startsWith("950") ? 42 : -1;
            return code(0) + "<provider id=\"" + id + "\"/>";
        }
        if ("get-cross-rates".equals(name)) {
            StringBuilder sb = new StringBuilder(code(0) + "<rates>");
            for (double[] r : RATES) {
                sb.append("<rate from=\"" + (int) r[0] + "\" to=\"" + (int) r[1] + "\" rate=\"" + r[2] + "\" rate_qvc=\"" + r[3] + "\"/>");
            }
            return sb + "</rates>";
        }
        if ("get-provider-info".equals(name)) {
            return providerInfo(Integer.parseInt(text(request, "pid")));
        }
        if ("get-anelik-info".equals(name)) {
            Map<String, String> t = transfers.get(extra(request, "remitent") + ":" + extra(request, "pin"));
            if (t == null) {
                return code(0) + "<recipients/>";
            }
            StringBuilder sb = new StringBuilder(code(0) + "<recipients><recipient");
            t.forEach((k, v) -> sb.append(" " + k + "=\"" + esc(v) + "\""));
            return sb + "/></recipients><extra name=\"from_name\">Иван</extra><extra name=\"from_name_f\">Иванов</extra>"
                    + "<extra name=\"from_name_p\">Иванович</extra>";
        }
        if ("feedback-send".equals(name)) {
            feedback.add(text(request, "message"));
            return code(0);
        }
        Account account = phone == null ? null : accounts.get(phone);
        if ("oauth-token".equals(name)) {
            return oauth(request, account);
        }
        if (account == null || account.token == null || !account.token.equals(text(request, "token"))) {
            return code(150);
        }
        switch (name) {
            case "ping": {
                StringBuilder sb = new StringBuilder(code(0) + "<balances>");
                account.balances.forEach((c, v) -> sb.append("<balance code=\"" + c + "\">" + decimal(v) + "</balance>"));
                return sb + "</balances>";
            }
            case "pay":
                return pay(request, account);
            case "get-payments-report": {
                StringBuilder sb = new StringBuilder(code(0) + "<p-list>");
                for (Map<String, String> p : account.payments) {
                    sb.append("<p d=\"-\" t=\"" + p.get("date") + "\" p=\"" + esc(p.get("name")) + "\" a=\"" + esc(p.get("account"))
                            + "\" s=\"" + p.get("amount") + "\" to_c=\"" + p.get("ccy") + "\" st=\"2\" e=\"0\" rs=\"" + p.get("total")
                            + "\" from_c=\"" + p.getOrDefault("from-ccy", p.get("ccy")) + "\" id=\"" + p.get("id") + "\" p-id=\"" + p.get("prv") + "\"/>");
                }
                return sb + "</p-list>";
            }
            case "get-ab": {
                StringBuilder sb = new StringBuilder(code(0) + "<book-list>");
                for (Map<String, String> f : account.favorites) {
                    sb.append("<book-item><id>" + f.get("id") + "</id><title>" + esc(f.get("title")) + "</title><prv-id>" + f.get("prv")
                            + "</prv-id><amount>" + f.get("amount") + "</amount><to-cur>" + f.get("to-cur") + "</to-cur><account>"
                            + esc(f.get("account")) + "</account></book-item>");
                }
                return sb + "</book-list>";
            }
            case "add-ab-item": {
                Element item = (Element) request.getElementsByTagName("item").item(0);
                Map<String, String> f = new HashMap<>();
                String id = text(item, "id");
                f.put("id", "0".equals(id) ? String.valueOf(nextId++) : id);
                for (String tag : new String[]{"title", "prv", "amount", "to-cur", "account"}) {
                    f.put(tag, text(item, tag));
                }
                account.favorites.removeIf(o -> o.get("id").equals(f.get("id")));
                account.favorites.add(f);
                return code(0) + "<add-list><id>" + f.get("id") + "</id></add-list>";
            }
            case "del-ab-item": {
                String id = text(request, "item");
                account.favorites.removeIf(o -> o.get("id").equals(id));
                return code(0);
            }
            case "month-list-bill": {
                StringBuilder sb = new StringBuilder(code(0) + "<account-list>");
                for (Map<String, String> b : account.bills) {
                    sb.append("<account><id>" + b.get("id") + "</id><from><trm-id>" + esc(b.get("from")) + "</trm-id></from>"
                            + "<amount>" + b.get("amount") + "</amount><currency>643</currency><bill-date>" + b.get("date")
                            + "</bill-date><status>" + b.get("status") + "</status>"
                            + (b.get("comment") == null ? "" : "<comment>" + esc(b.get("comment")) + "</comment>") + "</account>");
                }
                return sb + "</account-list>";
            }
            case "change-bill":
            case "cancel-bill": {
                String id = "change-bill".equals(name) ? text(request, "bill-id") : text(request, "id");
                Map<String, String> bill = account.bills.stream().filter(b -> b.get("id").equals(id)).findFirst().orElse(null);
                if (bill == null) {
                    return code(210);
                }
                if ("change-bill".equals(name)) {
                    long sum = minor(bill.get("amount"));
                    if (account.balances.getOrDefault(643, 0L) < sum) {
                        return code(220);
                    }
                    account.balances.put(643, account.balances.get(643) - sum);
                }
                account.bills.remove(bill);
                return code(0);
            }
            case "new-bill": {
                Map<String, String> b = new HashMap<>();
                b.put("id", String.valueOf(nextId++));
                b.put("from", phone);
                b.put("amount", text(request, "amount"));
                b.put("date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
                b.put("status", "50");
                b.put("comment", text(request, "comment"));
                Account to = accounts.get(text(request, "to-account"));
                (to == null ? account : to).bills.add(b);
                return code(0);
            }
            case "get-card-type": {
                String pan = text(request, "pan");
                return code(0) + "<country>" + (pan != null && pan.startsWith("4") ? "643" : "398") + "</country>";
            }
            case "vvc-get-cards": {
                StringBuilder sb = new StringBuilder(code(0) + "<cards>");
                for (Map<String, String> c : account.cards) {
                    sb.append("<card id=\"" + c.get("id") + "\" pan=\"" + c.get("pan") + "\" pan_full=\"" + c.get("pan_full")
                            + "\" exp=\"" + c.get("exp") + "\" bal=\"" + c.get("bal") + "\"/>");
                }
                return sb + "</cards>";
            }
            case "pwd-change": {
                if (!account.password.equals(extra(request, "old_password"))) {
                    return code(151);
                }
                account.password = extra(request, "new_password");
                if ("1".equals(extra(request, "invalidate_all_tokens"))) {
                    account.token = null;
                }
                return code(0);
            }
            default:
                return code(300);
        }
    }

    /** Step 1: the password gives a confirmation id and an SMS code; step 4: id and code give the token. */
    private String oauth(Element request, Account account) {
        if (account == null) {
            return code(151);
        }
        String password = text(request, "password");
        if (password != null) {
            if (!account.password.equals(password)) {
                return code(151);
            }
            String id = String.valueOf(nextId++);
            String sms = String.format("%04d", random.nextInt(10000));
            account.pendingCodes.put(id, sms);
            lastSms.put(account.phone, sms);
            System.out.println("[wallet server] SMS to " + account.phone + ": code " + sms);
            return code(0) + "<confirmation-id>" + id + "</confirmation-id>";
        }
        String id = text(request, "code");
        String sms = text(request, "vcode");
        if (id != null && sms != null && sms.equals(account.pendingCodes.get(id))) {
            account.pendingCodes.remove(id);
            account.token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
            return code(0) + "<access-token>" + account.token + "</access-token>";
        }
        return code(152);
    }

    private String providerInfo(int id) {
        ProviderInfo p = providers.get(id);
        if (p == null) {
            return code(201);
        }
        StringBuilder fields = new StringBuilder("<field fn=\"account\" ft=\"" + (id <= 42 ? "Номер телефона" : "Номер счета")
                + "\" fl=\"20\" frgx=\"" + esc(p.pattern) + "\"/>");
        for (int i = 0; i < p.fields.length; i += 3) {
            fields.append("<field fn=\"" + p.fields[i] + "\" ft=\"" + p.fields[i + 1] + "\" fl=\"40\" frgx=\""
                    + esc(p.fields[i + 2]) + "\"/>");
        }
        return code(0) + "<providers><prv id=\"" + id + "\"><fields>" + fields + "</fields><cms><cmn c=\"" + p.percent
                + "\" fix=\"0\" min=\"" + decimal(p.minCommission) + "\" max=\"0\"/></cms><ccy><c code=\"643\" min=\"1\" max=\"15000\"/></ccy></prv></providers>";
    }

    /** A payment: mode auth takes amount plus commission from the payer's balance; check only validates. */
    private String pay(Element request, Account account) {
        boolean auth = request.getElementsByTagName("auth").getLength() > 0;
        Element to = (Element) request.getElementsByTagName("to").item(0);
        int prv = Integer.parseInt(text(to, "service-id"));
        ProviderInfo p = providers.get(prv);
        String number = text(to, "account-number");
        if (p == null) {
            return code(201);
        }
        if (number == null || !number.matches(p.pattern)) {
            return code(0) + "<payment result-code=\"202\"/>";
        }
        if (!auth) {
            return code(0) + "<payment result-code=\"0\"><extra name=\"account\">" + esc(number) + "</extra></payment>";
        }
        String trx = text(request, "transaction-number");
        long amount = minor(text(to, "amount"));
        int ccy = Integer.parseInt(text(to, "ccy"));
        // The payer's currency (from/ccy) is debited: the sum with the tariff's commission, at the cross rate.
        int from = Integer.parseInt(text((Element) request.getElementsByTagName("from").item(0), "ccy"));
        long total = amount + p.commission(amount);
        for (double[] r : RATES) {
            if (r[0] == ccy && r[1] == from) {
                total = Math.round(total * r[2]);
            }
        }
        int result = amount <= 0 ? 241 : account.balances.getOrDefault(from, 0L) < total ? 220 : 0;
        if (result == 0) {
            account.balances.put(from, account.balances.get(from) - total);
            Map<String, String> row = new HashMap<>();
            row.put("id", trx);
            row.put("prv", String.valueOf(prv));
            row.put("name", p.name);
            row.put("account", number);
            row.put("amount", decimal(amount));
            row.put("total", decimal(total));
            row.put("ccy", String.valueOf(ccy));
            row.put("from-ccy", String.valueOf(from));
            row.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
            account.payments.add(row);
        }
        return code(0) + "<payment transaction-number=\"" + trx + "\" status=\"" + (result == 0 ? 2 : 0) + "\" result-code=\""
                + result + "\" final-status=\"true\" fatal-error=\"" + (result != 0) + "\"/>";
    }
}
