/*
 * Shows a machine's RDP sessions in a four-column table and lets the user start a connection by
 * clicking a button in the last column. setSessions refills the SimpleList that the
 * SimpleTableModel reads from. ConnectListener tracks the row under the mouse, passes it to
 * RDPSessionRenderer through setHoverRow and repaints the last-column cells of the old and new
 * rows. A mouse release over that button hands the stored machine and the session ID to the
 * AccessPanelListener, so the machine set by the latest setSessions call is the one every later
 * connect uses.
 */
package com.syrorio.shelp.tech.access.details;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.AccessPanelListener;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;

import jwrapper.jwutils.JWWindowsOS;

import utils.swing.components.SHJTable;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TableStructure;

public class RDPSessionTable
{
    /**
     * Backing list for the table model; it is never reassigned, and setSessions refills it in
     * place, so the model keeps reading the same list.
     */
    private SimpleList<JWWindowsOS.RDPSessionInfo> sessionList;

    private SimpleTableModel model;

    private SHJTable table;

    private AccessPanelListener accessPanelListener;

    private RDPSessionRenderer rdpSessionRenderer;

    /**
     * Machine whose sessions are listed; setSessions sets it and connectToMachine receives it on a
     * click.
     */
    private Machine machine;

    public RDPSessionTable( MachineTreeModel model, AccessPanelListener accessPanelListener )
    {
        sessionList = new SimpleList<JWWindowsOS.RDPSessionInfo>();
        this.accessPanelListener = accessPanelListener;
        initUI();
    }

    public JComponent getRootComponent()
    {
        return table;
    }

    /**
     * Replaces all rows with the given sessions, and a null array gives an empty table. The
     * finally block runs endBatch even if adding a session throws, so each startBatch is paired
     * with an endBatch.
     */
    public void setSessions( Machine machine, JWWindowsOS.RDPSessionInfo[] sessions )
    {
        this.machine = machine;
        sessionList.startBatch();
        sessionList.clear();
        try
        {
            if ( sessions != null )
            {
                for ( JWWindowsOS.RDPSessionInfo info : sessions )
                {
                    sessionList.add( info );
                }
            }
        }
        finally
        {
            sessionList.endBatch();
        }
    }

    private void initUI()
    {
        ConnectListener listener = new ConnectListener();
        // Columns map in order to username, winStationName, getStateAsString and an unnamed fourth
        // column (index 3), which the listener treats as the connect-button cell; all headers are
        // empty strings.
        TableStructure ts = TableStructure.createTableStructure( JWWindowsOS.RDPSessionInfo.class,
                        new String[] { "username", "winStationName", "getStateAsString", "" },
                        new String[] { "", "", "", "" } );

        model = new SimpleTableModel( sessionList, ts );
        table = new SHJTable( model );
        table.addMouseMotionListener( listener );
        table.addMouseListener( listener );
        table.setRowHeight( 26 );
        rdpSessionRenderer = new RDPSessionRenderer();
        table.setDefaultRenderer( Object.class, rdpSessionRenderer );
        table.setDefaultRenderer( Long.class, rdpSessionRenderer );
        // Min and max widths both take the renderer's fixed sizes before initTableDimensions
        // applies them to the table.
        ts.setMinWidths( rdpSessionRenderer.getFixedColumnSizes() );
        ts.setMaxWidths( rdpSessionRenderer.getFixedColumnSizes() );
        ts.initTableDimensions( table );
    }

    class ConnectListener implements MouseMotionListener, MouseListener
    {

        /**
         * Row under the mouse, or -1 when there is none; mouseReleased only connects on this row.
         */
        int hoverRow = -1;

        @Override
        public void mouseDragged( MouseEvent e )
        {

        }

        @Override
        public void mouseMoved( MouseEvent e )
        {
            try
            {
                if ( e.getSource() != table )
                {
                    return;
                }

                int previousRow = hoverRow;

                // rowAtPoint gives -1 when the pointer is below the last row, which clears the
                // hover.
                hoverRow = table.rowAtPoint( e.getPoint() );

                if ( hoverRow != previousRow )
                {
                    repaintRows( hoverRow, previousRow );
                }
            }
            catch ( Throwable t )
            {
                t.printStackTrace();
            }
        }

        /**
         * Only the column-3 cells of the new and old rows are repainted; a -1 for either row is
         * skipped.
         */
        private void repaintRows( int row, int previousRow )
        {
            rdpSessionRenderer.setHoverRow( row );

            if ( row != -1 )
            {
                table.repaint( table.getCellRect( row, 3, false ) );
            }

            if ( previousRow != -1 )
                table.repaint( table.getCellRect( previousRow, 3, false ) );
        }

        @Override
        public void mouseClicked( MouseEvent e )
        {

        }

        @Override
        public void mousePressed( MouseEvent e )
        {

        }

        @Override
        public void mouseReleased( MouseEvent e )
        {
            int row = table.rowAtPoint( e.getPoint() );

            // A release counts as a button click only when it is on the hovered row, inside the
            // column-3 cell, and within the left getButtonSize().width pixels of that cell. For
            // example, a cell starting at x=300 with a 60-pixel button accepts x from 300 to 359.
            if ( row == hoverRow )
            {
                Rectangle rect = table.getCellRect( row, 3, false );
                if ( rect.contains( e.getPoint() )
                                && e.getX() < rect.x + rdpSessionRenderer.getButtonSize().width )
                {

                    JWWindowsOS.RDPSessionInfo rdpSessionInfo = sessionList.get( row );
                    // Only a session whose state field is 1 starts a connection; its numeric
                    // sessionID is passed as a decimal string.
                    if ( rdpSessionInfo != null
                                    && rdpSessionInfo.state == 1 )
                    {
                        accessPanelListener.connectToMachine( machine, rdpSessionInfo.sessionID + "" );
                    }
                }
            }
        }

        @Override
        public void mouseEntered( MouseEvent e )
        {

        }

        @Override
        public void mouseExited( MouseEvent e )
        {
            int previousRow = hoverRow;

            hoverRow = -1;

            repaintRows( hoverRow, previousRow );

        }
    }
}
