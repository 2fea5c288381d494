/*
 * Shows a folder path as a row of clickable segments that can be swapped for a text field where a
 * path is typed. setCurrentFolder walks from a file up through its parents to a drives element.
 * setPathElements then builds one PathElementUI per step and passes the last element to every
 * listener. Clicking a segment cuts the path back to it, and clicking the bar itself opens the
 * text field, where Enter rebuilds the path and Escape returns. The remoteOS code chooses how root
 * segments are named and whether backslashes are rewritten, and fsRoots feeds the drives element
 * and the OS X root lookup.
 */
package utils.swing.components.path;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import utils.files.FileUtil;
import utils.files.RemoteFile;
import utils.ostools.OS;
import utils.swing.SwingUtil;
import utils.swing.components.JIconTextField;
import utils.swing.components.path.elements.DrivesPathElement;
import utils.swing.components.path.elements.FTPVolume;
import utils.swing.components.path.elements.FilePathElement;
import utils.swing.components.path.elements.OSXVolumeUtil;
import utils.swing.components.path.elements.PathElement;
import utils.swing.icons.SystemIconUtil;

/**
 * One instance is the mouse listener for the root panel and for every segment, and the key
 * listener for the text field, so each handler tells its cases apart by event source.
 */
public class PathBar extends MouseAdapter implements ComponentListener, KeyListener
{
    
    /**
     * Panel handed to callers: a one-cell grid holding either pathBarRoot or textEntryRoot,
     * swapped on the event thread.
     */
    private JPanel rootComponent = new JPanel( new GridLayout( 1 , 1 ) );
    
    private JPanel pathBarRoot = new JPanel( new PathBarLayoutManager() );
    
    private JPanel textEntryRoot = new JPanel( new BorderLayout() );
    private JIconTextField pathField = new JIconTextField();
    
    /**
     * Current path, ordered from the drives element first to the selected folder last; null until
     * the first setPathElements.
     */
    private PathElement[] elements;
    
    /**
     * Listeners in the order added; addPathBarListener refuses an equal listener twice.
     */
    private ArrayList<PathBarListener> listeners = new ArrayList<PathBarListener>();
    
    /**
     * Volumes given to each new drives element and searched for the OS X root; loaded from
     * getLocalVolumes in the constructor and replaceable through setFileSystemRoots.
     */
    private FTPVolume[] fsRoots = null;
    
    // 0 = Windows, 1 = Mac OS X, 2 = Linux/Unix
    private int remoteOS;
    
    /**
     * On macOS each volume keeps its name and absolute path and is flagged when OSXVolumeUtil
     * reports it as the root drive. Elsewhere each File.listRoots entry becomes a volume built
     * from its absolute path alone, such as C:\ on Windows or / on Unix.
     */
    public static FTPVolume[] getLocalVolumes()
    {
        if( OS.isMacOS() )
        {
            File[] macRoots = OSXVolumeUtil.getMacRoots();
            FTPVolume[] result = new FTPVolume[macRoots.length];
            for( int i = 0 ; i < macRoots.length ; i++ )
            {
                result[i] = new FTPVolume( macRoots[i].getName() , macRoots[i].getAbsolutePath() , OSXVolumeUtil.isOSXRootDrive( macRoots[i] ) );
            }
            return result;
        }
        else
        {
            File[] tmp = File.listRoots();
            FTPVolume[] result = new FTPVolume[tmp.length];
            for( int i = 0 ; i < tmp.length ; i++ )
            {
                result[i] = new FTPVolume( tmp[i].getAbsolutePath() );
            }
            return result;
        }
    }
    
    public JPanel getRootComponent()
    {
        return rootComponent;
    }
    
    public void setFileSystemRoots( FTPVolume[] roots )
    {
        fsRoots = roots;
    }
    
    public PathBar()
    {
        SwingUtil.setHeight( rootComponent , 24 );
        rootComponent.addMouseListener( this );
        // Starts out matching the client machine; setOS overrides it for a remote host.
        remoteOS = OS.base_type;
        
        initUI();
        
        this.fsRoots = getLocalVolumes();

    }

    /**
     * Rebuilds every segment and notifies listeners, even when the folder has not changed.
     */
    public void setCurrentFolder(File folder)
    {
        PathElement[] elements = getPathElementsToRoot( folder );
        setPathElements( elements );
    }

    
    public void addPathBarListener( PathBarListener listener )
    {
        if( listeners.contains( listener ) == false )
        {
            listeners.add( listener );
        }
    }
    
    /**
     * Clicks are ignored while disabled. A segment click keeps the elements up to and including
     * the clicked one, matched by identity, and rebuilds them. For example, with drives, C: and
     * Program Files, clicking C: leaves drives and C: and notifies listeners with C:.
     */
    public void mouseReleased( final MouseEvent e )
    {
        if( rootComponent.isEnabled() == false )
        {
            return;
        }
        if( e.getSource() instanceof PathElementUI )
        {
            PathElementUI ui = ( PathElementUI ) e.getSource();
            ArrayList<PathElement> newList = new ArrayList<PathElement>();
            for( PathElement element : elements )
            {
                newList.add( element );
                if( ui.getPathElement() == element )
                {
                    break;
                }
            }
           
            setPathElements( newList.toArray( new PathElement[ 0 ] ) );
        }
        else if( e.getSource() == rootComponent || e.getSource() == pathBarRoot )
        {
            switchTextEntry();
        }
    }

