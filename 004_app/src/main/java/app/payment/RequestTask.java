package app.payment;

import app.util.XmlReader;

/**
 * Asks the server, on its own thread, which provider (mobile operator) serves a phone number,
 * then runs the callback. getResult is the provider id, or -1 when it is unknown.
 */
public class RequestTask implements Cancelable, ResponseListener, Runnable {
    private String query;
    private Runnable callback;
    private int result = -1;

    public RequestTask(Runnable callback) {
        this.callback = callback;
    }

    public void setQuery(String phone) {
        query = phone;
    }

    public void setCallback(Runnable callback) {
        this.callback = callback;
    }

    public void start() {
        new Thread(this).start();
    }

    public void run() {
        result = -1;
        new RequestBuilder().execute(this, this);
        if (callback != null) {
            callback.run();
        }
    }

    public int getResult() {
        return result;
    }

    public String getRequestName() {
        return "get-phone-provider";
    }

    public void appendXml(StringBuffer xml) {
        xml.append(RequestBuilder.element("phone", app.util.XmlUtil.escape(query)));
    }

    public void parseXml(XmlReader reader) {
        while (reader.getEventType() != 1) {
            if (reader.getEventType() == 2 && "provider".equals(reader.getName())) {
                result = Integer.parseInt(reader.getAttribute("id"));
            }
            reader.next();
        }
    }

    public String getMessage() {
        return null;
    }

    public boolean onSuccess(Cancelable request, String message, RequestBuilder builder, int status) {
        return true;
    }

    public boolean onServerError(Cancelable request, String message, int status) {
        result = -1;
        return true;
    }

    public boolean onFailure(Cancelable request, String message, RequestBuilder builder) {
        return true;
    }

    public boolean onTimeout(Cancelable request, String message, RequestBuilder builder) {
        return true;
    }
}
