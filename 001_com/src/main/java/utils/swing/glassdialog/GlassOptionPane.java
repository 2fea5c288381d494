/*
 * Shows Swing message, confirm, input, option-choice and file dialogs as internal frames on a
 * glass layer over a root pane container, not as separate windows. Each static helper first checks
 * the container with rpcVisible. It then either builds a JOptionPane (usually a NarrowOptionPane),
 * wraps it in a new GlassOptionPane and calls setVisible(true), or hands off to another glass
 * dialog class. The constructor swaps the frame prepared by GlassDialog for one created by the
 * option pane, and the frame-closing callback hides the dialog. Helpers that return a result read
 * it from the pane or the delegate dialog after setVisible(true) returns.
 */
package utils.swing.glassdialog;

import java.awt.Window;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.RootPaneContainer;
import javax.swing.UIManager;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

public class GlassOptionPane extends GlassDialog implements InternalFrameListener
{
    /**
     * Replaces the internal frame set up by the superclass with the one
     * JOptionPane.createInternalFrame builds around the option pane, so the old frame is removed
     * from the desktop pane first. The bounds update runs after the swap, once internalFrame
     * refers to the new frame.
     */
    public GlassOptionPane( RootPaneContainer root, JOptionPane optionPane, String title )
    {
        super( root, 0, 0, true, true, false );
        desktopPane.remove( internalFrame );
        internalFrame = optionPane.createInternalFrame( desktopPane, title );
        updateBoundsForCenteredOnScreen();
        // Registering this object lets internalFrameClosing hide the whole glass dialog when the
        // option pane's frame closes.
        internalFrame.addInternalFrameListener( this );
        try
        {
            // setSelected can throw PropertyVetoException; a vetoed selection is ignored and the
            // frame is still shown.
            internalFrame.setSelected( true );
        }
        catch( Exception e ) {} // don't really care
        internalFrame.setVisible( true );
        internalFrame.setOpaque( false );
        // With no frame icon and no close button, the frame is left through the option pane's own
        // buttons.
        internalFrame.setFrameIcon( null );
        internalFrame.setClosable( false );
    }

    /**
     * Treats a container as visible unless it is a Window that is hidden, so any non-Window
     * container, such as a JInternalFrame, counts as visible. For example, a JFrame not yet shown
     * gives false, and each helper below then returns early or throws.
     */
    private static boolean rpcVisible( RootPaneContainer rpc )
    {
        if( rpc instanceof Window )
        {
            Window w = (Window) rpc;
            return w.isVisible();
        }
        else return true;
    }

    public static void showMessageDialog( RootPaneContainer rootp, Object message, String title )
    {
        if( !rpcVisible( rootp ) )
            return;
        // Passing an options array makes JOptionPane build its buttons from it and ignore
        // YES_NO_OPTION, so this dialog shows a single button labelled with the look and feel's OK
        // text.
        NarrowOptionPane pane = new NarrowOptionPane( message, JOptionPane.PLAIN_MESSAGE, JOptionPane.YES_NO_OPTION, null, new String[] { UIManager.getString( "OptionPane.okButtonText" ) } );
        GlassOptionPane op = new GlassOptionPane( rootp, pane, title );
        op.setVisible( true );
    }

    public static void showMessageDialog( RootPaneContainer rootp, Object message, String title, Icon icon )
    {
        if( !rpcVisible( rootp ) )
            return;
        NarrowOptionPane pane = new NarrowOptionPane( message, JOptionPane.PLAIN_MESSAGE, JOptionPane.YES_NO_OPTION, icon, new String[] { UIManager.getString( "OptionPane.okButtonText" ) } );
        GlassOptionPane op = new GlassOptionPane( rootp, pane, title );
        op.setVisible( true );
    }

    public static void showMessageDialog( RootPaneContainer rootp, Object message, String title, Icon icon, String[] options )
    {
        if( !rpcVisible( rootp ) )
            return;
        NarrowOptionPane pane = new NarrowOptionPane( message, JOptionPane.PLAIN_MESSAGE, JOptionPane.YES_NO_OPTION, icon, options );
        GlassOptionPane op = new GlassOptionPane( rootp, pane, title );
        op.setVisible( true );
    }

