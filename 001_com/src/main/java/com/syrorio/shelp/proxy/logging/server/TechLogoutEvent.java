/*
 * Records a technician logout and holds the TechUser, the logged-in time as a string, and the
 * source address. createEvent stores the three values unchanged. The render methods write them out
 * after the superclass content, and toXML, toProperties and appendVariables each use their own
 * field order.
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
 * A log event generated when a technician logs out of simplehelp.
 */
public class TechLogoutEvent extends SimpleHelpLogEvent {
   
   public final static String ID = "TechLogoutEvent";
   public TechUser techUser;
   /**
    * Kept as the caller's text and never parsed; it goes into XML, Properties and the variables,
    * but it is not part of getLogText.
    */
   public String loggedInTime;
   public String ipAddress;
   
   public TechLogoutEvent() {
      super();
   }
   
   /***************************************************************************
    * Overrides SimpleHelpLogEvent
    **************************************************************************/
   
   public String getID() {
      return ID;
   }
   
   public String getDisplayName() {
      return Language.DEFLANG.getString("EVENT_TECH_LOGOUT");
   }
   
   public String getDescription() {
      return "An event generated when a technician logs out of SimpleHelp";
   }
   
   public String getLogText() {
      // The line has the same shape as the login event with only the verb changed, for example
      // "[TechnicianLogout] Technician logged out: <user log string> from A".
      return "["+getEventID()+"] Technician logged out: "+techUser.getLogString(0)+" from "+ipAddress;
   }

   public File getEmailTemplateFile() {
      return new File("templates/technician/logout");
   }
   
   public String getEventID() {
      return "TechnicianLogout";
   }

   /**
    * All three values are stored as given, with no null checks.
    */
   public static TechLogoutEvent createEvent(TechUser techUser, String loggedInTime, String ipaddress) {
      TechLogoutEvent event = new TechLogoutEvent();
      event.techUser = techUser;
      event.loggedInTime = loggedInTime;
      event.ipAddress = ipaddress;
      return event;
   }
   
   protected void toXML(StringBuffer buffer, int indent) {
      buffer.append(XML14Util.getIndent(indent)).append("<").append(getID()).append(">\n");
      super.addToXML(buffer, indent+1);
      // The XML order is loggedInTime, then the user element, then ipAddress, and any null field
      // is skipped.
      if (loggedInTime != null)
         XML14Util.appendTextNode(buffer, indent+1, "loggedInTime", loggedInTime);
      if (techUser != null)
         techUser.appendToXML(buffer, indent+1);
      if (ipAddress != null)
         XML14Util.appendTextNode(buffer, indent+1, "ipAddress", ipAddress);
      buffer.append(XML14Util.getIndent(indent)).append("</").append(getID()).append(">\n");
   }

   protected void toProperties(Properties props) {
      super.toProperties(props);
      // Every value here must be non-null, because Properties rejects null and techUser.toString
      // needs a set user.
      props.put("loggedInTime", loggedInTime);
      props.put("ipAddress", ipAddress);
      props.put("techUser", techUser.toString());
   }

   public void appendVariables(ArrayList<LogEvent.LogEventVariable> vars) {
      super.appendVariables(vars);
      // Only the two string fields become variables; techUser is not exposed this way.
      vars.add(new LogEvent.LogEventVariable("loggedInTime", null, loggedInTime));
      vars.add(new LogEvent.LogEventVariable("ipAddress", null, ipAddress));
   }
}
