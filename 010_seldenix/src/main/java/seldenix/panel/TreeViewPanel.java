package seldenix.panel;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import seldenix.App;
import seldenix.helper.MyEntryRenderer;
import seldenix.obj.Node;

/**
 * The tree of folders (image index 0) and entries, with a toolbar to add a folder, add, edit or
 * delete an entry. Selecting a node shows it read-only in the main window's right panel. The add
 * and edit forms open there too, and addEntryPanel or editEntryPanel names the open one (the
 * field dialogs look them up); any other view clears both.
 */
public class TreeViewPanel extends JPanel implements ActionListener, TreeSelectionListener {
	public DefaultTreeModel treeModel;
	public JTree tree;
	public AddEntryPanel addEntryPanel = null;
	public EditEntryPanel editEntryPanel = null;
	JToolBar jToolBar1 = new JToolBar();
	JButton butAddFolder = new JButton("Folder");
	JButton butAddEntry = new JButton("Entry");
	JButton butEditEntry = new JButton("Edit");
	JButton butDelete = new JButton("Delete");

	public TreeViewPanel() {
		super(new BorderLayout());
		Node rootEntry = new Node();
		rootEntry.setName("My Entries");
		treeModel = new DefaultTreeModel(new DefaultMutableTreeNode(rootEntry));
		tree = new JTree(treeModel);
		tree.setCellRenderer(new MyEntryRenderer());
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.addTreeSelectionListener(this);

		butAddFolder.setToolTipText("Add a folder");
		butAddEntry.setToolTipText("Add an entry");
		butEditEntry.setToolTipText("Edit the selected entry");
		butDelete.setToolTipText("Delete the selected entry or folder");
		JButton[] buttons = {butAddFolder, butAddEntry, butEditEntry, butDelete};
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].setMargin(new Insets(2, 3, 2, 3));
			buttons[i].addActionListener(this);
			jToolBar1.add(buttons[i]);
		}
		jToolBar1.setFloatable(false);
		this.add(jToolBar1, BorderLayout.NORTH);
		this.add(new JScrollPane(tree), BorderLayout.CENTER);
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == butAddFolder) {
			butAddFolder_actionPerformed(e);
		} else if (e.getSource() == butAddEntry) {
			butAddEntry_actionPerformed(e);
		} else if (e.getSource() == butEditEntry) {
			butEditEntry_actionPerformed(e);
		} else {
			butDelete_actionPerformed(e);
		}
	}

	/**
	 * Shows the selected node read-only; this closes any open add or edit form.
	 */
	public void valueChanged(TreeSelectionEvent e) {
		TreePath path = e.getNewLeadSelectionPath();
		if (path == null) {
			return;
		}
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
		showInRightPanel(new ViewEntryPanel((Node) node.getUserObject()));
	}

	/**
	 * Asks for a name and adds a folder to the selected folder (or to the folder of the selected
	 * entry), before the entries and sorted by name among the folders.
	 */
	public void butAddFolder_actionPerformed(ActionEvent e) {
		DefaultMutableTreeNode parent = selectedFolder();
		String name = JOptionPane.showInputDialog(App.MainFrame, "Folder Name :", "Add Folder",
				JOptionPane.QUESTION_MESSAGE);
		if (name == null) {
			return;
		}
		if (name.trim().equals("")) {
			JOptionPane.showMessageDialog(App.MainFrame, "The folder name should not be blank !", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		Node folder = new Node();
		folder.setParentId(((Node) parent.getUserObject()).getNodeId());
		folder.setName(name);
		int index = 0;
		for (Enumeration en = parent.children(); en.hasMoreElements();) {
			Node child = (Node) ((DefaultMutableTreeNode) en.nextElement()).getUserObject();
			if (child.getImageIndex() != 0 || child.getName().compareTo(name) > 0) {
				break;
			}
			index++;
		}
		DefaultMutableTreeNode folderNode = new DefaultMutableTreeNode(folder);
		treeModel.insertNodeInto(folderNode, parent, index);
		tree.setSelectionPath(new TreePath(folderNode.getPath()));
	}

	/**
	 * Opens the new-entry form for the selected folder (or the folder of the selected entry).
	 */
	public void butAddEntry_actionPerformed(ActionEvent e) {
		AddEntryPanel panel = new AddEntryPanel(selectedFolder());
		showInRightPanel(panel);
		addEntryPanel = panel;
	}

	/**
	 * Opens the edit form for the selected entry; folders have no fields to edit.
	 */
	public void butEditEntry_actionPerformed(ActionEvent e) {
		DefaultMutableTreeNode node = selectedNode();
		if (node == null || ((Node) node.getUserObject()).getImageIndex() == 0) {
			JOptionPane.showMessageDialog(App.MainFrame, "Please select an entry to edit !", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		EditEntryPanel panel = new EditEntryPanel(node);
		showInRightPanel(panel);
		editEntryPanel = panel;
	}

	/**
	 * Removes the selected entry, or folder with all it holds, after confirmation. The root stays.
	 */
	public void butDelete_actionPerformed(ActionEvent e) {
		DefaultMutableTreeNode node = selectedNode();
		if (node == null || node.isRoot()) {
			JOptionPane.showMessageDialog(App.MainFrame, "Please select an entry or folder to delete !", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		int choice = JOptionPane.showConfirmDialog(App.MainFrame,
				"Delete \"" + node.getUserObject() + "\"" + (node.isLeaf() ? "" : " and all it holds") + " ?",
				"Confirm Delete", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		if (choice != JOptionPane.YES_OPTION) {
			return;
		}
		DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node.getParent();
		treeModel.removeNodeFromParent(node);
		tree.setSelectionPath(new TreePath(parent.getPath()));
	}

	private DefaultMutableTreeNode selectedNode() {
		TreePath path = tree.getSelectionPath();
		return path == null ? null : (DefaultMutableTreeNode) path.getLastPathComponent();
	}

	private DefaultMutableTreeNode selectedFolder() {
		DefaultMutableTreeNode node = selectedNode();
		if (node == null) {
			return (DefaultMutableTreeNode) treeModel.getRoot();
		}
		if (((Node) node.getUserObject()).getImageIndex() != 0) {
			return (DefaultMutableTreeNode) node.getParent();
		}
		return node;
	}

	private void showInRightPanel(JPanel panel) {
		addEntryPanel = null;
		editEntryPanel = null;
		App.MainFrame.rightPanel.removeAll();
		App.MainFrame.rightPanel.add(panel, BorderLayout.CENTER);
		App.MainFrame.validate();
		App.MainFrame.repaint();
	}
}
