/*
 * Records a customer entering the waiting queue and holds only the Customer. createEvent stores
 * it. The log text prints the customer under a heading, while XML and Properties store its
 * toString(true) form as one text value. appendVariables adds nothing of its own, so the template
 * gets only the superclass variables.
 */
package com.syrorio.shelp.proxy.logging.support;

import com.syrorio.shelp.common.Language;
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
public class CustJoinQueue extends SimpleHelpLogEvent {
     
   public final static String ID = "CustJoinQueue";
   public Customer customerInfo;

   public CustJoinQueue() {
      super();
   }

   /***************************************************************************
    * Overrides SimpleHelpLogEvent
    **************************************************************************/

   public String getID() {
      return ID;
   }

   public String getDisplayName() {
      return Language.DEFLANG.getString("EVENT_CUST_JOINS_QUEUE");
   }

   public String getDescription() {
      return "A customer has joined a technician's waiting queue.";
   }

   /**
    * Builds a multi-line entry from a header line, a tab-indented "Customer:" heading, and the
    * customer's own log text at level 2, so it sits one step deeper than the heading; customerInfo
    * must be set.
    */
   public String getLogText() {
      StringBuffer buf = new StringBuffer();
      buf.append("["+getEventID()+"] Customer entered the queue:\n");
      buf.append("\tCustomer:\n");
      buf.append(customerInfo.toLogString(2));
      return buf.toString();
   }

   public File getEmailTemplateFile() {
      return new File("templates/support/customer_login");
   }

   public static CustJoinQueue createEvent(Customer customer) {
      CustJoinQueue event = new CustJoinQueue();
      event.customerInfo = customer;
      return event;
   }
   
   public String getEventID() {
      return "CustomerJoinQueue";      
   }
   
   protected void toXML(StringBuffer buffer, int indent) {
      buffer.append(XML14Util.getIndent(indent)).append("<").append(getID()).append(">\n");
      super.addToXML(buffer, indent+1);
      if (customerInfo != null)
         XML14Util.appendTextNode(buffer, indent+1, "customerInfo", customerInfo.toString(true));
      buffer.append(XML14Util.getIndent(indent)).append("</").append(getID()).append(">\n");
   }

   protected void toProperties(Properties props) {
      super.toProperties(props);
      // customerInfo must be non-null here because toString(true) is called on it.
      props.put("customerInfo", customerInfo.toString(true));
   }

   /**
    * The customer is not exposed as a template variable.
    */
   public void appendVariables(ArrayList<LogEvent.LogEventVariable> vars) {
      super.appendVariables(vars);
   }
}
