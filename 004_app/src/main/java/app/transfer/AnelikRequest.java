/*
 * Sends an Anelik transfer lookup and holds its results: the object is both the request and a
 * Vector of Recipient entries. request stores the sender and pin, sets the request name, and
 * passes this object to RequestBuilder with the listener. appendXml writes those two values into
 * the request body. parseXml refills the list from the server's XML and then copies the sender's
 * name parts onto every recipient.
 */
package app.transfer;

import app.payment.Cancelable;
import app.payment.RequestBuilder;
import app.payment.ResponseListener;

import app.util.XmlReader;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Получает данные о переводах Anelik.
 */
public final class AnelikRequest
extends Vector
implements Cancelable {
    /**
     * Single shared instance, created on the first getInstance call. Each request overwrites
     * remitter and pin, and each parse replaces the list contents.
     */
    private static AnelikRequest instance;
    private String remitter;
    private String pin;
    private String requestType;

    /* Данные об отправителе перевода: */
    private String fromName;
    private String fromFirstName;
    private String fromPatronymic;

    public static AnelikRequest getInstance() {
        if (instance == null)
            instance = new AnelikRequest();
        return instance;
    }

    /**
     * Посылает запрос Anelik для информации о переводах.
     */
    public final void request(ResponseListener rl, String sender, String pin) {
        this.remitter = sender;
        this.pin = pin;        
        this.requestType = "get-anelik-info";
        // The object itself is passed along. Its getters supply the request name and the xml
        // format, and appendXml supplies the body.
        new RequestBuilder().send(this, rl);
    }

    public final String getMessage() {
        return null;
    }

    public final int getKind() {
        return 1;
    }

    public final int getPriority() {
        return 0;
    }

    public final boolean isFeedbackRequest() {
        return true;
    }

    public final String getRequestName() {
        return requestType;
    }

    public final String getFormat() {
        return "xml";
    }

    public final void appendXml(StringBuffer xml) {
        // The sender goes out under the element name remitent. If a value is null, escapeXml
        // returns null and StringBuffer.append writes the text null.
        xml.append("<extra name=\"remitent\">").append(escapeXml(remitter)).append("</extra>");
        xml.append("<extra name=\"pin\">").append(escapeXml(pin)).append("</extra>");
    }

    /**
     * Экранирует спецсимволы XML в значении.
     */
    private static String escapeXml(String s) {
        // Example: A<B&C becomes A&lt;B&amp;C; all other characters pass through unchanged.
        if (s == null)
            return null;
        StringBuffer out = new StringBuffer();
        for (int i=0; i<s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '<')
                out.append("&lt;");
            else if (ch == '>')
                out.append("&gt;");
            else if (ch == '&')
                out.append("&amp;");
            else if (ch == '"')
                out.append("&quot;");
            else
                out.append(ch);
        }
        return out.toString();
    }

    public final void parseXml(XmlReader xml) {
        // Entries from the previous response are dropped before the new ones are read.
        super.removeAllElements();
        fromName = null;
        fromFirstName = null;
        fromPatronymic = null;
        /* Тип события 3 — закрывающий тег, 2 — открывающий тег. */
        do {
            // The outer loop ends only on the closing response tag. Every other event is checked
            // for a recipients block or a sender extra, then skipped by next() at the bottom.
            if (xml.getEventType() == 3 &&
                ("response".equals(xml.getName())))
                break; /* обрабатываем до конца ответа сервера. */

            /* Запись о получателе перевода: */
            if ("recipients".equals(xml.getName()) &&
                xml.getEventType() == 2) {
                // The inner loop reads events up to the closing recipients tag. The outer next()
                // then steps past that tag.
                do {
                    if (xml.getEventType() == 3 &&
                        ("recipients".equals(xml.getName())))
                        break; /* до последнего получателя */

                    // A Recipient is built on every event, but only one made at an opening
                    // recipient tag is filled and added.
                    Recipient entry = new Recipient();

                    /* здесь обрабатываем данные одного получателя. */
                    if ("recipient".equals(xml.getName()) &&
                        xml.getEventType() == 2) {
                        // All recipient data comes from attributes of the opening tag. An
                        // attribute that is absent is stored as whatever getAttribute returns.
                        entry.toAddr = xml.getAttribute("to_addr");
                        entry.status = xml.getAttribute("status");
                        entry.recCode = xml.getAttribute("rec_code");
                        entry.city = xml.getAttribute("city");
                        entry.country = xml.getAttribute("country");
                        entry.bank = xml.getAttribute("bank");
                        entry.toName = xml.getAttribute("to_name");
                        entry.toNameFirst = xml.getAttribute("to_name_f");
                        entry.account = xml.getAttribute("account");
                        addElement(entry);
                    }

                    xml.next();
                } while (true);                

            } else {
                if ("extra".equals(xml.getName()) &&
                    xml.getEventType() == 2) {
                    // Only the three sender extras are kept; extras with any other name are
                    // ignored. A repeated extra overwrites the earlier text.
                    String elname = xml.getAttribute("name");
                    if (elname.equals("from_name_f")) {
                        fromFirstName = xml.getText();
                    } else if (elname.equals("from_name")) {
                        fromName = xml.getText();
                    } else if (elname.equals("from_name_p")) {
                        fromPatronymic = xml.getText();
                    }
                }
            }
            
            xml.next();
        } while (true);

        /* Устанавливаем данные об отправителе всем переводам. */
        Enumeration en = elements();

        // Sender fields are set only after the whole response is read, so the extras may come
        // before or after the recipients. They are cleared at the start of each parse, so one
        // missing from a response stays null.
        while (en.hasMoreElements()) {
            // Every recipient gets the same sender strings, so a change to one is seen by all of
            // them.
            Recipient r = (Recipient)en.nextElement();
            r.fromName = fromName;
            r.fromFirstName = fromFirstName;
            r.fromPatronymic = fromPatronymic;
        }
    }
}
