/*
 * Holds one event type's email subject and body, edited as plain strings. Substitution of event
 * variables is done by VariableUtil. A template is saved either as XML, where the body is UTF-8
 * bytes stored as hex, or as a Message whose three strings are eventType, subject, body.
 */
package utils.loggingframework.targets.email;

import java.io.UnsupportedEncodingException;
import java.util.Random;

import org.w3c.dom.Element;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.targets.VariableUtil;
import utils.message.Message;
import utils.string.HexData;
import utils.xml.XML14Util;

public class EventEmailTemplate {

    public String eventType;
    public String subject; 
    public String body; 

    
    public String toString() {
        return "[EventEmailTemplate] for "+this.eventType;
    }
    
    /**
     * Fills all three fields with random long values as decimal text, with the body spread over
     * three lines.
     */
    public static EventEmailTemplate createTestTemplate() {
        Random r = new Random();
        
        EventEmailTemplate t = new EventEmailTemplate();
        t.eventType = Long.toString(r.nextLong());
        t.subject = Long.toString(r.nextLong());
        t.body = r.nextLong()+"\n"+r.nextLong()+"\n"+r.nextLong();
        
        return t;
    }
    
     /**
      * Copies the three field references into a new instance without calling Object.clone; Strings
      * cannot change, so the copy is fully separate.
      */
     public Object clone() {
        EventEmailTemplate t = new EventEmailTemplate();
        t.eventType = this.eventType;
        t.subject = this.subject;
        t.body = this.body;
        
        return t;
    }
    
    /**
     * Matches by event type string; a template with a null type never matches.
     */
    public boolean isForEvent(LogEvent event) {
        if (eventType != null && eventType.equals(event.getEventType()))
            return true;
        return false;
    }

    public String getEventType() {
        return eventType;
    }
    
    

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getSubject() {
        return subject;
    }

    public void setContent(String subject, String body) {
        this.subject = subject;
        this.body = body;

    }
    
    public String getBody() {
        return body;
    }

    public EventEmailTemplate() {}
    
    /**
     * Detects HTML by a case-insensitive "<HTML" at the start of a body longer than six
     * characters. "<html><body>" is true, and "<html>" alone (six characters) is false.
     */
    public boolean isHTML() {
        if (body == null || body.length() <=6)
            return false;
        if (body.substring(0,5).toUpperCase().startsWith("<HTML")) {
            return true;
        }
        return false;
    }
    
    
    /**
     * Create a starting template for the specified event.
     */
    public EventEmailTemplate(LogEvent event) {
        this.eventType = event.getEventType();
    }
    
    public String getSubstitutedSubject(LogEvent event) {
        return VariableUtil.getSubstitutedText(subject, event);
    }
    
    public String getSubstitutedBody(LogEvent event) {
        return VariableUtil.getSubstitutedText(body, event);
    }
    
    
    public void toXML(StringBuffer buffer, int indent) {
        XML14Util.appendTextNode(buffer, indent, "eventType", eventType);
        XML14Util.appendTextNode(buffer, indent, "subject", subject);
        try {
            // A null body is written as an empty element with no encoded attribute, which
            // loadFromXML then reads as plain text.
            if (body == null) {
                buffer.append(XML14Util.getIndent(indent)).append("<body></body>\n");
                return;
            }
            // Hex-encoding the UTF-8 bytes keeps markup and line breaks in the body from affecting
            // the surrounding XML.
            String hexBody = HexData.byteArrayToHexString(body.getBytes("UTF8"));
            buffer.append(XML14Util.getIndent(indent)).append("<body encoded=\"hex\">").append(hexBody).append("</body>\n");
        } catch (UnsupportedEncodingException ex)  {
            ex.printStackTrace();
        }
        
    }
    
    public void loadFromXML(Element e) {
        eventType = XML14Util.getChildText(e, "eventType", null);
        subject = XML14Util.getChildText(e, "subject", null);
        
        Element bodyElement = XML14Util.getChild(e, "body");
        
        // Only a body marked encoded="hex", in any letter case, is decoded; anything else is read
        // as literal text.
        if (bodyElement.getAttribute("encoded") != null && bodyElement.getAttribute("encoded").equalsIgnoreCase("hex")) {
            String hex = XML14Util.getChildText(e, "body", null);
            try {
                body = new String(HexData.hexStringToByteArray(hex), "UTF8");
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
        } else {
            body = XML14Util.getChildText(e, "body", null);
        }
        
    }
    
    /**
     * The order eventType, subject, body must match the reads in fromMessage.
     */
    public Message toMessage() {
        
        // eventType, subject, body
        
        Message m = new Message();
        m.append(this.eventType);
        m.append(this.subject);
        m.append(this.body);
        return m;
        
    }
    
    public static EventEmailTemplate fromMessage(Message m) {
        
        EventEmailTemplate t = new EventEmailTemplate();

        

        
        t.eventType = m.getNextString();
        t.subject = m.getNextString();
        t.body = m.getNextString();
        

        return t;
        
    }
}
