/*
 * Receives the PathBar and its new last path element, possibly null.
 */
package utils.swing.components.path;

import utils.swing.components.path.elements.PathElement;

public interface PathBarListener
{
    public void selectedPathElement( PathBar source , PathElement element );
}
