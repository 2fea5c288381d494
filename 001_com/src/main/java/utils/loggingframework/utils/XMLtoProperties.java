/*
 * Flattens an XML string into a Properties object by acting as the listener of a FastXMLParser.
 * The first element seen becomes the root and is left out of every key. Deeper element names are
 * pushed onto hierarchy as they open and popped as they close. Each non-blank text chunk is stored
 * under the current element path, joined with underscores.
 */
package utils.loggingframework.utils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Properties;

import utils.xml.FastXMLParser;
import utils.xml.XMLParserListener;

public class XMLtoProperties implements XMLParserListener {

    /**
     * Filled in by text() and returned by xmlToProperties.
     */
    Properties properties = new Properties();
    /**
     * Holds the innermost open element first; the root is never pushed.
     */
    LinkedList<String> hierarchy = new LinkedList<String>();
    /**
     * Only the children of root will be recorded. Will be null to begin
     * with.
     */
    String root = null;

    public Properties xmlToProperties(String str) throws Exception {

        FastXMLParser parser = new FastXMLParser(str);
        parser.parse(this);

        return properties;
    }

    /**
     * Attributes in hash are ignored.
     */
    public void startElement(String str, HashMap hash) throws Exception {


        if (root == null) {
            /* Starting a root element... */
            root = str;
        } else {
            hierarchy.addFirst(str);
        }
    }

    public void endElement(String str) throws Exception {

        if (hierarchy.size() > 0) {
            hierarchy.removeFirst();
        }

    }

    /* (non-Javadoc)
    * @see utils.xml.XMLParserListener#startDocument()
    */
    public void startDocument() throws Exception {
        /* Do nothing... */
    }

    /* (non-Javadoc)
    * @see utils.xml.XMLParserListener#endDocument()
    */
    public void endDocument() throws Exception {
        /* Do nothing... */
    }

    /* (non-Javadoc)
    * @see utils.xml.XMLParserListener#text(java.lang.String)
    */
    public void text(String arg0) throws Exception {

        // Text directly under the root has no key and is dropped.
        if (arg0 == null || hierarchy.isEmpty()) {
            return;
        }

        // Whitespace-only text such as indentation is skipped, but kept text is stored untrimmed;
        // a later text for the same path replaces the earlier one.
        if (arg0.trim().equals("")) {
            return;
        }

        properties.put(getVariableForHierarchy(), arg0);

    }

    /**
     * Walks hierarchy from its last (outermost) entry to its first. For example,
     * <config><log><level>DEBUG</level></log></config> gives hierarchy [level, log] and key
     * "log_level". It is only called when hierarchy is non-empty, so sb is never null at the end.
     */
    private String getVariableForHierarchy() {
        StringBuffer sb = null;

        for (int i = hierarchy.size() - 1; i >= 0; i--) {
            if (sb == null) {
                sb = new StringBuffer();
            } else {
                sb.append("_");
            }

            sb.append(hierarchy.get(i));
        }

        return sb.toString();
    }

    public static Properties parse(String content) throws Exception {
        return new XMLtoProperties().xmlToProperties(content);
    }

}
