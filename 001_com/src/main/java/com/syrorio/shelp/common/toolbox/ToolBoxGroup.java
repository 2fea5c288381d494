/*
 * Holds a named, ordered list of toolbox items plus sharing details, and converts it to and from
 * the wire Message format and an XML fragment. ToolBox builds its messages from toMessage and
 * rebuilds groups by calling fromMessage on a fresh instance, while its XML save and load go
 * through toXML and loadFromXML. Identity is the numeric ID alone: equals compares only id, so
 * ToolBox's contains and remove match groups by ID. The imported flag and owner details travel
 * only in version-1 messages, and the owner name falls back to a branding constant when unset.
 */
package com.syrorio.shelp.common.toolbox;

import com.syrorio.shelp.licence.OemBranding;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;

import utils.message.Message;
import utils.string.HexData;
import utils.xml.XML14Util;

public class ToolBoxGroup
{
	private long id;
	private String name;
	/**
	 * One of the SHARE_ constants below; it starts as SHARE_NONE and changes only through the
	 * setter, a version-1 message or an XML Sharing element.
	 */
	private byte sharingMode = SHARE_NONE;
	private String sharingDescription = null;
	private boolean isImported = false;
	/**
	 * Name of the user who owns this shared group. Intended for local displays only;
	 * it cannot be guaranteed to be a valid username.
	 */
	private String sharedOwnerName = null;
	/**
	 * -1 means no owner; fromMessage resets it to -1 when a version-1 message says the group is
	 * not imported.
	 */
	private int sharedOwnerID = -1;
	
		
	private ArrayList<ToolBoxItem> boxItems = new ArrayList<ToolBoxItem>();
	
	public static final byte SHARE_NONE = 0;
	public static final byte SHARE_GROUP = 1;
	public static final byte SHARE_EVERYONE = 2;
	