    /**
     * Same as the previous overload, but stores the new dialog in toSet[0] before showing it, so
     * the caller holds a reference while the dialog is up; toSet must have at least one element.
     */
    public static void showMessageDialog( RootPaneContainer rootp, Object message, String title, Icon icon, String[] options, GlassOptionPane[] toSet )
    {
        if( !rpcVisible( rootp ) )
            return;
        NarrowOptionPane pane = new NarrowOptionPane( message, JOptionPane.PLAIN_MESSAGE, JOptionPane.YES_NO_OPTION, icon, options );
        GlassOptionPane op = new GlassOptionPane( rootp, pane, title );
        toSet[ 0 ] = op;
        op.setVisible( true );
    }

    public static void showErrorDialog( RootPaneContainer rootp, Object message, String title )
    {
        if( !rpcVisible( rootp ) )
            return;
        NarrowOptionPane pane = new NarrowOptionPane( message, JOptionPane.ERROR_MESSAGE, JOptionPane.YES_NO_OPTION, null, new String[] { UIManager.getString( "OptionPane.okButtonText" ) } );
        GlassOptionPane op = new GlassOptionPane( rootp, pane, title );
        op.setVisible( true );
    }

    public static void showErrorDialog( RootPaneContainer rootp, Object message, String title, Icon icon )
    {
        if( !rpcVisible( rootp ) )
            return;
        NarrowOptionPane pane = new NarrowOptionPane( message, JOptionPane.ERROR_MESSAGE, JOptionPane.YES_NO_OPTION, icon, new String[] { UIManager.getString( "OptionPane.okButtonText" ) } );
        GlassOptionPane op = new GlassOptionPane( rootp, pane, title );
        op.setVisible( true );
    }

    public static void showInformationDialog( RootPaneContainer rootp, Object message, String title )
    {
        if( !rpcVisible( rootp ) )
            return;
        NarrowOptionPane pane = new NarrowOptionPane( message, JOptionPane.INFORMATION_MESSAGE, JOptionPane.YES_NO_OPTION, null, new String[] { UIManager.getString( "OptionPane.okButtonText" ) } );
        GlassOptionPane op = new GlassOptionPane( rootp, pane, title );
        op.setVisible( true );
    }

    public static void showInformationDialog( RootPaneContainer rootp, Object message, String title, Icon icon )
    {
        if( !rpcVisible( rootp ) )
            return;
        NarrowOptionPane pane = new NarrowOptionPane( message, JOptionPane.INFORMATION_MESSAGE, JOptionPane.YES_NO_OPTION, icon, new String[] { UIManager.getString( "OptionPane.okButtonText" ) } );
        GlassOptionPane op = new GlassOptionPane( rootp, pane, title );
        op.setVisible( true );
    }

    /**
     * Unlike the other information overloads, returns the option the user picked, which is the
     * chosen element of options. It returns null if the container is hidden or if reading the
     * value throws.
     */
    public static Object showInformationDialog( RootPaneContainer rootp, Object message, String title, Icon icon, String[] options )
    {
        if( !rpcVisible( rootp ) )
            return null;
        NarrowOptionPane pane = new NarrowOptionPane( message, JOptionPane.INFORMATION_MESSAGE, JOptionPane.YES_NO_OPTION, icon, options );
        GlassOptionPane op = new GlassOptionPane( rootp, pane, title );
        op.setVisible( true );
        try
        {
            return pane.getValue();
        }
        catch( Throwable x )
        {
            return null;
        }
    }

    public static void showWarningDialog( RootPaneContainer rootp, Object message, String title )
    {
        if( !rpcVisible( rootp ) )
            return;
        NarrowOptionPane pane = new NarrowOptionPane( message, JOptionPane.WARNING_MESSAGE, JOptionPane.YES_NO_OPTION, null, new String[] { UIManager.getString( "OptionPane.okButtonText" ) } );
        GlassOptionPane op = new GlassOptionPane( rootp, pane, title );
        op.setVisible( true );
    }

