package utils.swing.cui.validators;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Convenience class representing the validation which can be performed on text fields
 * i.e. either they can be empty (valid), or if they contain text, then that text must 
 * match whatever the rule can specify.  E.g., if there's a length restriction, then it must be
 * empty (valid) or contain the requisite number of characters.
 */
public abstract class AbstractTextFieldValidator extends Validator {
  
  public AbstractTextFieldValidator() {
    super();
  }
  
  /**
   * Any component other than a JTextField fails and is logged. A null text fails, but an empty
   * field passes without reaching the subclass rule, so subclasses only ever see at least one
   * character.
   */
  public boolean isValid(JComponent component) {
    if (!(component instanceof JTextField)) {
      System.out.println("[" + getClass().getName() + "] Unknown component type: " + component.getClass().getName());
      return false;
    }
    
    // null is not allowed
    String contents = ((JTextField)component).getText();
    if (contents == null)
      return false;
    
    // empty fields are OK
    if (contents.length() == 0)
      return true;
    // otherwise, look at the contents of the field
    return isValid(contents);
  }
  
  /**
   * Apply the validation logic specific to this case!
   * @param contents the contents of the text field
   * @return true if the contents match the validation rule, false otherwise
   */
  protected abstract boolean isValid(String contents);

}