	public String toString()
	{
		return name+" "+sharingDescription+" "+sharedOwnerName;
	}
	/**
	 * Moves an item to a position counted after its removal: with [A,B,C], moving A to 2 removes
	 * it to give [B,C] and then inserts it to give [B,C,A]. An item not yet in the list is simply
	 * inserted, and an index beyond the shortened list makes ArrayList.add throw
	 * IndexOutOfBoundsException.
	 */
	public void setToolBoxItemIndex(ToolBoxItem item, int index)
	{
		boxItems.remove(item);
		boxItems.add(index, item);
	}
	public boolean equals(Object o)
	{
		if (o instanceof ToolBoxGroup)
		{
			if (((ToolBoxGroup)o).id == id)
			{
				return true;
			}
			return false;
		}
		return false;
	}
	/**
	 * Used only by loadFromXML, which fills id and the other fields directly.
	 */
	private ToolBoxGroup()
	{
		
	}
	public ToolBoxGroup(long id)
	{
		this.id = id;
	}
	public void addToolBoxItem(ToolBoxItem item)
	{
		boxItems.add(item);
	}
	public void removeToolBoxItem(ToolBoxItem item)
	{
		boxItems.remove(item);
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public String getName()
	{
		return name;
	}
	public Iterator<ToolBoxItem> getToolBoxItems()
	{
		return boxItems.iterator();
	}
	
	/**
	 * Generate a message representative of this group.
	 * 
	 * @param isGroupShared True if this group is imported, and needs to be tagged with
	 * the shared owner details.
	 * @return
	 */
	public Message toMessage(boolean isGroupShared)
	{
		Message message = new Message();
		// Version marker read first by fromMessage; it is appended as an int so it can be told
		// apart from the Long ID that older messages started with.
		message.append(1);
		//
		message.append(id);
		message.append(name);
		message.append(boxItems.size());
		for (ToolBoxItem item : boxItems)
		{
			message.append(item.toMessage());
		}
		message.append(sharingMode);
		message.append(sharingDescription);
		// This flag decides whether the two owner fields follow, so fromMessage must read them
		// under the same condition.
		message.append(isGroupShared);
		if (isGroupShared)
		{
			message.append(sharedOwnerName);
			message.append(sharedOwnerID);
		}
		return message;
	}
	public void fromMessage(Message m)
	{
		int version = 0;
		// Get the ID
		// Look for old IDs where the version was not encoded and the ID was the first parameter
		Object next = m.get(0);
		// Older messages carry no version and begin with the Long ID; then version stays 0, the
		// sharing block is not read and the sharing fields keep their defaults.
		if (!(next instanceof Long))
		{
			version = m.getNextInt();
			id = m.getNextLong();
		}
		else
		{
			id = m.getNextLong();
		}
		//
		name = m.getNextString();
		int size = m.getNextInt();
		// Items are appended to whatever the group already holds, so ToolBox.fromMessage decodes
		// into a newly constructed group each time.
		for (int i=0; i<size; i++)
		{
			Message itemMessage = m.getNextMessage();
			ToolBoxItem item = new ToolBoxItem();
			item.fromMessage(itemMessage);
			boxItems.add(item);
		}
		// Version 1 Group parameters
		if (version > 0)
		{
			sharingMode = m.getNextByte();
			sharingDescription = m.getNextString();
			isImported = m.getNextBoolean();
			if (isImported)
			{
				sharedOwnerName = m.getNextString();
				sharedOwnerID = m.getNextInt();
			}
			else
			{
				sharedOwnerName = null;
				sharedOwnerID = -1;
			}
		}
	}
	public void toXML(StringBuffer result, int indent)
	{
		result.append(XML14Util.getIndent(indent)).append("<ID>").append(Long.toString(id)).append("</ID>\n");
		result.append(XML14Util.getIndent(indent)).append("<Name>").append(XML14Util.escape(name)).append("</Name>\n");
		result.append(XML14Util.getIndent(indent)).append("<Sharing>").append(Byte.toString(sharingMode)).append("</Sharing>\n");
		result.append(XML14Util.getIndent(indent)).append("<IsImported>").append(isImported).append("</IsImported>\n");
		result.append(XML14Util.getIndent(indent)).append("<OwnerName>").append(XML14Util.escape(sharedOwnerName)).append("</OwnerName>\n");
		
		if (sharingDescription != null)
		{
			// The description is written hex-encoded through HexData and decoded again by
			// loadFromXML, so its characters need no XML escaping.
			result.append(XML14Util.getIndent(indent)).append("<SharingDescription>").append(HexData.stringToHexString(sharingDescription)).append("</SharingDescription>\n");
		}
		for (ToolBoxItem item : boxItems)
		{
			result.append(XML14Util.getIndent(indent)).append("<ToolBoxItem>\n");
			item.toXML(result, indent+1);
			result.append(XML14Util.getIndent(indent)).append("</ToolBoxItem>\n");
		}
	}
	
	public static ToolBoxGroup loadFromXML(Element element)
	{
		ToolBoxGroup group = new ToolBoxGroup();
		// A missing or non-numeric ID makes Long.parseLong throw NumberFormatException, whereas
		// Sharing is optional and leaves SHARE_NONE when absent.
		group.id = Long.parseLong(XML14Util.getChildText(element, "ID", null));
		group.name = XML14Util.getChildText(element, "Name", null);
		
		String sharing = XML14Util.getChildText(element, "Sharing", null);
		if (sharing != null)
		{
			group.sharingMode = Byte.parseByte(sharing);
		}
		
		group.sharingDescription = XML14Util.getChildText(element, "SharingDescription", null);
		if (group.sharingDescription != null)
		{
			group.sharingDescription = HexData.hexStringToString(group.sharingDescription);
		}
		
		ArrayList<Element> children = XML14Util.getChildrenByName(element, "ToolBoxItem");
		for (Element child : children)
		{
			ToolBoxItem item = ToolBoxItem.loadFromXML(group, child);
			group.boxItems.add(item);
		}
		return group;
	}
	public long getID()
	{
		return id;
	}
	/**
	 * Checks if this group contains an item that will appear
	 * on the specified operating-system.
	 * 
	 * @param targetOS
	 * @return
	 */
	public boolean containsAnItemForThisOS(int[] targetOS)
	{
		// Stops at the first item whose showOnThisOS accepts the array; an empty group returns
		// false.
		for (ToolBoxItem item : boxItems)
		{
			if (item.showOnThisOS(targetOS))
			{
				return true;
			}
		}
		return false;
	}
	public byte getSharingMode()
	{
		return sharingMode;
	}
	public String getSharingDescription()
	{
		return sharingDescription;
	}
	public void setSharingDescription(String sharingDescription)
	{
		this.sharingDescription = sharingDescription;
	}
	public void setSharingMode(byte mode)
	{
		sharingMode = mode;
	}
	public int getItemCount()
	{
		return boxItems.size();
	}
	public boolean isImported()
	{
		return isImported;
	}
	public int getSharedOwnerID()
	{
		return sharedOwnerID;
	}
	public String getSharedOwnerName()
	{
		// Never returns null: an unset owner name is replaced by OemBranding.OEM_ADMIN_USERNAME,
		// so callers cannot tell an unset name from that constant.
		if (sharedOwnerName == null)
		{
			return OemBranding.OEM_ADMIN_USERNAME;
		}
		return sharedOwnerName;
	}
	public void setImported(boolean isImported)
	{
		this.isImported = isImported;
	}
	/**
	 * Set the group owner details. Should only be used for imported groups.
	 * 
	 * @param ownerName
	 * @param ownerID
	 */
	public void setSharedToolboxOwnerID(String ownerName, int ownerID)
	{
		this.sharedOwnerID = ownerID;
		this.sharedOwnerName = ownerName;
	}
	public ToolBoxItem getItem(int j)
	{
		return boxItems.get(j);
	}
	public void updateFrom(ToolBoxGroup newGroup)
	{
		// Copies only the ID from the other group; name, items and sharing settings keep their
		// values.
		this.id = newGroup.id;
	}
}
