package utils.xml;

import java.util.HashMap;

/** Receives a document's parts in order from FastXMLParser. */
public interface XMLParserListener {

    void startDocument() throws Exception;

    void endDocument() throws Exception;

    /** @param attributes attribute names to their values */
    void startElement(String name, HashMap attributes) throws Exception;

    void endElement(String name) throws Exception;

    /** The text between two tags, entities resolved. */
    void text(String text) throws Exception;
}
