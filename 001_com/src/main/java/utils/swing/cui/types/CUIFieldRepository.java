package utils.swing.cui.types;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import utils.swing.cui.types.fields.AbstractField;
import utils.swing.cui.types.fields.CheckBoxField;
import utils.swing.cui.types.fields.ComboBoxField;
import utils.swing.cui.types.fields.RadioButtonField;
import utils.swing.cui.types.fields.TextAreaField;
import utils.swing.cui.types.fields.TextField;
import utils.xml.XML14Util;

/**
 * Reads and writes the XML form of a list of CUI fields: a DetailsList element holding one
 * CUIField element per field, whose type attribute names the field class that reads it.
 */
public class CUIFieldRepository {

	public static final String LIST_ELEMENT = "DetailsList";

	/** The fields of a DetailsList document. */
	public static CUIField[] fieldsFromXML(String xml) throws Exception {
		return loadChildrenOfElement(XML14Util.parseXML(xml), null);
	}

	/** The CUIField children of parent, in order; an unknown type is logged and skipped. */
	public static CUIField[] loadChildrenOfElement(Element parent, AbstractField.ChangeListener listener) {
		List<CUIField> fields = new ArrayList<>();
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (!(node instanceof Element) || !CUIField.XML_CUILD_ELEMENT.equals(node.getNodeName()))
				continue;
			CUIField field = fieldFromElement((Element) node, listener);
			if (field != null)
				fields.add(field);
		}
		return fields.toArray(new CUIField[0]);
	}

	private static CUIField fieldFromElement(Element element, AbstractField.ChangeListener listener) {
		String type = element.getAttribute("type");
		CUIField field;
		if (TextField.TEXTFIELD_TYPE.equals(type))
			field = TextField.fromXML(element, listener);
		else if (TextAreaField.TEXTAREAFIELD_TYPE.equals(type))
			field = TextAreaField.fromXML(element, listener);
		else if (CheckBoxField.CHECKBOX_TYPE.equals(type))
			field = CheckBoxField.fromXML(element, listener);
		else if (ComboBoxField.COMBOBOX_TYPE.equals(type))
			field = ComboBoxField.fromXML(element, listener);
		else if (RadioButtonField.RADIOBUTTON_TYPE.equals(type))
			field = RadioButtonField.fromXML(element, listener);
		else if (LabelField.LABEL_TYPE.equals(type))
			field = LabelField.fromXML(element, listener);
		else {
			System.out.println("[CUIFieldRepository] unknown field type " + type);
			return null;
		}
		String width = element.getAttribute("width");
		if (field instanceof AbstractField && width.length() > 0)
			((AbstractField) field).setWidthPercentage(Integer.parseInt(width));
		return field;
	}

	/** The DetailsList element for fields, indented by tabs. */
	public static String fieldsToXML(CUIField[] fields, int tabs) {
		StringBuilder xml = new StringBuilder();
		xml.append(XML14Util.getIndent(tabs)).append('<').append(LIST_ELEMENT).append(">\n");
		if (fields != null)
			for (CUIField field : fields)
				xml.append(field.toXML(tabs + 1)).append('\n');
		xml.append(XML14Util.getIndent(tabs)).append("</").append(LIST_ELEMENT).append(">\n");
		return xml.toString();
	}
}
