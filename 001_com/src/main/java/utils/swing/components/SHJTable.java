package utils.swing.components;

import java.awt.Dimension;

import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.table.TableModel;

/**
 * SimpleHelp JTable
 * 
 * Use this if you want a table that (by default)
 * 1. Has a row height of at least 18 pixels
 * 2. Fills its viewport when the viewport is bigger than the table
 */
public class SHJTable extends JTable {

	public SHJTable(int numRows, int numColumns) {
		super(numRows, numColumns);
		// Only heights below 18 are raised, to 22. A row height of 18 or more is kept.
		if (getRowHeight() < 18) {
			setRowHeight(22);
		}
	}

	public SHJTable() {
		if (getRowHeight() < 18) {
			setRowHeight(22);
		}
	}

	public SHJTable(TableModel left_model) {
		super(left_model);
		if (getRowHeight() < 18) {
			setRowHeight(22);
		}
	}

	@Override
	public boolean getScrollableTracksViewportWidth() {
		// Never track the width if not autoResizing
		if (autoResizeMode == AUTO_RESIZE_OFF)
			return false;
		// Otherwise allow auto resizing unless parent component is bigger
		if (getParent() instanceof JViewport) {
			// Columns stretch to fill the viewport only while it is wider than the table. A
			// narrower viewport scrolls horizontally.
			if (((JViewport) getParent()).getWidth() > getPreferredSize().width)
				return true;
			return false;
		}
		return false;
	}

	@Override
	public boolean getScrollableTracksViewportHeight() {
		if (getParent() instanceof JViewport) {
			// The table fills the viewport height when the viewport is taller, so empty space
			// below the rows is covered.
			if (((JViewport) getParent()).getHeight() > getPreferredSize().height)
				return true;
			return false;
		}
		return super.getScrollableTracksViewportHeight();
	}

	@Override
	public Dimension getPreferredSize() {
		if (getParent() instanceof JViewport) {
			// When the viewport is narrower than the normal preferred width, the minimum size is
			// reported instead.
			if (((JViewport) getParent()).getWidth() < super.getPreferredSize().width)
				return getMinimumSize();
		}
		return super.getPreferredSize();
	}
}
