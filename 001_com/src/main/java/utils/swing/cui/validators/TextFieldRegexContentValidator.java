/*
 * Checks non-empty text field contents against a compiled pattern, built either from a caller's
 * regular expression or from a set of allowed characters. The whole string must match, since
 * matches() is used rather than a search. Which constructor ran decides the XML form: the escaped
 * character list with class "characters", or the escaped regex with class "regex".
 */
package utils.swing.cui.validators;

import java.util.regex.Pattern;

import utils.xml.XML14Util;

/**
 * Represents a property value that must be either empty or must contain only characters chosen from
 * a specific set, or match a given regular expression.
 *
 */
public class TextFieldRegexContentValidator extends AbstractTextFieldValidator {
  /**
   * Ready-made patterns meant for the string constructor; each is anchored at both ends with ^ and
   * $.
   */
  public static String PHONE_NUMBER_REGEX = "^[\\d+\\-\\s]+$";
  public static String NUMBER_INTEGER_REGEX = "^[\\d]+$";
  public static String NUMBER_FLOAT_REGEX = "^[\\d]*[\\d\\.]??[\\d]+$";
  public static String ALPHANUMERIC_REGEX = "^[\\d\\p{L}]+$";
  public static String LETTERS_REGEX = "^[\\p{L}]+$";
  public static String EMAIL_REGEX = "^[a-zA-Z\\d\\._%+-]+@[a-zA-Z\\d.-]+\\.[a-zA-Z]+$";
  public static String URL_REGEX = "^(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]$";

  private Pattern pattern;
  private char[] anyOfTheCharacters;
  private String regex = null;

  public TextFieldRegexContentValidator(String regex) {
    this.regex = regex;
    pattern = Pattern.compile(this.regex);
  }
  
  public TextFieldRegexContentValidator(char[] anyOfTheCharacters) {
    this.anyOfTheCharacters = anyOfTheCharacters;
    // Each character is inserted as is between ^[ and ]+$, so the characters a and b give ^[ab]+$,
    // which accepts one or more of them in any order.
    StringBuffer buffer = new StringBuffer();
    buffer.append("^[");
    for (int i = 0; i < anyOfTheCharacters.length; i++)
      buffer.append(anyOfTheCharacters[i]);
    buffer.append("]+$");
    pattern = Pattern.compile(buffer.toString());
  }

  protected boolean isValid(String contents) {
    return pattern.matcher(contents).matches();
  }

  public String getValidatorID() {
    return "textFieldRegex";
  }

  public String toXML() {
    // Only one of the two sources is set, depending on the constructor, so the character form is
    // tried first and the regex form second.
    if (anyOfTheCharacters != null) {
      StringBuffer buffer = new StringBuffer();
      buffer.append("<Validator type=\"" + getValidatorID() + "\" class=\"characters\">");
      for (int i = 0; i < anyOfTheCharacters.length; i++) {
        if (i > 0)
          buffer.append(",");
        buffer.append(XML14Util.escape(Character.toString(anyOfTheCharacters[i])));
      }
      buffer.append("</Validator>");
      return buffer.toString();
    } else if (regex != null) {
      return "<Validator type=\"" + getValidatorID() + "\" class=\"regex\">" + XML14Util.escape(regex) + "</Validator>";
    } else return "";
  }

}
