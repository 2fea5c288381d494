/*
 * Builds a sorted display tree of the machines that the logged-in technician user and group may
 * see. Each machine's group path becomes a chain of folder nodes (info null) under one root, with
 * the machine as a leaf below the last folder. Once every machine is inserted, one recursive pass
 * sorts each level by name.
 */
package com.syrorio.sdemo.util;

import com.syrorio.shelp.proxy.TechGroup;
import com.syrorio.shelp.proxy.TechUser;
import com.syrorio.shelp.proxy.types.Machine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MachinesTree {
	
	static final TreeComparator TREE_COMPARATOR = new TreeComparator(); 
	
	public class TreeNode {
		public ArrayList children = new ArrayList();
		TreeNode parent = null;
		public Machine info;
		public String shortName;
		
		public TreeNode(TreeNode parent, Machine machineDetails, String shortName) {
			this.parent = parent;
			this.info = machineDetails;
			this.shortName = shortName;
		}
		
		/**
		 * Only folder nodes match, so a group never merges into a machine leaf that has the same
		 * short name; null means no folder of that name exists yet.
		 */
		public TreeNode getChildByName(String name) {
			for(int i = 0; i < children.size(); i++) {
				TreeNode child = (TreeNode)children.get(i);
				if(child.info == null && child.shortName.equals(name)) return child;
			}
			return null;
		}
		
		@Override
		public String toString() {
			return shortName;
		}
		
	}
	
	/**
	 * Field initialisers run before the constructor body, so the insertion loop can start from
	 * this node; its name and info stay null.
	 */
	private TreeNode rootNode = new TreeNode(null, null, null);
	
	public TreeNode getRoot() {
		return rootNode; 
	}
	
	/**
	 * Creates the machines tree data structure based on the supplied machine detail array.
	 * Please note that the tree structure is always sorted alphabetically on all levels.
	 */
	public MachinesTree(Machine[] machineDetails, TechUser user, TechGroup loggedInGroup) {
		for(int i = 0; i < machineDetails.length; i++) {
			
			//If the currently logged-in technical user and technician group can't see the machine, do not put it in the tree... 
			if(!user.canLoggedInTechUserSeeMachine(machineDetails[i], loggedInGroup)) continue;
			
			String name = machineDetails[i].getMachineName().getName();
			String[] group = machineDetails[i].getMachineName().getGroup();
			
			// Example: group {"Office", "Floor2"} with name "PC1" reuses or creates Office, then
			// Floor2, and adds PC1 under Floor2; a null group puts the leaf directly under the
			// root.
			TreeNode parent = rootNode;
			
			if(group != null) {
				for(int depthIndex = 0; depthIndex < group.length; depthIndex++) {
					TreeNode child = parent.getChildByName(group[depthIndex]);
					if(child == null) {
						child = new TreeNode(parent, null, group[depthIndex]);
						parent.children.add(child);
					
					}
					parent = child;
				}
			}
			TreeNode leafNode = new TreeNode(parent, machineDetails[i], name);
			parent.children.add(leafNode);
		}
		
		sortTree(rootNode);
	}
	
	private void sortTree(final TreeNode root) {
		
		Collections.sort(root.children, TREE_COMPARATOR);
		
		for(int i = 0; i < root.children.size(); i++) {
			sortTree((TreeNode)root.children.get(i));
		}
	}
	
	/**
	 * Orders by toString, that is shortName, using String.compareTo, so the order is
	 * case-sensitive: "Zeta" sorts before "alpha".
	 */
	static class TreeComparator implements Comparator {

		public int compare(Object o1, Object o2) {
			return o1.toString().compareTo(o2.toString());
		}
		
	}
	
		
}
