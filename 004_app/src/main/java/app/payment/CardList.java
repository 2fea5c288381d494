/*
 * Keeps one shared list of CardInfo objects, and the list is also the request that fills it.
 * fetchCards and resendSms each set requestType before sending, and appendXml and parseXml read
 * that field. Whichever call ran last therefore decides what is sent and how the reply is handled.
 * Only a card list reply changes the list contents.
 */
package app.payment;

import java.util.Vector;

import app.util.XmlReader;

/**
 * Список карт (vector)
 *
 * @see Vector, Cancelable
 */
public final class CardList extends Vector implements Cancelable {

    private static CardList instance;

    public static CardList getInstance() {
        if (instance == null) {
            instance = new CardList();
        }
        return instance;
    }

    private String requestType;

    public void fetchCards(ResponseListener callback) {
        this.requestType = "vvc-get-cards";
        new RequestBuilder().send(this, callback);
    }

    public void resendSms(ResponseListener callback, String panFull, String expiry, String requestId) {
        // The card number, expiry and id are stored before sending because appendXml reads them
        // while the request is built.
        this.requestType = "vvc-resend-sms";
        this.panFull = panFull;
        this.expiry = expiry;
        this.id = requestId;
        new RequestBuilder().send(this, callback);
    }

    private String panFull;
    private String expiry;
    private String id;

    public boolean isPost() {
        return true;
    }

    public String getRequestName() {
        return requestType;
    }

     public int getMode() {
        return 1;
    }

    public int getKind() {
        return 0;
    }

    public String getFormat() {
        return "xml";
    }

    public void appendXml(StringBuffer xml) {
        if ("vvc-resend-sms".equals(requestType)) {
            xml.append("<extra name=\"pan_full\">").append(panFull).append("</extra>");
            xml.append("<extra name=\"exp\">").append(expiry).append("</extra>");
            xml.append("<extra name=\"id\">").append(id).append("</extra>");
        }
    }

    // события разбора: 2 - открывающий тег, 3 - закрывающий тег
    public void parseXml(XmlReader r) {
        if ("vvc-get-cards".equals(this.requestType)) {
            // Earlier cards are dropped so the list holds only the latest reply; replies to other
            // request types leave it untouched.
            this.removeAllElements();
        } else {
            return;
        }

        // Reads events until the closing response tag. Each opening card tag becomes one CardInfo
        // filled from its attributes, and other events are skipped.
        while (!((r.getEventType() == 3) && "response".equals(r.getName()))) {
            CardInfo ci = new CardInfo();
            if ((r.getEventType() == 2) && "card".equals(r.getName())) {
                ci.setCardId(r.getAttribute("id"));
                ci.setPan(r.getAttribute("pan"));
                ci.setPanFull(r.getAttribute("pan_full"));
                ci.setExpiry(r.getAttribute("exp"));
                ci.setBalance(r.getAttribute("bal"));
                addElement(ci);
            }
            r.next();
        }
    }

    public String getMessage() {
        return null;
    }
}
