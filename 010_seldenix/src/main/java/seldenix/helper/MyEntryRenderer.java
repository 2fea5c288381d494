/*
 * Replaces each tree row's icon with an image chosen by the row's Node, while keeping the default
 * text and selection painting. getTreeCellRendererComponent lets the superclass set up the label,
 * then getNodeImage unwraps the tree node and loads "/images/<imageIndex>.png" from the classpath.
 * A missing image is reported on standard error and the row gets a null icon.
 */
package seldenix.helper;

import java.awt.Component;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import seldenix.App;
import seldenix.obj.Node;

public class MyEntryRenderer extends DefaultTreeCellRenderer {
    public MyEntryRenderer() {
    }


    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
                                                  boolean expanded, boolean leaf, int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, selected,
                                           expanded, leaf, row,
                                           hasFocus);
        // This runs after the superclass call because that call sets the default leaf or folder
        // icon, which this line then overrides.
        setIcon(this.getNodeImage(value));
        return this;
    }

    public ImageIcon createImageIcon(String path) {
        URL imgURL = App.class.getResource(path);
        if (imgURL != null) {
            return new ImageIcon(imgURL);
        } else {
            System.err.println("Couldn't find file: " + path);
            return null;
        }
    }

    public ImageIcon getNodeImage(Object node) {
        // Each tree value must be a DefaultMutableTreeNode holding a Node, or these casts throw
        // ClassCastException; an image index of 3 gives "/images/3.png", and -1 gives
        // "/images/-1.png".
        DefaultMutableTreeNode myNode = (DefaultMutableTreeNode) node;
        Node entry = (Node) myNode.getUserObject();
        String fname = "/images/" + String.valueOf(entry.getImageIndex()) + ".png";

        URL imgURL = App.class.getResource(fname);
        if (imgURL != null) {
            return new ImageIcon(imgURL);
        } else {
            System.err.println("Couldn't find file: " + fname);
            return null;
        }


    }


}
