/*
 * Records a customer joining the queue of one particular technician by pairing the Customer with
 * that TechUser. createEvent stores both values. The methods below render them as a two-part log
 * entry, an XML element and Properties entries, with the superclass content first each time.
 * appendVariables adds nothing beyond what the superclass gives.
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
 * A log event generated when a customer joins a technician's queue.
 */
public class CustJoinTechniciansQueue extends SimpleHelpLogEvent {
   
   public final static String ID = "CustJoinTechniciansQueue";
   public Customer customerInfo;
   public TechUser techUser;

   public CustJoinTechniciansQueue() {
      super();
   }

   /***************************************************************************
    * Overrides SimpleHelpLogEvent
    **************************************************************************/

   public String getID() {
      return ID;
   }

   public String getDisplayName() {
      return Language.DEFLANG.getString("EVENT_CUST_JOINS_TECHS_QUEUE");
   }

   public String getDescription() {
      return "A customer has joined the waiting queue for a particular technician.";
   }

   /**
    * The header is followed by the customer and then the technician, each under its own
    * tab-indented heading at log level 2, so the entry spans several lines; both fields must be
    * set.
    */
   public String getLogText() {
      StringBuffer buf = new StringBuffer();
      buf.append("["+getEventID()+"] Customer entered the technicians queue:\n");
      buf.append("\tCustomer:\n");
      buf.append(customerInfo.toLogString(2));
      buf.append("\tTechnician:\n");
      buf.append(techUser.getLogString(2));
      return buf.toString();
   }

   public File getEmailTemplateFile() {
      return new File("templates/support/customer_tech_login");
   }

   /**
    * Both references are stored unchanged and unchecked; the email template used for this event
    * differs from the one used by the general queue event.
    */
   public static CustJoinTechniciansQueue createEvent(Customer customer, TechUser techRep) {
      CustJoinTechniciansQueue event = new CustJoinTechniciansQueue();
      event.customerInfo = customer;
      event.techUser = techRep;
      return event;
   }

   public String getEventID() {
      return "CustomerJoinTechnicianQueue";
   }

   protected void toXML(StringBuffer buffer, int indent) {
      buffer.append(XML14Util.getIndent(indent)).append("<").append(getID()).append(">\n");
      super.addToXML(buffer, indent+1);
      // The customer becomes a text node holding toString(true) and the technician writes its own
      // element; each one is skipped when null, so an event with both unset still produces a
      // well-formed empty element.
      if (customerInfo != null)
         XML14Util.appendTextNode(buffer, indent+1, "customerInfo", customerInfo.toString(true));
      if (techUser != null)
         techUser.appendToXML(buffer, indent+1);
      buffer.append(XML14Util.getIndent(indent)).append("</").append(getID()).append(">\n");
   }

   protected void toProperties(Properties props) {
      super.toProperties(props);
      // Both fields must be non-null here because methods are called on them.
      props.put("customerInfo", customerInfo.toString(true));
      props.put("techUser", techUser.toString());
   }

   public void appendVariables(ArrayList<LogEvent.LogEventVariable> vars) {
      // Neither the customer nor the technician is offered as a template variable.
      super.appendVariables(vars);
   }
}
