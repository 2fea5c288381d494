/*
 * Records a customer leaving the waiting queue. It holds the Customer and the time spent waiting,
 * both as milliseconds and as display text. createEvent stores the customer, a trimmed copy of the
 * text and the raw count. Each render method writes both forms of the wait, so readers of the log
 * can use either the number or the formatted text.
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
 * A log event generated when a customer leaves the waiting queue.
 */
public class CustLeaveQueue extends SimpleHelpLogEvent {
     
   public final static String ID = "CustLeaveQueue";
   public Customer customerInfo;
   /**
    * The caller's formatted wait with its leading and trailing whitespace removed by createEvent.
    */
   public String timeWaiting;
   /**
    * A primitive, so it is 0 when unset, and it is always written by the render methods.
    */
   public long timeWaitingMS;

   public CustLeaveQueue() {
      super();
   }

   /***************************************************************************
    * Overrides SimpleHelpLogEvent
    **************************************************************************/

   public String getID() {
      return ID;
   }

   public String getDisplayName() {
      return Language.DEFLANG.getString("EVENT_CUST_LEAVES_QUEUE");
   }

   public String getDescription() {
      return "A customer has left the waiting queue.";
   }

   public String getLogText() {
      StringBuffer buf = new StringBuffer();
      buf.append("["+getEventID()+"] Customer left the queue:\n");
      buf.append("\tCustomer:\n");
      buf.append(customerInfo.toLogString(2));
      buf.append("\tTime Waiting:\n");
      // For example, text "2 min" with 120000 ms gives "\t\t2 min (120000ms)"; unlike the lines
      // above, this last line has no trailing newline.
      buf.append("\t\t").append(timeWaiting).append(" (").append(timeWaitingMS).append("ms)");
      return buf.toString();
   }

   public File getEmailTemplateFile() {
      return new File("templates/support/customer_logout");
   }

   public static CustLeaveQueue createEvent(Customer customer, long timeWaitingInMS, String formattedTime) {
      CustLeaveQueue event = new CustLeaveQueue();
      event.customerInfo = customer;
      // trim is called on formattedTime, so the caller must pass a non-null string.
      event.timeWaiting = formattedTime.trim();
      event.timeWaitingMS = timeWaitingInMS;
      return event;
   }

   public String getEventID() {
      return "CustomerLeaveQueue";
   }

   protected void toXML(StringBuffer buffer, int indent) {
      buffer.append(XML14Util.getIndent(indent)).append("<").append(getID()).append(">\n");
      super.addToXML(buffer, indent+1);
      // Both wait values are written every time, the ms value first, and only the customer node
      // can be skipped.
      XML14Util.appendTextNode(buffer, indent+1, "timeWaitingMS", Long.toString(timeWaitingMS));
      XML14Util.appendTextNode(buffer, indent+1, "timeWaiting", timeWaiting);
      if (customerInfo != null)
         XML14Util.appendTextNode(buffer, indent+1, "customerInfo", customerInfo.toString(true));
      buffer.append(XML14Util.getIndent(indent)).append("</").append(getID()).append(">\n");
   }

   protected void toProperties(Properties props) {
      super.toProperties(props);
      props.put("customerInfo", customerInfo.toString(true));
      // The ms count is stored as decimal text, for example 120000 becomes "120000", because
      // Properties.getProperty returns only String values.
      props.put("timeWaitingMS", Long.toString(timeWaitingMS));
      props.put("timeWaiting", timeWaiting);
   }

   public void appendVariables(ArrayList<LogEvent.LogEventVariable> vars) {
      super.appendVariables(vars);
      // Here the ms count is boxed as a Long instead of text, so the variable keeps its numeric
      // type.
      vars.add(new LogEvent.LogEventVariable("timeWaitingMS", null, Long.valueOf(timeWaitingMS)));
      vars.add(new LogEvent.LogEventVariable("timeWaiting", null, timeWaiting));
   }
}
