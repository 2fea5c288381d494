/*
 * Shows a fixed set of options as a column of radio buttons in one ButtonGroup, so at most one is
 * selected, and maps the selection to and from XML elements named Option. initUI rebuilds the
 * buttons array from options; the index-based storage methods rely on the two staying the same
 * length. fromXML gathers option texts and the indices flagged valid, then passes the indices to
 * setValidOptions, which keeps them for toXML and registers a RadioButtonsValidator. The default
 * index decides which button clearContents selects.
 */
package utils.swing.cui.types.fields;

import java.awt.Color;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JRadioButton;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import utils.swing.cui.types.ResultPair;
import utils.swing.cui.validators.RadioButtonsValidator;
import utils.swing.layout.GbPanel;
import utils.xml.XML14Util;

public class RadioButtonField extends AbstractField {
	public static final String RADIOBUTTON_TYPE = "radiobutton";

	private GbPanel rootComponent = new GbPanel();
	private String[] options;
	private JRadioButton[] buttons;
	/**
	 * Null until setValidOptions runs; toXML hands it to isValidIndex for each option.
	 */
	private int[] validIndices = null;
	/**
	 * -1 means no default, so clearContents picks the first button.
	 */
	private int defaultIndex = -1;
		
	public String[] getChoices() {
		return options;
	}
	public int[] getValidIndicesArray() {
		return validIndices;
	}
	public void setBackground(Color background) {
		super.setBackground(background);	//	Parent's background.
		rootComponent.setBackground(background);
		for (int i=0; i<buttons.length; i++) {
			buttons[i].setBackground(background);
		}
	}
	public void toXML(StringBuffer buf, int indentLevel) {
			for (int i=0; i<options.length; i++) {
				boolean valid = isValidIndex(validIndices, i);
				buf.append(XML14Util.getIndent(indentLevel)).append("<Option valid=\"" + Boolean.toString(valid) +"\">"+XML14Util.escape(options[i])+"</Option>\n");
			}
	}
	public ResultPair getReadableFilledOutData(ResourceBundle resources) {
		// Each button's text is the option string it was built from, so this yields the selected
		// option's label; with nothing selected the result is null.
		for (int i=0; i<buttons.length; i++) {
			if (buttons[i].isSelected()) {
				return new ResultPair(label, buttons[i].getText());
			}
		}
		return null;
	}
	public void setStorableFilledOutData(ResultPair value) {
			// Expects the index text from getStorableFilledOutData, e.g. "1" selects the second
			// button and the ButtonGroup deselects the rest.
			buttons[Integer.parseInt(value.getValue())].setSelected(true);
	}
	public ResultPair getStorableFilledOutData() {
		// Stores the position rather than the text, so a stored "0" refers to the first option of
		// the current list.
		for (int i=0; i<buttons.length; i++) {
			if (buttons[i].isSelected()) {
				return new ResultPair(label, Integer.toString(i));
			}
		}
		return null;
		
	}
	public static RadioButtonField fromXML(Element source, ChangeListener listener) {
		String name = source.getAttribute("label");
		NodeList options = source.getElementsByTagName("Option");
		String[] optionsArray = new String[options.getLength()];
		ArrayList listOfValidIntegers = new ArrayList();
		for (int i = 0; i < options.getLength(); i++) {
			Element opt = (Element)options.item(i);
			String value = XML14Util.getTextContent(opt);
			optionsArray[i] = value;
			// A missing valid attribute parses as false, leaving that option out of the valid
			// indices.
			if (Boolean.parseBoolean(opt.getAttribute("valid"))) { 
				listOfValidIntegers.add(new Integer(i));
			}
		}
		// Example: options flagged true, false, true give {0, 2}.
		int[] validIndicesArray = new int[listOfValidIntegers.size()];
		for (int j=0; j<listOfValidIntegers.size(); j++) {
			validIndicesArray[j] = ((Integer)listOfValidIntegers.get(j)).intValue();
		}
		RadioButtonField field = new RadioButtonField(name, listener, optionsArray);
		field.setValidOptions(validIndicesArray);	
		return field;
	}

	public RadioButtonField(String label, ChangeListener listener) {
		// An empty options array yields no buttons until setOptions supplies some.
		this(label, listener, new String[]{});
	}
	public RadioButtonField(String label, ChangeListener listener, String[] options) {
		super(RADIOBUTTON_TYPE, label, listener);
		this.options = options;
		initUI();
	}
	public void setOptions(String[] options) {
		this.options = options;
		// Clearing the panel first keeps old buttons from staying beside the new ones; initUI then
		// makes a new group and array, so any previous selection is lost.
		rootComponent.removeAll();
		initUI();
	}
	public void setValidOptions(int[] valid) {
		validIndices = valid;
		addValidator(new RadioButtonsValidator(validIndices));
	}
	public void setDefaultIndex(int defaultIndex) {
		this.defaultIndex = defaultIndex;
		// Selects the button at once as well as remembering it for clearContents; the index must
		// lie within the options array.
		buttons[defaultIndex].setSelected(true);
	}
	private void initUI() {
		// A new group per rebuild ties only the current buttons together.
		ButtonGroup group = new ButtonGroup();
		buttons = new JRadioButton[options.length];
		for (int i=0; i<options.length; i++) {
			JRadioButton button = new JRadioButton(options[i]);
			button.putClientProperty("INDEX", new Integer(i));	//	Remembers the button's position.
			button.addActionListener(proxyChangeListener);
			buttons[i] = button;
			rootComponent.add(button, 0, i, 1, 1, 1, 1, 10, 2);	//	One button per row.
			group.add(button);
		}
	}
	public JComponent getComponent() {	//	Return the component for this field.
		return rootComponent;
	}
	public void clearContents() {
		if (defaultIndex == -1) {
			// Clearing leaves one button selected, if any exist: the first one when no default is set.
			if (buttons.length > 0) {
				buttons[0].setSelected(true);
			}
		} else {
			buttons[defaultIndex].setSelected(true);
		}	
	}
}
