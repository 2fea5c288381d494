/*
 * Turns each logged event into a notification pushed through the proxy server, either to every
 * technician or to chosen technician and group IDs. The configuration (a broadcast flag, ID
 * arrays, parallel display names, title and message) is set through setNotify and the setters,
 * carried in toMessage/fromMessage and persisted in saveToXML/loadFromXML. The IDs decide who
 * logEvent notifies, while the names only feed getTargetSummary and the getters. logEvent first
 * picks an alert or an event notification, then the recipient set.
 */
package com.syrorio.shelp.proxy.logging.targets.notifytech;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.ProxyServer;
import com.syrorio.shelp.proxy.ServerNotificationUtil;
import com.syrorio.shelp.proxy.common.Notification;
import com.syrorio.shelp.proxy.logging.alerts.LocatedAlertLogEvent;

import java.util.ArrayList;

import org.w3c.dom.Element;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.TargetUI;
import utils.message.Message;
import utils.xml.XML14Util;

public class NotifyTechTarget extends AbstractTarget {

	public NotifyTechTarget() {
		super();
	}

	public static final String ID = "NotifyTechTarget";
	/**
	 * Each ID array has a name array beside it; nothing here checks that their lengths match.
	 */
	private int[] techniciansToNotify;
	private String[] technicianNames;

	private int[] groupsToNotify;
	private String[] groupNames;

	private boolean notifyAllTechnicians;
	private String title = null;
	private String message = null;

	public String[] getGroupNames() {
		return groupNames;
	}

	public String[] getTechNames() {
		return technicianNames;
	}

	public boolean notifyAllTechs() {
		return notifyAllTechnicians;
	}

	public int[] notifyGroups() {
		return groupsToNotify;
	}

	public int[] notifyTechs() {
		return techniciansToNotify;
	}

	/**
	 * The arrays are stored as given, not copied, so later changes by the caller show through here
	 * and through the getters.
	 */
	public void setNotify(boolean notifyAllTechs, int[] techniciansToNotify, int[] groupsToNotify, String[] techNames, String[] groupNames) {
		this.notifyAllTechnicians = notifyAllTechs;
		this.techniciansToNotify = techniciansToNotify;
		this.groupsToNotify = groupsToNotify;
		this.technicianNames = techNames;
		this.groupNames = groupNames;
	}

	@Override
	public String getID() {
		return ID;
	}

	@Override
	public String getName() {
		return Language.get("NOTIFY_TECH_TARGET_NAME");
	}

	@Override
	public String getDescription() {
		return Language.get("NOTIFY_TECH_TARGET_DESC");
	}

