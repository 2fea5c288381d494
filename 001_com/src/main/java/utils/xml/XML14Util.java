package utils.xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOM helpers on the JDK's parser (only the Java 1.4 DOM API is used), and the writing side:
 * indentation by tabs and escaped text elements, which parseXML reads back.
 */
public class XML14Util {

    /** Parses a document and returns its root element. */
    public static Element parseXML(String xml) throws SAXException, IOException, ParserConfigurationException {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    /** The first child element with the tag name, or null. */
    public static Element getChild(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(name)) {
                return (Element) n;
            }
        }
        return null;
    }

    public static Element getChildByName(Element parent, String name) {
        return getChild(parent, name);
    }

    /** The child elements with the tag name, in document order. */
    public static ArrayList<Element> getChildren(Element parent, String name) {
        ArrayList<Element> list = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(name)) {
                list.add((Element) n);
            }
        }
        return list;
    }

    public static ArrayList<Element> getChildrenByName(Element parent, String name) {
        return getChildren(parent, name);
    }

    /** The text of the first child element with the name, or def if there is no such child. */
    public static String getChildText(Element parent, String name, String def) {
        Element child = getChild(parent, name);
        return child == null ? def : getTextContent(child);
    }

    public static String getTextContent(Element e) {
        return getTextContent((Node) e);
    }

    /** All the text inside the node, entities resolved. */
    public static String getTextContent(Node node) {
        StringBuilder sb = new StringBuilder();
        appendText(sb, node);
        return sb.toString();
    }

    private static void appendText(StringBuilder sb, Node node) {
        if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
            sb.append(node.getNodeValue());
        }
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            appendText(sb, n);
        }
    }

    public static String getIndent(int indent) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < indent; i++) {
            sb.append('\t');
        }
        return sb.toString();
    }

    /** Appends one indented line: the element with the escaped text in it. */
    public static void appendTextNode(StringBuffer buf, int indent, String name, String text) {
        buf.append(getIndent(indent)).append('<').append(name).append('>').append(escape(text)).append("</").append(name).append(">\n");
    }

    /** Text safe in XML content and attribute values: the five predefined entities. */
    public static String escape(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (char c : s.toCharArray()) {
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&apos;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Reverses escape, and resolves numeric character references too. */
    public static String unescape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            if (semi < 0) {
                sb.append(c);
                i++;
                continue;
            }
            String ent = s.substring(i + 1, semi);
            String rep = ent.equals("amp") ? "&" : ent.equals("lt") ? "<" : ent.equals("gt") ? ">"
                    : ent.equals("quot") ? "\"" : ent.equals("apos") ? "'" : null;
            try {
                if (rep == null && ent.startsWith("#x")) {
                    rep = new String(Character.toChars(Integer.parseInt(ent.substring(2), 16)));
                } else if (rep == null && ent.startsWith("#")) {
                    rep = new String(Character.toChars(Integer.parseInt(ent.substring(1))));
                }
            } catch (IllegalArgumentException x) {
                rep = null;
            }
            if (rep == null) {
                sb.append(c);
                i++;
            } else {
                sb.append(rep);
                i = semi + 1;
            }
        }
        return sb.toString();
    }
}
