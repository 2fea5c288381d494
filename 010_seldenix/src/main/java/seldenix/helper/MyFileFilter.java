package seldenix.helper;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class MyFileFilter extends FileFilter {
    public MyFileFilter() {

    }

    /** Returns the extension portion of the file's name .
     *
     */
    public static String getExtension(File f) {
        String ext = null;
        String s = f.getName();
        // i > 0 rejects names whose only dot comes first, such as ".xat". i < length - 1 rejects a
        // trailing dot. "Data.XAT" yields "xat".
        int i = s.lastIndexOf('.');

        if (i > 0 && i < s.length() - 1) {
            ext = s.substring(i + 1).toLowerCase();
        }

        return ext;
    }

    // Accept all directories and all xat files.
    /** Return true if this file should be shown in the directory pane,
     * false if it shouldn't.
     *
     */
     public boolean accept(File f) {
            if (f.isDirectory()) {
            return true;
            }
            if (f==null) return false;

            String extension = getExtension(f);
            if (extension != null) {
                    // Lowercasing in getExtension makes this match case-insensitive.
                    if (extension.equals("xat") ) {
                            return true;
                    }
               else {
                    return false;
                    }
            }
            return false;
    }

    // The description of this filter
    /** Returns the human readable description of this filter.
     *
     */
    public String getDescription() {
            return "Mobile Secretary Desktop Encrypted File \"*.xat\"";
    }
}
