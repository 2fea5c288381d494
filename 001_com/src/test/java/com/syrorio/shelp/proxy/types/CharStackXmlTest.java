package com.syrorio.shelp.proxy.types;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Test;

import utils.string.CharStack;

public class CharStackXmlTest {

    /** TypeUtil.fromXML walks a small document with CharStack: each child of the root with its content and attribute. */
    @Test
    public void typeUtilReadsChildrenOfRoot() {
        String xml = "<?xml version=\"1.0\"?>\n<Machine>\n\t<Name>pc &amp; co</Name>\n\t<Group id=\"g7\">Sales</Group>\n"
                + "\t<Nested><Nested>inner</Nested></Nested>\n</Machine>\n";
        final ArrayList<String> seen = new ArrayList<String>();
        TypeUtil.fromXML(xml, new TypeUtil.XMLListener() {
            public void handleXMLElement(String element, String value, String attribute) {
                seen.add(element + "=" + value + "/" + attribute);
            }
        });
        assertEquals("[Name=pc &amp; co/null, Group=Sales/g7, Nested=<Nested>inner</Nested>/null]", seen.toString());
    }

    /** The pops the text templates and command parsers rest on. */
    @Test
    public void popsTakeTextOffTheFront() {
        CharStack cs = new CharStack("Dear ${name}, code ${code}.");
        assertEquals("Dear ", cs.popUntil("${", true));
        assertEquals("name", cs.popUntil('}', true));
        assertNull(cs.popUntil("${", false));
        assertEquals("code", cs.popUntil('}', true));
        assertEquals(".", cs.popUntil("${", true));
        assertTrue(cs.isEmpty());

        cs = new CharStack("GET /translations/en_GB.txt HTTP/1.1");
        cs.popUntil("translations/".toCharArray(), false);
        assertEquals("en_GB", cs.popXmlIdentifier(true));

        cs = new CharStack("DDADDR: host.example:4411 12  -7 3.5");
        cs.popUntil(":", false);
        assertEquals("host.example", cs.popJavaFullClassname(true));
        assertEquals(':', cs.pop());
        assertEquals(4411, (int) cs.popNumber());
        cs.popWhitespace();
        assertEquals("12", cs.popText(true));
        assertEquals(-7, cs.popInteger());
        assertEquals(3.5, cs.popNumber(), 0);
        assertTrue(cs.isEmpty());
    }
}
