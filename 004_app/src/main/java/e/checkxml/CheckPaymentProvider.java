/*
 * Describes a session-bound "pay" request that checks the user's own wallet. appendXml writes a
 * check element with a fixed service id, the phone as account number and extra, a zero amount and
 * currency 643. parseXml walks the reply from the opening check tag to its close, descending into
 * payment, info and extra elements and advancing the reader with next().
 */
package e.checkxml;

import app.payment.Cancelable;
import app.payment.UserAccount;
import app.util.XmlUtil;

import app.util.XmlReader;

public final class CheckPaymentProvider implements Cancelable {
    public final boolean requiresSession() {
        return true;
    }

    public final String getRequestName() {
        return "pay";
    }

    /**
     * The phone is escaped once, and the same text is used both as the account number and as the
     * account extra.
     */
    public final void appendXml(StringBuffer buffer) {
        buffer.append("<check><payment><to>");
        buffer.append("<service-id>23143</service-id>");
        // The account checked is the user's own wallet, i.e. the phone.
        String account = XmlUtil.escape(UserAccount.getInstance().getPhone());
        buffer.append("<account-number>").append(account).append("</account-number>");
        buffer.append("<amount>0.00</amount><ccy>643</ccy>");
        buffer.append("</to><extra name=\"account\">").append(account).append("</extra>");
        buffer.append("</payment></check>");
    }

    public final String getPath() {
        return "";
    }

    public final void parseXml(XmlReader x) {
        // The loops treat event type 2 as an opening tag and 3 as a closing one, so each loop runs
        // until the end tag of the element it entered.
        if (x.getEventType() == 2 && "check".equals(x.getName())) {
            while (x.getEventType() != 3 || !"check".equals(x.getName())) {
                if (2 == x.getEventType() && "payment".equals(x.getName())) {
                    // A result-code that is absent or not an integer makes Integer.parseInt throw
                    // NumberFormatException, which ends the parse.
                    Integer.parseInt(x.getAttribute("result-code"));

                    while (x.getEventType() != 3 || !"payment".equals(x.getName())) {
                        if (x.getEventType() == 2 && "info".equals(x.getName())) {
                            while (x.getEventType() != 3 || !"info".equals(x.getName())) {
                                new ExtraInfo();

                                if (x.getEventType() == 2 && "extra".equals(x.getName())) {
                                    if ("rem_name".equals(x.getAttribute("name"))) {
                                        x.getText();
                                    }

                                    // After a matching extra, this next() moves past its content
                                    // before the enclosing loop advances again.
                                    x.next();
                                }

                                x.next();
                            }
                        }

                        x.next();
                    }
                }

                x.next();
            }
        }
    }

    public final int getVersion() {
        return 1;
    }

    public final int getPriority() {
        return 0;
    }

    public final String getFormat() {
        return "xml";
    }

    public final String getMessage() {
        return null;
    }
}
