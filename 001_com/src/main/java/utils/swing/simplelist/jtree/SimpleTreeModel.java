/*
 * Keeps a tree of arbitrary values behind a Swing TreeModel, with each value mapped to its
 * TreeNode so callers address nodes by value rather than by node or path. Mutators take the write
 * side of the shared SimpleLock and change the children lists and the value-to-node map together.
 * They then build a TreeModelEvent whose path runs from the root down to the parent and pass it to
 * the registered listeners. addChild, insertChild and moveChild post events with invokeLater when
 * called off the event dispatch thread, while insertChildAfter, update and remove run all their
 * work on that thread through invokeAndWait. A null value always resolves to the root, which holds
 * a null value and a null parent.
 */
package utils.swing.simplelist.jtree;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import utils.swing.simplelist.SimpleLock;

public class SimpleTreeModel {
	/**
	 * A node holding one value, its parent and its ordered children. areChildrenOrderedByValue
	 * starts true, and any insertion or move that ignores value order sets it false for good.
	 * While it holds, lookups use binary search.
	 */
	public class TreeNode {
		public Object value = null;
		public TreeNode parent = null;
		public ArrayList<TreeNode> children = new ArrayList<TreeNode>();
		public boolean areChildrenOrderedByValue = true;

		public TreeNode(Object value, TreeNode parent) {
			this.value = value;
			this.parent = parent;
		}

		/**
		 * Binary search over children using the value's compareTo, so the value must be Comparable
		 * and the children sorted ascending. Example: with children 2, 5, 9 and value 9, mid=1
		 * gives cmp>0 and lo=2, then mid=2 matches and 2 is returned. A miss gives -1, not an
		 * insertion point.
		 */
		private int search(Object value) {
			int lo = 0;
			int hi = children.size() - 1;
			while (lo <= hi) {
				// Written as lo + (hi - lo) / 2 so the midpoint cannot overflow the way (lo + hi)
				// / 2 could.
				int mid = lo + (hi - lo) / 2;

				@SuppressWarnings("unchecked")
				int cmp = ((Comparable<Object>) value).compareTo(children
						.get(mid).value);

				if (cmp < 0)
					hi = mid - 1;
				else if (cmp > 0)
					lo = mid + 1;
				else
					return mid;
			}
			return -1;
		}

		/**
		 * Uses binary search while value order holds, and otherwise scans with equals, so an
		 * unordered parent costs a full pass. The sorted path matches on compareTo returning zero.
		 * Returns null when no child matches.
		 */
		public TreeNode getChildWithValue(Object value) {

			if (areChildrenOrderedByValue) {
				int index = search(value);
				if (index == -1)
					return null;
				return children.get(index);
			}

			for (int i = 0; i < children.size(); i++) {
				TreeNode child = children.get(i);
				if (child.value == null)
					System.out.println(child);
				if (child.value.equals(value))
					return child;
			}

			return null;
		}

		/**
		 * Same lookup as getChildWithValue, but it also reports the child's index in children,
		 * which RemoveRunner puts in its removal event.
		 */
		public TreeNodeLocation getChildWithValueLocation(Object value) {

			if (areChildrenOrderedByValue) {
				int index = search(value);
				if (index == -1)
					return null;
				TreeNode node = children.get(index);
				if (node != null)
					return new TreeNodeLocation(node, index);
				return null;
			}

			for (int i = 0; i < children.size(); i++) {
				TreeNode child = children.get(i);
				if (child.value.equals(value))
					return new TreeNodeLocation(child, i);
			}

			return null;
		}

		public Iterator<TreeNode> getIterator() {
			return children.iterator();
		}

		/**
		 * Only the root has both a null value and a null parent, so it alone shows as "(ROOT)".
		 * Any other node prints its value through string concatenation.
		 */
		public String toString() {
			if (value == null && parent == null) {
				return "(ROOT)";
			}
			return "" + value;
		}

