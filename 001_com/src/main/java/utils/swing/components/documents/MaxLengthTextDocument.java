package utils.swing.components.documents;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text document that holds at most maxLength characters: an insert keeps only the part that
 * still fits, and the rest is refused.
 */
public class MaxLengthTextDocument extends PlainDocument {

	private final int maxLength;

	public MaxLengthTextDocument(int maxLength) {
		this.maxLength = maxLength;
	}

	@Override
	public void insertString(int offset, String str, AttributeSet attributes) throws BadLocationException {
		if (str == null)
			return;
		int room = maxLength - getLength();
		if (room <= 0)
			return;
		super.insertString(offset, str.length() > room ? str.substring(0, room) : str, attributes);
	}
}
