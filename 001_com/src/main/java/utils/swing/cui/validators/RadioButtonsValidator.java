/*
 * Accepts a panel of radio buttons only when a selected button's position among the panel's
 * children is one of the valid indices. The index is the child's position in the whole panel,
 * counting every child, including non-button ones such as labels, so the indices must be chosen
 * with the full layout in mind. The same index list is written, comma separated, into the XML
 * form.
 */
package utils.swing.cui.validators;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JRadioButton;

import utils.swing.layout.GbPanel;

/**
 * Represents the requirement that, of a set of radio buttons grouped together in a <code>GbPanel</code>,
 * a selected one must sit at one of the valid component indices.
 *
 */
public class RadioButtonsValidator extends Validator {
  private int[] setOfValidIndices = null;
  
  public RadioButtonsValidator(int[] setOfValidIndices) {
    this.setOfValidIndices = setOfValidIndices;
  }

  public String getValidatorID() {
    return "radiobuttons";
  }

  public String toXML() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("<Validator type=\"" + getValidatorID() + "\">");
    if (setOfValidIndices != null)
      for (int i = 0; i < setOfValidIndices.length; i++) {
        if (i > 0)
          buffer.append(",");
        buffer.append(Integer.toString(setOfValidIndices[i]));
      }
    buffer.append("</Validator>");
    return buffer.toString();
  }
  
  private boolean isValidIndex(int index) {
    for (int i = 0; i < setOfValidIndices.length; i++)
      if (setOfValidIndices[i] == index)
        return true;
    return false;
  }
  
  public boolean isValid(JComponent component) {
    if (!(component instanceof GbPanel)) {
      System.out.println("[RadioButtonsValidator] Unknown component type: " + component.getClass().getName());
      return false;
    }
    GbPanel panel = (GbPanel)component;
    int childComponents = panel.getComponentCount();
    // Example: with children label, button, button and valid indices {2}, selecting the third
    // child returns true and selecting the second returns false; with nothing selected the result
    // is false.
    for (int i = 0; i < childComponents; i++) {
      Component comp = panel.getComponent(i);
      if (comp instanceof JRadioButton) {
        JRadioButton button = (JRadioButton)comp;
        if (button.isSelected() && isValidIndex(i))
          return true;
      }
    }
    return false;
  }

}