		/**
		 * Compares this node's value against o as given, so o must be a bare value rather than
		 * another TreeNode.
		 */
		@SuppressWarnings("unchecked")
		public int compareTo(Object o) {
			return ((Comparable<Object>) value).compareTo(o);
		}
	}

	/**
	 * Pairs a child with its index at lookup time. The index is only valid until the children list
	 * next changes.
	 */
	class TreeNodeLocation {
		public TreeNode node;
		public int index;

		public TreeNodeLocation(TreeNode node, int index) {
			this.node = node;
			this.index = index;
		}
	}

	/**
	 * The root is not stored in valueToTreeNode; getTreeNodeFor reaches it through a null value.
	 */
	private TreeNode root = new TreeNode(null, null);
	private final ArrayList<TreeModelListener> listeners = new ArrayList<TreeModelListener>();
	/**
	 * One entry per value. Adding a second node with an equal value, through allowDuplicate or
	 * insertChild, replaces the entry, so later lookups by that value reach only the newest node.
	 */
	private HashMap<Object, TreeNode> valueToTreeNode = new HashMap<Object, TreeNode>();
	/**
	 * Guards the node lists and the map: lookups take the read side and changes take the
	 * read-write side.
	 */
	protected SimpleLock lock = new SimpleLock();

	protected TreeModelImplementation treeModel = new TreeModelImplementation();
	private TreeModelEditorListener editorListener;

	public TreeModel getTreeModel() {
		return treeModel;
	}

	public void setModelEditorListener(TreeModelEditorListener editorListener) {
		this.editorListener = editorListener;
	}

	/**
	 * A value missing from the map yields a null node, which the TreeModel methods read as the
	 * root.
	 */
	public int getChildCount(Object value) {
		TreeNode parent = getTreeNodeFor(value);
		return this.treeModel.getChildCount(parent);
	}
	
	public Object getChild(Object parent, int index) {
		TreeNode parentNode = getTreeNodeFor(parent);
		TreeNode child = (TreeNode) this.treeModel.getChild(parentNode, index);
		return child.value;
	}

	/**
	 * Exposes TreeNode instances to the JTree as its node objects, while the outer class's public
	 * methods speak in values.
	 */
	class TreeModelImplementation implements TreeModel {

		public Object getRoot() {
			return root;
		}

		public Object getChild(Object parent, int index) {
			lock.getReadLock();
			try {
				TreeNode treeNode = ((TreeNode) parent);
				if (parent == null) {
					treeNode = root;
				}

				ArrayList<TreeNode> children = treeNode.children;
				// An index at or past the end yields null instead of throwing.
				if (children.size() <= index) {
					return null;
				}
				return children.get(index);
			} finally {
				lock.releaseReadLock();
			}

		}

		public int getChildCount(Object parentTreeNode) {
			lock.getReadLock();
			try {
				TreeNode treeNode = ((TreeNode) parentTreeNode);
				if (parentTreeNode == null) {
					treeNode = root;
				}

				if (treeNode == null)
					return 0;
				return treeNode.children.size();
			} finally {
				lock.releaseReadLock();
			}
		}

		/**
		 * A node with no children counts as a leaf, so it turns into an expandable node once a
		 * child is added.
		 */
		public boolean isLeaf(Object value) {
			return getChildCount(value) == 0 ? true : false;
		}

		/**
		 * Acts only when an editor listener is set. The node's old value leaves the map before the
		 * listener runs. endEdit in the finally block then maps the node under whatever value it
		 * holds afterwards and fires a change, even if the listener throws.
		 */
		public void valueForPathChanged(TreePath path, Object newValue) {

			if (editorListener != null) {

				TreeNode lastNode = ((TreeNode) path.getLastPathComponent());
				startEdit(lastNode.value);

				try {
					editorListener.valueForPathChanged(path, newValue);
				} finally {
					endEdit(lastNode);
				}
			}
		}

