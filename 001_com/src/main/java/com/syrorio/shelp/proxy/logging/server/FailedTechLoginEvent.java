/*
 * Records a failed technician login as a log event that holds the attempted username, the group
 * and the source address. createEvent fills the three fields, and the event can then render itself
 * as one log line, an XML element, a Properties set, or variables for its email template. In
 * toXML, toProperties and appendVariables the superclass adds its content first, and this event's
 * fields follow it.
 */
package com.syrorio.shelp.proxy.logging.server;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.logging.SimpleHelpLogEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import utils.loggingframework.events.LogEvent;
import utils.xml.XML14Util;

/**
 * A log event generated when a technician attempts to login and fails.
 */
public class FailedTechLoginEvent extends SimpleHelpLogEvent {
   
   /**
    * Returned by getID, which toXML also uses for the opening and closing tag names.
    */
   public final static String ID = "FailedTechLoginEvent";
   /**
    * Set on every event built by createEvent; it stays null only when the no-arg constructor is
    * used and the field is never assigned.
    */
   public String username;
   public String group;
   public String ipAddress;
   
   public FailedTechLoginEvent() {
      super();
   }
   
   /***************************************************************************
    * Overrides SimpleHelpLogEvent
    **************************************************************************/
   
   public String getID() {
      return ID;
   }
   
   public String getDisplayName() {
      return Language.DEFLANG.getString("EVENT_TECH_FAILED_LOGIN");
   }
   
   public String getDescription() {
      return "An event generated when a technician fails to log in.";
   }

   public String getLogText() {
      // For example, username bob, group ops and address A give "[TechnicianFailedLogin] Failed
      // technician login: bob (ops) from A".
      if (group != null)
         return "["+getEventID()+"] Failed technician login: "+username+" ("+group+") from "+ipAddress;
      // With no group the parentheses are still written but left empty, as in "bob () from A", so
      // both branches give lines of the same shape.
      return "["+getEventID()+"] Failed technician login: "+username+" () from "+ipAddress;
   }

   public File getEmailTemplateFile() {
      return new File("templates/technician/failed_login");
   }
   
   public String getEventID() {
      return "TechnicianFailedLogin";
   }

   /**
    * A null uname is replaced by the OEM admin username, so username is set here in every case;
    * group and ipaddress are stored as given, including null.
    */
   public static FailedTechLoginEvent createEvent(String uname, String group, String ipaddress) {
    	   FailedTechLoginEvent event = new FailedTechLoginEvent();
      if (uname != null)
         event.username = uname;
      else
         event.username = OemBranding.OEM_ADMIN_USERNAME;
      event.group = group;
      event.ipAddress = ipaddress;
      return event;
   }
   
   protected void toXML(StringBuffer buffer, int indent) {
      // Writes the opening tag, the superclass content one level deeper, and each non-null field
      // as a text node at that same depth, then closes at the original indent; a null field adds
      // no node at all.
      buffer.append(XML14Util.getIndent(indent)).append("<").append(getID()).append(">\n");
      super.addToXML(buffer, indent+1);
      if (username != null)
         XML14Util.appendTextNode(buffer, indent+1, "username", username);
      if (group != null)
         XML14Util.appendTextNode(buffer, indent+1, "group", group);
      if (ipAddress != null)
         XML14Util.appendTextNode(buffer, indent+1, "ipAddress", ipAddress);
      buffer.append(XML14Util.getIndent(indent)).append("</").append(getID()).append(">\n");
   }

   /**
    * A null group or ipAddress is left out, as Properties takes no null values; username is
    * never null for events made by createEvent.
    */
   protected void toProperties(Properties props) {
      super.toProperties(props);
      props.put("username", username);
      if (group != null)
         props.put("group", group);
      if (ipAddress != null)
         props.put("ipAddress", ipAddress);
   }

   public void appendVariables(ArrayList<LogEvent.LogEventVariable> vars) {
      super.appendVariables(vars);
      // Unlike toXML and toProperties, all three variables are added even when their values are
      // null.
      vars.add(new LogEvent.LogEventVariable("username", null, username));
      vars.add(new LogEvent.LogEventVariable("group", null, group));
      vars.add(new LogEvent.LogEventVariable("ipAddress", null, ipAddress));
   }
}
