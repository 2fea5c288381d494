/*
 * Path element that holds a set of volumes and shows as a plain "..." label with no icon; getRoots
 * hands back the stored array.
 */
package utils.swing.components.path.elements;

import javax.swing.Icon;

public class DrivesPathElement extends PathElement {

    private FTPVolume[] roots = null;

    public DrivesPathElement(FTPVolume[] roots) {
        this.roots = roots;
    }

    public Icon getIcon() {
        return null;
    }

    public String getText() {
        return "...";
    }

    public FTPVolume[] getRoots() {
        return roots;
    }

}
