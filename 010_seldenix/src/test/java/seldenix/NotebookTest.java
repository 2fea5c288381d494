package seldenix;

import static org.junit.Assert.*;

import hkutil.MyEncryptor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.*;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import seldenix.obj.Node;
import seldenix.panel.TreeViewPanel;

public class NotebookTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 120000)
	public void savesAndLoadsTheNotebookThroughTheWindow() throws Exception {
		App.main(new String[0]);
		while (App.MainFrame == null || !App.MainFrame.isShowing()) Thread.sleep(50);
		click(item("Create New"));
		TreeViewPanel tree = Main.treePanel;
		click(button(tree, "Folder"));
		answer("Add Folder", JTextField.class, "Bank");
		addEntry(tree, "Savings", "1234-5678");
		onEdt(() -> tree.tree.setSelectionRow(1));
		addEntry(tree, "Mail", "s3cret!");

		File file = new File(tmp.getRoot(), "notes");
		click(item("To File"));
		choose("Save", file);
		answer("Lock File", JPasswordField.class, "abcd1234");
		answer("Lock File - Please Confirm Again", JPasswordField.class, "abcd1234");
		assertEquals("File \"" + file + ".xat\" saved !", message("Sucess"));
		file = new File(file + ".xat");
		assertFalse(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").contains("Savings"));

		click(item("Create New"));
		click(button(window("Confirm Reset"), "Yes"));
		assertEquals("[My Entries]", rows());

		click(item("From File"));
		choose("Open", file);
		answer("Unlock File", JPasswordField.class, "abcd123X");
		assertEquals("Password Error !", message("Error"));
		assertEquals("[My Entries]", rows());

		click(item("From File"));
		choose("Open", file);
		answer("Unlock File", JPasswordField.class, "abcd1234");
		Thread.sleep(300);
		assertEquals("[My Entries, Bank, Mail, Savings]", rows());
		Node savings = (Node) ((DefaultMutableTreeNode) Main.treePanel.tree.getPathForRow(3).getLastPathComponent()).getUserObject();
		assertEquals("[Name, Account]", savings.getFieldNames().toString());
		assertEquals("[Savings, 1234-5678]", savings.getFieldDatas().toString());
		onEdt(() -> App.MainFrame.dispose());
	}

	/** A file that can't be written or read is reported so, not as saved or as a wrong password. */
	@Test(timeout = 120000)
	public void reportsAFileThatCannotBeWrittenOrRead() throws Exception {
		Main.treePanel = null;
		App.main(new String[0]);
		while (App.MainFrame == null || !App.MainFrame.isShowing()) Thread.sleep(50);
		click(item("Create New"));
		click(button(Main.treePanel, "Folder"));
		answer("Add Folder", JTextField.class, "Bank");

		File missing = new File(tmp.getRoot(), "gone/notes.xat");
		click(item("To File"));
		choose("Save", missing);
		answer("Lock File", JPasswordField.class, "abcd1234");
		answer("Lock File - Please Confirm Again", JPasswordField.class, "abcd1234");
		assertTrue(message("Error").startsWith("Error while saving file !"));

		click(item("From File"));
		choose("Open", missing);
		answer("Unlock File", JPasswordField.class, "abcd1234");
		assertTrue(message("Error").startsWith("Error while reading file !"));
		onEdt(() -> App.MainFrame.dispose());
		Main.treePanel = null;
	}

	@Test
	public void onlyTheRightPasswordOpensUnalteredBytes() throws Exception {
		byte[] locked = new MyEncryptor("abcd1234").encrypt("<entries/>".getBytes());
		assertEquals("<entries/>", new String(new MyEncryptor("abcd1234").decrypt(locked)));
		try {
			new MyEncryptor("abcd1235").decrypt(locked);
			fail("a wrong password opened the file");
		} catch (Exception expected) {
		}
		locked[locked.length - 1] ^= 1;
		try {
			new MyEncryptor("abcd1234").decrypt(locked);
			fail("altered bytes were opened");
		} catch (Exception expected) {
		}
	}

	/** Adds an entry to the selected folder with one added field "Account". */
	private void addEntry(TreeViewPanel tree, String name, String account) throws Exception {
		click(button(tree, "Entry"));
		click(button(App.MainFrame.rightPanel, "Add Field"));
		answer("Add Field", JTextField.class, "Account");
		onEdt(() -> {
			List<JTextField> fields = find(tree.addEntryPanel.springPanel, JTextField.class, null);
			fields.get(0).setText(name);
			fields.get(1).setText(account);
		});
		click(button(App.MainFrame.rightPanel, "Save"));
	}

	private static String rows() throws Exception {
		List<Object> rows = new ArrayList<Object>();
		onEdt(() -> {
			JTree t = Main.treePanel.tree;
			for (int i = 0; i < t.getRowCount(); i++) t.expandRow(i);
			for (int i = 0; i < t.getRowCount(); i++) rows.add(t.getPathForRow(i).getLastPathComponent());
		});
		return rows.toString();
	}

	private static void answer(String title, Class<? extends JTextField> type, String text) throws Exception {
		Window w = window(title);
		onEdt(() -> find(w, type, null).get(0).setText(text));
		click(button(w, "OK"));
	}

	private static void choose(String title, File file) throws Exception {
		JFileChooser chooser = find(window(title), JFileChooser.class, null).get(0);
		SwingUtilities.invokeLater(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	private static String message(String title) throws Exception {
		Window w = window(title);
		String text = String.valueOf(find(w, JOptionPane.class, null).get(0).getMessage());
		click(button(w, "OK"));
		return text;
	}

	private static Window window(String title) throws Exception {
		for (int i = 0; i < 200; i++, Thread.sleep(50))
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof Dialog && ((Dialog) w).getTitle().equals(title)) return w;
		throw new AssertionError("no window " + title);
	}

	/** Clicks later on the Swing thread, since the click may open a modal dialog. */
	private static void click(AbstractButton b) throws Exception {
		SwingUtilities.invokeLater(b::doClick);
		Thread.sleep(200);
		onEdt(() -> { });
	}

	private static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	private static JMenuItem item(String text) {
		return find(App.MainFrame.getJMenuBar(), JMenuItem.class, text).get(0);
	}

	private static JButton button(Container c, String text) {
		return find(c, JButton.class, text).get(0);
	}

	private static <T extends Component> List<T> find(Container c, Class<T> type, String text) {
		List<T> found = new ArrayList<T>();
		Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents();
		for (Component k : children) {
			if (type.isInstance(k)) {
				if (text == null || text.equals(((AbstractButton) k).getText().trim())) found.add(type.cast(k));
			}
			if (k instanceof Container) found.addAll(find((Container) k, type, text));
		}
		return found;
	}
}
