/*
 * Describes one runnable toolbox entry (name, target operating-system value, working directory,
 * command line, attached resources and accepted exit codes) and converts it to and from Message
 * and XML. A new item gets a placeholder ID of "--" plus a process-wide counter, which
 * ToolBox.updateFromMessage later replaces using old-to-new ID pairs, and equality depends on that
 * ID alone. toMessage and fromMessage must keep the same field order. Two further lists collect
 * resources added or removed, each guarded by locking on the list itself.
 */
package com.syrorio.shelp.common.toolbox;

import java.util.ArrayList;

import org.w3c.dom.Element;

import utils.message.Message;
import utils.progtools.arrays.ArrayUtils;
import utils.xml.XML14Util;

public class ToolBoxItem
{
	/**
	 * Shared by all instances and only ever incremented, so each item created in this process gets
	 * a distinct placeholder such as --0, --1; loadFromXML also consumes a value before
	 * overwriting the ID.
	 */
	private static int COUNT = 0;
	private String id;
	private String name;
	private int targetOperatingSystem;
	private String workingDirectory;
	private String commandLine;
	private ArrayList<ToolBoxResource> resources = new ArrayList<ToolBoxResource>();
	private String successReturnCodes = null;
	
	/**
	 * Marked transient and written by neither toMessage nor toXML, so these lists exist only in
	 * memory.
	 */
	private transient ArrayList<ToolBoxResource> recentlyRemovedResources = new ArrayList<ToolBoxResource>();
	private transient ArrayList<ToolBoxResource> recentlyAddedResources = new ArrayList<ToolBoxResource>();
	
	public ToolBoxItem()
	{
		this.id = "--"+(COUNT++);
	}
	public boolean equals(Object o)
	{
		if (o == null)
		{
			return false;
		}
		if (o == this)
		{
			return true;
		}
		if (o instanceof ToolBoxItem)
		{
			ToolBoxItem tbi = (ToolBoxItem)o;
			// Items are equal when their IDs match
			if (tbi.getID() != null && this.id != null)
			{
				return tbi.getID().equals(this.id);
			}
			
			return false;
		}
		return false;
	}
	public String getID()
	{
		return id;
	}
	public ArrayList<ToolBoxResource> getResources()
	{
		return resources;
	}
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public int getTargetOperatingSystem()
	{
		return targetOperatingSystem;
	}
	public void setTargetOperatingSystem(int targetOperatingSystem)
	{
		this.targetOperatingSystem = targetOperatingSystem;
	}
	public String getWorkingDirectory()
	{
		return workingDirectory;
	}
	public void setWorkingDirectory(String workingDirectory)
	{
		this.workingDirectory = workingDirectory;
	}
	public String getCommandLine()
	{
		return commandLine;
	}
	public void setCommandLine(String commandLine)
	{
		this.commandLine = commandLine;
	}
	
	public Message toMessage()
	{
		Message message = new Message();
		message.append(id);
		message.append(name);
		message.append(targetOperatingSystem);
		message.append(workingDirectory);
		message.append(commandLine);
		
		// The count precedes the nested resource messages so fromMessage knows how many to read.
		message.append(resources.size());
		for (ToolBoxResource resource : resources)
		{
			message.append(resource.toMessage());
		}
		return message;
	}
	public void fromMessage(Message message)
	{
		// Reads fields in exactly the order toMessage appends them; resources are added to the
		// existing list.
		id = message.getNextString();
		name = message.getNextString();
		targetOperatingSystem = message.getNextInt();
		workingDirectory = message.getNextString();
		commandLine = message.getNextString();
		
		int resourceSize = message.getNextInt();
		for (int i=0; i<resourceSize; i++)
		{
			resources.add(ToolBoxResource.fromMessage(message.getNextMessage()));
		}
	}
	public void toXML(StringBuffer result, int indent)
	{
		result.append(XML14Util.getIndent(indent)).append("<ID>").append(XML14Util.escape(id)).append("</ID>\n");
		result.append(XML14Util.getIndent(indent)).append("<Name>").append(XML14Util.escape(name)).append("</Name>\n");
		result.append(XML14Util.getIndent(indent)).append("<TargetOS>").append(targetOperatingSystem).append("</TargetOS>\n");
		if (workingDirectory != null)
		{
			result.append(XML14Util.getIndent(indent)).append("<WorkingDirectory>").append(XML14Util.escape(workingDirectory)).append("</WorkingDirectory>\n");
		}
		if (commandLine != null)
		{
			result.append(XML14Util.getIndent(indent)).append("<CommandLine>").append(XML14Util.escape(commandLine)).append("</CommandLine>\n");
		}
		if (successReturnCodes != null)
		{
			result.append(XML14Util.getIndent(indent)).append("<ReturnCodes>").append(XML14Util.escape(successReturnCodes)).append("</ReturnCodes>");
		}
		for (ToolBoxResource resource : resources)
		{
			result.append(XML14Util.getIndent(indent)).append("<Resource>\n");
			// Passes the same indent because ToolBoxResource.toXML adds one level itself.
			resource.toXML(result, indent);
			result.append(XML14Util.getIndent(indent)).append("</Resource>\n");
		}
	}
	
