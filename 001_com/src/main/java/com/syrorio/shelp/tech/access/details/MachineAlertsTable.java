/*
 * Shows a machine's alerts as a two-column table of names and view buttons, and opens an alert in
 * the UI when its button is clicked. Alerts come either from a machine's triggered alert IDs,
 * looked up in the AlertTreeModel, or from a full list that is sorted first. Both paths fill the
 * shared SimpleList inside a batch, and the SimpleTableModel displays that list. ConnectListener
 * tracks the row under the mouse and passes it to the renderer, so only that row's button shows
 * its hover form. When the mouse is released over a button, ConnectListener sends that alert to
 * the AccessPanelListener.
 */
package com.syrorio.shelp.tech.access.details;

import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.access.AccessPanelListener;
import com.syrorio.shelp.tech.alerts.alerts.model.AlertTreeModel;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;

import utils.swing.components.SHJTable;
import utils.swing.customlaf.SimpleHelpLiquidLnfFrame;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TableStructure;

public class MachineAlertsTable {

	class AlertComparator implements Comparator<LocatedAlert> {
	
	//----------
	//  All Triggered first (sorted by name), then all Non-triggered (sorted by name)
	//----------
	public int compare(LocatedAlert o1, LocatedAlert o2) {
		if (o1.isTriggered() && !o2.isTriggered())
			return -1;
		if (o2.isTriggered() && !o1.isTriggered())
			return 1;
		
		// both are triggered, or are both non-triggered
		return o1.getName().compareTo(o2.getName());
		
	}
	
} 
	
	private SimpleList<LocatedAlert> alertList = new SimpleList<LocatedAlert>();
	private SimpleTableModel model; 
	
	private SHJTable table;
	private AccessPanelListener accessPanelListener;
	private MachineAlertsRenderer alertsRenderer;
	private Machine machine;
	private AlertTreeModel alertModel;
	/**
	 * Must match the renderer's own button column index for hover repaints and click tests to hit
	 * the right cell.
	 */
	private static final int BUTTON_COL = 1;
	
	public MachineAlertsTable(AlertTreeModel alertModel, AccessPanelListener accessPanelListener) {
		this.accessPanelListener = accessPanelListener;
		this.alertModel = alertModel;
		initUI();
	}
	
	public JComponent getRootComponent() {
		return table;
	}
	
	/**
	 * pull the 'triggered' alerts from the machine level
	 * @param machine
	 */
	public void  setTriggeredAlerts(Machine machine) {
		
		this.machine = machine;
		
		// The batch groups the clear and the adds into one change, and the finally block ends it
		// even if reading the machine info throws.
		alertList.startBatch();
		alertList.clear();
		
		try {
			ArrayList<String> triggeredIDs = machine.getMachineInfo().getTriggeredAlertIDs();
			
			// create the LocatedAlerts by finding them from the alertModel, capture the triggered ones, and add to the list
			for (String alertID : triggeredIDs) {
				ResourceContainer resourceItem = alertModel.getElementWithID(alertID);
				// IDs with no matching element, or matching something other than a LocatedAlert,
				// are skipped; unlike setAllAlerts, this list is not sorted.
				if (resourceItem instanceof LocatedAlert && resourceItem != null)
					alertList.add((LocatedAlert) resourceItem);
			}
			
			
		} finally {
			alertList.endBatch();
		}
	}
	
	
	public static void main(String[] args) {
		
		SimpleHelpLiquidLnfFrame frame = SimpleHelpLiquidLnfFrame.getTestFrame();
		
		// Test harness: a null model and listener are enough here because only setAllAlerts, which
		// uses neither, is called.
		MachineAlertsTable table = new MachineAlertsTable(null, null);
		
		ArrayList<LocatedAlert>list = new ArrayList<LocatedAlert>();
		list.add(LocatedAlert.createTestAlert());
		list.add(LocatedAlert.createTestAlert());
		
		table.setAllAlerts(list);
		
		JScrollPane pane = new JScrollPane(table.getRootComponent());
		
		frame.getContentPane().add(pane);
		frame.setVisible(true);
	}

