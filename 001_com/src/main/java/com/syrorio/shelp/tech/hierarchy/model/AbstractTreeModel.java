/*
 * Keeps a Swing tree of groups holding elements, with one main branch under rootElementGroup and
 * further top-level branches owned by filter processors, which mirror the main branch's groups
 * under the same relative paths. Bulk adds and removes are sorted, cut into runs that share a
 * group path, and applied one group at a time. Each change is then broadcast to the registered
 * change listeners. The first of these, FilterChangeListener, copies each change into every
 * filter's subtree. rootElementIdToElementMap indexes only main-branch elements, and LOCK with
 * isBatch lets bulk work queue group refreshes into groupsNeedingUpdate until endBatchAddMachines
 * flushes them.
 */
package com.syrorio.shelp.tech.hierarchy.model;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.Machine.MachineChanges;
import com.syrorio.shelp.proxy.types.MachineName;
import com.syrorio.shelp.tech.access.model.subgroups.FilterResultsGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeSet;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import utils.progtools.SingleThreadRunner;
import utils.string.SafeCmp;
import utils.swing.simplelist.SimpleLock;
import utils.swing.simplelist.jtree.SimpleTreeModel;
import utils.swing.simplelist.jtree.SimpleTreeModel.TreeModelEditorListener;
import utils.swing.simplelist.jtree.SimpleTreeModel.TreeNode;
import utils.xml.XML14Util;

public abstract class AbstractTreeModel<TG extends TreeGroup<TE>,TE extends TreeElement> {

	/**
	 * Nodes carry group objects as values; the top node, reached with a null parent, holds the
	 * main root group and every filter root group as siblings.
	 */
	protected SimpleTreeModel treeModel = new SimpleTreeModel();
	/**
	 * Taken by startBatchAddMachines and UpdateAncestorRunner and released by endBatchAddMachines
	 * and the runner, so every start must be matched by an end.
	 */
	protected SimpleLock LOCK = new SimpleLock();
	
	/**
	 * Called in registration order; the constructor adds filterListener first, so filter mirrors
	 * are updated before any later listener hears of a change.
	 */
	protected ArrayList<AbstractModelChangeListener<TG,TE>> listeners = new ArrayList<AbstractModelChangeListener<TG,TE>>();
	/**
	 * Turns Swing node insert and remove events into groupsAdded and groupsRemoved calls on the
	 * listeners.
	 */
	protected AutoUpdateModelListener modelListener = new AutoUpdateModelListener();
	
	protected abstract String getXMLRootTag();
	
	protected TG rootElementGroup;
	/**
	 * Structural changes and the snapshot in machinesChanged synchronize on this list itself.
	 */
	protected ArrayList<TreeNodeFilterProcessor<TG,TE>> filterProcessors = new ArrayList<TreeNodeFilterProcessor<TG,TE>>();

	private FilterChangeListener filterListener = new FilterChangeListener();	
	
	/**
	 * A sorted set, so a group queued by many elements is refreshed once per batch; as a TreeSet
	 * without comparator it needs groups that compare with each other.
	 */
	private TreeSet<TreeGroup<TE>> groupsNeedingUpdate = new TreeSet<TreeGroup<TE>>();
	/**
	 * Filled only by adds with isInAvailableBranch true, so mirror copies in filter subtrees never
	 * replace the main-branch entry.
	 */
	private HashMap<String, TE> rootElementIdToElementMap = new HashMap<String, TE>();

	/**
	 * Returns null for an unknown ID and for an element known only from a filter subtree.
	 */
	public TE getElementWithID(String machineID) {
		return rootElementIdToElementMap.get(machineID);
	}
	
	/**
	 * A null parent puts the group directly under the tree's top node.
	 */
	protected void addRootGroupToModel() {
		this.treeModel.addChild(null, this.rootElementGroup);
	}

	protected abstract void addFilterProcessors();
	protected abstract TG initRootGroup();
	/**
	 * Hook run with a filter's root before a mirrored insert into it; it does nothing by default.
	 */
	protected void insertSpecialRootGroup(TG rootGroup) {
	}

