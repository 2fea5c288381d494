/*
 * Keeps one ToolBox per technician, keyed by the decimal string of the user ID, in a
 * GenericRegistry stored under configuration/toolbox/toolboxdb. Each entry is written as the user
 * ID string followed by the toolbox's nested message, and fromMessage reads them back in that
 * order. When an entry is loaded, the IDs of its toolbox items are recorded in
 * ToolBoxResourceRepository, so that newly generated item IDs do not collide with stored ones.
 */
package com.syrorio.shelp.proxy;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.common.toolbox.ToolBox;
import com.syrorio.shelp.common.toolbox.ToolBoxGroup;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;

import java.io.File;
import java.util.Iterator;

import utils.message.Message;

public class ToolBoxRegistry extends GenericRegistry<ToolBoxRegistry.ToolBoxWrapper> {
	public ToolBoxRegistry() {
		super("ToolBoxRegistry", new File(new File("configuration", "toolbox"),"toolboxdb"), "REGISTRY_KEY_PLACEHOLDER");
		// The static INSTANCE is set to the most recently constructed registry.
		INSTANCE = this;
	}
	
	@Override
	public boolean debugLogging() {
		return CentralDebugging.TOOLBOX_REPOSITORY;
	}
	
	@Override
	public ToolBoxWrapper fromMessage(Message m) {
		// The read order must match ToolBoxWrapper.toMessage: the ID string first, then the nested
		// toolbox message.
		String userID = m.getNextString();
		ToolBox toolBox = new ToolBox();
		toolBox.fromMessage(m.getNextMessage(), true);
		return new ToolBoxWrapper(userID, toolBox);
	}
	static class ToolBoxWrapper implements RegistryItem {
		String userID;
		ToolBox toolBox;
		
		public ToolBoxWrapper(String id, ToolBox toolBox) {
			this.userID = id;
			this.toolBox = toolBox;
		}
		
		@Override
		public String getID() {
			return userID;
		}
		
		@Override
		public Message toMessage() {
			Message m = new Message();
			m.append(userID);
			m.append(toolBox.toMessage());
			return m;
		}
	}
	
	public static ToolBoxRegistry INSTANCE;
	
	/**
	 * The key is the user ID as a decimal string, so user 42 maps to "42". If no entry exists, an
	 * empty ToolBox is created and added, and later lookups find that same entry.
	 */
	public ToolBox getToolBoxFor(TechUser techUser) {
		String id = Integer.toString(techUser.getUserID());
		ToolBoxWrapper toolBoxWrapper = get(id);
		ToolBox toolBox;
		if (toolBoxWrapper != null) {
			toolBox = toolBoxWrapper.toolBox;
		} else {
			toolBox = new ToolBox();
			toolBoxWrapper = new ToolBoxWrapper(id, toolBox);
			add(toolBoxWrapper);
		}
		return toolBox;
	}
	
	/**
	 * Builds the wrapper under the same key format that getToolBoxFor uses.
	 */
	public void setToolBoxFor(TechUser techUser, ToolBox toolBox) {
		String id = Integer.toString(techUser.getUserID());
		ToolBoxWrapper wrapper = new ToolBoxWrapper(id, toolBox);
		add(wrapper);
	}
	
	@Override
	protected void loaded(ToolBoxWrapper wrapper) {
		if (wrapper == null || wrapper.toolBox == null) {
			return;
		}
		registerToolBoxResources(wrapper.toolBox);
	}
	
	/**
	 * Walks every group and every item in the toolbox and registers each item ID as in use. A null
	 * toolbox is ignored.
	 */
	public void registerToolBoxResources(ToolBox toolBox) {		
		if (toolBox == null) {
			return;
		}
		Iterator<ToolBoxGroup> groupIterator = toolBox.getGroupIterator();
		while (groupIterator.hasNext()) {
			ToolBoxGroup group = groupIterator.next();
			Iterator<ToolBoxItem> toolBoxItems = group.getToolBoxItems();
			while (toolBoxItems.hasNext()) {
				ToolBoxItem item = toolBoxItems.next();
				ToolBoxResourceRepository.registerNewToolBoxItem(item.getID());
			}
		}
	}

	public void forceImmediateSave() {
		// Saves through the inherited performSave at the moment of the call.
		this.performSave();
	}
}
