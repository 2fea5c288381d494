/*
 * A path segment displayed as a text label and an icon, which may be null.
 */
package utils.swing.components.path.elements;

import javax.swing.Icon;

public abstract class PathElement {

    public abstract String getText();

    public abstract Icon getIcon();
}
