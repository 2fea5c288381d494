/*
 * A List whose changes can be watched through list listeners and grouped into batches.
 */
package utils.swing.simplelist;

import java.util.List;

import utils.swing.simplelist.listener.ListListener;

public interface EventList<T> extends List<T>
{
	public void addListListener(ListListener l);
	public void removeListListener(ListListener l);
	public void startBatch();
	public void endBatch();
}
