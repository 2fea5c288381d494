/*
 * Records a customer joining a support session by pairing the Customer with the TechUser serving
 * them. createEvent stores both without checks. The log text lists each one under its own heading,
 * and XML and Properties hold both. With no appendVariables override here, the inherited version
 * is used unchanged.
 */
package com.syrorio.shelp.proxy.logging.support;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.TechUser;
import com.syrorio.shelp.proxy.logging.SimpleHelpLogEvent;
import com.syrorio.shelp.proxy.types.Customer;

import java.io.File;
import java.util.Properties;

import utils.xml.XML14Util;

/**
 * A log event generated when a customer joins a session with a technician.
 */
public class CustJoinSessionEvent extends SimpleHelpLogEvent {
    
   public final static String ID = "CustJoinSessionEvent";
   public Customer customerInfo;
   public TechUser techUser;

   public CustJoinSessionEvent() {
      super();
   }

   /***************************************************************************
    * Overrides SimpleHelpLogEvent
    **************************************************************************/

   public String getID() {
      return ID;
   }

   public String getDisplayName() {
      return Language.DEFLANG.getString("EVENT_CUST_JOINS_SESSION");
   }

   public String getDescription() {
      return "A customer entered into a support session with a technician.";
   }

   /**
    * Output has four parts: a header line, "\tCustomer:" followed by the customer's level-2 log
    * text, then "\tTechnician:" followed by the user's level-2 log text; both fields must be set.
    */
   public String getLogText() {
      StringBuffer buf = new StringBuffer();
      buf.append("["+getEventID()+"] Customer joined a remote support session:\n");
      buf.append("\tCustomer:\n");
      buf.append(customerInfo.toLogString(2));
      buf.append("\tTechnician:\n");
      buf.append(techUser.getLogString(2));
      return buf.toString();
   }

   public File getEmailTemplateFile() {
      return new File("templates/support/customer_join");
   }

   /**
    * The technician parameter is stored in techUser; neither argument is checked for null.
    */
   public static CustJoinSessionEvent createEvent(Customer customer, TechUser techRep) {
      CustJoinSessionEvent event = new CustJoinSessionEvent();
      event.customerInfo = customer;
      event.techUser = techRep;
      return event;
   }

   public String getEventID() {
      return "CustomerJoinSession";
   }

   protected void toXML(StringBuffer buffer, int indent) {
      buffer.append(XML14Util.getIndent(indent)).append("<").append(getID()).append(">\n");
      super.addToXML(buffer, indent+1);
      // The customer is written as a text node and then the technician as its own element, in that
      // order, and each is skipped when null.
      if (customerInfo != null)
         XML14Util.appendTextNode(buffer, indent+1, "customerInfo", customerInfo.toString(true));
      if (techUser != null)
         techUser.appendToXML(buffer, indent+1);
      buffer.append(XML14Util.getIndent(indent)).append("</").append(getID()).append(">\n");
   }

   protected void toProperties(Properties props) {
      super.toProperties(props);
      // Both fields must be non-null here, since toString is called on each of them.
      props.put("customerInfo", customerInfo.toString(true));
      props.put("techUser", techUser.toString());
   }
}
