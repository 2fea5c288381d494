/*
 * Abstract base for the remote machine a session refers to. Subclasses supply the OS summary and
 * numeric OS codes, and both toString and filter matching use that summary. The base serialization
 * writes only a version byte of 6, to a message or as a Version element, and fromMessage reads
 * that byte back.
 */
package com.syrorio.shelp.proxy.types;

import utils.message.Message;

public abstract class AbstractMachine extends VersionType implements FastXMLInterface, TypeUtil.XMLListener {
    public abstract Message toMessage();

    public String toXML() {
        return toXML(0);
    }

    public String toXML(int indents) {
        StringBuffer buffer = new StringBuffer();
        toXML(buffer, indents);
        return buffer.toString();
    }

    protected void fromMessage(Message m) {
        version = m.getNextByte();
    }

    protected void toMessage(Message m) {
        m.append((byte) 6);
    }

    public abstract String getOsSummary();

    public abstract int getOsBaseType();

    public abstract int getOsVariant();

    public abstract int getOsLinuxArch();

    @Override
    public String toString() {
        return getOsSummary();
    }

    public void handleXMLElement(String elementName, String content, String xmlNodeAsString) {}

    public void toXML(StringBuffer buffer, int indents) {
        String tabs = TypeUtil.getTabString(indents);
        buffer.append(tabs).append("<Version>").append(Byte.toString((byte) 6)).append("</Version>\n");
    }

    public boolean matchesFilter(String filter) {
        // Only the summary is lowercased, so the filter must already be lowercase to match.
        return getOsSummary().toLowerCase().contains(filter);
    }
}
