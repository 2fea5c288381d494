/*
 * Stand-in for NanoXML's kVM element class kXMLElement, which no registry serves. It is the served
 * nanoxml-lite XMLElement, with parsed children made as kXMLElement so that callers can cast them.
 */
package nanoxml;

public class kXMLElement extends XMLElement {

    protected XMLElement createAnotherElement() {
        return new kXMLElement();
    }
}
