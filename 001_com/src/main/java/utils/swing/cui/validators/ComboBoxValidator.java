package utils.swing.cui.validators;

import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * Represents the requirement that a combo box should have either one particular
 * index set, or one of a number of specific selected values.
 *
 */
public class ComboBoxValidator extends Validator {
  private int[] setOfValidIndices = null;
  private Object[] setOfValidObjects = null;
  
  public ComboBoxValidator(int[] setOfValidIndices) {
    this.setOfValidIndices = setOfValidIndices;
  }

  public ComboBoxValidator(Object[] setOfValidObjects) {
    this.setOfValidObjects = setOfValidObjects;
  }

  public String getValidatorID() {
    return "combobox";
  }

  /**
   * The indices are written comma-separated, so {0, 2} gives a body of "0,2".
   */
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
  
  public boolean isValid(JComponent component) {
    if (!(component instanceof JComboBox)) {
      System.out.println("[ComboBoxValidator] Unknown component type: " + component.getClass().getName());
      return false;
    }
    JComboBox box = (JComboBox)component;
    int selectedIndex = box.getSelectedIndex();
    Object selectedObject = box.getSelectedItem();
    
    // When indices are set they take precedence, and with no selection the index is -1, which
    // matches only if -1 is listed. Objects are compared with equals, so an equal value matches
    // even when it is a different instance. With neither array set, the result is always
    // invalid.
    if (setOfValidIndices != null) {
      for (int i = 0; i < setOfValidIndices.length; i++)
        if (setOfValidIndices[i] == selectedIndex)
          return true;
      return false;
    } else if (setOfValidObjects != null) {
      for (int i = 0; i < setOfValidObjects.length; i++)
        if (setOfValidObjects[i] == null ? selectedObject == null : setOfValidObjects[i].equals(selectedObject))
          return true;
      return false;
    } else return false;
  }

}
