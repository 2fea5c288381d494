package utils.swing.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JInternalFrame;
import javax.swing.JTextField;

import org.junit.Test;

import utils.swing.components.documents.MaxLengthTextDocument;
import utils.swing.glassdialog.GlassDialog;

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

	@Test
	public void editableLabelGivesTheSameValueOnEveryEdit() {
		JEditableLabel label = new JEditableLabel(true);
		final List<String> values = new ArrayList<>();
		label.addListener(new JEditableLabel.EditListener() {
			public void editableLabelStartEdit() {
			}

			public void editableLabelValueSet(String newValue) {
				values.add(newValue);
			}
		});
		label.setText("<html>R&D");
		label.startEdit();
		label.stopEdit(true);
		label.startEdit();
		label.stopEdit(true);
		assertEquals("[R&D, R&D]", values.toString());
	}

	@Test
	public void modalGlassDialogBlocksKeysOnlyWhileShown() {
		GlassDialog dialog = new GlassDialog(new JInternalFrame(), 200, 100, true, true, false);
		dialog.setVisible(true, false);
		dialog.setVisible(true, false);
		dialog.setVisible(false);
		assertFalse(dialog.isBlocked());
		dialog.setVisible(false);
		dialog.setVisible(true, false);
		assertTrue(dialog.isBlocked());
		dialog.setVisible(false);
	}
}
