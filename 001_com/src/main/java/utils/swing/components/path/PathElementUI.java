/*
 * Panel that draws one path segment as a left-aligned icon label, with size overrides that let the
 * layout manager shrink it and a background that lights up on hover. PathBar creates one per
 * element, registers itself as its mouse listener and calls highlight and unhighlight as the
 * pointer moves.
 */
package utils.swing.components.path;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import utils.swing.components.path.elements.DrivesPathElement;
import utils.swing.components.path.elements.PathElement;

public class PathElementUI extends JPanel
{

    private PathElement element;
    private JLabel label;
    /**
     * Shared 4 px border on every side; getMinimumSize adds its insets to the icon width.
     */
    private static Border emptyBorder = BorderFactory.createEmptyBorder( 4 , 4 , 4 , 4 );
    private static Color highlightedBackground = new Color( 200 , 220 , 240 );

    public PathElementUI(PathElement element)
    {
        this.element = element;

        setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
        initUI();
    }

    public PathElement getPathElement()
    {
        return element;
    }

    /**
     * Only the label is disabled; the panel itself keeps its enabled state.
     */
    public void setEnabled( boolean enabled )
    {
        label.setEnabled( enabled );
    }
    
    /**
     * Minimum width is the icon plus the left and right border insets; for example, a 16 px icon
     * with the 4 px border gives 24. Without an icon the width is a fixed 50. Depends on initUI
     * having set a border.
     */
    public Dimension getMinimumSize()
    {
        Insets borderInsets = getBorder().getBorderInsets( this );
        Dimension dim = super.getMinimumSize();
        if( element.getIcon() != null )
        {
            dim.width = element.getIcon().getIconWidth() + borderInsets.left + borderInsets.right;
        }
        else
        {
            dim.width = 50;
        }
        return dim;
    }

    /**
     * A drives segment is held at a 30 px preferred width whatever its text.
     */
    public Dimension getPreferredSize()
    {
        Dimension dim = super.getPreferredSize();
        if( element instanceof DrivesPathElement )
        {
            dim.width = 30;
        }
        return dim;
    }

    /**
     * Uses the panel's own preferred size, without the 30 px drives override.
     */
    public Dimension getMaximumSize()
    {
        return super.getPreferredSize();
    }

    private void initUI()
    {
        setLayout( new GridLayout( 1 , 1 ) );
        label = new JLabel( element.getText() );
        add( label );
        label.setHorizontalAlignment( SwingConstants.LEFT );
        label.setIcon( element.getIcon() );

        setBorder( emptyBorder );

    }

    public void highlight()
    {
        setBackground( highlightedBackground );
        repaint();
    }

    /**
     * A null background makes the panel inherit its parent's color again.
     */
    public void unhighlight()
    {
        setBackground( null );
        repaint();
    }


}
