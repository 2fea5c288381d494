package com.syrorio.shelp.common.toolbox;

import com.syrorio.shelp.proxy.ServerConfig;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;

import utils.message.Message;
import utils.xml.XML14Util;

public class ToolBox
{
	private ArrayList<ToolBoxGroup> toolBoxGroups = new ArrayList<ToolBoxGroup>();
	
	/**
	 * This is for server-side use only, to store references to groups that are imported
	 * from other users. When the toolbox is turned into a message, each reference is
	 * resolved through the server configuration and the current group is sent.
	 */
	private ArrayList<ToolBoxGroupRef> importedGroups_serverSideOnly = new ArrayList<ToolBoxGroupRef>();
	
	public long getUniqueNewGroupID()
	{
		boolean exists = true;
		int offset = 0;
		while (exists)
		{
			exists = false;
			long id = System.currentTimeMillis() + (offset++);
			for (ToolBoxGroup group : toolBoxGroups)
			{
				if (group.getID() == id)
				{
					exists = true;
					break;
				}
			}
			if (!exists)
			{
				return id;
			}
		}
		return -1;
	}
	/**
	 * Finds all items in all groups, regardless of operating system
	 * 
	 * @return
	 */
	public ArrayList<ToolBoxItem> getAllItems()
	{
		ArrayList<ToolBoxItem> result = new ArrayList<ToolBoxItem>();
		Iterator<ToolBoxGroup> groupIterator = getGroupIterator();
		while (groupIterator.hasNext())
		{
			ToolBoxGroup group = groupIterator.next();
			Iterator<ToolBoxItem> toolBoxItems = group.getToolBoxItems();
			while (toolBoxItems.hasNext())
			{
				ToolBoxItem item = toolBoxItems.next();
				result.add(item);
			}
		}
		return result;
	}
	public void addToolBoxGroup(ToolBoxGroup group)
	{
		toolBoxGroups.add(group);
	}
	public boolean removeToolBoxGroup(ToolBoxGroup group)
	{
		return toolBoxGroups.remove(group);
	}
	
	public Iterator<ToolBoxGroup> getGroupIterator()
	{
		return toolBoxGroups.iterator();
	}
	
	public Message toMessage()
	{
		Message toolboxMessage = new Message();
		toolboxMessage.append(0); // Number of groups in ToolBox
		int total = 0;
		// Add all groups
		for (ToolBoxGroup group : toolBoxGroups)
		{
			// Tag with shared details if the group is imported
			toolboxMessage.append(group.toMessage(group.isImported()));
			total++;
		}
		// Add all imported groups
		for (ToolBoxGroupRef groupRef : importedGroups_serverSideOnly)
		{
			// Find group so we can send it over the wire
			ToolBoxGroup group = ServerConfig.get().getToolBoxGroupFor(groupRef);
			if (group != null)
			{
				// Add toolbox group to user's toolbox
				toolboxMessage.append(group.toMessage(true));
				total++;
			}
		}
		// Set group count
		toolboxMessage.set(0, total);
		return toolboxMessage;
	}
	public void updateFromMessage(Message m)
	{
		// Message holds pairs of old and new item IDs
		int length = m.length();
		ArrayList<ToolBoxItem> allItems = getAllItems();
		for (int i=0; i<length; i+=2)
		{
			String oldID = m.getNextString();
			String newID = m.getNextString();
			for (ToolBoxItem item : allItems)
			{
				if (item.getID().equals(oldID))
				{
					System.out.println("[ToolBox] Mapping IDs "+oldID+" -> "+newID);
					item.setID(newID);
					break;
				}
			}
		}
	}
	public void fromMessage(Message m, boolean serverSide)
	{
		toolBoxGroups.clear();
		importedGroups_serverSideOnly.clear();
		
		int size = m.getNextInt();	
		for (int i=0; i<size; i++)
		{
			ToolBoxGroup group = new ToolBoxGroup(0); 
			group.fromMessage(m.getNextMessage());
			
			if (group.isImported() && serverSide)
			{
				ToolBoxGroupRef ref = new ToolBoxGroupRef();
				ref.groupID = group.getID();
				ref.techUserID = group.getSharedOwnerID();
				importedGroups_serverSideOnly.add(ref);
			}
			else
			{
				toolBoxGroups.add(group);
			}
		}
	}
	public String toString()
	{
		return toXML();
	}
	public String toXML()
	{
		StringBuffer result = new StringBuffer();
		result.append("<ToolBox>\n");
		// Add all groups
		for (ToolBoxGroup group : toolBoxGroups)
		{
			result.append("\t<ToolBoxGroup>\n");
			group.toXML(result, 2);
			result.append("\t</ToolBoxGroup>\n");
		}
		// Add all group references
		for (ToolBoxGroupRef group : importedGroups_serverSideOnly)
		{
			result.append("\t<ToolBoxGroupRef>\n");
			group.toXML(result, 2);
			result.append("\t</ToolBoxGroupRef>\n");
		}
		result.append("</ToolBox>\n");
		return result.toString();
	}
	
	public static ToolBox loadFromXML(String xml) throws Exception
	{
		ToolBox toolBox = new ToolBox();
		Element rootElement = XML14Util.parseXML(xml);
		ArrayList<Element> children = XML14Util.getChildrenByName(rootElement, "ToolBoxGroup");
		for (Element element : children)
		{
			ToolBoxGroup group = ToolBoxGroup.loadFromXML(element);
			toolBox.toolBoxGroups.add(group);
		}
		
		children = XML14Util.getChildrenByName(rootElement, "ToolBoxGroupRef");
		for (Element element : children)
		{
			ToolBoxGroupRef group = ToolBoxGroupRef.loadFromXML(element);
			toolBox.importedGroups_serverSideOnly.add(group);
		}
		
		return toolBox;
	}
	public boolean containsGroup(ToolBoxGroup oldGroup)
	{
		return toolBoxGroups.contains(oldGroup);
	}
	public ToolBoxGroup getGroupByID(long groupID)
	{
		if (groupID < 0)
		{
			return null;
		}
		for (ToolBoxGroup group : toolBoxGroups)
		{
			if (groupID == group.getID())
			{
				return group;
			}
		}
		return null;
	}
	/**
	 * Scan for the specified imported group reference, and
	 * remove it if it exists in the list. If it does not exist
	 * in the list, nothing happens.
	 * 
	 * @param oldGroup
	 */
	public boolean removeImportedGroupIfExists(ToolBoxGroup oldGroup)
	{
		for (int i=0; i<importedGroups_serverSideOnly.size(); i++)
		{
			ToolBoxGroupRef group = importedGroups_serverSideOnly.get(i);
			if (group.groupID == oldGroup.getID())
			{
				importedGroups_serverSideOnly.remove(i);
				return true;
			}
		}
		return false;
	}
	public ToolBoxItem getItemByID(String toolToRunID)
	{
		for (ToolBoxItem item : getAllItems())
		{
			if (item.getID().equals(toolToRunID))
			{
				return item;
			}
		}
		return null;
	}
}
