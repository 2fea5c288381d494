package utils.swing.components;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;

import org.junit.Test;

import utils.swing.components.documents.MaxLengthTextDocument;

public class TextComponentsTest {

	@Test
	public void maxLengthDocumentRefusesTextPastItsLength() throws Exception {
		JTextField field = new JTextField();
		field.setDocument(new MaxLengthTextDocument(5));
		field.setText("abc");
		field.getDocument().insertString(3, "defgh", null);
		assertEquals("abcde", field.getText());
		field.getDocument().insertString(0, "x", null);
		assertEquals("abcde", field.getText());
	}

	@Test
	public void messageTextFieldReportsFilterTextToItsListener() {
		MessageTextField field = new MessageTextField("Search", null);
		final List<String> heard = new ArrayList<>();
		field.setFilterListener(new MessageTextField.FilterListener() {
			public void setFilter(String filter, boolean pressedEnter) {
				heard.add(filter + (pressedEnter ? "+enter" : ""));
			}
		});
		field.setText("pc-1");
		field.postActionEvent(); // Enter
		field.clear();
		assertEquals("[pc-1, pc-1+enter, ]", heard.toString());
	}
}
