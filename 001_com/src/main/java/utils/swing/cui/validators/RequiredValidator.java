/*
 * Checks that a text field, text area or label holds non-empty text, unless the validator was
 * built with the requirement off, in which case every component passes. A scroll pane is first
 * unwrapped to the component in its viewport, so a text area inside a JScrollPane is checked by
 * its own text. REQUIRED_INSTANCE is a shared instance with the requirement on.
 */
package utils.swing.cui.validators;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;

/**
 * Represents the requirement that a designated field should have some non-empty value.
 * Can be turned on/off with a Boolean switch.
 *
 */
public class RequiredValidator extends Validator {
  private boolean isRequired;
  public static final RequiredValidator REQUIRED_INSTANCE = new RequiredValidator(true);
  
  public RequiredValidator(boolean isRequired) {
    this.isRequired = isRequired;
  }

  public String getValidatorID() {
    return "required";
  }

  public String toXML() {
    return "<Validator type=\"" + getValidatorID() + "\">" + Boolean.toString(isRequired) + "</Validator>";
  }
  
  public boolean isValid(JComponent component) {
    if (!isRequired)
      return true;
    String contents;
    if (component instanceof JScrollPane) {
      JScrollPane pane = (JScrollPane)component;
      JViewport viewport = pane.getViewport();
      component = (JComponent)viewport.getView();
    }
    
    // Whitespace counts as content: a field holding a single space passes, since only length zero
    // fails.
    if (component instanceof JTextField) {
      contents = ((JTextField)component).getText();
      if (contents.length() > 0)
        return true;
    } else if (component instanceof JTextArea) {
      contents = ((JTextArea)component).getText();
      if (contents.length() > 0)
        return true;
    } else if (component instanceof JLabel) {
      contents = ((JLabel)component).getText();
      if (contents.length() > 0)
        return true;
    } else {
      // Unsupported component types are logged to standard output and treated as failing.
      System.out.println("[RequiredValidator] Don't know how to validate an instance of " + component.getClass().toString());
      return false;
    }
    return false;
  }

}
