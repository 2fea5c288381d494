/*
 * Path element for a local file whose icon is picked once at construction and whose label is the
 * alias when one is given.
 */
package utils.swing.components.path.elements;

import java.io.File;

import javax.swing.Icon;

import utils.swing.icons.SystemIconUtil;

/**
 * element that handles local paths
 */
public class FilePathElement extends PathElement {

    private File file;
    private Icon icon;
    private String alias = null;

    public FilePathElement(File file, String alias) {
        this.alias = alias;
        this.file = file;
        System.out.println("[FilePathElement] Created element " + file);
        // A file that does not exist yet gets the default folder icon instead of a system icon,
        // and the icon is never refreshed afterwards.
        if (file.exists()) {
            icon = SystemIconUtil.getSystemIconFor(file);
        } else {
            icon = SystemIconUtil.getDefaultFolderIcon();
        }
    }

    public Icon getIcon() {
        return icon;
    }

    public String getText() {
        // With no alias the label is the last name segment, so /home/docs gives docs.
        if (alias == null) {
            return file.getName();
        } else {
            return alias;
        }
    }

    public File getFile() {
        return file;
    }

}
