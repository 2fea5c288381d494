package utils.swing.cui.validators;

import javax.swing.JComponent;

/**
 * A rule a form field's component must meet before the form can be accepted.
 */
public abstract class Validator {

	public abstract boolean isValid(JComponent component);

	/** The rule's type name, as written in the XML form. */
	public abstract String getValidatorID();

	public abstract String toXML();
}
