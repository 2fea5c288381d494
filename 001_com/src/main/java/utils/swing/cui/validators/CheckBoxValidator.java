/*
 * Checks that a check box's selection state equals a fixed expected value. It accepts a plain
 * JCheckBox, or a CheckBoxField.ConfigurableCheckBox whose inner check box is read, and writes the
 * expected value into its XML form.
 */
package utils.swing.cui.validators;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

import utils.swing.cui.types.fields.CheckBoxField;

/**
 * Represents the requirement that a check box should have a specific setting, either
 * selected or unselected.
 *
 */
public class CheckBoxValidator extends Validator {
  private boolean desiredValue;
  
  public CheckBoxValidator(boolean desiredValue) {
    this.desiredValue = desiredValue;
  }

  public String getValidatorID() {
    return "checkbox";
  }

  public String toXML() {
    // Produces, for example, <Validator type="checkbox">true</Validator> when the box must be
    // ticked.
    return "<Validator type=\"" + getValidatorID() + "\">" + Boolean.toString(desiredValue) + "</Validator>";
  }
  
  public boolean isValid(JComponent component) {
    // Any other component type is logged to standard output and counted as invalid rather than
    // throwing.
    if (!(component instanceof JCheckBox) && !(component instanceof CheckBoxField.ConfigurableCheckBox)) {
      System.out.println("[CheckBoxValidator] Unknown component type: " + component.getClass().getName());
      return false;
    }
    if (component instanceof JCheckBox) { 
      if (((JCheckBox)component).isSelected() == desiredValue)
        return true;
      return false;
    } else {
      if (((CheckBoxField.ConfigurableCheckBox)component).getCheckBox().isSelected() == desiredValue)
        return true;
      return false;
    }
  }

}