    /**
     * Segment currently drawn highlighted, or null; shared by the enter and exit handlers so that
     * at most one segment is lit.
     */
    PathElementUI highlighedPathElement = null;
    /**
     * Entries on the root panel are ignored, so any other source is cast as a segment. Entering a
     * new segment unlights the previous one before lighting itself.
     */
    public void mouseEntered( MouseEvent e )
    {
        if( e.getSource() == rootComponent )
        {
            return;
        }
        
        if( rootComponent.isEnabled() == false )
        {
            return;
        }
            
        
        PathElementUI ui = ( PathElementUI ) e.getSource();
        if( highlighedPathElement != null && ui == highlighedPathElement )
        {
            return;
        }
        if( highlighedPathElement != null )
        {
            highlighedPathElement.unhighlight();
        }
        highlighedPathElement = ui;
        ui.highlight();

    }

    /**
     * Leaving the whole bar unlights the highlighted segment but keeps the field set. Leaving a
     * segment unlights it only if it is the highlighted one, and clears the field in either case.
     */
    public void mouseExited( MouseEvent e )
    {
        if( rootComponent.isEnabled() == false )
        {
            return;
        }
        
        if( e.getSource() == rootComponent )
        {
            if( highlighedPathElement != null )
            {
                highlighedPathElement.unhighlight();
            }
        }
        else
        {
            PathElementUI ui = ( PathElementUI ) e.getSource();
            if( highlighedPathElement == ui )
            {
                highlighedPathElement.unhighlight();
            }
            highlighedPathElement = null;
        }
    }

    /**
     * Calls listeners in the order added; the element is null when the path is empty.
     */
    private void notifySelect(PathElement elementSelected)
    {
        for( PathBarListener listener : listeners )
        {
            listener.selectedPathElement( this , elementSelected );
        }
    }

    /**
     * Wires the text field for Enter and Escape and starts in segment view; the text cursor over
     * the bar hints that a click opens text entry.
     */
    private void initUI()
    {
        textEntryRoot.add( pathField );
        pathField.setBorder( BorderFactory.createEmptyBorder( 2 , 2 , 2 , 2 ) );
        pathField.addKeyListener( this );

        pathBarRoot.setCursor( Cursor.getPredefinedCursor( Cursor.TEXT_CURSOR ) );
        pathField.addIcon( SystemIconUtil.getDefaultFolderIcon() , false , false , "pathbar" );

        switchPathBar();

    }

    /**
     * Deferred to the event thread: fills the field with the current folder's remote path, swaps
     * in the text panel and moves focus to the field so typing starts at once.
     */
    private void switchTextEntry()
    {
        SwingUtilities.invokeLater( new Runnable() {
            public void run()
            {
                pathField.setText( getCurrentFolder().getRemotePath() );
                rootComponent.removeAll();
                rootComponent.add( textEntryRoot );
                rootComponent.revalidate();
                rootComponent.repaint();
                pathField.requestFocusInWindow();
            }
        } );
    }

    private void switchPathBar()
    {
        SwingUtilities.invokeLater( new Runnable() {
            public void run()
            {
                rootComponent.removeAll();
                rootComponent.add( pathBarRoot );
                rootComponent.revalidate();
                rootComponent.repaint();
            }
        } );
    }

    /**
     * Replaces all segments with new PathElementUI objects, each taking the bar's background and
     * this object as its mouse listener. It then notifies listeners with the last element, or with
     * null for an empty array.
     */
    public void setPathElements(PathElement[] elements)
    {
        this.elements = elements;
        pathBarRoot.removeAll();
        
        PathElement last = null;
        
        for( PathElement element : elements )
        {
            PathElementUI uiElement = new PathElementUI( element );
            uiElement.setBackground( pathBarRoot.getBackground() );
            uiElement.addMouseListener( this );
            pathBarRoot.add( uiElement );
            last = uiElement.getPathElement();
        }
        
        pathBarRoot.revalidate();
        pathBarRoot.repaint();
       
        notifySelect( last );
        
    }
    
    
    public void componentResized( ComponentEvent e )
    {
    }

    public void componentMoved( ComponentEvent e )
    {
    }
    
    public void componentShown( ComponentEvent e )
    {
    }
    
    public void componentHidden( ComponentEvent e )
    {
    }

    /**
     * Also disables each segment, which PathElementUI passes on to its label; the mouse handlers
     * check rootComponent's state.
     */
    public void setEnabled( boolean enabled )
    {
        rootComponent.setEnabled( enabled );
        pathBarRoot.setEnabled( enabled );
        for( Component c : pathBarRoot.getComponents() )
        {
            c.setEnabled( enabled );
        }
    }
    