    public static void showWarningDialog( RootPaneContainer rootp, Object message, String title, Icon icon )
    {
        if( !rpcVisible( rootp ) )
            return;
        NarrowOptionPane pane = new NarrowOptionPane( message, JOptionPane.WARNING_MESSAGE, JOptionPane.YES_NO_OPTION, icon, new String[] { UIManager.getString( "OptionPane.okButtonText" ) } );
        GlassOptionPane op = new GlassOptionPane( rootp, pane, title );
        op.setVisible( true );
    }

    /**
     * Delegates to GlassInputDialog; returns null without showing anything when the container is
     * hidden, otherwise whatever getInput reports.
     */
    public static String showInputDialog( RootPaneContainer rootp, String message, String title, String okstring, String defaultstr )
    {
        if( !rpcVisible( rootp ) )
            return null;
        GlassInputDialog dialog = new GlassInputDialog( rootp, title, message, null, okstring, defaultstr );
        return dialog.getInput();
    }

    public static String showInputDialog( RootPaneContainer rootp, String message, String title,Icon icon, String okstring, String defaultstr )
    {
        if( !rpcVisible( rootp ) )
            return null;
        GlassInputDialog dialog = new GlassInputDialog( rootp, title, message, icon, okstring, defaultstr );
        return dialog.getInput();
    }

    /**
     * Returns JOptionPane.CLOSED_OPTION (-1) without showing anything when the container is
     * hidden; otherwise the result comes from GlassOptionDialog.getOption.
     */
    public static int showOptionDialog( RootPaneContainer rootp, String message, String title, String[] options, int option )
    {
        if( !rpcVisible( rootp ) )
            return JOptionPane.CLOSED_OPTION;
        GlassOptionDialog dialog = new GlassOptionDialog( rootp, title, message, null, options, option );
        return dialog.getOption();
    }

    public static int showOptionDialog( RootPaneContainer rootp, String message, String title, Icon icon, String[] options, int option )
    {
        if( !rpcVisible( rootp ) )
            return JOptionPane.CLOSED_OPTION;
        GlassOptionDialog dialog = new GlassOptionDialog( rootp, title, message, icon, options, option );
        return dialog.getOption();
    }

    /**
     * Returns null both when the container is hidden and when the dialog was not confirmed;
     * otherwise returns the file selected in jfc, which the caller passes in and can configure
     * beforehand.
     */
    public static File showFileChooser( RootPaneContainer rootp, String title, JFileChooser jfc )
    {
        if( !rpcVisible( rootp ) )
            return null;
        GlassFileDialog gd = new GlassFileDialog( rootp, title, jfc );
        if( !gd.selectedOK() )
            return null;
        return jfc.getSelectedFile();
    }

    /**
     * Multi-selection counterpart of showFileChooser; jfc must allow multiple selection for
     * getSelectedFiles to hold more than one file.
     */
    public static File[] showMultiFileChooser( RootPaneContainer rootp, String title, JFileChooser jfc )
    {
        if( !rpcVisible( rootp ) )
            return null;
        GlassFileDialog gd = new GlassFileDialog( rootp, title, jfc );
        if( !gd.selectedOK() )
            return null;
        return jfc.getSelectedFiles();
    }

    /**
     * Unlike the other helpers, the confirm dialogs throw when the container is hidden instead of
     * returning a default. This one uses a plain JOptionPane, so long messages are not wrapped the
     * way NarrowOptionPane wraps them.
     */
    public static boolean showConfirmDialog( RootPaneContainer rootp, String message, String title, Icon icon )
    {
        if( !rpcVisible( rootp ) )
            throw new RuntimeException( "RootPaneContainer not visible, unable to display dialog" );
        JOptionPane pane = new JOptionPane( message, JOptionPane.PLAIN_MESSAGE, JOptionPane.YES_NO_OPTION, icon, new String[] {
        		UIManager.getString( "OptionPane.yesButtonText" ),
        		UIManager.getString( "OptionPane.noButtonText" ) } );
        GlassOptionPane op = new GlassOptionPane( rootp, pane, title );
        op.setVisible( true );
        
        // True only when the chosen value equals the yes label, ignoring case; choosing No or
        // closing without a choice (null) gives false.
        if( pane.getValue() != null && ( UIManager.getString( "OptionPane.yesButtonText" ).equalsIgnoreCase( ( String )pane.getValue() ) ) )
        	return true;
        return false;
    }

