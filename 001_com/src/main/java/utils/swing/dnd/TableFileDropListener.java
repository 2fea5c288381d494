/*
 * Callbacks for a table drag: start, cancel, dropped selection with files, and per-row values.
 */
package utils.swing.dnd;

import java.util.List;

import javax.swing.JTable;

public interface TableFileDropListener {

	public void dragStarted();
	public void dragCancelled();
	public void tableSelectionDropped(JTable table, List files);
	public String getValueForRow(int row);
}
