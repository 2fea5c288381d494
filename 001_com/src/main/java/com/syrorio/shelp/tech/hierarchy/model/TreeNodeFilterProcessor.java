package com.syrorio.shelp.tech.hierarchy.model;

import java.util.HashSet;

/**
 * A filter whose matches the tree model mirrors under the filter's own top-level group. The model
 * registers each element it copies there, so a later update can tell whether the element must
 * leave or join the mirror.
 */
public abstract class TreeNodeFilterProcessor<TG extends TreeGroup<TE>, TE extends TreeElement> {

	private final HashSet<String> registered = new HashSet<String>();

	public abstract boolean includes(TE element);

	public abstract TG getRoot();

	/**
	 * Marks the groups of this filter's mirror, so that they differ from those of the available
	 * tree.
	 */
	public abstract String getMetadata();

	public abstract void saveToXML(StringBuffer xml);

	public abstract boolean removeIfEmpty();

	public abstract String getXMLIdentifier();

	public void register(TE element) {
		synchronized (registered) {
			registered.add(element.getID());
		}
	}

	public void deregister(TE element) {
		synchronized (registered) {
			registered.remove(element.getID());
		}
	}

	public boolean contains(TE element) {
		synchronized (registered) {
			return registered.contains(element.getID());
		}
	}
}
