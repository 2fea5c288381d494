package com.syrorio.sgateway.ui;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import utils.swing.images.ImageLoader;

/**
 * Machine groups as a tree (the root hidden), optionally with machines in them, for picking one group or machine.
 */
public class SimpleMachineGroupList {

    private final DefaultMutableTreeNode root = new DefaultMutableTreeNode("ROOT");
    private final JTree tree = new JTree(new DefaultTreeModel(root));
    private final JScrollPane rootComponent = new JScrollPane(tree);

    public SimpleMachineGroupList() {
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setCellRenderer(new DefaultTreeCellRenderer() {
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
                super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
                boolean machine = !((DefaultMutableTreeNode) value).getAllowsChildren();
                setIcon(ImageLoader.getImageIcon(machine ? "images/16/computer/screen.png" : "images/16/computer/chart_organisation.png"));
                return this;
            }
        });
    }

    public JComponent getRootComponent() {
        return rootComponent;
    }

    /**
     * Shows each group path, paths that start alike sharing their nodes. machineNames, when given, holds for each
     * path the machine shown in that group. select ("group/.../name") is selected when it is shown.
     */
    public void setGroupsToShow(ArrayList<String[]> groups, ArrayList<String> machineNames, String select) {
        root.removeAllChildren();
        for (int i = 0; i < groups.size(); i++) {
            DefaultMutableTreeNode node = root;
            for (String group : groups.get(i)) node = child(node, group);
            if (machineNames != null) node.add(new DefaultMutableTreeNode(machineNames.get(i), false));
        }
        ((DefaultTreeModel) tree.getModel()).reload();
        for (int row = 0; row < tree.getRowCount(); row++) tree.expandRow(row);
        for (Enumeration<?> e = root.breadthFirstEnumeration(); select != null && e.hasMoreElements();) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
            if (node != root && select.equals(pathOf(node))) tree.setSelectionPath(new TreePath(node.getPath()));
        }
    }

    private static DefaultMutableTreeNode child(DefaultMutableTreeNode parent, String group) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            DefaultMutableTreeNode c = (DefaultMutableTreeNode) parent.getChildAt(i);
            if (c.getAllowsChildren() && c.getUserObject().equals(group)) return c;
        }
        DefaultMutableTreeNode c = new DefaultMutableTreeNode(group, true);
        parent.add(c);
        return c;
    }

    /** The path below the hidden root, joined by '/'. */
    private static String pathOf(DefaultMutableTreeNode node) {
        StringBuilder sb = new StringBuilder();
        Object[] path = node.getUserObjectPath();
        for (int i = 1; i < path.length; i++) sb.append(i > 1 ? "/" : "").append(path[i]);
        return sb.toString();
    }

    /** The selected group or machine as "group/.../name", or null when nothing is selected. */
    public String getSelection() {
        TreePath p = tree.getSelectionPath();
        return p == null ? null : pathOf((DefaultMutableTreeNode) p.getLastPathComponent());
    }
}