	@Override
	public String getTargetSummary() {
		// The broadcast flag overrides both lists in the summary, as it does in logEvent.
		if (notifyAllTechnicians) {
			return getName() + " [" + Language.get("ALL_TECHNICIANS") + "]";
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append(getName()).append(" [");

		// Names appear only when technicianNames is set; otherwise the brackets stay empty. The
		// shared first flag runs across both loops, so groups {G1} and techs {T1, T2} give "Name
		// [G1, T1, T2]".
		if (technicianNames != null) {
			boolean first = true;
			if (groupNames != null)
			for (String name : groupNames) {
				if (!first)
					buffer.append(", ");
				first = false;
				buffer.append(name);

			}

			for (String name : technicianNames) {
				if (!first)
					buffer.append(", ");
				first = false;
				buffer.append(name);

			}
		}

		buffer.append("]");
		return buffer.toString();
	}

	@Override
	public void logEvent(LogEvent event) throws Exception {
		Notification n;
		
		// Alert events are notified with the alert's ID, other events with the event's ID
		if(event instanceof LocatedAlertLogEvent) {
			LocatedAlertLogEvent lale = (LocatedAlertLogEvent) event;
			n = ServerNotificationUtil.getAlertNotification(title, message, lale.alert.getID());
		}
		else {
			n = ServerNotificationUtil.getEventNotification(title, message, event.getID());
		}
		// The ID arrays are passed as they stand; after loadFromXML they are empty rather than
		// null when no IDs were saved.
		if(notifyAllTechnicians) {
			ProxyServer.INSTANCE.notifyAllTechs(n);
		} else {
			ProxyServer.INSTANCE.notifyTechsAndGroups(n, groupsToNotify, techniciansToNotify);
		}

	}

	@Override
	public boolean isAvailableTarget() {
		return true;
	}

	@Override
	public TargetUI getTargetUI() {
		return new NotifyTechTargetUI();
	}

	@Override
	protected void fromMessage(byte version, Message m) {
		// Must read in exactly the order toMessage appends: flag, tech IDs, group IDs, tech names,
		// group names, title, message.
		notifyAllTechnicians = m.getNextBoolean();
		techniciansToNotify = m.getNextIntArray();
		groupsToNotify = m.getNextIntArray();
		technicianNames = m.getNextStringArray();
		groupNames = m.getNextStringArray();
		title = m.getNextString();
		message = m.getNextString();
	}

	@Override
	public void toMessage(Message m) {
		// The superclass writes its fields before this target's own, and any reordering here
		// breaks fromMessage.
		super.toMessage(m);
		m.append(notifyAllTechnicians);
		m.append(techniciansToNotify);
		m.append(groupsToNotify);
		m.append(technicianNames);
		m.append(groupNames);
		m.append(title);
		m.append(message);
	}

	@Override
	protected void saveToXML(StringBuffer buffer, int indent) {
		buffer.append(XML14Util.getIndent(indent)).append("<").append(getID()).append(">\n");
		// The flag is written as the literal true/false, which Boolean.parseBoolean in loadFromXML
		// reads back; a missing element loads as false.
		buffer.append(XML14Util.getIndent(indent + 1)).append("<NotifyAllTechnicians>").append(notifyAllTechnicians).append("</NotifyAllTechnicians>\n");
		XML14Util.appendTextNode(buffer, indent + 1, "Title", title);
		XML14Util.appendTextNode(buffer, indent + 1, "Message", message);
		
		buffer.append(XML14Util.getIndent(indent + 1)).append("<NotifyAllTechnicians>").append(notifyAllTechnicians).append("</NotifyAllTechnicians>\n");
		// IDs are joined with commas, e.g. {4, 9} becomes "<GroupIDs>4,9</GroupIDs>", and
		// intSequenceToArray splits them back.
		if (groupsToNotify != null) {
			buffer.append(XML14Util.getIndent(indent + 1)).append("<GroupIDs>");
			for (int i = 0; i < groupsToNotify.length; i++) {
				if (i > 0)
					buffer.append(",");

				buffer.append(groupsToNotify[i]);
			}
			buffer.append("</GroupIDs>\n");

		}
		if (techniciansToNotify != null) {
			buffer.append(XML14Util.getIndent(indent + 1)).append("<TechIDs>");
			for (int i = 0; i < techniciansToNotify.length; i++) {
				if (i > 0)
					buffer.append(",");

				buffer.append(techniciansToNotify[i]);
			}
			buffer.append("</TechIDs>\n");

		}
		// Each name gets its own element rather than a comma list, so a comma inside a name
		// survives the round trip.
		if (technicianNames != null) {
			buffer.append(XML14Util.getIndent(indent + 1)).append("<TechNames>");
			for (String s : technicianNames) {
				XML14Util.appendTextNode(buffer, indent + 2, "TechName", s);
			}
			buffer.append("</TechNames>\n");

		}
		if (groupNames != null) {
			buffer.append(XML14Util.getIndent(indent + 1)).append("<GroupNames>");
			for (String s : groupNames) {
				XML14Util.appendTextNode(buffer, indent + 2, "GroupName", s);
			}
			buffer.append("</GroupNames>\n");
		}
		buffer.append(XML14Util.getIndent(indent)).append("</").append(getID()).append(">\n");
	}

	/**
	 * Turns "3,17,42" into {3, 17, 42}; null or "" gives an empty array. Integer.parseInt does not
	 * trim, so "3, 17" throws NumberFormatException.
	 */
	private static int[] intSequenceToArray(String sequence) {
		if (sequence == null || sequence.length() == 0)
			return new int[0];
		else {
			String[] integerStrings = sequence.split(",");
			int[] result = new int[integerStrings.length];
			for (int i = 0; i < result.length; i++) {
				result[i] = Integer.parseInt(integerStrings[i]);
			}
			return result;
		}

	}

	@Override
	protected void loadFromXML(Element root) {
		notifyAllTechnicians = Boolean.parseBoolean(XML14Util.getChildText(root, "NotifyAllTechnicians", "false"));

		// A missing GroupIDs or TechIDs element becomes null and then an empty array.
		String groupIDs = XML14Util.getChildText(root, "GroupIDs", null);
		groupsToNotify = intSequenceToArray(groupIDs);

		String techIDs = XML14Util.getChildText(root, "TechIDs", null);
		techniciansToNotify = intSequenceToArray(techIDs);
		
		title = XML14Util.getChildText(root, "Title", null);
		message = XML14Util.getChildText(root, "Message", null);

		// One list is reused for both name sets; it is cleared after groupNames is copied out so
		// the technician names don't include the group names.
		ArrayList<String> result = new ArrayList<>();
		Element child = XML14Util.getChild(root, "GroupNames");
		ArrayList<Element> groupNameResults = XML14Util.getChildrenByName(child, "GroupName");
		for (Element e : groupNameResults) {
			result.add(XML14Util.getTextContent(e));
		}

		groupNames = result.toArray(new String[0]);
		result.clear();

		child = XML14Util.getChild(root, "TechNames");
		ArrayList<Element> techNameResults = XML14Util.getChildrenByName(child, "TechName");
		for (Element e : techNameResults) {
			result.add(XML14Util.getTextContent(e));
		}

		technicianNames = result.toArray(new String[0]);
	}

	/**
	 * Title and message go straight into the notification built in logEvent and stay null unless
	 * set or loaded.
	 */
	public void setMessage(String text) {
		this.message = text;
		
	}
	
	public void setTitle(String text) {
		this.title = text;
		
	}

	public String getMessage() {
		return message;
		
	}

	public String getTitle() {
		return title;
		
	}
}
