/*
 * Defines a logging target that starts a thread for each located alert event, and the thread looks
 * up a stored toolbox item by its owner technician's ID and the item's ID. The tool choice lives
 * in four fields, which RunToolTargetUI sets through setTooToRun. The fields are persisted both as
 * a binary Message (toMessage/fromMessage) and as XML (saveToXML/loadFromXML).
 */
package com.syrorio.shelp.proxy.logging.targets.runtool;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.toolbox.ToolBox;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.proxy.ServerConfig;
import com.syrorio.shelp.proxy.TechUser;
import com.syrorio.shelp.proxy.ToolBoxRegistry;
import com.syrorio.shelp.proxy.logging.alerts.LocatedAlertLogEvent;

import org.w3c.dom.Element;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.TargetUI;
import utils.message.Message;
import utils.xml.XML14Util;

public class RunToolTarget extends AbstractTarget{
	public static final String ID = "RunToolTarget";

	/**
	 * Unique ID of the technician who owns the toolbox; it is -1 after loading XML that has no
	 * ToolBoxOwnerID element.
	 */
	private int toolBoxOwnerID;
	private String toolBoxOwnerName;
	private String toolToRunID;
	private String toolName;
	
	public String getID() {
		return ID;
	}

	public String getName() {
		return Language.get("RUN_TOOL_TARGET_NAME");
	}

	public String getDescription() {
		return Language.get("RUN_TOOL_TARGET_DESC");
	}
	
	public String getTargetSummary() {
		// With toolName "Backup" the summary is the localised name followed by " [Backup]"; a null
		// or empty name gives the bare name.
		if (toolName != null && toolName.length() > 0)
			return getName() + " [" + toolName + "]";
		return getName();
	}

	public void logEvent(LogEvent event) throws Exception {
		// Only located alert events do anything, and every other event type is ignored without
		// error. Each matching event gets its own thread, so logEvent returns at once.
		if (event instanceof LocatedAlertLogEvent){
			LocatedAlertLogEvent e = (LocatedAlertLogEvent)event;
			new RunToolInThread(e);
		}
	}
	
	/** A target is available to be used on this platform */
	public boolean isAvailableTarget() {
		return true;
	}

	/** Returns an instance of the User Interface that customises this target */
	public TargetUI getTargetUI() {
		return new RunToolTargetUI();
	}

	protected void fromMessage(byte version, Message m) {
		// Reads in exactly the order toMessage appends after super.toMessage: the int owner ID,
		// then the item ID, the tool name and the owner name. Changing one order without the other
		// shifts every field.
		toolBoxOwnerID = m.getNextInt();
		toolToRunID = m.getNextString();
		toolName = m.getNextString();
		toolBoxOwnerName = m.getNextString();
	}

	public void toMessage(Message m) {
		super.toMessage(m);
		m.append(toolBoxOwnerID);
		m.append(toolToRunID);
		m.append(toolName);
		m.append(toolBoxOwnerName);
	}

	protected void saveToXML(StringBuffer buffer, int indent) {
		buffer.append(XML14Util.getIndent(indent)).append('<').append(getID()).append(">\n");
		
		XML14Util.appendTextNode(buffer, indent+1, "ToolBoxOwnerID", Integer.toString(toolBoxOwnerID));
		XML14Util.appendTextNode(buffer, indent+1, "ToolToRunID", toolToRunID);
		XML14Util.appendTextNode(buffer, indent+1, "ToolName", toolName);
		XML14Util.appendTextNode(buffer, indent+1, "ToolBoxOwnerName", toolBoxOwnerName);
		
		buffer.append(XML14Util.getIndent(indent)).append("</").append(getID()).append(">\n");
	}

	protected void loadFromXML(Element root) {
		// Missing elements fall back to -1 and null, and a non-numeric ToolBoxOwnerID makes
		// parseInt throw NumberFormatException.
		toolBoxOwnerID = Integer.parseInt(XML14Util.getChildText(root, "ToolBoxOwnerID", "-1"));
		toolToRunID = XML14Util.getChildText(root, "ToolToRunID", null);
		toolName = XML14Util.getChildText(root, "ToolName", null);
		toolBoxOwnerName = XML14Util.getChildText(root, "ToolBoxOwnerName", null);
	}

	class RunToolInThread extends Thread {
		private LocatedAlertLogEvent e;
		
		public RunToolInThread(LocatedAlertLogEvent e) {
			this.e = e;
			// The thread starts itself, so constructing it is enough to run it.
			start();
		}
		
		public void run() {
			// Reads the target's fields when the thread runs, not when the event arrived, then
			// goes from owner ID to technician, to toolbox, to item.
			TechUser techUser = ServerConfig.get().getTechnicianByID(toolBoxOwnerID);
			ToolBox toolBox = ToolBoxRegistry.INSTANCE.getToolBoxFor(techUser);
			ToolBoxItem toolBoxItem = toolBox.getItemByID(toolToRunID);

			Message mproxy = new Message(1589727253);
			mproxy.append(toolBoxItem.toMessage());

		}
	}

	/**
	 * Arguments come in the order item ID, item name, owner ID, owner name, which is not the order
	 * the fields are assigned in.
	 */
	public void setTooToRun(String toolBoxItemID, String toolBoxItemName, int toolBoxOwner, String toolBoxOwnerName) {
		this.toolToRunID = toolBoxItemID;
		this.toolName = toolBoxItemName;
		this.toolBoxOwnerName = toolBoxOwnerName;
		this.toolBoxOwnerID = toolBoxOwner;
	}

	public String getToolBoxItemID() {
		return toolToRunID;
	}

	public String getToolName() {
		return toolName;
	}

	public String getToolBoxOwnerName() {
		return toolBoxOwnerName;
	}

	public int getToolBoxOwnerID() {
		return toolBoxOwnerID;
	}
}