    /**
     * Returns the index of the chosen option, CLOSED_OPTION when no value was set, or -2 when the
     * value matches none of the options. For options {"Save", "Discard"}, clicking Discard returns
     * 1.
     */
    public static int showConfirmDialog( RootPaneContainer rootp, Object message, String title, Icon icon, String[] options )
    {
        if( !rpcVisible( rootp ) )
            throw new RuntimeException( "RootPaneContainer not visible, unable to display dialog" );
        JOptionPane pane = new JOptionPane( message, JOptionPane.PLAIN_MESSAGE, JOptionPane.YES_NO_OPTION, icon, options );
        GlassOptionPane op = new GlassOptionPane( rootp, pane, title );
        op.setVisible( true );
        
        if ( pane.getValue() == null )
            return JOptionPane.CLOSED_OPTION;
        
        for ( int i = 0; i < options.length; i++ ){
            if ( pane.getValue().equals( options[ i ] ))
                return i;
        }
        return -2;
    }

    public static boolean showConfirmDialog( RootPaneContainer rootp, Object message, String title, Icon icon, String okText )
    {
        if( !rpcVisible( rootp ) )
            throw new RuntimeException( "RootPaneContainer not visible, unable to display dialog" );
        JOptionPane pane = new JOptionPane( message, JOptionPane.PLAIN_MESSAGE, JOptionPane.YES_NO_OPTION, icon, new String[] {
        		okText,
        		UIManager.getString( "OptionPane.cancelButtonText" ) } );
        GlassOptionPane op = new GlassOptionPane( rootp, pane, title );
        op.setVisible( true );
        
        // The second button's label comes from the look and feel, so any value other than okText
        // (compared ignoring case), including null, yields false.
        if( pane.getValue() != null && ( okText.equalsIgnoreCase( ( String )pane.getValue() ) ) )
        	return true;
        return false;
    }

    /**
     * Same as the okText confirm dialog, but the message wraps at 80 characters through
     * NarrowOptionPane.
     */
    public static boolean showNarrowConfirmDialog( RootPaneContainer rootp, Object message, String title, Icon icon, String okText )
    {
        if( !rpcVisible( rootp ) )
            throw new RuntimeException( "RootPaneContainer not visible, unable to display dialog" );
        NarrowOptionPane pane = new NarrowOptionPane( message, JOptionPane.PLAIN_MESSAGE, JOptionPane.YES_NO_OPTION, icon, new String[] {
        		okText,
        		UIManager.getString( "OptionPane.cancelButtonText" ) } );
        GlassOptionPane op = new GlassOptionPane( rootp, pane, title );
        op.setVisible( true );
        
        if( pane.getValue() != null && ( okText.equalsIgnoreCase( ( String )pane.getValue() ) ) )
        	return true;
        return false;
    }

    public void internalFrameActivated(InternalFrameEvent event)
    {
    }

    public void internalFrameClosed(InternalFrameEvent event)
    {
    }

    /**
     * The only listener callback with behaviour: closing the internal frame hides the glass dialog
     * as well.
     */
    public void internalFrameClosing( InternalFrameEvent event ){ setVisible( false ); }

    public void internalFrameDeactivated(InternalFrameEvent event)
    {
    }

    public void internalFrameDeiconified(InternalFrameEvent event)
    {
    }

    public void internalFrameIconified(InternalFrameEvent event)
    {
    }

    public void internalFrameOpened(InternalFrameEvent event)
    {
    }
}