		public int getIndexOfChild(Object parentTreeNode, Object node) {
			lock.getReadLock();
			try {
				TreeNode treeNode = ((TreeNode) parentTreeNode);
				if (parentTreeNode == null) {
					treeNode = root;
				}

				if (treeNode == null)
					return -1;
				// TreeNode does not override equals, so indexOf matches the node by identity.
				return treeNode.children.indexOf(node);
			} finally {
				lock.releaseReadLock();
			}
		}

		public void addTreeModelListener(TreeModelListener l) {
			listeners.add(l);
		}

		public void removeTreeModelListener(TreeModelListener l) {
			listeners.remove(l);
		}

	}
	
	/**
	 * Returns the root for null and null for a value that is not mapped; contains relies on that
	 * null.
	 */
	public TreeNode getTreeNodeFor(Object value)  {
		if (value == null)
			return root;
		return valueToTreeNode.get(value);
	}
	
	/**
	 * Must run before a node's value changes, because the HashMap entry can only be found through
	 * the old value's hash.
	 */
	public void startEdit(Object preEditedValue) {
		lock.getReadWriteLock();
		try {
			valueToTreeNode.remove(preEditedValue);
		} finally {
			lock.releaseReadWriteLock();
		}
	}

	public void endEdit(TreeNode node) {
		lock.getReadWriteLock();
		try {
			valueToTreeNode.put(node.value, node);
		} finally {
			lock.releaseReadWriteLock();
		}
		// update is called after the write side is released, because UpdateRunner takes the read
		// side itself.
		update(node.value);
	}

	public Object getChildWithValueThatEquals(Object parentValue,
			Object childValue) {
		TreeNode parent = getTreeNodeFor(parentValue);
		if (parent == null)
			return null;
		TreeNode child = parent.getChildWithValue(childValue);
		if (child == null)
			return null;
		return child.value;
	}

	/**
	 * Rejects a duplicate among siblings and appends at the end, which marks the parent as
	 * unordered.
	 */
	public boolean addChild(Object parentValue, Object childValue) {
		return addChild(parentValue, childValue, false, false);
	}

