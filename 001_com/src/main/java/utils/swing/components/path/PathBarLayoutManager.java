/*
 * Lays out path segments in one row anchored to the right, shrinking the leftmost segments to
 * their minimum width when the row is too wide. Sizes come from each child's preferred and minimum
 * sizes. The add and remove hooks do nothing because the children are read from the container on
 * every call.
 */
package utils.swing.components.path;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

public class PathBarLayoutManager implements LayoutManager
{

    public void addLayoutComponent( String name , Component comp )
    {
    }

    public void removeLayoutComponent( Component comp )
    {
    }

    /**
     * Width is the sum of preferred widths, but never below the sum of minimum widths; height is
     * the tallest preferred height.
     */
    public Dimension preferredLayoutSize( Container parent )
    {

        Dimension dim = new Dimension( 0 , 0 );
        int minWidth = 0;
        for( Component c : parent.getComponents() )
        {
            dim.width += c.getPreferredSize().width;
            dim.height = Math.max( dim.height , c.getPreferredSize().height );
            minWidth += c.getMinimumSize().width;
        }
        if( dim.width < minWidth )
        {
            dim.width = minWidth;
        }
        return dim;
    }

    /**
     * Sum of minimum widths and the tallest minimum height.
     */
    public Dimension minimumLayoutSize( Container parent )
    {
        Dimension dim = new Dimension( 0 , 0 );
        for( Component c : parent.getComponents() )
        {
            dim.width += c.getMinimumSize().width;
            dim.height = Math.max( dim.height , c.getMinimumSize().height );

        }
        return dim;
    }

    /**
     * Shrinks from the left one component at a time, subtracting its preferred minus minimum width
     * until the row fits, then steps back one when the last shrink left room. Example: width 200,
     * preferred 100, 80, 60, each minimum 30. The total 240 drops to 170 after the first shrink,
     * so startComponent returns to 0. The right-to-left pass then places the widths at 130, 50 and
     * -50, and the first is cut to width 50 at x=0.
     */
    public void layoutContainer( Container parent )
    {
        Component[] components = parent.getComponents();
        Dimension targetSize = preferredLayoutSize( parent );

        int newWidth = targetSize.width;

        int startComponent = 0;

        // Empty space to leave at the right edge, at least 10 px to click for text entry
        int rightPadding = Math.max( 10 , parent.getWidth() - targetSize.width );

        while( startComponent < components.length && newWidth > parent.getWidth() )
        {
            int cPrefWidth = components[ startComponent ].getPreferredSize().width;
            int cMinWidth = components[ startComponent ].getMinimumSize().width;
            newWidth -= ( cPrefWidth - cMinWidth );
            startComponent++;
        }
        if( startComponent > 0 && newWidth < parent.getWidth() )
        {
            // If satisifed, then give one step back
            startComponent--;
        }

        // Set bounds for all minimum width components
        int x = 0;
        // Shrunk components are packed from the left edge at their minimum size.
        for( int cIndex = 0 ; cIndex < startComponent ; cIndex++ )
        {
            Component c = components[ cIndex ];
            Dimension dim = c.getMinimumSize();
            c.setBounds( x , 0 , dim.width , dim.height );

            x += dim.width;
        }

        // Set bounds for all components that still at preferred size
        x = parent.getWidth() - rightPadding;
        // The rest are placed right to left, ending at the parent width minus rightPadding; a
        // component that would cross x=0 is cut to start at 0.
        for( int cIndex = components.length - 1 ; cIndex >= startComponent ; cIndex-- )
        {
            Component c = components[ cIndex ];
            Dimension dim = c.getPreferredSize();

            int width = dim.width;
            x -= width;
            if( x < 0 )
            {
                width += x;
                x = 0;
            }
            c.setBounds( x , 0 , width , dim.height );
        }
    }
}
