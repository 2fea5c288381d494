package app.payment;

import app.util.XmlReader;

/**
 * A request that RequestBuilder sends: its name, the XML it adds to the request body, the parser
 * of the reply and the message shown afterwards.
 */
public interface Cancelable {
    String getRequestName();

    void appendXml(StringBuffer xml);

    void parseXml(XmlReader reader);

    String getMessage();
}
