/*
 * Demo frame that pairs a PathBar with a list of the selected folder's contents. The listener
 * fills the list with a drives element's volume paths or a file element's children.
 * Double-clicking an entry makes it the bar's folder, so navigation loops from bar to list and
 * back. The class is also its own list renderer.
 */
package utils.swing.components.path;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import utils.ostools.OS;
import utils.swing.components.path.elements.DrivesPathElement;
import utils.swing.components.path.elements.FTPVolume;
import utils.swing.components.path.elements.FilePathElement;
import utils.swing.components.path.elements.OSXVolumeUtil;
import utils.swing.components.path.elements.PathElement;
import utils.swing.customlaf.SimpleHelpLiquidLnfFrame;
import utils.swing.icons.SystemIconUtil;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jlist.SimpleListModel;

public class PathBarTest extends DefaultListCellRenderer
{

    final SimpleList fileList = new SimpleList();
    final PathBar bar = new PathBar();
    JPanel panel = new JPanel( new BorderLayout() );
    public PathBarTest()
    {
        // Code 0 is set before any path so that root segments get Windows-style aliases.
        bar.setOS( 0 );

        bar.addPathBarListener( new PathBarListener() {
            public void selectedPathElement( PathBar source , PathElement element )
            {
                // The bar passes null when its path is empty.
                if( element == null )
                {
                    return;
                }
                // Any element that is not a file element is treated as the drives element.
                if( element instanceof FilePathElement == false )
                {
                    DrivesPathElement drives = ( DrivesPathElement ) element;
                    FTPVolume[] children = drives.getRoots();
                    fileList.startBatch();
                    fileList.clear();
                    for( FTPVolume f : children )
                    {
                        fileList.add( new File( f.path ) );
                    }
                    fileList.endBatch();
                    return;
                }
                FilePathElement filePath = ( FilePathElement ) element;
                File file = filePath.getFile();
                // listFiles gives null for a non-directory or unreadable folder, which leaves the
                // list empty.
                File[] children = file.listFiles();
                fileList.startBatch();
                fileList.clear();
                if( children != null )
                {
                    for( File f : children )
                    {
                        fileList.add( f );
                    }
                }
                fileList.endBatch();
            }
        } );

        panel.add( bar.getRootComponent() , BorderLayout.NORTH );
        final JList list = new JList();
        list.setCellRenderer( this );

        SimpleListModel slm = new SimpleListModel( fileList );
        list.setModel( slm );
        list.addMouseListener( new MouseAdapter() {
            @Override
            public void mouseClicked( MouseEvent e )
            {
                if( e.getClickCount() == 2 && list.getSelectedIndex() >= 0 )
                {
                    File chosenFile = ( File ) fileList.get( list.getSelectedIndex() );
                    // On macOS the root volume's entry is mapped to / so the bar builds the path
                    // from the filesystem root.
                    if( OS.isMacOS() && OSXVolumeUtil.isOSXRootDrive( chosenFile ) )
                    {
                        chosenFile = new File( "/" );
                    }
                    bar.setCurrentFolder( chosenFile );
                }
            }
        } );


        JScrollPane sp = new JScrollPane( list );
        panel.add( sp , BorderLayout.CENTER );

        bar.getRootComponent().addComponentListener( bar );
        panel.addComponentListener( bar );

        // Setting the folder fills the list at once through the listener, and test.png is then
        // appended to that listing without clearing it.
        bar.setCurrentFolder( new File( "C:/Program Files" ) );
        fileList.startBatch();
        
        fileList.add( new File( "test.png" ) );
        fileList.endBatch();

    }

    /**
     * Shows each File by name only, with the generic file icon for every entry, folders included.
     */
    public Component getListCellRendererComponent( JList list , Object value , int index , boolean isSelected , boolean cellHasFocus )
    {
        JLabel label = ( JLabel ) super.getListCellRendererComponent( list , value , index , isSelected , cellHasFocus );
        label.setText( ( ( File ) value ).getName() );

        label.setIcon( SystemIconUtil.getDefaultFileIcon() );
        return label;
    }

    /**
     * Prints whether a network share path exists, then shows the demo and moves the bar to a
     * deeper folder once the frame is visible.
     */
    public static void main( String[] args )
    {
        System.out.println( "Exists = " + new File( "\\\\10.0.1.5\\Test" ).exists() );
        
        SimpleHelpLiquidLnfFrame testFrame = SimpleHelpLiquidLnfFrame.getTestFrame();
        PathBarTest test = new PathBarTest();
        testFrame.getContentPane().add( test.panel );
        testFrame.setVisible( true );
        test.bar.setCurrentFolder( new File( "C:\\Program Files\\Windows" ) );
    }
}
