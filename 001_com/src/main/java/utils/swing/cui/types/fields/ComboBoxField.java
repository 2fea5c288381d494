/*
 * Wraps an SHComboBox as a form field whose choices, selection and per-choice validity can be
 * written to and read from XML elements named Choice. fromXML collects the Choice texts and the
 * indices flagged valid, builds the field with those choices, then hands the indices to
 * setValidIndices, which keeps them for toXML and registers a ComboBoxValidator. The selection is
 * stored as an index string and shown as the chosen text; setChoices replaces the whole combo box
 * model.
 */
package utils.swing.cui.types.fields;

import java.awt.Color;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import utils.swing.components.SHComboBox;
import utils.swing.cui.types.ResultPair;
import utils.swing.cui.validators.ComboBoxValidator;
import utils.xml.XML14Util;

public class ComboBoxField extends AbstractField {
	public static final String COMBOBOX_TYPE = "combobox";
	private SHComboBox comboBox = new SHComboBox();
	/**
	 * Same array the model is built from in setChoices, so a model index maps straight to an entry
	 * here; null until setChoices runs.
	 */
	private String[] choices;
	/**
	 * Null means no restriction was set; toXML then marks every choice valid.
	 */
	private int[] validIndicesArray;

	public String[] getChoices() {
		return choices;
	}
	public int[] getValidIndicesArray() {
		return validIndicesArray;
	}
	public void setBackground(Color background) {
		super.setBackground(background);	//	Parent's background.
		comboBox.setBackground(background);
	}
	public void setSelectedIndex(int index) {
		comboBox.setSelectedIndex(index);
	}
	public int getSelectedIndex() {
		return comboBox.getSelectedIndex();
	}
	public ComboBoxField(String label, ChangeListener listener, String[] choices) {
		this(label, listener);
		setChoices(choices);
	}
	public ComboBoxField(String label, ChangeListener listener) {
		super(COMBOBOX_TYPE, label, listener);
		// Selection action events reach the inherited proxy listener only when one exists.
		if (proxyChangeListener != null) {
			comboBox.addActionListener(proxyChangeListener);
		}
	}
	public void setEditable(boolean isEditable) {
		comboBox.setEditable(isEditable);
	}
	public void setIconInterface(SHComboBox.IconInterface iconInterface) {
		comboBox.setIconInterface(iconInterface);
	}
	public void setStorableFilledOutData(ResultPair value) {
		// Expects the index text written by getStorableFilledOutData: "2" selects the third
		// choice, "-1" clears the selection, and non-numeric text throws NumberFormatException.
		comboBox.setSelectedIndex(Integer.parseInt(value.getValue()));
	}
	public ResultPair getStorableFilledOutData() {
		return new ResultPair(label, Integer.toString(comboBox.getSelectedIndex()));
	}
	public ResultPair getReadableFilledOutData(ResourceBundle resources) {
		// Prefers the list entry at the selected index; with no index selected, an editable box
		// falls back to its current item, which covers typed text. An empty choice list yields an
		// empty value in every case.
		if (choices.length > 0 && comboBox.getSelectedIndex() != -1) {
			return new ResultPair(label, choices[comboBox.getSelectedIndex()]);
		} else if (choices.length > 0 && comboBox.isEditable()) {
			return new ResultPair(label, comboBox.getSelectedItem() + "");
		} else {
			return new ResultPair(label, "");
		}
	}


	public void toXML(StringBuffer buf, int indentLevel) {
		for (int i=0; i<choices.length; i++) {
			// Example: validIndicesArray {0, 2} over three choices writes valid=true, false, true.
			boolean valid = validIndicesArray == null;
			for (int j=0; !valid && j<validIndicesArray.length; j++) {
				if (validIndicesArray[j] == i) {
					valid = true;
				}
			}
			buf.append(XML14Util.getIndent(indentLevel)).append("<Choice valid=\"" + Boolean.toString(valid) +"\">"+XML14Util.escape(choices[i])+"</Choice>\n");
		}
	}
	public void setValidIndices(int[] validIndicesArray) {
		this.validIndicesArray = validIndicesArray;

		addValidator(new ComboBoxValidator(validIndicesArray));
	}
	public static ComboBoxField fromXML(Element source, ChangeListener listener) {
		String name = source.getAttribute("label");
		NodeList choices = source.getElementsByTagName("Choice");
		String[] choicesArray = new String[choices.getLength()];
		ArrayList listOfValidIntegers = new ArrayList();
		for (int i = 0; i < choices.getLength(); i++) {
			Element choiceEl = (Element)choices.item(i);
			String choice = XML14Util.getTextContent(choiceEl);
			choicesArray[i] = choice;
			// parseBoolean is true only for "true" in any letter case, so a missing valid
			// attribute counts as not valid.
			if (Boolean.parseBoolean(choiceEl.getAttribute("valid"))) {
				listOfValidIntegers.add(new Integer(i));
			}
		}
		// Unboxes the collected indices in ascending order, e.g. valid flags true, false, true
		// give {0, 2}.
		int[] validIndicesArray = new int[listOfValidIntegers.size()];
		for (int j=0; j<listOfValidIntegers.size(); j++) {
			validIndicesArray[j] = ((Integer)listOfValidIntegers.get(j)).intValue();
		}
		ComboBoxField field = new ComboBoxField(name, listener, choicesArray);
		field.setValidIndices(validIndicesArray);
		return field;
	}
	public void setChoices(String[] choices) {
		this.choices = choices;
		// A fresh model drops the previous items and selection.
		comboBox.setModel( new DefaultComboBoxModel(choices));
	}
	public JComponent getComponent() {	//	Return the component for this field.
		return comboBox;
	}
	public void clearContents() {
		// With index -1, getReadableFilledOutData falls to its editable or empty branch.
		comboBox.setSelectedIndex(-1);
	}
	public void setEditableText(String messageText) {
		if (messageText != null) {
			comboBox.getEditor().setItem(messageText);
		} else {
			comboBox.getEditor().setItem("");
		}
	}
	public String getEditorValue() {
		// Appending "" turns the editor item, which may be any object, into text.
		return comboBox.getEditor().getItem()+"";
	}
}
