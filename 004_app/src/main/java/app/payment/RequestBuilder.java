package app.payment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import app.util.XmlReader;
import app.util.XmlUtil;

/**
 * Sends one request to the payment server and reports the outcome to its listener. The body is
 * an XML envelope, &lt;request&gt;&lt;request-type&gt;name&lt;/request-type&gt;...&lt;/request&gt; with the
 * user's phone (terminal-id) and session token, to which the request adds its own elements; it is POSTed to the URL of the system property
 * {@link #SERVER_PROPERTY}. The reply, &lt;response&gt;&lt;result-code&gt;n&lt;/result-code&gt;...&lt;/response&gt;,
 * goes to the request's own parser, which starts on the first element inside the root.
 */
public final class RequestBuilder {
    public static final String SERVER_PROPERTY = "app.server.url";
    public static final String PLATFORM = "MIDP-2.0";

    /** Set when no reply was read. */
    public boolean noReply;
    /** The transaction number of the payment in the request, if it has one. */
    public long transactionId;
    public String details;

    public void send(final Cancelable request, final ResponseListener listener) {
        new Thread(new Runnable() {
            public void run() {
                execute(request, listener);
            }
        }).start();
    }

    /** Sends the request and calls the listener on the current thread. */
    public void execute(Cancelable request, ResponseListener listener) {
        StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?><request>");
        xml.append(element("request-type", request.getRequestName()));
        UserAccount account = UserAccount.getInstance();
        xml.append(element("terminal-id", XmlUtil.escape(account.getPhone())));
        String token = account.getDecryptedToken();
        if (token.length() > 0) {
            xml.append(element("token", XmlUtil.escape(token)));
        }
        request.appendXml(xml);
        xml.append("</request>");
        String body = xml.toString();
        int at = body.indexOf("<transaction-number>");
        if (at != -1) {
            transactionId = Long.parseLong(body.substring(at + 20, body.indexOf('<', at + 20)));
        }
        byte[] reply;
        HttpConnection connection = null;
        InputStream in = null;
        try {
            String url = System.getProperty(SERVER_PROPERTY);
            if (url == null) {
                throw new IOException("no server address");
            }
            connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            OutputStream out = connection.openOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            int status = connection.getResponseCode();
            if (status != HttpConnection.HTTP_OK) {
                listener.onServerError(request, errorText(status), status);
                return;
            }
            in = connection.openInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0;) {
                bytes.write(buffer, 0, n);
            }
            reply = bytes.toByteArray();
        } catch (InterruptedIOException e) {
            noReply = true;
            listener.onTimeout(request, "Сервер не ответил вовремя", this);
            return;
        } catch (IOException e) {
            noReply = true;
            listener.onFailure(request, "Нет связи с сервером", this);
            return;
        } finally {
            XmlUtil.close(in);
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
            }
        }
        int code;
        try {
            code = resultCode(new XmlReader(new ByteArrayInputStream(reply)));
            XmlReader reader = new XmlReader(new ByteArrayInputStream(reply));
            while (reader.next() != 2) {
            }
            reader.next();
            request.parseXml(reader);
        } catch (Exception e) {
            listener.onFailure(request, "Неверный ответ сервера", this);
            return;
        }
        String message = request.getMessage();
        if (code != 0) {
            listener.onServerError(request, message != null ? message : errorText(code), code);
        } else {
            listener.onSuccess(request, message, this, code);
        }
    }

    /** The first result-code of the reply; 0 when it has none. */
    private static int resultCode(XmlReader reader) {
        while (reader.getEventType() != 1) {
            if (reader.getEventType() == 2 && "result-code".equals(reader.getName())) {
                return Integer.parseInt(reader.getText().trim());
            }
            reader.next();
        }
        return 0;
    }

    public static String element(String name, String value) {
        return "<" + name + ">" + value + "</" + name + ">";
    }

    public static String extra(String name, String value) {
        return "<extra name=\"" + XmlUtil.escape(name) + "\">" + XmlUtil.escape(value) + "</extra>";
    }

    /** The user's text for a result code; null for 0. */
    public static String errorText(int code) {
        switch (code) {
            case 0:
                return null;
            case 150:
            case 330:
                return "Требуется повторный вход";
            case 151:
                return "Неверный номер телефона или пароль";
            case 220:
                return "Недостаточно средств на счете";
            case 241:
                return "Сумма меньше допустимой";
            case 242:
                return "Сумма больше допустимой";
            case 300:
                return "Техническая ошибка сервера";
            default:
                return "Ошибка сервера, код " + code;
        }
    }
}
