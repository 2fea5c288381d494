package utils.xml;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** Streams an XML document held in a string to an XMLParserListener, on the JDK's SAX parser. */
public class FastXMLParser {

    final String xml;

    public FastXMLParser(String xml) {
        this.xml = xml;
    }

    public void parse(final XMLParserListener l) throws Exception {
        final StringBuilder text = new StringBuilder();
        DefaultHandler h = new DefaultHandler() {
            private void flushText() throws SAXException {
                if (text.length() > 0) {
                    String t = text.toString();
                    text.setLength(0);
                    call(() -> l.text(t));
                }
            }

            public void startDocument() throws SAXException {
                call(l::startDocument);
            }

            public void endDocument() throws SAXException {
                call(l::endDocument);
            }

            public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
                flushText();
                HashMap<String, String> map = new HashMap<String, String>();
                for (int i = 0; i < atts.getLength(); i++) {
                    map.put(atts.getQName(i), atts.getValue(i));
                }
                call(() -> l.startElement(qName, map));
            }

            public void endElement(String uri, String localName, String qName) throws SAXException {
                flushText();
                call(() -> l.endElement(qName));
            }

            public void characters(char[] ch, int start, int length) {
                text.append(ch, start, length);
            }
        };
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), h);
        } catch (SAXException x) {
            throw x.getException() != null ? x.getException() : x;
        }
    }

    private interface Call {
        void run() throws Exception;
    }

    private static void call(Call c) throws SAXException {
        try {
            c.run();
        } catch (Exception x) {
            throw new SAXException(x);
        }
    }
}