	public static ToolBoxItem loadFromXML(ToolBoxGroup group, Element itemElement)
	{
		ToolBoxItem item = new ToolBoxItem();
		// Construction assigned a placeholder ID, which is overwritten here with the stored one.
		item.id = XML14Util.getChildText(itemElement, "ID", null);
		item.name = XML14Util.getChildText(itemElement, "Name", null);
		// A missing or non-numeric TargetOS makes Integer.parseInt throw NumberFormatException.
		item.targetOperatingSystem = Integer.parseInt(XML14Util.getChildText(itemElement, "TargetOS", null));
		item.workingDirectory = XML14Util.getChildText(itemElement, "WorkingDirectory", null);
		item.commandLine = XML14Util.getChildText(itemElement, "CommandLine", null);
		item.successReturnCodes = XML14Util.getChildText(itemElement, "ReturnCodes", null);
		
		ArrayList<Element> resourceElements = XML14Util.getChildrenByName(itemElement, "Resource");
		for (Element element : resourceElements)
		{
			item.resources.add(ToolBoxResource.loadFromXML(element));
		}
		return item;
	}
	public void setID(String id)
	{
		this.id = id;
	}
	public void addToRecentlyRemovedResources(ToolBoxResource resource)
	{
		synchronized (recentlyRemovedResources)
		{
			recentlyRemovedResources.add(resource);
		}
	}
	public ArrayList<ToolBoxResource> getRecentlyRemovedResources()
	{
		// Returns the list object itself, the same one the add method locks on; the lock covers
		// only the return, not later use of the list.
		synchronized (recentlyRemovedResources)
		{
			return recentlyRemovedResources;
		}
	}
	public void addToRecentlyAddedResources(ToolBoxResource resource)
	{
		synchronized (recentlyAddedResources)
		{
			recentlyAddedResources.add(resource);
		}
	}
	public ArrayList<ToolBoxResource> getRecentlyAddedResources()
	{
		synchronized (recentlyAddedResources)
		{
			return recentlyAddedResources;
		}
		
	}
	public boolean showOnThisOS(int[] targetOSes)
	{
		// Checks the item's single target value against the accepted values passed in.
		return ArrayUtils.contains(targetOSes, targetOperatingSystem);
	}
	public String getSuccessReturnCodes()
	{
		return successReturnCodes;
	}
	public boolean isReturnCodeSuccess(int returnCode)
	{
		// With no code list only 0 succeeds. Otherwise the text is split on commas and whitespace,
		// and any token equal to the return code succeeds; blank or non-numeric tokens throw
		// inside parseInt and are skipped. Example: "0, 2" splits into "0", "" and "2", so 2
		// succeeds, the empty token is skipped and 1 fails. A set list that matches nothing fails
		// even for 0.
		if (successReturnCodes != null)
		{
			String[] success = successReturnCodes.split("[\\,\\s]");
			for (String code : success)
			{
				try
				{
					if (returnCode == Integer.parseInt(code.trim()))
					{
						return true;
					}
				}
				catch (Throwable t){}
			}
			return false;
		}
		
		if (returnCode == 0)
		{
			return true;
		}
		return false;
	}
	public void setSuccessReturnCodes(String successReturnCodes)
	{
		this.successReturnCodes = successReturnCodes;
	}
	public void updateFrom(ToolBoxItem newItem)
	{
		// Copies only the ID; all other fields keep their values.
		this.id = newItem.id;
		
	}
}
