package com.syrorio.sdesktop;

import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.util.ElapsedTimeFormatter;

import java.util.Properties;

import utils.message.Message;
import utils.xml.XML14Util;

/**
 * The SessionDescription class stores information about previous sessions.
 * Either an AccessSessionDescription or a SupportSessionDescription
 * is used depending on the type of session.  These classes create and parse messages as well. 
 */
public abstract class SessionDescription {
    /**
     * The unique sessionID for this session.
     */
    private String sessionID; 
    
    /**
     * A plain text description of the session given by the technician.
     */
    public String technicianSummary;
    
    /**
     * The Chat transcript from the session.
     */
    public String chatTranscript;
    
    /**
     * The length of the session in milliseconds.
     */
    public long sessionDurationMS;
    
    /**
     * The formatted length of the session.
     */
    public String sessionDuration;

    /**
     * An optional custom email address for the technician to send a 
     * technician debriefing to.
     */
    public String customEmailAddress;
    
    /** 
     * True if this describes a support session with a customer.
     */
    public abstract boolean isCustomerSession();
    
    /**
     * Default constructor
     */
    protected SessionDescription() {}
    
    /**
     * Constructs a SessionDescription from a message
     */
    public SessionDescription(Message message) {
        // Fields must be read in the same order toMessage writes them. The leading type boolean is
        // not read here; fromMessage consumes it before calling this.
        sessionID = message.getNextString();
        
        technicianSummary = getString(message);
        chatTranscript = getString(message);
        
        sessionDurationMS = message.getNextLong();
        ElapsedTimeFormatter timeFormatter = new ElapsedTimeFormatter();
        // The formatted duration is not sent. It is rebuilt from the milliseconds on every decode.
        sessionDuration = timeFormatter.getCompleteFormattedTime(sessionDurationMS, false);

        customEmailAddress = getString(message);
        
    }
    
    public Message toMessage() {
        Message msg = new Message();
        msg.append(isCustomerSession());
        msg.append(sessionID);
        
        appendString(msg, technicianSummary);
        appendString(msg, chatTranscript);
        
        msg.append(sessionDurationMS);

        appendString(msg, customEmailAddress);
        return msg;
    }
    
    /**
     * Constructs a SessionDescription from a message
     */
    public static SessionDescription fromMessage(Message message) {
        SessionDescription sd;
        // True selects the support variant, matching SupportSessionDescription.isCustomerSession()
        // returning true.
        boolean isSupport = message.getNextBoolean();
        if(isSupport) {
            sd = new SupportSessionDescription(message);
        } else {
            sd = new AccessSessionDescription(message);
        }
        return sd;
    }
    
    /**
     * Appends a possibly null string to a message.
     * If the supplied String is null, "----null----" is appended.
     */
    private static void appendString(Message msg, String in) {
        if(in == null) {
            // Sentinel for null. A real string equal to "----null----" will come back as null
            // after decoding.
            msg.append("----null----");
        } else {
            msg.append(in);
        }
    }
    
    /**
     * Gets the next string in the message.
     * If a string with the value of "----null----" is found, null is returned.
     */
    private static String getString(Message msg) {
        String str = msg.getNextString();
        if(str.equals("----null----")) {
            return null;
        } else {
            return str;
        }
    }
    
    /**
     * Return the unique sessionID for this session.
     */
    public String getSessionID() {
        return sessionID;
    }
    
    /**
     * This class stores information for a support session.
     */
    public static class SupportSessionDescription extends SessionDescription {

        /**
         * Information about the Customer for the session
         */
        public Customer customer;
            
        /**
         * Constructs a SupportSessionDescription from a message 
         */
        public SupportSessionDescription(Message message) {
            super(message);
            // The customer follows the base fields as a nested message.
            customer = new Customer(message.getNextMessage());
        }
        
        /**
         * Constructs a SessionDescription for a SUP session
         */
        public SupportSessionDescription(Customer customer) {
            // The other fields stay unset (null or 0). toProperties and appendToXML skip the null
            // ones.
            this.customer = customer;
        }

        /**
         * Return a message representation of this object
         */
        public Message toMessage() {
            Message msg = super.toMessage();
            // customer must be non-null here, or this throws a NullPointerException.
            msg.append(customer.toMessage());
            return msg;
        }
        
        public boolean isCustomerSession() {
            return true;
        }

