/*
 * Records a customer leaving a support session. It holds the Customer, the TechUser and the
 * session length, both as milliseconds and as display text. createEvent stores all four values as
 * given. The render methods add the superclass content first and then these fields, so the
 * duration can be read either as a number or as the caller's formatted text.
 */
package com.syrorio.shelp.proxy.logging.support;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.TechUser;
import com.syrorio.shelp.proxy.logging.SimpleHelpLogEvent;
import com.syrorio.shelp.proxy.types.Customer;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import utils.loggingframework.events.LogEvent;
import utils.xml.XML14Util;

/**
 * A log event generated when a customer leaves a support session with a 
 * technician. 
 */
public class CustLeaveSessionEvent extends SimpleHelpLogEvent {
     
   public final static String ID = "CustLeaveSessionEvent";
   public Customer customerInfo;
   /**
    * The caller's formatted duration, stored exactly as given; unlike CustLeaveQueue, it is not
    * trimmed.
    */
   public String sessionDuration;
   /**
    * A primitive, so it is 0 when unset, and it is written in every output.
    */
   public long sessionDurationMS;
   public TechUser techUser;
   
   public CustLeaveSessionEvent() {
      super();
   }
   
   /***************************************************************************
    * Overrides SimpleHelpLogEvent
    **************************************************************************/
   
   public String getID() {
      return ID;
   }
   
   public String getDisplayName() {
      return Language.DEFLANG.getString("EVENT_CUST_LEAVES_SESSION");
   }
   
   public String getDescription() {
      return "A customer has left a support session.";
   }

   /**
    * The entry has a header, the customer and technician each under their own heading at level 2,
    * and a final duration line, for example "\t\t5 min (300000ms)" with no trailing newline;
    * customerInfo and techUser must both be set.
    */
   public String getLogText() {
    	  StringBuffer buf = new StringBuffer();
    	  buf.append("["+getEventID()+"] Customer left a remote support session:\n");
    	  buf.append("\tCustomer:\n");
    	  buf.append(customerInfo.toLogString(2));
    	  buf.append("\tTechnician:\n");
    	  buf.append(techUser.getLogString(2));
    	  buf.append("\tDuration:\n");
    	  buf.append("\t\t").append(sessionDuration).append(" (").append(sessionDurationMS).append("ms)");
    	  return buf.toString();
   }

   public File getEmailTemplateFile() {
      return new File("templates/support/customer_leave");
   }
   
   /**
    * All four values are stored without checks, and formattedTime may be null here, since nothing
    * is called on it.
    */
   public static CustLeaveSessionEvent createEvent(Customer customer, TechUser techUser, 
          long sessionDurationInMS, String formattedTime) {
      CustLeaveSessionEvent event = new CustLeaveSessionEvent();
      event.customerInfo = customer;
      event.techUser = techUser;
      event.sessionDuration = formattedTime;
      event.sessionDurationMS = sessionDurationInMS;
      return event;
   }
   
   public String getEventID() {
      return "CustomerLeaveSession";      
   }
   
   protected void toXML(StringBuffer buffer, int indent) {
      buffer.append(XML14Util.getIndent(indent)).append("<").append(getID()).append(">\n");
      super.addToXML(buffer, indent+1);
      // Both duration values are always written, the ms value first; after them the customer text
      // node and the technician element follow, and each of those two is skipped when null.
      XML14Util.appendTextNode(buffer, indent+1, "sessionDurationMS", Long.toString(sessionDurationMS));
      XML14Util.appendTextNode(buffer, indent+1, "sessionDuration", sessionDuration);
      if (customerInfo != null)
         XML14Util.appendTextNode(buffer, indent+1, "customerInfo", customerInfo.toString(true));
      if (techUser != null)
         techUser.appendToXML(buffer, indent+1);
      buffer.append(XML14Util.getIndent(indent)).append("</").append(getID()).append(">\n");
   }

   protected void toProperties(Properties props) {
      super.toProperties(props);
      // All four puts need non-null values, and the ms count is stored as decimal text so
      // getProperty can return it.
      props.put("customerInfo", customerInfo.toString(true));
      props.put("techUser", techUser.toString());
      props.put("sessionDuration", sessionDuration);
      props.put("sessionDurationMS", Long.toString(sessionDurationMS));
   }

   public void appendVariables(ArrayList<LogEvent.LogEventVariable> vars) {
      super.appendVariables(vars);
      // The formatted text goes in as a String and the ms count as a boxed Long; the customer and
      // technician are not added as variables.
      vars.add(new LogEvent.LogEventVariable("sessionDuration", null, sessionDuration));
      vars.add(new LogEvent.LogEventVariable("sessionDurationMS", null, Long.valueOf(sessionDurationMS)));
   }
}
