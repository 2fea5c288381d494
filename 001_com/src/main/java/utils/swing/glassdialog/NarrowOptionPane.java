/*
 * Option pane whose messages wrap at 80 characters per line, because it overrides the per-line
 * limit that JOptionPane's look and feel consults when breaking message strings.
 */
package utils.swing.glassdialog;

import javax.swing.Icon;
import javax.swing.JOptionPane;

public class NarrowOptionPane extends JOptionPane
{
    int maxCharactersPerLineCount;

    public NarrowOptionPane( Object message,
            int messageType,
            int optionType,
            Icon icon,
            Object[] options)
    {
        super( message, messageType, optionType, icon, options );
    }

    public int getMaxCharactersPerLineCount()
    {
        return 80;
    }
}