        public Customer getCustomerInfo() {
            return customer;
        }
        
        public void appendToXML(StringBuffer buf, int indent) {
            buf.append(XML14Util.getIndent(indent)).append("<SupportSessionDescription>\n");
            // Base fields are indented one level deeper, inside this element.
            super.appendToXML(buf, indent + 1);
            XML14Util.appendTextNode(buf, indent + 1, "customer", customer.toString(true));
            buf.append(XML14Util.getIndent(indent)).append("</SupportSessionDescription>\n");
        }
        
        public void toProperties(String base, Properties p) {
            super.toProperties(base, p);
            p.put(base + "_customer", customer.toString(true));
        }
        
    }
    
    /**
     * This class stores information for an AccessSession
     */
    public static class AccessSessionDescription extends SessionDescription {

        /**
         * For an Access session, about the MachineType we connected to
         */
        public Machine machineType;

        public AccessSessionDescription(Message message) {
            super(message);
            // The machine follows the base fields as a nested message, mirroring toMessage.
            machineType = new Machine(message.getNextMessage());
        }
        
        /**
         * Constructs a SessionDescription for an ACC session
         */
        public AccessSessionDescription(Machine machine) {
            machineType = machine;
        }

        /**
         * Return a message representation of this object
         */
        public Message toMessage() {
            Message msg = super.toMessage();
            msg.append(machineType.toMessage());
            return msg;
        }

        public String getRemoteMachineName() {
            // Requires machineType to be non-null.
            return machineType.getMachineName().toString();
        }
        
        public boolean isCustomerSession() {
            return false;
        }
        
        public void appendToXML(StringBuffer buf, int indent) {
            buf.append(XML14Util.getIndent(indent)).append("<AccessSessionDescription>\n");
            super.appendToXML(buf, indent + 1);
            XML14Util.appendTextNode(buf, indent + 1, "machineType", getRemoteMachineName());
            buf.append(XML14Util.getIndent(indent)).append("</AccessSessionDescription>\n");
        }
        
        public void toProperties(String base, Properties p) {
            super.toProperties(base, p);
            p.put(base + "_machineType", getRemoteMachineName());
        }
        
    }

    /**
     * Set the unique session ID. 
     */
    public void setSessionID(String id) {
        sessionID = id;
    }

    /**
     * Keys are base plus a suffix, e.g. base "s1" gives "s1_sessionID". Text fields are trimmed
     * and omitted when null or blank. sessionDurationMS is always written, even when it is 0.
     */
    public void toProperties(String base, Properties p) {
        if(sessionDuration != null) {
            p.put(base + "_sessionDuration", sessionDuration);
        }
        
        p.put(base + "_sessionDurationMS", Long.toString(sessionDurationMS));
        
        if(technicianSummary != null && technicianSummary.trim().length() > 0) {
            p.put(base + "_technicianSummary", technicianSummary.trim());
        }
        if(chatTranscript != null && chatTranscript.trim().length() > 0) {
            p.put(base + "_chatTranscript", chatTranscript.trim());
        }
        if(customEmailAddress != null && customEmailAddress.trim().length() > 0) {
            p.put(base + "_customEmailAddress", customEmailAddress.trim());
        }
        if(sessionID != null) {
            p.put(base + "_sessionID", sessionID);
        }
    }
    
    /**
     * Applies the same omission and trimming rules as toProperties.
     */
    public void appendToXML(StringBuffer buf, int indent) {
        if(sessionDuration != null) {
            XML14Util.appendTextNode(buf, indent, "sessionDuration", sessionDuration);
        }
        
        XML14Util.appendTextNode(buf, indent, "sessionDurationMS", Long.toString(sessionDurationMS));
        
        if(technicianSummary != null && technicianSummary.trim().length() > 0) {
            XML14Util.appendTextNode(buf, indent, "technicianSummary", technicianSummary.trim());
        }
        if(chatTranscript != null && chatTranscript.trim().length() > 0) {
            XML14Util.appendTextNode(buf, indent, "chatTranscript", chatTranscript.trim());
        }
        if(customEmailAddress != null && customEmailAddress.trim().length() > 0) {
            XML14Util.appendTextNode(buf, indent, "customEmailAddress", customEmailAddress.trim());
        }
        if(sessionID != null) {
            XML14Util.appendTextNode(buf, indent, "sessionID", sessionID);
        }
    }
}