	/**
	 * The abstract hooks run during superclass construction, so subclass field initializers have
	 * not yet run when initRootGroup and addFilterProcessors execute. The root group must exist
	 * before it is added to the tree. Editing a node in the JTree only changes the group's name
	 * here; it does not move the node.
	 */
	public AbstractTreeModel() {
		this.rootElementGroup = initRootGroup();
		this.addRootGroupToModel();
		this.addFilterProcessors();
		this.addModelChangeListener(filterListener);
		this.treeModel.getTreeModel().addTreeModelListener(this.modelListener);
		this.treeModel.setModelEditorListener(new TreeModelEditorListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void valueForPathChanged(TreePath path, Object newValue) {
				TG machineGroup = (TG)((SimpleTreeModel.TreeNode)path.getLastPathComponent()).value;
				machineGroup.groupName = newValue.toString();
			}
		});		
	}

	public TreeModel getTreeModel() {
		return treeModel.getTreeModel();
	}
	
	/**
	 * A null or empty path yields the main root; otherwise each name is found or created in turn,
	 * so ["A","B"] gives root/A/B.
	 */
	public TG getOrCreateGroup(String[] path) {
		if(path == null || path.length == 0) {
			return rootElementGroup;
		}
		return getOrCreateGroup(rootElementGroup, path, null);
	}
	
	public abstract TG newGroup(String groupName);

	/**
	 * The node is removed and added again under the same parent so that it reappears under the new
	 * name. The filter processor whose branch holds the group is removed first. It is then added
	 * back with the renamed group, which also rebuilds its mirror from the main root.
	 */
	public void renameGroup(TG group, String newGroupName) {
		TreeNodeFilterProcessor<TG,TE> searchProcess = getFilterAncestor(group);
		if(searchProcess != null) {
			removeFilterProcessor(searchProcess);
		}
		removeGroup(group);
		group.groupName = newGroupName;
		this.treeModel.addChild(group.getParent(), group, true, true);
		if(searchProcess != null) {
			addFilterProcessor(searchProcess, group, false);
		}
	}

	/**
	 * Same as the other overload, but the old node is found by its index under the group's parent
	 * rather than by value.
	 */
	public void renameGroup(TG group, String newGroupName, int index) {
		TreeNodeFilterProcessor<TG,TE> searchProcess = getFilterAncestor(group);
		if(searchProcess != null) {
			removeFilterProcessor(searchProcess);
		}
		removeGroupByIndex(group.getParent(), index);
		group.groupName = newGroupName;
		this.treeModel.addChild(group.getParent(), group, true, true);
		if(searchProcess != null) {
			addFilterProcessor(searchProcess, group, false);
		}
	}
	
	/**
	 * Sort order for addElements. The run-splitting there only needs equal group paths to be
	 * adjacent; an order that splits a path just leads to more calls for that group.
	 */
	public Comparator<TreeElement> getElementComparator() {
		return TreeElementComparator.INSTANCE_WITH_GROUP;
	}
	
	/**
	 * Sorts the caller's array in place. For paths [A],[A],[B], A gets one call with two elements
	 * inside the loop and B gets one call after it. Every 1000 elements the batch is closed and
	 * reopened, which releases LOCK and flushes queued refreshes. An empty array reaches
	 * getOrCreateGroup(null), gets the root and returns at once in the private overload.
	 */
	public void addElements(TE[] machines) {
		Arrays.sort(machines, getElementComparator());
		int count = 0;
		this.startBatchAddMachines();
		try {
			String[] previousGroupPath = null;
			ArrayList<TE> previousGroupMachines = new ArrayList<TE>();
			boolean first = true;
			for(TreeElement machine : machines) {
				// Seeds the run with the first element's path so no empty run is flushed at the
				// start.
				if(first) {
					previousGroupPath = machine.getName().getGroup();
					first = false;
				}
				count++;
				if((count % 1000) == 0) {
					this.endBatchAddMachines();
					this.startBatchAddMachines();
				}
				String[] newGroupPath = machine.getName().getGroup();
				// A new path closes the run collected so far, and the elements of that run go to
				// their group.
				if(!arePathsEqual(previousGroupPath,newGroupPath)) {
					TG parentGroup = getOrCreateGroup(previousGroupPath);
					addElements(parentGroup,previousGroupMachines.toArray(initElementArray(0)),true);
					previousGroupPath = newGroupPath;
					previousGroupMachines.clear();
				}
				previousGroupMachines.add((TE)machine);
			}
			// The last run never meets a path change inside the loop, so it is flushed here.
			TG parentGroup = getOrCreateGroup(previousGroupPath);
			addElements(parentGroup,previousGroupMachines.toArray(initElementArray(0)),true);
		} finally {
			this.endBatchAddMachines();
		}
	}
	

	/**
	 * Null matches only null; otherwise the arrays are compared element by element, so [A,B]
	 * equals [A,B] but [A] does not equal [A,B].
	 */
	private boolean arePathsEqual(String[] a, String[] b) {
		if(a == null && b == null) {
			return true;
		} else if(a == null || b == null) {
			return false;
		}
		return Arrays.equals(a, b);
	}

	
	
	static long descendentsTime = 0;
	static long listenerTime = 0;
	static long updateTime = 0;
	static long addTime = 0;
	static long[] listenerTimes = new long[10];
	
	private TE[] addElements(TG parent, TE[] machines) {
		return addElements(parent, machines, true);
	}
	
	/**
	 * The group's appendMachines decides what was added, removed or updated. Only the added
	 * elements enter the ID map, and only for the main branch. All three arrays go to every
	 * listener. Refreshes then run for the group and its ancestors. The returned array holds only
	 * the elements actually added.
	 */
	private TE[] addElements(TG parent, TE[] machines, boolean isInAvailableBranch) {
		if(CentralDebugging.TECH_UI_ACCESS_MODEL) {
			System.out.println("[MachineTreeModel] [addElements] Adding " + machines.length + " to " + Arrays.toString(getGroupPath(parent)) + " (isInAvailableBranch=" + isInAvailableBranch + ")");
		}
		// An empty array causes no listener calls and no refresh.
		if(machines.length == 0) {
			return machines;
		}
		MachineUpdateResult<TE> result = parent.appendMachines(machines);
		if(isInAvailableBranch) {
			for(TE m : result.addedMachines) {
				this.rootElementIdToElementMap.put(m.getID(), m);
			}
		}
		
		TE[] addedMachineArray = result.addedMachines.toArray(initElementArray(0));
		TE[] removedMachineArray = result.removedMachines.toArray(initElementArray(0));
		TE[] updatedMachineArray = result.updatedMachines.toArray(initElementArray(0));

		if(CentralDebugging.TECH_UI_ACCESS_MODEL) {
			System.out.println("[MachineTreeModel] [addElements] Add resulted in " + addedMachineArray.length + " adds, " + removedMachineArray.length + " removes, " + updatedMachineArray.length + " updated.");
		}

		for(int i=0; i<this.listeners.size(); i++) {
			this.listeners.get(i).machinesChanged(parent, addedMachineArray, removedMachineArray, updatedMachineArray, result.updatedMachineChanges);
		}
		
		this.updateAncestorGroupsAndLock(parent);
		return addedMachineArray;
	}

	
	
	
	/**
	 * While true, updateAncestorGroups queues groups in groupsNeedingUpdate instead of refreshing
	 * them at once.
	 */
	boolean isBatch = false;
	/**
	 * Clears the queue before marking the batch, so groups queued by an earlier batch are not
	 * refreshed again.
	 */
	protected void startBatchAddMachines() {
		this.LOCK.getReadWriteLock();
		this.groupsNeedingUpdate.clear();
		isBatch = true;
	}
	
	/**
	 * isBatch is cleared before the flush; groups removed from the tree during the batch are
	 * skipped by the contains check.
	 */
	protected void endBatchAddMachines() {
		try {
			this.isBatch = false;
			for(TreeGroup<TE> group : this.groupsNeedingUpdate) {
				if(this.treeModel.contains(group)) {
					this.treeModel.update(group);
				}
			}
		} finally {
			this.LOCK.releaseReadWriteLock();
		}
	}

	public void updateGroup(TG group) {
		this.treeModel.update(group);		
	}
	
	/**
	 * Removes only tree nodes; elements inside are not passed through removeElements, so the ID
	 * map is not changed here.
	 */
	public void removeGroups(TG[] groups){
		for(TreeGroup<TE> group : groups) {
			this.treeModel.remove(group);
		}		
	}
	
	public void removeGroups(Collection<TG> groups) {
		for(TG group : groups) {
			this.treeModel.remove(group);
		}		
	}
	
	public void removeGroup(TG group){
		this.treeModel.remove(group);
	}
	
	/**
	 * Removes the index-th child node of parent.
	 */
	public void removeGroupByIndex(TreeGroup<TE> parent, int index) {
		TG childGroup = (TG)this.treeModel.getChild(parent, index);
		this.treeModel.remove(parent, index);
	}
	
	/**
	 * Refreshes a group chain while holding LOCK.
	 */
	private class UpdateAncestorRunner implements Runnable {
		private TreeGroup<TE> parent;
		
		public UpdateAncestorRunner(TreeGroup<TE> parent) {
			this.parent = parent;
		}
		
		@Override
		public void run() {
			LOCK.getReadWriteLock();
			try {
				updateAncestorGroups(parent);
			} finally {
				LOCK.releaseReadWriteLock();
			}
			
		}
	}
	
	/**
	 * Jobs handed over from the event dispatch thread queue here.
	 */
	private SingleThreadRunner singleThreadRunner = new SingleThreadRunner();
	private void updateAncestorGroupsAndLock(TreeGroup<TE> parent) {
		UpdateAncestorRunner runner = new UpdateAncestorRunner(parent);
		// keep the lock off the event dispatch thread
		if(SwingUtilities.isEventDispatchThread()) {
			singleThreadRunner.addJob(runner);
		} else {
			runner.run();
		}
	}
	
	/**
	 * Collects the group and each ancestor, nearest first: for C under B under A the result is [C,
	 * B, A].
	 */
	private ArrayList<TreeGroup<TE>> getAncestorGroupsToUpdate(TreeGroup<TE> parent) {
		ArrayList<TreeGroup<TE>> result = new ArrayList<TreeGroup<TE>>();
		this.getAncestorGroupsToUpdate(parent,result);
		return result;
	}
	
	private void getAncestorGroupsToUpdate(TreeGroup<TE> parent, ArrayList<TreeGroup<TE>> result) {
		if(parent == null) {
			return;
		}
		result.add(parent);
		getAncestorGroupsToUpdate(parent.getParent(),result);
		return;		
	}
	
	/**
	 * Recursion depth equals the group's depth; in batch mode each group is queued, not refreshed.
	 */
	private void updateAncestorGroups(TreeGroup<TE> parent) {
		if(parent == null) {
			return;
		}
		if(!this.isBatch) {
			this.treeModel.update(parent);
		} else {
			this.groupsNeedingUpdate.add(parent);
		}
		updateAncestorGroups(parent.getParent());
	}
	
	/**
	 * Uses the same run splitting as addElements, but starts from a null path. The
	 * previousGroupPath check stops an empty run from being flushed first. A group path that does
	 * not exist is created by getOrCreateGroup, and then the pruning in the private overload
	 * removes it again if it stays empty.
	 */
	public void removeElements(TE machines[]) {
		Arrays.sort(machines, TreeElementComparator.INSTANCE_WITH_GROUP);
		int count = 0;
		this.startBatchAddMachines();
		String[] previousGroupPath = null;
		ArrayList<TE> previousGroupMachines = new ArrayList<TE>();
		for(TreeElement machine : machines) {
			count++;
			if((count % 1000) == 0) {
				this.endBatchAddMachines();
				this.startBatchAddMachines();
			}
			String[] newGroupPath = machine.getName().getGroup();
			if(!arePathsEqual(previousGroupPath,newGroupPath)) {
				if(previousGroupPath != null) {				
					TG parentGroup = this.getOrCreateGroup(previousGroupPath);
					this.removeElements(parentGroup,previousGroupMachines.toArray(initElementArray(0)));
				}
				previousGroupPath = newGroupPath;
				previousGroupMachines.clear();
			}
			previousGroupMachines.add((TE)machine);
		}
		TG parentGroup = this.getOrCreateGroup(previousGroupPath);
		this.removeElements(parentGroup,previousGroupMachines.toArray(initElementArray(0)));
		this.endBatchAddMachines();
	}
	
	private void removeElements(TG parent, TE[] machines) {
		this.removeElements(parent, machines, true);
	}
	
	/**
	 * The group's removeElements returns what it actually removed, and only that is reported to
	 * listeners. If the group is left empty the branch is pruned upward; otherwise the group chain
	 * is refreshed.
	 */
	private void removeElements(TG parent, TE[] machines, boolean isInAvailableBranch) {
		if(CentralDebugging.TECH_UI_ACCESS_MODEL) {
			System.out.println("[MachineTreeModel] Removing " + machines.length + " from " + Arrays.toString(this.getGroupPath(parent)) + " (in available branch = " + isInAvailableBranch + ")");
		}
		TE[] removedMachines = parent.removeElements(machines);
		
		if(CentralDebugging.TECH_UI_ACCESS_MODEL) {
			System.out.println("[MachineTreeModel] Managed to remove " + removedMachines.length + " machines");
		}
		if(isInAvailableBranch) {
			for(TreeElement m : removedMachines) {
				this.rootElementIdToElementMap.remove(m.getID());
			}
		}
		for(AbstractModelChangeListener<TG,TE> listener : listeners) {			
			listener.machinesChanged(parent,null,removedMachines,null,null);
		}
		if(parent.getElements().size() == 0) {
			if(CentralDebugging.TECH_UI_ACCESS_MODEL) {
				System.out.println("[MachineTreeModel] Parent group " + Arrays.toString(this.getGroupPath(parent)) + " is now empty. Pruning.");
			}
			// walk up, removing groups that are left empty
			TreeGroup<TE> parentGroup = parent;
			int machineCount = parentGroup.getElementCount();
			int groupCount = this.treeModel.getChildCount(parentGroup);
			while(machineCount == 0 && groupCount == 0) {
				if(parentGroup.getParent() == null) {
					if(isFilterGroupThatShouldBeRemoved(parentGroup)) {
						this.treeModel.remove(parentGroup);
					}
					break;
				} else {
					boolean result = this.treeModel.remove(parentGroup);
					if(CentralDebugging.TECH_UI_ACCESS_MODEL) {
						System.out.println("[MachineTreeModel] Removed " + Arrays.toString(this.getGroupPath(parentGroup)) + " : success = " + result);
					}
					parentGroup = parentGroup.getParent();
				}
				groupCount = this.treeModel.getChildCount(parentGroup);
				machineCount = parentGroup.getElementCount();
			}
		} else {
			updateAncestorGroupsAndLock(parent);
		}
	}
	/**
	 * Java cannot create arrays of a type parameter, so subclasses supply the concrete array
	 * types.
	 */
	public abstract TG[] initGroupArray(int size);
	public abstract TE[] initElementArray(int size);
	
	/**
	 * Wraps one element in a one-slot array for calls that take arrays.
	 */
	public TE[] initElementArray(TE machine) {
		TE[] machines = initElementArray(1);
		machines[0] = machine;
		return machines;
	}
	
	/**
	 * Returns null when the group has no node; a null parent gives the top-level groups. Children
	 * come back in tree order.
	 */
	public TG[] getGroupsIn(TG parent) {
		TreeNode parentNode = this.treeModel.getTreeNodeFor(parent);
		if(parentNode == null) {
			return null;
		}
		TG[] result = initGroupArray(parentNode.children.size());
		for(int i=0; i<parentNode.children.size(); i++) {
			result[i] = (TG)parentNode.children.get(i).value;
		}
		return result;
	}
	
	/**
	 * True only when the group is a direct child of the tree's top node.
	 */
	protected boolean containsRootGroup(TG group) {
		TreeNode parent = this.treeModel.getTreeNodeFor(null);
		TreeNode child = parent.getChildWithValue(group);
		if(child != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * The top-level group adds no name, so root/A/B and filterRoot/A/B both give [A, B]; this is
	 * what lets paths carry over between branches.
	 */
	public void getGroupPath(TreeGroup<TE> group, ArrayList<String> path) {
		if(group.getParent() == null) {
			return;
		}
		getGroupPath(group.getParent(),path);
		path.add(group.groupName);
	}
	
	public String[] getGroupPath(TreeGroup<TE> group) {
		ArrayList<String> path = new ArrayList<String>();
		getGroupPath(group, path);
		return path.toArray(new String[0]);
	}
	
	/**
	 * Mirrors each change in the main branch into every filter's subtree under the same relative
	 * group path, registering and deregistering the copies with the filter.
	 */
	private class FilterChangeListener implements AbstractModelChangeListener<TG,TE> {
		
		@Override
		public void groupsRemoved(TG parent, TG[] removed, int[] indices) {}

		@Override
		public void groupsAdded(TG parent, TG[] added, int[] indices) {}

		/**
		 * Keeps, in order, the elements the filter's includes accepts.
		 */
		protected TE[] getIncludedMachines(TreeNodeFilterProcessor<TG,TE> filter, TE[] machines) {
			ArrayList<TE> machineList = new ArrayList<TE>();
			for(TE machine : machines) {
				if(filter.includes(machine)) {
					machineList.add(machine);
				}
			}
			return machineList.toArray(initElementArray(0));			
		}
		
		protected TE[] getIncludedMachines(TreeNodeFilterProcessor<TG,TE> filter, Collection<TE> machines) {
			ArrayList<TE> machineList = new ArrayList<TE>();
			for(TE machine : machines) {
				if(filter.includes(machine)) {
					machineList.add(machine);
				}
			}
			return machineList.toArray(initElementArray(0));			
		}
		
		/**
		 * The mirror operations below notify listeners again with a filter-branch parent. This
		 * guard ends that recursion by returning at once for any parent outside the main branch.
		 */
		@Override
		public void machinesChanged(TG parent, TE[] inserted, TE[] removed,	TE[] updated, Machine.MachineChanges changes) {
			if(!isInRootElementBranch(parent)) {
				return;
			}
			ArrayList<TreeNodeFilterProcessor<TG,TE>> clonedList;
			// copy to ensure thread safety
			synchronized(filterProcessors) {
				clonedList = new ArrayList<TreeNodeFilterProcessor<TG,TE>>(filterProcessors);
			}
			for(int i=0; i<clonedList.size(); i++) {
				TreeNodeFilterProcessor<TG,TE> filter = clonedList.get(i);
				// Resolved at most once per filter and shared by the removed, inserted and updated
				// steps.
				TG metadataParentGroup = null;
				// Every removed element is passed to the mirror and deregistered, without a check
				// against includes.
				if(removed != null && removed.length > 0) {
					String[] result = getGroupPath(parent);
					if(metadataParentGroup == null) {
						metadataParentGroup = getOrCreateGroup(filter.getRoot(), result, filter.getMetadata());
					}
					if(metadataParentGroup != null) {
						removeElements(metadataParentGroup, removed, false);
						for(TE m : removed) {
							filter.deregister(m);
						}
					}
				}
				// Only elements the filter includes are copied, and the hook may first place the
				// filter's root group.
				if(inserted != null && inserted.length > 0) {
					TE[] includedMachines = getIncludedMachines(filter, inserted);
					if(includedMachines.length > 0) {
						String[] result = getGroupPath(parent);
						insertSpecialRootGroup(filter.getRoot());
						if(metadataParentGroup == null) {
							metadataParentGroup = getOrCreateGroup(filter.getRoot(), result, filter.getMetadata());
						}
						if(metadataParentGroup != null) {
							addElements(metadataParentGroup, includedMachines, false);
							for(TE m : includedMachines) {
								filter.register(m);
							}
						}
					}
				}
				// Already registered and now rejected means remove and deregister. Not registered
				// and now included means add and register, and then the stats step is skipped.
				// Otherwise the mirror group's stats take the changes.
				if(updated != null && updated.length > 0) {
					
					boolean hasBeenUpdated = false;
					for(TE machine : updated) {
						if(filter.contains(machine)) {
							String[] result = getGroupPath(parent);
							if(metadataParentGroup == null) {
								metadataParentGroup = getOrCreateGroup(filter.getRoot(), result, filter.getMetadata());
							}
							if(!filter.includes(machine) && metadataParentGroup != null) {
								removeElements(metadataParentGroup, initElementArray(machine), false);
								filter.deregister(machine);
							}
						} else {
							if(filter.includes(machine)) {
								String[] result = getGroupPath(parent);
								insertSpecialRootGroup(filter.getRoot());
								if(metadataParentGroup == null) {
									metadataParentGroup = getOrCreateGroup(filter.getRoot(), result, filter.getMetadata());
								}
								if(metadataParentGroup != null) {
									hasBeenUpdated = true;
									addElements(metadataParentGroup, initElementArray(machine), false);
									filter.register(machine);
								}
							}
						}
						if(metadataParentGroup == null || hasBeenUpdated) {
							continue;
						}
						// As in updateMachine: the mirror group's own counters, then its ancestors'.
						metadataParentGroup.getGroupStats().updateWith(changes);
						TreeGroup<TE> newParent = metadataParentGroup.getParent();
						while(newParent != null) {
							newParent.getGroupStats().descendentUpdated(changes);
							newParent = newParent.getParent();
						}
						// Refreshes the mirror group and its ancestors once the stats are updated.
						updateAncestorGroupsAndLock(metadataParentGroup);						
					}
				}
			}
		}

		@Override
		public void filterProcessorChanged() {
		}
		
	}

	/**
	 * Depth first, children before the group's own elements. Each group's included elements are
	 * copied to the same relative path under the filter root. For example, m1 in root/A/B that the
	 * filter accepts lands in filterRoot/A/B. Groups with no included elements get no mirror.
	 */
	protected void createSubtreeForNewFilter(TreeNodeFilterProcessor<TG, TE> newFilter, TG oldGroup) {
		int oldChildCount = this.treeModel.getChildCount(oldGroup);
		for(int i=0; i<oldChildCount; i++) {
			TG child = (TG)this.treeModel.getChild(oldGroup, i);
			createSubtreeForNewFilter(newFilter, child);
		}
		String[] result = getGroupPath(oldGroup);
		TE[] includedMachines = this.filterListener.getIncludedMachines(newFilter,(Collection<TE>)oldGroup.getElements());
		if(includedMachines.length > 0) {
			TG metadataParentGroup = getOrCreateGroup(newFilter.getRoot(), result, newFilter.getMetadata());
			addElements(metadataParentGroup, includedMachines, false);
			// Registered as the change listener registers its copies, so updates reach the mirror.
			for(TE m : includedMachines) {
				newFilter.register(m);
			}
		}
		return;
	}

	/**
	 * Re-evaluates one element against every filter by presenting it as an update, with no change
	 * set.
	 */
	protected void updateFilterProcessorsFor(TE element) {
		TG currentGroup = getOrCreateGroup(element.getName().getGroup());
		this.filterListener.machinesChanged(currentGroup,initElementArray(0),initElementArray(0),initElementArray(element),null);
	}
	
	/**
	 * Registers the filter once and adds its result group at top level unless an equal one is
	 * already there. It then fills the mirror from the whole main branch and tells the listeners.
	 */
	public void addFilterProcessor(TreeNodeFilterProcessor<TG,TE> searchFilter, TG searchResultGroup, boolean temporarySearch) {
		synchronized(filterProcessors) {
			if(!filterProcessors.contains(searchFilter)) {
				filterProcessors.add(searchFilter);
			}
		}
		if(this.treeModel.getChildWithValueThatEquals(null, searchResultGroup) == null) {
			addFilterProcessorGroup(searchResultGroup, temporarySearch);
		}
		createSubtreeForNewFilter(searchFilter, rootElementGroup);
		notifyFilterProcessorChange();
	}
	
	/**
	 * Default placement at top level; temporarySearch is not used here.
	 */
	protected void addFilterProcessorGroup(TG searchResultGroup, boolean temporarySearch) {
		this.treeModel.addChild(null, searchResultGroup);
	}
	
	/**
	 * Removing first may prune empty groups. Moving from A/B into an otherwise empty A, for
	 * example, removes B and then A, so newGroup is found again by path. getGroupPath follows
	 * parent references, not tree nodes, so the path is still valid after a prune.
	 */
	public void moveElements(TG currentGroup, TE[] machines, TG newGroup) {
		if(CentralDebugging.TECH_UI_ACCESS_MODEL) {
			System.out.println("[AbstractTreeModel] Moving " + machines.length + " machine from " + currentGroup + " to " + newGroup);
		}
		this.removeElements(currentGroup,machines,true);
		String[] newGroupPath = getGroupPath(newGroup);
		if(!this.treeModel.contains(newGroup)) {
			newGroup = getOrCreateGroup(newGroupPath);
		}
		if(CentralDebugging.TECH_UI_ACCESS_MODEL) {
			System.out.println("[AbstractTreeModel] Setting machine's group to " + newGroupPath);
		}
		for(TE m :machines) {
			m.getName().setGroup(newGroupPath);
		}
		this.addElements(newGroup,machines,true);
	}
	
	/**
	 * Writes only filters whose root is a non-temporary FilterResultsGroup; subclasses add
	 * anything else through appendSpecificFilterProcessorXML.
	 */
	public void saveToXML(StringBuffer xml) {
		xml.append("<" + this.getXMLRootTag() + ">\n");
		for(TreeNodeFilterProcessor<TG,TE> process : filterProcessors) {
			if(process.getRoot() instanceof FilterResultsGroup) {
				if(!((FilterResultsGroup)process.getRoot()).isTemporary()) {
					process.saveToXML(xml);
				}
			}
		}
		this.appendSpecificFilterProcessorXML(xml);
		xml.append("</" + this.getXMLRootTag() + ">\n");
	}
	
	protected void appendSpecificFilterProcessorXML(StringBuffer xml) {
	}
	
	/**
	 * A null or empty string loads nothing. Each FilterProcessor child of the parsed root goes to
	 * the subclass in document order, and parse errors propagate to the caller.
	 */
	public void loadFromXML(String xml) throws SAXException, IOException, ParserConfigurationException {
		if(xml == null || xml.length() == 0) {
			return;
		}
		Element root = XML14Util.parseXML(xml);
		ArrayList<Element> children = XML14Util.getChildren(root, "FilterProcessor");
		for(Element filterProcessor : children) {
			this.loadFilterProcessor(filterProcessor);
		}
	}

	protected abstract void loadFilterProcessor(Element filterProcessor);
	
	/**
	 * Two separate notifications make the filter listener drop the mirror copy and then decide
	 * again, under the new name, whether to copy it. The ID map is not changed.
	 */
	public void renameElement(TG parent, TE machine, MachineName newName) {
		TE[] array = initElementArray(machine);
		parent.removeElements(array);
		
		for(AbstractModelChangeListener<TG,TE> listener : this.listeners) {
			listener.machinesChanged(parent,null,array,null,null);
		}
		
		machine.setName(newName);
		parent.appendMachines(array);
		
		for(AbstractModelChangeListener<TG,TE> listener : this.listeners) {
			listener.machinesChanged(parent,array,null,null,null);
		}
	}

	/**
	 * The argument only supplies new state, and the stored instance keeps its identity and is what
	 * listeners receive. If the group is unchanged, state is copied in and a name change is routed
	 * through renameElement. The group then takes the changes and each ancestor is told of a
	 * descendant update. If the group differs, the element is moved.
	 */
	public void updateMachine(TE machine) {
		TE existingMachine = this.rootElementIdToElementMap.get(machine.getID());
		if(existingMachine == null) {
			System.out.println("[Warning] Attempting to update a machine that does not exist? " + machine.getID());
			return;
		}
		TG currentGroup = getOrCreateGroup(existingMachine.getName().getGroup());
		boolean isMove = !SafeCmp.equal(existingMachine.getName().getGroup(), machine.getName().getGroup());
		if(!isMove) {
			MachineChanges changes = existingMachine.copyStateFrom(machine);
			if(!changes.nameChange) {
				for(AbstractModelChangeListener<TG,TE> listener : this.listeners) {
					listener.machinesChanged(currentGroup,null,null,initElementArray(existingMachine),changes);
				}
			} else {
				this.renameElement(currentGroup, existingMachine, machine.getName());
			}
			// The group's own counters take the changes; its ancestors get them as changes below.
			currentGroup.getGroupStats().updateWith(changes);
			TreeGroup<TE> newParent = currentGroup.getParent();
			while(newParent != null) {
				newParent.getGroupStats().descendentUpdated(changes);
				newParent = newParent.getParent();
			}
		} else {
			TG newGroup = getOrCreateGroup(machine.getName().getGroup());
			this.moveElements(currentGroup, initElementArray(machine), newGroup);
		}
	}

	public void removeMachineFromFilter(TE machine, TreeNodeFilterProcessor<TG,TE> filter) {
		TE existingMachine = this.rootElementIdToElementMap.get(machine.getID());
		if(existingMachine == null) {
			return;
		}
		// Resolves the same relative path under the filter's root, creating it if absent.
		TG currentGroup = getOrCreateGroup(filter.getRoot(), existingMachine.getName().getGroup(), filter.getMetadata());
		this.removeElements(currentGroup, this.initElementArray(machine), false);
	}
	
	/**
	 * Maps a filter-branch group to the main-branch group at the same relative path, creating it
	 * if missing.
	 */
	public TG translatedGroupIntoAvailableMachinesTree(TG filteredGroup) {
		String[] path = this.getGroupPath(filteredGroup);
		return getOrCreateGroup(path);
	}
	
	public TG getAvailableMachinesGroup() {
		return this.rootElementGroup;
	}
	
	public void addModelChangeListener(AbstractModelChangeListener<TG, TE> modelListener) {
		this.listeners.add(modelListener);
	}
	
	/**
	 * True for the main root and any group below it, and false for a group that has no node.
	 */
	public boolean isInRootElementBranch(TG object) {
		if(object.equals(this.rootElementGroup)) {
			return true;
		}
		return this.doesObjectHaveAncestor(object, this.rootElementGroup);
	}
	
	/**
	 * Unwraps event nodes into their group values; the child indices from the event are passed on
	 * unchanged.
	 */
	class AutoUpdateModelListener implements TreeModelListener {
		@SuppressWarnings("unchecked")
		@Override
		public void treeNodesChanged(TreeModelEvent e) {
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void treeNodesInserted(TreeModelEvent e) {
			TreeNode parent = (TreeNode)e.getTreePath().getLastPathComponent();
			TG parentObject = (TG)parent.value;
			Object[] insertedTreeNodeChildren = e.getChildren();
			TG[] insertedChildren = initGroupArray(insertedTreeNodeChildren.length);
			for(int i = 0; i<insertedTreeNodeChildren.length; i++) {
				insertedChildren[i] = (TG)((TreeNode)insertedTreeNodeChildren[i]).value;
			}
			int[] childIndices = e.getChildIndices();
			for(AbstractModelChangeListener<TG,TE> listener : listeners) {
				listener.groupsAdded(parentObject, insertedChildren, childIndices);
			}
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void treeNodesRemoved(TreeModelEvent e) {
			TreeNode parent = (TreeNode)e.getTreePath().getLastPathComponent();
			TG parentObject = (TG)parent.value;
			Object[] removedTreeNodeChildren = e.getChildren();
			TG[] removedChildren = initGroupArray(removedTreeNodeChildren.length);
			for(int i = 0; i<removedTreeNodeChildren.length; i++) {
				removedChildren[i] = (TG)((TreeNode)removedTreeNodeChildren[i]).value;
			}
			int[] childIndices = e.getChildIndices();
			for(AbstractModelChangeListener<TG,TE> listener : listeners) {
				listener.groupsRemoved(parentObject, removedChildren, childIndices);
			}
		}
		@SuppressWarnings("unchecked")
		@Override
		public void treeStructureChanged(TreeModelEvent e) {
		}
	}

	
	/**
	 * Finds the group among its parent's child nodes by equals and returns -1 when absent; a
	 * top-level group's null parent resolves to the top node.
	 */
	public int getIndexOf(TG group) {
		TreeGroup<TE> parent = group.getParent();
		TreeNode parentNode = this.treeModel.getTreeNodeFor(parent);
		for(int i=0; i<parentNode.children.size(); i++) {
			TreeNode child = parentNode.children.get(i);
			if(child.value.equals(group)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Matches a processor by identity of its root against the value of the group's top-level
	 * ancestor node.
	 */
	public TreeNodeFilterProcessor<TG,TE> getFilterAncestor(TG object) {
		TreeNode root = getRootAncestorOf(object);
		Object rootValue = root.value;
		for(TreeNodeFilterProcessor<TG,TE> processor : this.filterProcessors) {
			if(processor.getRoot() == rootValue) {
				return processor;
			}
		}
		return null;
	}
	
	/**
	 * Index 0 is the tree's top node, so index 1 is the top-level group on the path.
	 */
	protected TreeNode getRootAncestorOf(TG object) {
		Object[] pathToRoot = getPathToRoot(object);
		if(pathToRoot == null || pathToRoot.length < 2) {
			return null;
		}
		return (TreeNode)pathToRoot[1];
	}
	
	/**
	 * Only strict ancestors count, so a group is not its own ancestor.
	 */
	protected boolean doesObjectHaveAncestor(TG object, TG ancestor) {
		TreeNode objectNode = this.treeModel.getTreeNodeFor(object);
		if(objectNode == null) {
			return false;
		}
		TreeNode ancestorNode = this.treeModel.getTreeNodeFor(ancestor);
		TreeNode parentNode = objectNode.parent;
		while(parentNode != null) {
			if(parentNode == ancestorNode) {
				return true;
			}
			parentNode = parentNode.parent;
		}
		return false;
	}
	
	/**
	 * Collects one iterator per non-empty group when constructed, in pre-order with a group before
	 * its children, and then drains them in that order.
	 */
	class ElementInterator implements Iterator<TE> {

		private TG rootGroup;
		private LinkedList<Iterator<TE>> iterators = new LinkedList<Iterator<TE>>();
		private Iterator<TE> iterator = null;
		
		public ElementInterator(TG rootGroup) {
			this.rootGroup = rootGroup;
			addAll(rootGroup);
			if(iterators.size() > 0) {
				iterator = iterators.removeFirst();
			}
		}
		
		private void addAll(TG group) {
			if(group.getElementCount() > 0) {
				iterators.add(group.getElements().iterator());
			}
			TG[] groups = getGroupsIn(group);
			for(TG child : groups) {
				addAll(child);
			}
		}

		public boolean hasNext() {
			if(this.iterator == null) {
				return false;
			}
			// Skips exhausted iterators until one has an element or none are left.
			while(!this.iterator.hasNext()) {
				if(iterators.size() <= 0) {
					return false;
				} else {
					this.iterator = iterators.removeFirst();
				}
			}
			return true;
		}

		/**
		 * Returns null when no group in the subtree had any elements.
		 */
		public TE next() {
			if(iterator == null) {
				return null;
			}
			return iterator.next();
		}

		public void remove() {
		}
		
	}
	
	/**
	 * The parent group's own elements are included, followed by those of its descendants.
	 */
	public Iterator<TE> getDescendentElements(TG parentGroup) {
		return new ElementInterator(parentGroup);
	}

	
	protected void getPathToRoot(TreeNode groupNode, ArrayList<Object> list) {
		if(groupNode.parent != null) {
			getPathToRoot(groupNode.parent,list);
		}
		list.add(groupNode);
	}	
	
	/**
	 * Nodes run from the tree's top node down to the group's node, for example [top, main root, A]
	 * for root/A.
	 */
	public Object[] getPathToRoot(TG group) {
		TreeNode groupNode = this.treeModel.getTreeNodeFor(group);
		ArrayList<Object> path = new ArrayList<Object>();
		getPathToRoot(groupNode,path);
		return path.toArray();
	}
	
	/**
	 * Returns the decision of the first filter whose root is this exact group; other groups give
	 * false.
	 */
	private boolean isFilterGroupThatShouldBeRemoved(TreeGroup<TE> parentGroup) {
		for(int i=0; i<filterProcessors.size(); i++) {
			TreeNodeFilterProcessor<TG,TE> filter = this.filterProcessors.get(i);
			if(filter.getRoot() == parentGroup) {
				return filter.removeIfEmpty();
			}
		}
		return false;
	}
	
	public TG[] getRootGroups() {
		return getGroupsIn(null);
	}
	
	/**
	 * Each candidate group gets its parent and metadata before the lookup, so the equality check
	 * sees them. An equal existing child is reused, and only a missing one is added. The stored
	 * node value for the last group is returned, or null if it has no node.
	 */
	private TG getOrCreateGroup(TG parent, String[] path, String metadata) {
		if(path == null) {
			path = new String[0];
		}
		for(int i=0; i<path.length; i++) {
			TG tmpGroup = this.newGroup(path[i]);
			tmpGroup.setParent(parent);
			if(metadata != null) {
				tmpGroup.appendToMetadata(metadata);
			}
			TG existingChild = (TG)this.treeModel.getChildWithValueThatEquals(parent, tmpGroup);
			if(existingChild == null) {
				this.treeModel.addChild(parent,tmpGroup,true,true);
			} else {
				tmpGroup = existingChild;
			}
			tmpGroup.setParent(parent);
			parent = tmpGroup;
		}
		TreeNode treeNode = this.treeModel.getTreeNodeFor(parent);
		if(treeNode != null) {
			return (TG)treeNode.value;
		}
		return null;
	}

	public void notifyFilterProcessorChange() {
		for(AbstractModelChangeListener<TG,TE> listener : this.listeners) {
			listener.filterProcessorChanged();
		}
	}
	
	/**
	 * The parent's child count minus one is the last index.
	 */
	public void moveGroupToFinalChild(TG groupToSave) {
		int count = this.treeModel.getChildCount(groupToSave.getParent());
		this.treeModel.moveChild(groupToSave.getParent(), groupToSave, count-1);
	}
	
	/**
	 * Child group nodes are dropped directly. The group's own elements go through removeElements
	 * with isInAvailableBranch false, which notifies listeners but leaves the ID map alone.
	 * Finally the group itself is removed.
	 */
	public void removeAllGroupsAndMachines(TG resultsGroup) {
		if(this.treeModel.contains(resultsGroup)) {
			TG[] groups = getGroupsIn(resultsGroup);
			if(groups != null) {
				this.removeGroups(groups);
			}
			Collection<TE> machines = resultsGroup.getElements();
			if(machines.size() > 0) {
				TE[] temp = this.initElementArray(machines.size());
				machines.toArray(temp);
				this.removeElements(resultsGroup, temp,false);
			}
			this.removeGroup(resultsGroup);
		}
	}
	
	/**
	 * Only unregisters the filter and tells listeners; its result group stays in the tree.
	 */
	public void removeFilterProcessor(TreeNodeFilterProcessor<TG,TE> searchFilter) {
		synchronized(filterProcessors) {
			filterProcessors.remove(searchFilter);
		}
		for(AbstractModelChangeListener<TG,TE> listener : this.listeners) {
			listener.filterProcessorChanged();			
		}
	}
	
	/**
	 * Walks backwards so removals do not shift entries not yet visited, and tells listeners only
	 * if something was removed. The finally block removes the group node even if a listener
	 * throws.
	 */
	public void removeFilter(TG filterGroup) {
		try {
			synchronized(filterProcessors) {
				boolean save = false;
				for(int i=this.filterProcessors.size()-1; i>=0; i--) {
					TreeNodeFilterProcessor<TG,TE> processor = this.filterProcessors.get(i);
					if(processor.getRoot().equals(filterGroup)) {
						save = true;
						this.filterProcessors.remove(processor);
					}
				}
				if(save) {
					for(AbstractModelChangeListener<TG,TE> listener : this.listeners) {
						listener.filterProcessorChanged();			
					}
				}
			}
		} finally {
			this.removeGroup(filterGroup);
		}
	}

	/**
	 * Lets subclasses broadcast a change to every listener without the group or map work done by
	 * the add and remove methods.
	 */
	protected void notifyMachineChanged(TG currentGroup, TE[] inserted, TE[] removed, TE[] updated, MachineChanges updateResults) {
		for(AbstractModelChangeListener<TG,TE> listener : listeners) {
			listener.machinesChanged(currentGroup, inserted, removed, updated, updateResults);
		}		
	}
}
