package app.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Pull reader over a whole XML document with the event codes the parse loops use: 0 start of
 * document, 1 end of document, 2 start tag, 3 end tag, 4 text. Whitespace-only text is skipped.
 * At a start tag, getText gives the element's text without moving. next() past the end of the
 * document throws, so a loop waiting for a tag that never comes ends.
 */
public final class XmlReader {
    private final Vector events = new Vector();
    private int position;

    public XmlReader(InputStream in) throws IOException {
        try {
            XMLStreamReader r = XMLInputFactory.newInstance().createXMLStreamReader(in, "UTF-8");
            StringBuffer text = null;
            while (r.hasNext()) {
                int type = r.next();
                if (type == XMLStreamConstants.CHARACTERS || type == XMLStreamConstants.CDATA) {
                    text = (text == null ? new StringBuffer() : text).append(r.getText());
                    continue;
                }
                if (text != null && text.toString().trim().length() > 0) {
                    events.addElement(new Object[]{new Integer(4), null, null, text.toString()});
                }
                text = null;
                if (type == XMLStreamConstants.START_ELEMENT) {
                    Hashtable attributes = new Hashtable();
                    for (int i = 0; i < r.getAttributeCount(); i++) {
                        attributes.put(r.getAttributeLocalName(i), r.getAttributeValue(i));
                    }
                    events.addElement(new Object[]{new Integer(2), r.getLocalName(), attributes, null});
                } else if (type == XMLStreamConstants.END_ELEMENT) {
                    events.addElement(new Object[]{new Integer(3), r.getLocalName(), null, null});
                }
            }
            r.close();
        } catch (XMLStreamException e) {
            throw new IOException(e.getMessage());
        }
        events.insertElementAt(new Object[]{new Integer(0), null, null, null}, 0);
        events.addElement(new Object[]{new Integer(1), null, null, null});
    }

    private Object[] event(int i) {
        return (Object[]) events.elementAt(i);
    }

    public int getEventType() {
        return ((Integer) event(position)[0]).intValue();
    }

    public String getName() {
        return (String) event(position)[1];
    }

    public String getAttribute(String name) {
        Hashtable attributes = (Hashtable) event(position)[2];
        return attributes == null ? null : (String) attributes.get(name);
    }

    public String getText() {
        if (getEventType() == 2) {
            Object[] next = event(position + 1);
            return ((Integer) next[0]).intValue() == 4 ? (String) next[3] : "";
        }
        return (String) event(position)[3];
    }

    /** At a start tag: returns the element's text and stops on its end tag. */
    public String nextText() {
        String text = getText();
        next();
        if (getEventType() == 4) {
            next();
        }
        return text;
    }

    public int next() {
        if (getEventType() == 1) {
            throw new IllegalStateException("end of document");
        }
        position++;
        return getEventType();
    }
}
