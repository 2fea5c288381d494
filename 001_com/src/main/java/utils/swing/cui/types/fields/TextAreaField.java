/*
 * Provides a multi-line text field in a scroll pane whose default text, example text, required
 * flag and row count travel through XML child elements Default, Example, Required and RowCount.
 * fromXML reads those elements and applies them through the setters, and toXML writes them back in
 * the same shape. When the text area is a MessageTextArea, text goes through its own methods and
 * the example value becomes its message text; otherwise plain JTextArea calls are used. Stored and
 * readable values are both the raw text.
 */
package utils.swing.cui.types.fields;

import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.w3c.dom.Element;

import utils.swing.components.MessageTextArea;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.ResultPair;
import utils.swing.cui.validators.RequiredValidator;
import utils.xml.XML14Util;

public class TextAreaField extends AbstractField {
	public static final String TEXTAREAFIELD_TYPE = "textarea";
	public static final int DEFAULT_ROWS = 5;
	private JTextArea textArea;
	private JScrollPane pane;
	private String exampleValue;
	private String defaultValue;
	private boolean isRequired = false;
	public String getExampleValue() {
		return exampleValue;
	}
	public String getDefaultValue() {
		return defaultValue;
	}
	public boolean isRequired() {
		return isRequired;
	}
	public int getRowCount() {
		return rowCount;
	}
	/**
	 * Starts at DEFAULT_ROWS (5); setRowCount or a RowCount element overrides it.
	 */
	private int rowCount = DEFAULT_ROWS;


	public TextAreaField(String label, ChangeListener listener) {
		super(TEXTAREAFIELD_TYPE, label, listener);
		// textArea is assigned only in initComponent, so that method must have run before this
		// line; having no field initializer, textArea is not reset after the superclass
		// constructor returns.
		textArea.setRows(rowCount);
		// Typing is reported to the inherited proxy listener through key events.
		textArea.addKeyListener(proxyChangeListener);
	}

	protected void initComponent() {
		textArea = new MessageTextArea(null, null);
		textArea.setTabSize(3);
		// getComponent returns this pane, so the scroll pane, not the bare text area, is what gets
		// laid out.
		pane = new JScrollPane(textArea);
	}
	public ResultPair getReadableFilledOutData(ResourceBundle resources) {
		return new ResultPair(label, textArea.getText());
	}
	public ResultPair getStorableFilledOutData() {
		return new ResultPair(label, textArea.getText());
	}
	public void setStorableFilledOutData(ResultPair value) {
		// Stored and readable forms are the same text, so restoring puts back exactly what was
		// saved.
		if (textArea instanceof MessageTextArea) {
			((MessageTextArea)textArea).programmaticallyEnterText(value.getValue());
		} else {
			textArea.setText(value.getValue());
		}
	}
	public void setRowCount(int rows) {
		rowCount = rows;
		textArea.setRows(rowCount);
	}
	public JComponent getComponent() {
		return pane;
	}
	public JTextArea getTextArea() {
		return textArea;
	}
	public void setExampleValue(String exampleValue) {
		this.exampleValue = exampleValue;
		if (textArea instanceof MessageTextArea) {
			((MessageTextArea)textArea).setMessageText(exampleValue);
		}
	}
	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
		// A null default empties the area instead of leaving earlier text in place.
		if (textArea instanceof MessageTextArea) {
			if (defaultValue != null) {
				((MessageTextArea)textArea).programmaticallyEnterText(defaultValue);
			} else {
				((MessageTextArea)textArea).clear();
			}
		} else {
			if (defaultValue != null) {
				textArea.setText(defaultValue);
			} else {
				textArea.setText("");
			}
		}
	}
	public static CUIField fromXML(Element source, ChangeListener listener) {
		String label = source.getAttribute("label");

		TextAreaField newTextAreaField = new TextAreaField(label, listener);
		newTextAreaField.setDefaultValue(XML14Util.getChildText(source, "Default", null));
		newTextAreaField.setExampleValue(XML14Util.getChildText(source, "Example", null));
		String requiredText = XML14Util.getChildText(source, "Required", null);
		// Only presence counts: <Required>false</Required> still makes the field required, which
		// matches toXML writing the element only when the flag is true.
		if (requiredText != null) {
			newTextAreaField.setRequired(true);
		}
		String rowCountText = XML14Util.getChildText(source, "RowCount", null);
		// Example: <RowCount>8</RowCount> gives 8 rows; an empty or absent element keeps 5, and
		// non-numeric text throws NumberFormatException.
		if (rowCountText != null && rowCountText.length() > 0) {
			newTextAreaField.setRowCount(Integer.parseInt(rowCountText));
		}
		return newTextAreaField;
	}
	public void setRequired(boolean required) {
		isRequired = required;
		// Passing false only records the flag; no validator is added.
		if (isRequired) {
			addValidator(new RequiredValidator(isRequired));
		}
	}
	public void toXML(StringBuffer xml, int indentLevel) {
		if (defaultValue != null) {
			xml.append(XML14Util.getIndent(indentLevel)).append("<Default>").append(XML14Util.escape(defaultValue)).append("</Default>\n");
		}
		if (exampleValue != null) {
			xml.append(XML14Util.getIndent(indentLevel)).append("<Example>").append(XML14Util.escape(exampleValue)).append("</Example>\n");
		}
		if (isRequired) {
			xml.append(XML14Util.getIndent(indentLevel)).append("<Required>").append(Boolean.toString(true)).append("</Required>\n");
		}
		// Written even at the default, so reading the XML back yields the same row count.
		xml.append(XML14Util.getIndent(indentLevel)).append("<RowCount>").append(rowCount).append("</RowCount>\n");
	}

	public void clearContents() {
		if (textArea instanceof MessageTextArea) {
			((MessageTextArea)textArea).clear();
		} else {
			textArea.setText("");
		}
	}


}
