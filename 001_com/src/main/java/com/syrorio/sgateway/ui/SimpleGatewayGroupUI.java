/*
 * Edits a single chain of nested group names, shown as a Swing tree beside add, remove and pick
 * buttons. The shared state is groupNameList: index 0 is the root, and the model presents each
 * later entry as the only child of the entry before it, so the tree is one straight path.
 * GroupTreeModel reads that list directly. Every method that changes the list then calls one of
 * the model's notify methods, which fire TreeModelEvents and queue an expansion of the whole path.
 * Groups are read from and written to a '/'-separated string; add and remove also notify the dirty
 * listener, while pick hands off to the configure dialog.
 */
package com.syrorio.sgateway.ui;

import com.syrorio.sdesktop.ClientBranding;
import com.syrorio.sgateway.SimpleGatewayServiceConfigure;
import com.syrorio.shelp.common.Language;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.ResultPair;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.SimpleHelpLiquidLnfFrame;
import utils.swing.dialog.OKCancelDialog;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class SimpleGatewayGroupUI implements ActionListener, TreeSelectionListener {

    /**
     * Separator between group names, used both when parsing and in getGroupsAsString.
     */
    public static final char GROUP_DELIMETER = '/';

    private GbPanel rootComponent = new GbPanel();

    /**
     * Index 0 holds the root (ROOT when built by parseGroup). The model treats each entry as the
     * sole child of the entry before it, so list order is nesting order.
     */
    private ArrayList<String> groupNameList = new ArrayList<String>();
    private JTree groupTree;
    private GroupTreeModel groupTreeModel;
    private JButton delButton;
    private JButton addButton;
    private JButton pickButton;
    /**
     * Called with keyReleased(null) after each add or remove to mark the settings as changed, so
     * it must not read its event argument.
     */
    private KeyListener dirtyListener;
    private RootPaneContainer rpc;
    private SimpleGatewayServiceConfigure sgConfigureDialog;
    private static final String ROOT = "ROOT";

    public GbPanel getRootComponent() {
        return rootComponent;
    }

    /**
     * Replaces the whole chain from a '/'-separated string and rebuilds the tree. It needs initUI
     * to have run, since groupTreeModel is created there.
     */
    public void setGroupString(String groupPrefix) {
        groupNameList = parseGroup(groupPrefix);
        groupTreeModel.notifyRadicalChange();
    }

    public SimpleGatewayGroupUI(RootPaneContainer rpc, SimpleGatewayServiceConfigure simpleGatewayServiceConfigure, String groupString, KeyListener dirtyListener) {
        this.dirtyListener = dirtyListener;
        this.rpc = rpc;
        this.sgConfigureDialog = simpleGatewayServiceConfigure;
        // The list is filled before initUI because the JTree reads it through the model as soon as
        // it is built.
        groupNameList = parseGroup(groupString);
        initUI();
    }

    private void initUI() {
        addButton= new JButton(Language.DEFLANG.getString("ADD"), ImageLoader.getImageIcon("images/16/general/plus.png"));
        delButton = new JButton(Language.DEFLANG.getString("REMOVE"), ImageLoader.getImageIcon("images/16/general/cross.png"));
        pickButton = new JButton(Language.DEFLANG.getString("SG_PICK"), ImageLoader.getImageIcon("images/16/computer/chart_organisation.png"));

        delButton.setEnabled(false);
        addButton.setHorizontalAlignment(SwingConstants.LEFT);
        delButton.setHorizontalAlignment(SwingConstants.LEFT);
        pickButton.setHorizontalAlignment(SwingConstants.LEFT);

        groupTreeModel = new GroupTreeModel();
        groupTree = new JTree(groupTreeModel) {
            @Override
            public boolean hasBeenExpanded(TreePath path) {
                return true;
            }
        };
        groupTree.setEditable(true);
        groupTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        groupTree.setShowsRootHandles(true);
        // With the root hidden, every selectable row is at least one level below it; the delete
        // handler relies on this to find a parent at path index pathCount-2.
        groupTree.setRootVisible(false);
        groupTree.getSelectionModel().addTreeSelectionListener(this);
        // In-place editing ends up off; this call overrides the setEditable(true) above.
        groupTree.setEditable(false);
        groupTree.setCellRenderer(new GroupTreeRenderer());

        GbPanel rightButtonPanel = new GbPanel();
        int Y=0;
        rightButtonPanel.add(addButton,    0,Y++,1,1,1,0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0,0,3,0));
        rightButtonPanel.add(delButton,0,Y++,1,1,1,1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0,0,3,0));
        rightButtonPanel.add(pickButton,0,Y++,1,1,1,1, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0));

        JScrollPane pane = new JScrollPane(groupTree);
        pane.setPreferredSize(groupTree.getPreferredSize());
        rootComponent.add(pane,    0,0,1,1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0,0,3));
        rootComponent.add(rightButtonPanel,1,0,1,1,0,1, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0,3,0,0));

        rightButtonPanel.setBackground(SHStyle.BACKGROUND_COLOR);
        rootComponent.setBackground(SHStyle.BACKGROUND_COLOR);

        addButton.addActionListener(this);
        delButton.addActionListener(this);
        pickButton.addActionListener(this);
    }

    /**
     * Joins the entries from index 1 on, skipping the root, and puts a delimiter after every name
     * including the last. Example: [ROOT, a, b] gives "a/b/", and a list with only the root gives
     * "". parseGroup reads either form back because it drops empty pieces.
     */
    public String getGroupsAsString() {
        StringBuffer result = new StringBuffer();
        for (int i = 1; i < groupNameList.size(); i++) {
            result.append(groupNameList.get(i));
            result.append(GROUP_DELIMETER);
        }
        return result.toString();
    }

    /**
     * Always puts the root first, so null or empty input yields [ROOT]. Pieces are trimmed and
     * empty ones are skipped: " a//b /" gives [ROOT, a, b].
     */
    private static ArrayList<String> parseGroup(String groupString) {
        ArrayList<String> list = new ArrayList<String>();
        // we always create the root element. just in case..
        list.add(ROOT);
        if (groupString == null)
            return list;
        if (groupString.length() == 0)
            return list;
        // The backslash makes the regex match the delimiter literally.
        String[] groups = groupString.split("\\"+GROUP_DELIMETER);
        for (int i = 0; i < groups.length; i++) {
            String group = groups[i].trim();
            if(group.length() == 0)
                continue;
            list.add(group);
        }
        return list;
    }

    /**
     * Draws every node with the same organisation icon, keeping the default label text and
     * selection colours.
     */
    class GroupTreeRenderer extends DefaultTreeCellRenderer {
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            JLabel label = (JLabel)super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            label.setIcon(ImageLoader.getImageIcon("images/16/computer/chart_organisation.png"));
            return label;
        }
    }

    /**
     * TreeModel with no node objects of its own: the strings in groupNameList are the nodes, and
     * each node except the last has exactly one child, at index 0.
     */
    class GroupTreeModel implements TreeModel {

        private ArrayList listeners = new ArrayList();

        public Object getRoot() {
            // Throws if the list is empty, so the list must hold at least a root while the tree is
            // shown.
            return groupNameList.get(0);
        }

        /**
         * Finds the parent by equals and returns the next entry, ignoring index because there is
         * at most one child. Returns null for the last entry or for a parent that is not in the
         * list.
         */
        public Object getChild(Object parent, int index) {
            // one and only child!
            for (int i = 0; i < groupNameList.size(); i++) {
                if(groupNameList.get(i).equals(parent)) {
                    if(i != groupNameList.size() - 1)
                        return groupNameList.get(i+1);
                    return null;
                }
            }
            return null;
        }

        public int getChildCount(Object parent) {
            // Compares by identity with the last entry, so only that exact string object reports
            // no children; any other object, even one not in the list, reports one child.
            if(parent == groupNameList.get(groupNameList.size() - 1)) {
                return 0;
            }
            return 1;
        }

        public boolean isLeaf(Object node) {
            return false;
        }

        public void valueForPathChanged(TreePath path, Object newValue) {
            // not needed.
        }

        /**
         * Uses identity, like getChildCount: returns 0 when child is the entry directly after
         * parent, and -1 otherwise.
         */
        public int getIndexOfChild(Object parent, Object child) {
            if(parent == null || child == null)
                return -1;

            for (int i = 0; i < groupNameList.size()-1; i++) {
                if(parent == groupNameList.get(i) && child == groupNameList.get(i+1)) {
                    return 0;
                }
            }
            return -1;
        }

        public void addTreeModelListener(TreeModelListener l) {
            listeners.add(l);
        }

        public void removeTreeModelListener(TreeModelListener l) {
            listeners.remove(l);
        }

        /**
         * Fires treeStructureChanged for a path holding just ROOT, then expands the chain; used
         * after the list is replaced wholesale.
         */
        public void notifyRadicalChange() {
            // kill the whole data structure!
            // just fully refresh the hierarchy!
            TreeModelEvent e = new TreeModelEvent(this, new Object[] {ROOT});
            for (int i = 0; i < listeners.size(); i++) {
                TreeModelListener listener = (TreeModelListener) listeners.get(i);
                listener.treeStructureChanged(e);
            }
            expandAll();
        }

        public void notifyNewChildAdded(Object parent, Object child) {
            // treeNodesInserted
            Object[] children = new Object[] {child};
            // getPath walks the list down to the parent, so for parent a in [ROOT, a, b] the event
            // path is [ROOT, a] and the index is 0.
            TreePath parentPath = getPath(parent);
            int index = getIndexOfChild(parentPath.getLastPathComponent(), child);
            int[] indicies = new int[] {index};
            TreeModelEvent e = new TreeModelEvent(this, parentPath, indicies, children);
            for (int i = 0; i < listeners.size(); i++) {
                TreeModelListener listener = (TreeModelListener) listeners.get(i);
                listener.treeNodesInserted(e);
            }
            expandAll();
        }

        /**
         * Builds one TreePath over the whole list and expands it on a later event-queue pass,
         * after listeners have handled the event, so the deepest group ends up visible. The path
         * is captured now, so list changes made before run() do not alter it.
         */
        private void expandAll() {
            Object[] allObjects = groupNameList.toArray();
            final TreePath path = new TreePath(allObjects);
            // this is delayed until UI updates
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    groupTree.expandPath(path);
                }
            });
        }

        public void notifyRemoveChild(Object parent, Object child) {
            // one before last is the only
            // one can be deleted if last.
            // if not remove, then it still needs fully recreating..
            boolean removeMode = (parent == groupNameList.get(groupNameList.size()-1));
            Object[] children = new Object[] {child};
            TreePath parentPath = getPath(parent);
            int index = 0;
            int[] indicies = new int[] {index};
            TreeModelEvent e = new TreeModelEvent(this, parentPath, indicies, children);
            for (int i = 0; i < listeners.size(); i++) {
                TreeModelListener listener = (TreeModelListener) listeners.get(i);
                if(removeMode) {
                    listener.treeNodesRemoved(e);
                }else{
                    listener.treeStructureChanged(e);
                }
            }
            expandAll();
        }

        /**
         * Collects entries from the root down to and including the first one equal to node. If
         * none matches, the path covers the whole list.
         */
        private TreePath getPath(Object node) {
            ArrayList nodes = new ArrayList();
            for (int i = 0; i < groupNameList.size(); i++) {
                nodes.add(groupNameList.get(i));
                if(groupNameList.get(i).equals(node)) {
                    // got it, no need to look further
                    break;
                }
            }
            Object[] nodeArray = new Object[nodes.size()];
            nodes.toArray(nodeArray);
            return new TreePath(nodeArray);
        }
    }

    /**
     * Dispatches on which of the three buttons fired.
     */
    public void actionPerformed(ActionEvent e) {
        if(e.getSource()==addButton) {

            NewGroupDialog newGroup = new NewGroupDialog(rpc);
            newGroup.showDialog();

            // groupName is only set in collectDataAfterOKPressed, so null means no name was
            // collected and nothing changes.
            if(newGroup.getGroupName()!=null) {
                String child = newGroup.getGroupName().trim();
                // A name containing '/' adds several levels at once, each appended below the one
                // before. Entering "x/ y" on [ROOT, a] gives [ROOT, a, x, y] and fires one insert
                // per piece, with its predecessor as parent.
                if(child.indexOf('/') != -1) {
                    String[] allChildren = child.split("/");
                    for (int i = 0; i < allChildren.length; i++) {
                        String newChild = allChildren[i].trim();
                        if(newChild.length() == 0)
                            continue;
                        groupNameList.add(newChild);
                        // Reached only if the list was empty before this add, which setGroup can
                        // cause because it does not insert ROOT.
                        if(groupNameList.size() == 1) {
                            // only 1 possible case
                            groupTreeModel.notifyNewChildAdded(groupTreeModel.getRoot(), newChild);
                        }else{
                            groupTreeModel.notifyNewChildAdded(groupNameList.get(groupNameList.size()-2), newChild);
                        }
                    }
                }else if(child.length() != 0){
                    groupNameList.add(child);
                    if(groupNameList.size() == 1) {
                        // only 1 possible case
                        groupTreeModel.notifyNewChildAdded(groupTreeModel.getRoot(), child);
                    }else{
                        groupTreeModel.notifyNewChildAdded(groupNameList.get(groupNameList.size()-2), child);
                    }

                }
                // Runs whenever a name was returned, even one that was blank and added nothing.
                dirtyListener.keyReleased(null);
            }
        }else if(e.getSource()==delButton) {

            // get the selected one
            TreePath selectedPath = groupTree.getSelectionPath();
            // Path positions match list indexes because the path runs from the root down the
            // chain. With the root hidden, pathCount is at least 2, so the parent index is valid.
            // This relies on delButton being enabled only while a row is selected.
            Object child = selectedPath.getLastPathComponent();
            Object parent = selectedPath.getPathComponent(selectedPath.getPathCount()-2);
            // Removes the selected element by its position and splices it out of the chain.
            groupNameList.remove(selectedPath.getPathCount()-1);
            groupTreeModel.notifyRemoveChild(parent, child);
            dirtyListener.keyReleased(null);
        }else if(e.getSource()==pickButton) {
            sgConfigureDialog.pickGroup();
        }
    }

    /**
     * Prompt for a single group name; actionPerformed reads getGroupName right after showDialog
     * returns.
     */
    class NewGroupDialog extends OKCancelDialog {

        private String groupName;

        public NewGroupDialog(RootPaneContainer frame) {
            super(frame, 350, 100+SimpleHelpLiquidLnfFrame.EMPTY_WINDOW_DECORATIONS_HEIGHT, Language.DEFLANG.getString("GROUP_DIALOG_TITLE"), true);
            // A failure while loading the branding icon is printed and ignored, so the dialog
            // still opens.
            try {
                setDialogIconImage(ClientBranding.get().getLogo32(true).getImage());
            }catch (Throwable t) {
                t.printStackTrace();
            }
        }

        @Override
        protected CUIField[] initFields() {
            TextField groupName = new TextField(Language.DEFLANG.getString("ADMIN_GROUP_NAME"), null);
            // The dialog itself listens to key events in the name field.
            groupName.getComponent().addKeyListener(this);
            return new CUIField[] { groupName };
        }

        @Override
        protected void collectDataAfterOKPressed() {
            ResultPair[] filledOutResults = panel.getFilledOutResults(Language.DEFLANG);
            // Index 0 is the text field from initFields, the dialog's only field.
            groupName = filledOutResults[0].getValue();
        }

        public String getGroupName() {
            return groupName;
        }

        @Override
        protected String getOKButtonText() {
            return Language.DEFLANG.getString("GROUP_DIALOG_OK");
        }

        @Override
        protected String getCancelButtonText() {
            return Language.DEFLANG.getString("CANCEL");
        }
    }

    /**
     * Delete is enabled exactly while a row is selected; the selection is read from the tree, not
     * from the event.
     */
    public void valueChanged(TreeSelectionEvent e) {
        // the event path is set even when the selection was cleared
        TreePath selectedPath = groupTree.getSelectionPath();
        if(selectedPath == null) {
            delButton.setEnabled(false);
        }else{
            delButton.setEnabled(true);
        }
    }

    /**
     * Copies the array as given, without parseGroup's trimming or added ROOT. selectedGroup[0]
     * therefore becomes the root and must exist for getRoot.
     */
    public void setGroup(String[] selectedGroup) {
        groupNameList.clear();
        for (String s : selectedGroup)
            groupNameList.add(s);
        groupTreeModel.notifyRadicalChange();
    }

    /**
     * The server argument is replaced by the dialog's selected server or first option. With
     * exactly one server, picking is always allowed. Otherwise picking is disabled when there are
     * no servers or no server, and enabled only if the server reports isAccessible.
     */
    public void setSelectedServer(SimpleGatewayServiceConfigure.Server server, int totalServerCount) {
        server = sgConfigureDialog.getSelectedServerOrFirstOption();
        if (totalServerCount == 1) {
            pickButton.setEnabled(true);
        }
        else {
            if(server==null || totalServerCount == 0) {
                pickButton.setEnabled(false);
            }else{
                pickButton.setEnabled(server != null && server.isAccessible());
            }
        }
        pickButton.repaint();
    }
}