    /**
     * Gives a RemoteFile for the last element when that element is a file element. For an empty
     * path or a trailing drives element the file is null. The flag passed is true only for remote
     * OS code 0.
     */
    public RemoteFile getCurrentFolder()
    {
        if( elements == null || elements.length == 0 )
        {
            return new RemoteFile( ( File ) null , remoteOS == 0 );
        }
        
        PathElement lastElement = elements[ elements.length - 1 ];
        if( lastElement instanceof FilePathElement )
        {
            File file = ( ( FilePathElement ) lastElement ).getFile();
            return new RemoteFile( file , remoteOS == 0 );
        }
        return new RemoteFile( ( File ) null , remoteOS == 0 );
    }

    /**
     * When the remote is Windows but the client is not, backslashes become slashes so that
     * java.io.File can split the path into parents here. For example, C:\Program Files becomes
     * C:/Program Files, whose parent is C: and then null.
     */
    private PathElement[] getPathElementsToRoot(File file)
    {
        if( OS.isWindows() == false && remoteOS == 0 )
        {
            file = new File( file.getPath().replace( "\\" , "/" ) );
        }
        ArrayList<PathElement> elements = new ArrayList<PathElement>();
        getPathElementsToRoot( file , elements );
        return elements.toArray( new PathElement[ 0 ] );
    }

    /**
     * First volume flagged as the OS X root, or null if none is flagged.
     */
    private FTPVolume getOSXRootVolume()
    {
        for( FTPVolume volume : fsRoots )
        {
            if( volume.isOSXRoot )
            {
                return volume;
            }
        }
        return null;
    }
    /**
     * Recurses to the topmost ancestor first, so the list ends up ordered drives, root, and so on
     * down to the file. Only the null above the top returns true, which tells its caller that it
     * is the root and should get an alias; every other level returns false.
     */
    private boolean getPathElementsToRoot(File file, ArrayList<PathElement> elements)
    {
        if( file == null )
        {
            elements.add( new DrivesPathElement( fsRoots ) );
            return true;
        }

        File parentFile = file.getParentFile();
        boolean amRoot = getPathElementsToRoot( parentFile , elements );

        String alias = null;

        // Mac remote: the root segment shows the OS X root volume's name, or / when no volume is
        // flagged.
        if( amRoot && remoteOS == 1 )
        {
            FTPVolume volume = getOSXRootVolume();
            if( volume != null )
            {
                alias = volume.name;
            }
            else
            {
                alias = "/";
            }
        }
        
        else if( remoteOS == 2 && amRoot )
        {
            if( file.getPath().equals( "/" ) )
            {
                alias = "/";
            }

        }
        else if( remoteOS == 0 && amRoot )
        {
            if( file.getPath().endsWith( "\\" ) == false )
            {
                file = new File( file.getPath() + "\\" );
            }
            if( file.getPath().equals( "\\\\" ) == false )
            {
                alias = FileUtil.trimTrailingSlash( file.getPath() );
            }
            else
            {
                alias = "\\\\";
            }
        }

        // Each level appends its element after its parents' elements; the alias stays null except
        // at the root.
        elements.add( new FilePathElement( file , alias ) );

        return false;
    }

    public FTPVolume[] getVolumes()
    {
        return fsRoots;
    }

    public void setBackground(Color color)
    {
        pathBarRoot.setBackground( color );
        for( Component c : pathBarRoot.getComponents() )
        {
            c.setBackground( color );
        }
    }

    /**
     * True when the path holds at most one element, which after setCurrentFolder means only the
     * drives element; also true before any path is set.
     */
    public boolean isVolumeListSelected()
    {
        if( elements != null && elements.length > 1 )
        {
            return false;
        }
        return true;
    }

    /**
     * Takes the same codes as remoteOS but does not rebuild the current path, so it is called
     * before setCurrentFolder, as PathBarTest does.
     */
    public void setOS( int remoteOsBase )
    {
        this.remoteOS = remoteOsBase;
    }

    public void keyTyped( KeyEvent e )
    {
    }

    public void keyPressed( KeyEvent e )
    {
    }

    public void keyReleased( KeyEvent e )
    {
        // Enter resolves the typed text against the JVM working directory, only when the remote
        // runs the client's OS, and rebuilds the bar.
        // Escape discards the text. Both return to the bar view.
        if( e.getKeyCode() == KeyEvent.VK_ENTER )
        {
            File newPath = new File( pathField.getText() );
            if( remoteOS == OS.base_type )
            {
                newPath = newPath.getAbsoluteFile();
            }
            // The typed text is not checked; the path is built from whatever File it names, and
            // listeners are notified before the view switches back.
            setCurrentFolder( newPath );
            switchPathBar();
        }
        else if( e.getKeyCode() == KeyEvent.VK_ESCAPE )
        {
            switchPathBar();
        }
    }



}