	/**
	 * Returns false when the parent value is unmapped or, without allowDuplicate, when a sibling
	 * already matches. With inOrder the node goes to its sorted place, but the parent's ordered
	 * flag is not set back to true.
	 */
	public boolean addChild(Object parentValue, Object childValue,
			boolean allowDuplicate, boolean inOrder) {

		TreeNode parent;
		TreeNode child;
		int insertIndex = -1;

		lock.getReadWriteLock();
		try {
			parent = getTreeNodeFor(parentValue);
			if (parent == null)
				return false;
			if (allowDuplicate == false
					&& parent.getChildWithValue(childValue) != null)
				return false;
			child = new TreeNode(childValue, parent);
			valueToTreeNode.put(childValue, child);

			// Appending ignores value order, so binary search on this parent is switched off.
			if (inOrder == false) {
				insertIndex = parent.children.size();
				parent.areChildrenOrderedByValue = false;
			} else {
				if (parent == null || parent.children == null)
					return false;

				// Example: with children 2, 5, 9 and a new child 7, binarySearch returns -3, and
				// -(-3 + 1) = 2 puts 7 between 5 and 9. An equal value returns its own index, so
				// the new node goes before it.
				insertIndex = (Collections.binarySearch(parent.children, child,
						treeNodeComparator));
				if (insertIndex < 0)
					insertIndex = -(insertIndex + 1);
			}
			parent.children.add(insertIndex, child);
		} finally {
			lock.releaseReadWriteLock();
		}

		final TreeModelEvent event = new TreeModelEvent(this,
				getPathFrom(parent), new int[] { insertIndex },
				new Object[] { child });

		// Listeners run on the event dispatch thread. From any other thread the event is queued,
		// so addChild returns before listeners see the change.
		if (EventQueue.isDispatchThread()) {
			fireNotifyAddChild(event);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					fireNotifyAddChild(event);
				}
			});
		}

		return true;
	}

	/**
	 * @brief Moves a child to another position in the same parent.
	 */
	public void moveChild(Object parentValue, Object childValue, int moveIndex) {

		// The parent value must be mapped. moveIndex counts positions after the child is taken
		// out: with children a, b, c, moving a to 2 gives b, c, a. Listeners see a removal at the
		// old index followed by an insertion at moveIndex.
		TreeNode parent;
		TreeNode child;
		int originalIndex = -1;

		lock.getReadWriteLock();
		try {
			parent = getTreeNodeFor(parentValue);
			child = parent.getChildWithValue(childValue);

			if (child == null)
				return;

			originalIndex = parent.children.indexOf(child);
			parent.children.remove(child);
			parent.children.add(moveIndex, child);
			parent.areChildrenOrderedByValue = false;

		} finally {
			lock.releaseReadWriteLock();
		}

		final TreeModelEvent removeEvent = new TreeModelEvent(this,
				getPathFrom(parent), new int[] { originalIndex },
				new Object[] { child });
		if (EventQueue.isDispatchThread()) {
			fireNotifyRemoveChild(removeEvent);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					fireNotifyRemoveChild(removeEvent);
				}
			});
		}
		final TreeModelEvent addEvent = new TreeModelEvent(this,
				getPathFrom(parent), new int[] { moveIndex },
				new Object[] { child });
		if (EventQueue.isDispatchThread()) {
			fireNotifyAddChild(addEvent);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					fireNotifyAddChild(addEvent);
				}
			});
		}

	}

	/**
	 * Orders nodes by their values' compareTo, so all sibling values used with addChild's inOrder
	 * mode must be mutually Comparable.
	 */
	public final static Comparator<TreeNode> treeNodeComparator = new Comparator<TreeNode>() {
		@SuppressWarnings("unchecked")
		public int compare(TreeNode o1, TreeNode o2) {
			Comparable<Object> c1 = (Comparable<Object>) o1.value;
			Comparable<Object> c2 = (Comparable<Object>) o2.value;
			return c1.compareTo(c2);
		}
	};

	/**
	 * Places the child at insertIndex, which must lie between 0 and the child count, with no
	 * duplicate check. The parent becomes unordered.
	 */
	public boolean insertChild(Object parentValue, Object childValue,
			int insertIndex) {
		TreeNode parent;
		TreeNode child;

		lock.getReadWriteLock();
		try {
			parent = getTreeNodeFor(parentValue);
			child = new TreeNode(childValue, parent);
			valueToTreeNode.put(childValue, child);

			parent.children.add(insertIndex, child);
			parent.areChildrenOrderedByValue = false;

		} finally {
			lock.releaseReadWriteLock();
		}

		final TreeModelEvent event = new TreeModelEvent(this,
				getPathFrom(parent), new int[] { insertIndex },
				new Object[] { child });
		if (EventQueue.isDispatchThread()) {
			fireNotifyAddChild(event);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					fireNotifyAddChild(event);
				}
			});
		}

		return true;
	}

	/**
	 * Runs InsertRunner on the event dispatch thread and waits for it, so the result reflects the
	 * finished insertion. It returns false when the sibling is not a child of the parent.
	 */
	public boolean insertChildAfter(Object parentValue, Object childValue,
			Object preSiblingValue) {
		InsertRunner runner = new InsertRunner(parentValue, childValue,
				preSiblingValue);
		if (SwingUtilities.isEventDispatchThread()) {
			runner.run();
			return runner.result;
		} else {
			try {
				SwingUtilities.invokeAndWait(runner);
				return runner.result;
			} catch (InterruptedException ie) {
				throw new RuntimeException(ie);
			} catch (InvocationTargetException ite) {
				throw new RuntimeException(ite);
			}
		}
	}

	class InsertRunner implements Runnable {
		public boolean result;
		private Object preSiblingValue;
		private Object childValue;
		private Object parentValue;

		public InsertRunner(Object parentValue, Object childValue,
				Object preSiblingValue) {
			this.parentValue = parentValue;
			this.childValue = childValue;
			this.preSiblingValue = preSiblingValue;
		}

		public void run() {
			TreeNode parent;
			TreeNode child;
			int index = 0;
			int insertedIndex = 0;
			lock.getReadWriteLock();
			try {
				parent = getTreeNodeFor(parentValue);
				// A null preSiblingValue resolves to the root, which never appears in a children
				// list, so index is -1 and nothing is inserted.
				TreeNode preSibling = getTreeNodeFor(preSiblingValue);
				index = parent.children.indexOf(preSibling);
				if (index == -1)
					return;

				child = new TreeNode(childValue, parent);
				valueToTreeNode.put(childValue, child);

				insertedIndex = index + 1;
				parent.areChildrenOrderedByValue = false;
				// Both branches place the child at index + 1; when the sibling is last, that
				// position is the end of the list.
				if (parent.children.size() == index + 1) {
					parent.children.add(child);
				} else {
					parent.children.add(insertedIndex, child);
				}

			} finally {
				lock.releaseReadWriteLock();
			}
			final TreeModelEvent event = new TreeModelEvent(this,
					getPathFrom(parent), new int[] { insertedIndex },
					new Object[] { child });
			// Already on the event dispatch thread, so listeners are called directly.
			fireNotifyAddChild(event);
			result = true;

		}

	}

	private void fireNotifyAddChild(TreeModelEvent event) {
		for (int i = 0; i < listeners.size(); i++) {
			TreeModelListener listener = listeners.get(i);
			listener.treeNodesInserted(event);
		}

	}

	private void fireNotifyRemoveChild(TreeModelEvent event) {
		for (int i = 0; i < listeners.size(); i++) {
			TreeModelListener listener = listeners.get(i);
			listener.treeNodesRemoved(event);
		}
	}

	private void fireNotifyUpdateNode(TreeModelEvent event) {
		for (int i = 0; i < listeners.size(); i++) {
			TreeModelListener listener = listeners.get(i);
			listener.treeNodesChanged(event);
		}
	}

	/**
	 * Collects the node and its ancestors bottom-up, then fills the array backwards so the path
	 * starts at the root. Example: C under B under the root gives [root, B, C].
	 */
	private Object[] getPathFrom(TreeNode node) {
		ArrayList<Object> path = new ArrayList<Object>();
		path.add(node);
		while (node.parent != null) {
			path.add(node.parent);
			node = node.parent;
		}
		Object[] result = new Object[path.size()];
		for (int i = 0; i < path.size(); i++) {
			result[result.length - i - 1] = path.get(i);
		}

		return result;
	}

	/**
	 * Fires a change for the node on the event dispatch thread and waits for it. An unmapped value
	 * does nothing.
	 */
	public void update(Object nodeValue) {
		UpdateRunner runner = new UpdateRunner(nodeValue);
		if (SwingUtilities.isEventDispatchThread()) {
			runner.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(runner);
			} catch (InterruptedException ie) {
				throw new RuntimeException(ie);
			} catch (InvocationTargetException ite) {
				throw new RuntimeException(ite);
			}
		}
	}

	class UpdateRunner implements Runnable {
		private Object nodeValue;
		public boolean result = false;

		public UpdateRunner(Object value) {
			this.nodeValue = value;

		}

		public void run() {
			TreeNode child;
			TreeNode parent;
			int updateIndex;
			lock.getReadLock();
			try {
				child = getTreeNodeFor(nodeValue);
				if (child == null)
					return;
				parent = child.parent;
				updateIndex = parent.children.indexOf(child);
				if (updateIndex == -1)
					return;

				result = true;

			} finally {
				lock.releaseReadLock();
			}

			final TreeModelEvent event = new TreeModelEvent(this,
					getPathFrom(parent), new int[] { updateIndex },
					new Object[] { child });
			fireNotifyUpdateNode(event);

		}

	}

	/**
	 * Removes the node mapped to childValue, along with its subtree, on the event dispatch thread,
	 * and reports whether anything was removed.
	 */
	public boolean remove(Object childValue) {
		RemoveRunner runner = new RemoveRunner(childValue);
		if (SwingUtilities.isEventDispatchThread()) {
			runner.run();
			return runner.result;
		} else {
			try {
				SwingUtilities.invokeAndWait(runner);
				return runner.result;
			} catch (InterruptedException ie) {
				throw new RuntimeException(ie);
			} catch (InvocationTargetException ite) {
				throw new RuntimeException(ite);
			}
		}
	}
	

	public boolean remove(Object parentValue, int index) {
		RemoveRunner runner = new RemoveRunner(parentValue, index);
		if (SwingUtilities.isEventDispatchThread()) {
			runner.run();
			return runner.result;
		} else {
			try {
				SwingUtilities.invokeAndWait(runner);
				return runner.result;
			} catch (InterruptedException ie) {
				throw new RuntimeException(ie);
			} catch (InvocationTargetException ite) {
				throw new RuntimeException(ite);
			}
		}
	}

	
	/**
	 * A childIndex of -1 selects removal by value; the two-argument constructor selects removal by
	 * position under a parent.
	 */
	class RemoveRunner implements Runnable {
		public boolean result = false;
		private Object childValue;
		private Object parentValue;
		private int childIndex = -1;


		public RemoveRunner(Object childValue) {
			this.childValue = childValue;
		}
		
		public RemoveRunner(Object parentValue, int childIndex) {
			this.parentValue = parentValue;
			this.childIndex = childIndex;
		}

		public void run() {
			TreeNode child;
			TreeNode parent;

			lock.getReadWriteLock();
			try {
				
				if (childIndex == -1) {
					child = getTreeNodeFor(childValue);
					if (child == null)
						return;
	
					if (child.parent == null)
						return;
					// Looks the node up again through its parent to get the index that the removal
					// event needs.
					TreeNodeLocation nodeToRemove = child.parent
							.getChildWithValueLocation(childValue);
					if (nodeToRemove == null) {
						System.out.println("Warning: unable to remove "
								+ childValue + " from " + child.parent
								+ " where nodeToRemove=null");
						return;
					}
					child.parent.children.remove(nodeToRemove.node);
					// The removed node's value and those of its descendants leave the map.
					valueToTreeNode.remove(nodeToRemove.node.value);
					removeDescendantsFromMap(nodeToRemove.node);
	
					TreeModelEvent event = new TreeModelEvent(this,
							getPathFrom(child.parent),
							new int[] { nodeToRemove.index },
							new Object[] { child });
					// Listeners are notified while the write side is still held.
					fireNotifyRemoveChild(event);
					result = true;
					
				} else {
					parent = getTreeNodeFor(parentValue);
					if (parent != null) {
						// childIndex must lie within the parent's children, or ArrayList.remove
						// throws.
						child = parent.children.remove(childIndex);
						valueToTreeNode.remove(child.value);
						removeDescendantsFromMap(child);
						TreeModelEvent event = new TreeModelEvent(this,
								getPathFrom(child.parent),
								new int[] { childIndex },
								new Object[] { child });
						fireNotifyRemoveChild(event);
						result = true;
					}
				}
			} finally {
				lock.releaseReadWriteLock();
			}

			

		}

	}

	/**
	 * Walks the whole subtree recursively. An entry is dropped only while it still points to this
	 * node, so a same-valued node elsewhere keeps its mapping.
	 */
	private void removeDescendantsFromMap(TreeNode node) {
		for (TreeNode c : node.children) {
			if (valueToTreeNode.get(c.value) == c)
				valueToTreeNode.remove(c.value);
			removeDescendantsFromMap(c);
		}
	}

	/**
	 * A null value always counts as contained, because it resolves to the root.
	 */
	public boolean contains(Object value) {
		if (getTreeNodeFor(value) != null)
			return true;
		else
			return false;
	}

	/**
	 * Called by valueForPathChanged between startEdit and endEdit, so any change it makes to the
	 * node's value is mapped again afterwards.
	 */
	public static interface TreeModelEditorListener {
		public void valueForPathChanged(TreePath path, Object newValue);
	}

}
