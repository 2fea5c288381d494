package utils.swing.cui.validators;

/**
 * Represents a property value that must be either empty or of a specified range of lengths.
 *
 */
public class TextFieldLengthValidator extends AbstractTextFieldValidator {
  private int max, min;

  /**
   * Note that the parameter order is max first, then min.
   */
  public TextFieldLengthValidator(int max, int min) {
    this.min = min;
    this.max = max;
  }

  /**
   * Checks that the length of the contents lies within the bounds; a bound of -1 is not checked.
   */
  protected boolean isValid(String contents) {
    // Both bounds are inclusive and -1 disables either one. For example, min 2 and max 5 accept
    // "ab" through "abcde".
    if ((min == -1) || (min <= contents.length())) {
      if ((max == -1) || (max >= contents.length()))
        return true;
    }
    return false;
  }

  public String getValidatorID() {
    return "textFieldLength";
  }

  public String toXML() {
    // This writes min before max, the reverse of the constructor's order.
    return "<Validator type=\"" + getValidatorID() + "\">" + min + "," + max + "</Validator>";
  }
}
