/*
 * Volume record of display name, path and an OS X root flag; the one-argument constructor reuses
 * the path as the name and clears the flag.
 */
package utils.swing.components.path.elements;

public class FTPVolume {
    public String name;
    public String path;
    public boolean isOSXRoot = false;

    public FTPVolume(String path) {
        this(path, path, false);
    }

    public FTPVolume(String name, String path, boolean isOSXRoot) {
        this.name = name;
        this.path = path;
        this.isOSXRoot = isOSXRoot;
    }

    public String toString() {
        return name + " [" + path + "][" + isOSXRoot + "]";
    }
}
