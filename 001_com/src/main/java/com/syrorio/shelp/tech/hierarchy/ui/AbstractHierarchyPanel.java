package com.syrorio.shelp.tech.hierarchy.ui;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.tech.access.HierarchyPanelListener;
import com.syrorio.shelp.tech.hierarchy.model.AbstractTreeModel;
import com.syrorio.shelp.tech.hierarchy.model.TreeElement;
import com.syrorio.shelp.tech.hierarchy.model.TreeGroup;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import utils.swing.images.ImageLoader;
import utils.swing.simplelist.jtree.SimpleTreeModel;


/**
 * The tree of groups beside the contents view. Selecting groups tells the listener; the add button
 * creates a new group under the selected one (or at the top of the available tree) and starts
 * renaming it.
 */
public abstract class AbstractHierarchyPanel<TG extends TreeGroup<TE>, TE extends TreeElement> implements TreeSelectionListener, ActionListener {

	protected AbstractTreeModel<TG, TE> model;

	protected HierarchyPanelListener<TG, TE> listener;

	protected JTree tree;

	private final JPanel rootComponent = new JPanel(new BorderLayout());

	private final JButton addButton = new JButton(ImageLoader.getImageIcon("images/16/general/plus.png"));

	/** Set while the selection is changed from outside, so it is not reported back. */
	private boolean settingSelection = false;

	public AbstractHierarchyPanel(AbstractTreeModel<TG, TE> model, HierarchyPanelListener<TG, TE> listener) {
		this.model = model;
		this.listener = listener;
		tree = new JTree(model.getTreeModel());
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		tree.setEditable(true);
		tree.setCellRenderer(new GroupRenderer());
		tree.addTreeSelectionListener(this);
		addButton.setToolTipText(getAddButtonTooltip());
		addButton.addActionListener(this);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 3));
		buttons.add(addButton);
		rootComponent.add(new JScrollPane(tree), BorderLayout.CENTER);
		rootComponent.add(buttons, BorderLayout.SOUTH);
	}

	public abstract TG[] initGroupArray(int size);

	protected abstract String getAddButtonTooltip();

	public JComponent getRootComponent() {
		return rootComponent;
	}

	/** The tree path of a group, or null when the group is not in the tree. */
	private TreePath pathFor(TG group) {
		return isInTree(group) ? new TreePath(model.getPathToRoot(group)) : null;
	}

	@SuppressWarnings("unchecked")
	private boolean isInTree(TG group) {
		TG parent = (TG) group.getParent();
		TG[] siblings = model.getGroupsIn(parent);
		if (siblings == null || !Arrays.asList(siblings).contains(group)) {
			return false;
		}
		return parent == null || isInTree(parent);
	}

	public void setSelectedGroups(TG[] groups) {
		ArrayList<TreePath> paths = new ArrayList<TreePath>();
		for (TG g : groups) {
			TreePath p = g == null ? null : pathFor(g);
			if (p != null) {
				paths.add(p);
			}
		}
		settingSelection = true;
		try {
			tree.setSelectionPaths(paths.toArray(new TreePath[0]));
		} finally {
			settingSelection = false;
		}
	}

	public void setSelectedGroup(TG group) {
		TG[] groups = initGroupArray(1);
		groups[0] = group;
		setSelectedGroups(groups);
	}

	public void renameSelectedNode(TG group) {
		TreePath p = pathFor(group);
		if (p != null) {
			tree.startEditingAtPath(p);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void valueChanged(TreeSelectionEvent e) {
		if (settingSelection) {
			return;
		}
		TreePath[] paths = tree.getSelectionPaths();
		ArrayList<TG> groups = new ArrayList<TG>();
		if (paths != null) {
			for (TreePath p : paths) {
				groups.add((TG) ((SimpleTreeModel.TreeNode) p.getLastPathComponent()).value);
			}
		}
		listener.setSelectedGroups(this, groups.toArray(initGroupArray(0)));
	}

	/** Adds a group named "New group" (with a number if taken) under the selected group. */
	@Override
	@SuppressWarnings("unchecked")
	public void actionPerformed(ActionEvent e) {
		TreePath selected = tree.getSelectionPath();
		TG parent = selected == null ? model.getAvailableMachinesGroup()
				: (TG) ((SimpleTreeModel.TreeNode) selected.getLastPathComponent()).value;
		if (!model.isInRootElementBranch(parent)) {
			parent = model.getAvailableMachinesGroup();
		}
		String[] parentPath = model.getGroupPath(parent);
		String base = Language.get("NEW_GROUP");
		String name = base;
		for (int i = 2; hasChild(parent, name); i++) {
			name = base + " " + i;
		}
		String[] path = new String[parentPath.length + 1];
		System.arraycopy(parentPath, 0, path, 0, parentPath.length);
		path[parentPath.length] = name;
		TG group = model.getOrCreateGroup(path);
		setSelectedGroup(group);
		listener.setSelectedGroup(this, group);
		renameSelectedNode(group);
	}

	private boolean hasChild(TG parent, String name) {
		TG[] children = model.getGroupsIn(parent);
		if (children != null) {
			for (TG child : children) {
				if (name.equals(child.groupName)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Shows each group by name with the number of elements at or below it. */
	private class GroupRenderer extends DefaultTreeCellRenderer {
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			Object group = value instanceof SimpleTreeModel.TreeNode ? ((SimpleTreeModel.TreeNode) value).value : null;
			if (group instanceof TreeGroup) {
				TreeGroup<?> g = (TreeGroup<?>) group;
				setText(g.getTreeElementDescendents() > 0 ? g.groupName + " (" + g.getTreeElementDescendents() + ")"
						: g.groupName);
			}
			return this;
		}
	}
}
