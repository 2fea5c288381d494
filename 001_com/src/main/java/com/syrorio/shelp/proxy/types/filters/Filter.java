package com.syrorio.shelp.proxy.types.filters;

import com.syrorio.shelp.proxy.types.AbstractMachine;

import org.w3c.dom.Element;

import utils.message.Message;
import utils.xml.XML14Util;

/**
 * A show or hide rule over machines or customers: a field, a match mode and a value. The first
 * filter whose include() matches decides whether an item is shown (see TechUser and FilterLogicUtil).
 */
public abstract class Filter {

	/** The field of the details that the value is searched in; the details as a whole. */
	public static final String FIELD_DETAILS = "Filter_Details";
	/** The value is contained in the field (case ignored). */
	public static final int MODE_CONTAINS = 2;

	protected boolean show;
	protected String field = FIELD_DETAILS;
	protected int mode = MODE_CONTAINS;
	protected String value = "";

	public Filter() {
	}

	public Filter(boolean show, String field, int mode, String value) {
		this.show = show;
		this.field = field;
		this.mode = mode;
		this.value = value;
	}

	public boolean isShow() {
		return show;
	}

	public boolean include(AbstractMachine am) {
		if (am == null || value == null || !FIELD_DETAILS.equals(field) || mode != MODE_CONTAINS) return false;
		return am.matchesFilter(value.toLowerCase());
	}

	/** The XML element name this filter is saved under. */
	protected abstract String getElementName();

	public void loadFromXML(Element e) {
		show = "yes".equalsIgnoreCase(XML14Util.getChildText(e, "Show", "no").trim());
		field = XML14Util.getChildText(e, "Field", FIELD_DETAILS).trim();
		mode = Integer.parseInt(XML14Util.getChildText(e, "Mode", "" + MODE_CONTAINS).trim());
		value = XML14Util.getChildText(e, "Value", "");
	}

	public void saveToXML(StringBuffer buffer, int indent) {
		buffer.append(XML14Util.getIndent(indent)).append("<").append(getElementName()).append(">\n");
		XML14Util.appendTextNode(buffer, indent + 1, "Show", show ? "yes" : "no");
		XML14Util.appendTextNode(buffer, indent + 1, "Field", field);
		XML14Util.appendTextNode(buffer, indent + 1, "Mode", "" + mode);
		XML14Util.appendTextNode(buffer, indent + 1, "Value", value);
		buffer.append(XML14Util.getIndent(indent)).append("</").append(getElementName()).append(">\n");
	}

	protected Message toMessage() {
		Message m = new Message(1);
		m.append(show);
		m.append(field);
		m.append(mode);
		m.append(value);
		return m;
	}

	protected void fromMessage(Message m) {
		show = m.getNextBoolean();
		field = m.getNextString();
		mode = m.getNextInt();
		value = m.getNextString();
	}
}