	private void initUI() {
		final ConnectListener l = new ConnectListener();
		final TableStructure  ts  = TableStructure.createTableStructure(LocatedAlert.class, new String [] {"",""}, new String [] {"",""});
		
		ts.setAlignment(new int [] {SwingConstants.LEFT ,SwingConstants.RIGHT});
		
		model = new SimpleTableModel(alertList, ts);
		
		table = new SHJTable(model) ;
		table.addMouseMotionListener(l);
		table.addMouseListener(l);
		table.setRowHeight(26);
		
		table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		
		alertsRenderer = new MachineAlertsRenderer();
		// prepare the renderers
		table.setDefaultRenderer(Object.class , alertsRenderer);
		table.setDefaultRenderer(Long.class , alertsRenderer);
		// Min and max widths are both set from the renderer, so the button column stays fixed at
		// the icon width plus 2.
		ts.setMinWidths(alertsRenderer.getFixedColumnSizes());
		ts.setMaxWidths(alertsRenderer.getFixedColumnSizes());

		ts.initTableDimensions(table);
	}
	
	
	class ConnectListener implements MouseMotionListener,MouseListener  {
			
		/**
		 * Row under the mouse, or -1 when there is none; rowAtPoint also gives -1 below the last
		 * row.
		 */
		int hoverRow = -1;
		
		public void mouseMoved(MouseEvent e){
			try{
			if (e.getSource() != table) return;
			int prevRow = hoverRow;
			hoverRow = table.rowAtPoint(e.getPoint());
			
			// Repaints happen only when the hovered row changes, and only for the button cells of
			// the old and new rows.
			if (hoverRow != prevRow) {			
				repaintRows(hoverRow, prevRow);
			} 
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		private void repaintRows(int hoverRow, int prevRow) {
			alertsRenderer.setHoverRow(hoverRow);
			
			if (hoverRow != -1)
				table.repaint(table.getCellRect(hoverRow, BUTTON_COL, false));
			
			if (prevRow != -1)
				table.repaint(table.getCellRect(prevRow, BUTTON_COL, false));
			
		}
		public void mouseDragged(MouseEvent e) {
		}

		public void mouseClicked(MouseEvent e) {

		}

		public void mousePressed(MouseEvent e) {
		}

		public void mouseReleased(MouseEvent e) {
			int row = table.rowAtPoint(e.getPoint());
			
			// A release counts only on the hovered row, inside its button cell and left of the
			// button's right edge. For a cell starting at x 200 with an 80-pixel button, x 279
			// opens the alert and x 280 does not.
			if (row==hoverRow) {
				Rectangle r = table.getCellRect(row,BUTTON_COL, false);
				if (r.contains(e.getPoint())) {
					if (e.getX()< (r.x + alertsRenderer.getButtonSize().width)) {
						
						LocatedAlert selectedAlert = alertList.get(row);
						if (selectedAlert != null)
							accessPanelListener.showAlertInUI(selectedAlert);
					}
				}
			}
		}

		public void mouseEntered(MouseEvent e) {
		}

		public void mouseExited(MouseEvent e) {
			// Leaving the table clears the hover so no button stays highlighted.
			int prevRow = hoverRow;
			hoverRow = -1;			
			repaintRows(hoverRow, prevRow);
		}
		
	}

	public void setAllAlerts(ArrayList<LocatedAlert> alerts) {
				// Sorts the caller's list in place before copying it: triggered alerts first, each
				// group ordered by name.
				Collections.sort(alerts, new AlertComparator());
				alertList.startBatch();
				
				try {
					alertList.clear();
					for (LocatedAlert alert : alerts) {
						alertList.add(alert);
					}
				} finally {
					alertList.endBatch();
				}
	}



}
