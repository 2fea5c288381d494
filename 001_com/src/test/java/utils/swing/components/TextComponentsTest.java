package utils.swing.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import utils.swing.components.documents.MaxLengthTextDocument;
import utils.swing.components.reorderablepanel.ReorderablePanel;
import utils.swing.components.reorderablepanel.ReorderablePanelDropTargetListener;
import utils.swing.components.reorderablepanel.ReorderablePanelList;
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

	/**
	 * Panels of a shown list reordered by two drops in a row: each drop puts its panel above the one at the drop
	 * point. Drop targets need a display, so this runs in a JVM of its own under Debian's xvfb-run.
	 */
	@Test(timeout = 120000)
	public void reorderablePanelsFollowEachDrop() throws Exception {
		Process p = new ProcessBuilder("xvfb-run", "-a", System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), ReorderCheck.class.getName()).inheritIO().start();
		assertEquals(0, p.waitFor(100, TimeUnit.SECONDS) ? p.exitValue() : -1);
	}

	public static class ReorderCheck {
		public static void main(String[] args) throws Exception {
			ReorderablePanelList list = new ReorderablePanelList();
			List<ReorderablePanel> panels = list.getReorderablePanels();
			for (String name : new String[] { "a", "b", "c" }) {
				ReorderablePanel p = new ReorderablePanel(false) {};
				p.setName(name);
				p.setPreferredSize(new Dimension(100, 30));
				panels.add(p);
			}
			Method reorder = ReorderablePanelDropTargetListener.class.getDeclaredMethod("reorder", int.class, ReorderablePanel.class);
			reorder.setAccessible(true);
			StringBuilder order = new StringBuilder();
			SwingUtilities.invokeAndWait(() -> {
				try {
					JFrame frame = new JFrame();
					frame.add(list);
					list.relayout();
					frame.pack();
					frame.setVisible(true);
					list.validate();
					// c dropped on a, then b dropped on c: each lands on top
					reorder.invoke(list.demoPanelDropTargetListener, 0, panels.get(2));
					order.append(names(panels)).append(' ');
					reorder.invoke(list.demoPanelDropTargetListener, 0, panels.get(2));
					order.append(names(panels));
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			System.exit("cab bca".equals(order.toString()) ? 0 : 1);
		}

		private static String names(List<ReorderablePanel> panels) {
			StringBuilder sb = new StringBuilder();
			for (ReorderablePanel p : panels)
				sb.append(p.getName());
			return sb.toString();
		}
	}
}
