package utils.swing.simplelist.listener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Collects the changes a list makes between start() and end() and, when the outermost end() is
 * reached, tells the listeners in blocks: neighbouring changes of one kind become one ListEvent.
 * Starts nest, so a batch of changes is told once.
 */
public class SimpleEventManager {

	private final List<ListListener> listeners = new CopyOnWriteArrayList<>();
	private final List<int[]> blocks = new ArrayList<>();
	private int depth;

	public synchronized void start() {
		depth++;
	}

	public void end() {
		List<int[]> toFire;
		synchronized (this) {
			if (depth > 0)
				depth--;
			if (depth > 0 || blocks.isEmpty())
				return;
			toFire = new ArrayList<>(blocks);
			blocks.clear();
		}
		for (int[] b : toFire) {
			ListEvent event = new ListEvent(this, b[0], b[1], b[2]);
			for (ListListener l : listeners)
				l.listAltered(event);
		}
	}

	public void createInsertEvent(int index, Object element) {
		add(ListEvent.INSERT, index);
	}

	public void createRemoveEvent(int index, Object element) {
		add(ListEvent.DELETE, index);
	}

	public void createUpdateEvent(int index, Object element) {
		add(ListEvent.UPDATE, index);
	}

	/**
	 * Joins the change to the last block when it continues it: the next position for inserts and
	 * updates; for removals the same position again (the later elements
	 * having moved up).
	 */
	private synchronized void add(int type, int index) {
		int[] last = blocks.isEmpty() ? null : blocks.get(blocks.size() - 1);
		if (last != null && last[0] == type && (type == ListEvent.DELETE ? index == last[1] : index == last[2] + 1))
			last[2]++;
		else
			blocks.add(new int[] { type, index, index });
	}

	public void addListListener(ListListener l) {
		listeners.add(l);
	}

	public void removeListListener(ListListener l) {
		listeners.remove(l);
	}
}
