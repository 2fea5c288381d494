/*
 * Holds the table of a machine's active sessions. setSessions refills the backing SimpleList that
 * the model reads, and a one-second Swing timer marks column 1 changed on every row so elapsed
 * times keep ticking. DisconnectListener tracks the row under the pointer, passes it to the
 * renderer and repaints the button cells. When the mouse is released on the kill button of the
 * hovered row, it removes the session, asks AccessPanelListener to terminate it, and hides the
 * table's parent once no sessions are left.
 */
package com.syrorio.shelp.tech.access.details;

import com.syrorio.shelp.proxy.TransientTechUser;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.tech.access.AccessPanelListener;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.Timer;

import utils.swing.components.SHJTable;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TableStructure;

public class ActiveSessionTable {
	
	private SimpleList<AbstractSession> sessionList = new SimpleList<AbstractSession>();
	private SimpleTableModel model;
	private SHJTable table;
	private AccessPanelListener accessPanelListener;
	private ActiveSessionRenderer activeSessionRenderer;
	
	public ActiveSessionTable(MachineTreeModel model, AccessPanelListener accessPanelListener) {
		this.accessPanelListener = accessPanelListener;
		initUI();
		// Swing Timer fires on the event thread every 1000 ms; marking column 1 changed makes the
		// renderer re-read the incremented elapsed time.
		Timer t = new Timer(1000, new ActionListener()
				 {
				     @Override
				     public void actionPerformed(ActionEvent e)
				     {
				    	 for (int i = 0; i < sessionList.size(); i++) {
				    		 ActiveSessionTable.this.model.fireCellChanged(i, 1);
				    	 }
				     }
				 });
		t.start();
	}
	
	public static boolean canTerminateSession(AccessPanelListener accessPanelListener, AbstractSession session, int row) {
		// rowAtPoint gives -1 outside any row, so no session is involved.
		if(row == -1) {
			return false;
		}
		// Determine whether the kill icon should be shown for this session
		TransientTechUser techUser = accessPanelListener.getTechClient().getTechUser();
		return techUser.canTerminateSession(session);
	}

	public JComponent getRootComponent() {
		return table;
	}

	public void setSessions(ArrayList<AbstractSession> sessions){
		 // clear and add run inside one batch; endBatch sits in finally so an exception cannot
		 // leave the list in batch mode.
		 sessionList.startBatch();
		 sessionList.clear();
		 try {
			 if(sessions != null){
				 for(int i =0; i< sessions.size(); i++){
					 sessionList.add(sessions.get(i));
				 }
			 }
		 } finally {
			 sessionList.endBatch();
		 }
	}
	  
	private void initUI(){
		
		DisconnectListener listener = new DisconnectListener();
		 
		// Columns 0 and 2 have empty getter names, and the renderer casts their values to
		// AbstractSession; column 1 reads getIncrementedElapsedTime.
		TableStructure ts = TableStructure.createTableStructure(AbstractSession.class, new String[] {"", "getIncrementedElapsedTime", ""} , new String[] {"","", ""});
		model = new SimpleTableModel(sessionList, ts);
		table = new SHJTable(model);
		table.addMouseMotionListener(listener);
		table.addMouseListener(listener);
		table.setRowHeight(26);

		activeSessionRenderer  = new ActiveSessionRenderer(accessPanelListener);
		// Registered for both Object and Long so session cells and elapsed-time cells go through
		// the same renderer.
		table.setDefaultRenderer(Object.class, activeSessionRenderer);
		table.setDefaultRenderer(Long.class, activeSessionRenderer);
		// Equal min and max widths fix the button column to the button width plus 2.
		ts.setMinWidths(activeSessionRenderer.getFixedColumnSizes());
		ts.setMaxWidths(activeSessionRenderer.getFixedColumnSizes());
		ts.initTableDimensions(table);
		
	}

	class DisconnectListener implements MouseMotionListener, MouseListener {
		/**
		 * Row under the pointer from the last motion event, -1 when outside; mouseReleased
		 * requires the release to happen on this row.
		 */
		int hoverRow = -1;

		@Override
		public void mouseDragged(MouseEvent e) {
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			try {
				if(e.getSource() != table)
					return;
	
				int previousRow = hoverRow;
				hoverRow = table.rowAtPoint(e.getPoint());
				// Repaints only when the hovered row changes, and then only the column 2 cells of
				// the old and new rows, since only the button depends on hover.
				if(hoverRow != previousRow)
				{
					repaintRows(hoverRow, previousRow);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
			
		}

		private void repaintRows(int hoverRow, int previousRow) {
			activeSessionRenderer.setHoverRow(hoverRow);
			if(hoverRow != -1) {
				table.repaint(table.getCellRect(hoverRow, 2, false));
			}
			
			if(previousRow != -1) {
				table.repaint(table.getCellRect(previousRow, 2, false));
			}
		}

		@Override
		public void mouseClicked(MouseEvent e) {}

		@Override
		public void mousePressed(MouseEvent e) {}

		@Override
		public void mouseReleased(MouseEvent e) {
			int row = table.rowAtPoint(e.getPoint());
			// A release counts as a click only on the row already hovered, so dragging onto
			// another row does nothing.
			if(row != hoverRow || row == -1) {
				// Not the same row, need to be the same row when releasing mouse button to count as a click
				return;
			}
			
			if(!canTerminateSession(accessPanelListener, sessionList.get(hoverRow), hoverRow)) {
				// Not allowed to terminate session
				return;
			}
			
			Rectangle rect = table.getCellRect(row, 2, false);
			if(!rect.contains(e.getPoint())) {
				// The click wasn't on the kill session button
				return;
			}
			// Only the left part of the cell as wide as the button is active; for cell x=300 and
			// button width 80, x from 300 to 379 terminates.
			if(e.getX() < rect.x + activeSessionRenderer.getButtonSize().width)
			{
				// The session is removed from the list before the terminate call, so its row
				// disappears at once.
				AbstractSession s = sessionList.remove(row);
				accessPanelListener.terminateSession(s);
				if (sessionList.size() == 0) {
					table.getParent().setVisible(false);
				}
			}
		}

		@Override
		public void mouseEntered(MouseEvent e) {
		}

		@Override
		public void mouseExited(MouseEvent e) {
			int previousRow = hoverRow;
			// Clearing the hover on exit stops a button from staying highlighted after the pointer
			// leaves the table.
			hoverRow = -1;
			repaintRows(hoverRow, previousRow);
		}
}
}
