/*
 * Records a successful technician login and holds the TechUser and the source address. createEvent
 * only stores the two values. The methods below turn them into a log line, an XML element,
 * Properties entries and template variables, and the superclass content goes in first each time.
 */
package com.syrorio.shelp.proxy.logging.server;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.TechUser;
import com.syrorio.shelp.proxy.logging.SimpleHelpLogEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import utils.loggingframework.events.LogEvent;
import utils.xml.XML14Util;

/**
 * A log event that can be generated when a technician logs into SimpleHelp.
 */
public class TechLoginEvent extends SimpleHelpLogEvent {
   
   public final static String ID = "TechLoginEvent";
   public TechUser techUser;
   public String ipAddress;
   
   public TechLoginEvent() {
      super();
   }
   
   /***************************************************************************
    * Overrides SimpleHelpLogEvent
    **************************************************************************/
   
   public String getID() {
      return ID;
   }
   
   public String getDisplayName() {
      return Language.DEFLANG.getString("EVENT_TECH_LOGIN");
   }
   
   public String getDescription() {
      return "An event generated when a technician logs into SimpleHelp";
   }

   public String getLogText() {
      // techUser must be set here because getLogString is called on it directly; for example the
      // text reads "[TechnicianLogin] Technician logged in: <user log string> from A".
      return "["+getEventID()+"] Technician logged in: "+techUser.getLogString(0)+" from "+ipAddress;
   }
   
   public File getEmailTemplateFile() {
      return new File("templates/technician/login");
   }
   
   /**
    * Neither argument is checked: a null techUser is skipped by toXML, but getLogText and
    * toProperties call methods on it.
    */
   public static TechLoginEvent createEvent(TechUser techUser, String ipaddress) {
      TechLoginEvent event = new TechLoginEvent();
      event.techUser = techUser;
      event.ipAddress = ipaddress;
      return event;
   }

   public String getEventID() {
      return "TechnicianLogin";
   }

   protected void toXML(StringBuffer buffer, int indent) {
      buffer.append(XML14Util.getIndent(indent)).append("<").append(getID()).append(">\n");
      super.addToXML(buffer, indent+1);
      // The user writes its own XML at the inner indent, so the shape of that element comes from
      // TechUser and not from this class.
      if (techUser != null)
         techUser.appendToXML(buffer, indent+1);
      if (ipAddress != null)
         XML14Util.appendTextNode(buffer, indent+1, "ipAddress", ipAddress);
      buffer.append(XML14Util.getIndent(indent)).append("</").append(getID()).append(">\n");
   }

   protected void toProperties(Properties props) {
      super.toProperties(props);
      // The user is stored as its toString form; both values must be non-null here, because
      // Properties rejects null values.
      props.put("techUser", techUser.toString());
      props.put("ipAddress", ipAddress);
   }

   public void appendVariables(ArrayList<LogEvent.LogEventVariable> vars) {
      super.appendVariables(vars);
      // Only ipAddress is added as a variable; techUser is not added.
      vars.add(new LogEvent.LogEventVariable("ipAddress", null, ipAddress));
   }
}
