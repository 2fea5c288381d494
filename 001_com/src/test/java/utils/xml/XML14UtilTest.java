package utils.xml;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Test;
import org.w3c.dom.Element;

public class XML14UtilTest {

    /** Written with getIndent/appendTextNode, read back with parseXML and the child getters. */
    @Test
    public void roundTrip() throws Exception {
        String awkward = "a < b && \"c\" > 'd'";
        StringBuffer xml = new StringBuffer("<Config>\n");
        xml.append(XML14Util.getIndent(1)).append("<Group>\n");
        XML14Util.appendTextNode(xml, 2, "Name", awkward);
        XML14Util.appendTextNode(xml, 2, "Id", "7");
        xml.append(XML14Util.getIndent(1)).append("</Group>\n");
        xml.append(XML14Util.getIndent(1)).append("<Group>\n");
        XML14Util.appendTextNode(xml, 2, "Name", "second");
        xml.append(XML14Util.getIndent(1)).append("</Group>\n");
        xml.append("</Config>\n");
        assertTrue(xml.toString().contains("\t\t<Id>7</Id>\n"));

        Element root = XML14Util.parseXML(xml.toString());
        ArrayList<Element> groups = XML14Util.getChildrenByName(root, "Group");
        assertEquals(2, groups.size());
        assertEquals(awkward, XML14Util.getChildText(groups.get(0), "Name", null));
        assertEquals("7", XML14Util.getTextContent(XML14Util.getChild(groups.get(0), "Id")));
        assertEquals("-1", XML14Util.getChildText(groups.get(1), "Id", "-1"));
        assertNull(XML14Util.getChildByName(root, "Missing"));
        assertEquals(awkward, XML14Util.unescape(XML14Util.escape(awkward)));
        assertEquals("\u00e9&x;", XML14Util.unescape("&#233;&x;"));
    }

    /** FastXMLParser hands a listener the elements, attributes and text in order. */
    @Test
    public void fastParserEvents() throws Exception {
        final StringBuilder events = new StringBuilder();
        new FastXMLParser("<a x=\"1\"><b>t&amp;u</b><c/></a>").parse(new XMLParserListener() {
            public void startDocument() {
                events.append("[");
            }

            public void endDocument() {
                events.append("]");
            }

            public void startElement(String name, java.util.HashMap attributes) {
                events.append("<").append(name).append(attributes.isEmpty() ? "" : attributes.toString());
            }

            public void endElement(String name) {
                events.append("/").append(name);
            }

            public void text(String text) {
                events.append("'").append(text).append("'");
            }
        });
        assertEquals("[<a{x=1}<b't&u'/b<c/c/a]", events.toString());
    }
}
