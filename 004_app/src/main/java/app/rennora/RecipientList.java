package app.rennora;

import app.payment.Cancelable;
import app.payment.RequestBuilder;
import app.payment.ResponseListener;

import app.util.XmlReader;

import java.util.Vector;

/**
 * Holds the Recipient objects from the last get-rennora-info response, plus the sender name
 * parts read from it.
 */
public final class RecipientList extends Vector implements Cancelable {
    private String action;
    private String cardNumber = "";
    public String senderSurname;
    public String senderName;
    public String senderPatronymic;

    public final int getVersion() {
        return 1;
    }

    public final int getMode() {
        return 0;
    }

    public final String getFormat() {
        return "xml";
    }

    public final void requestInfo(ResponseListener handler, String cardNumber) {
        // The card number and action are set before sending so appendXml adds the card to
        // this request.
        this.cardNumber = cardNumber;
        action = "get-rennora-info";
        new RequestBuilder().send(this, handler);
    }

    public final boolean isEnabled() {
        return true;
    }

    public final String getRequestName() {
        return action;
    }

    public final void appendXml(StringBuffer into) {
        // The card parameter is only added for get-rennora-info. action is null until
        // requestInfo runs, which the equals call tolerates.
        if("get-rennora-info".equals(action))
            into.append(RequestBuilder.extra("card", cardNumber));
    }

    // Event type 1 ends the document, 2 opens a tag and 3 closes one.
    public final void parseXml(XmlReader reader) {
        while(reader.getEventType() != 1) {
            // Sender parts come from extra tags matched by their name attribute. Other names are
            // ignored, and parts missing from a response keep their previous values.
            if(reader.getEventType() == 2 && "extra".equals(reader.getName()))
                if("rem-fname".equals(reader.getAttribute("name")))
                    senderName = reader.nextText();
                else if("rem-pname".equals(reader.getAttribute("name")))
                    senderPatronymic = reader.nextText();
                else if("rem-sname".equals(reader.getAttribute("name")))
                    senderSurname = reader.nextText();

            if(reader.getEventType() == 2 && "recipients".equals(reader.getName())) {
                // Each recipients element replaces the whole list, so only the last such block in
                // a response survives.
                removeAllElements();
                // Reads up to the matching closing recipients tag; the outer next then steps past
                // it.
                while(reader.getEventType() != 3 || !"recipients".equals(reader.getName())) {
                    if(reader.getEventType() == 2 && "recipient".equals(reader.getName())) {
                        Recipient recipient = new Recipient();
                        reader.getAttribute("rec-id");
                        recipient.uniKey = reader.getAttribute("uni-key");
                        recipient.firstName = reader.getAttribute("rec-fname");
                        recipient.patronymic = reader.getAttribute("rec-pname");
                        recipient.surname = reader.getAttribute("rec-sname");
                        addElement(recipient);
                    }

                    reader.next();
                }
            }

            reader.next();
        }
    }

    public final String getMessage() {
        return "Список получателей успешно загружен";
    }
}
