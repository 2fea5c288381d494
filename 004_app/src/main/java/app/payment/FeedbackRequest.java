/*
 * Builds and sends one feedback message request. initialize stores the phone, email, message text
 * and numeric type, then hands the object and the listener to a new RequestBuilder. appendXml
 * writes those values as four elements. parseXml does nothing with the reply.
 */
package app.payment;

import app.util.XmlReader;
import app.util.XmlUtil;

public final class FeedbackRequest implements Cancelable {
    private int type;
    private String phone;
    private String email;
    private String message;

    public FeedbackRequest() {
    }

    public final void initialize(final String phone,
                           final String email,
                           final String message,
                           final int type,
                           final ResponseListener listener) {
        this.type = type;
        this.message = message;
        this.phone = phone;
        this.email = email;
        // appendXml reads these four fields, so they are assigned before the object is handed
        // over.
        new RequestBuilder().send(this, listener);
    }

    public final boolean isFeedbackRequest() {
        return true;
    }

    public final int getKind() {
        return 1;
    }

    public final int getPriority() {
        return 0;
    }

    public final String getFormat() {
        return "xml";
    }

    public final String getRequestName() {
        return "feedback-send";
    }

    public final void appendXml(StringBuffer sb) {
        sb.append(RequestBuilder.element("phone", XmlUtil.escape(phone)));
        sb.append(RequestBuilder.element("email", XmlUtil.escape(email)));
        // The message gets a "Platform: " line with RequestBuilder.PLATFORM in front of it before
        // escaping, so a message "hi" is sent as the platform line, a newline, then "hi".
        sb.append(RequestBuilder.element("message", XmlUtil.escape("Platform: " + RequestBuilder.PLATFORM + "\n" + message)));
        // The type is a decimal integer, so it is written without escaping.
        sb.append(RequestBuilder.element("type", String.valueOf(type)));
    }

    public final void parseXml(XmlReader reader) {
    }

    public final String getMessage() {
        return "Сообщение успешно отправлено";
    }
}
