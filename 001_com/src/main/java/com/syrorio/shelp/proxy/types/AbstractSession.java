/*
 * Holds one remote session's record (technician, timing, chat, comments, flags and the remote
 * machine it targets) and moves it between a binary Message, XML files and CSV rows. Subclasses
 * supply the root tag and their own extra fields. The static fromMessage and fromFile pick the
 * subclass by message type or by leading tag, then fill it through loadFrom or the per-element XML
 * callback. Binary loading must read fields in exactly the order toMessage writes them. The
 * machine's data travels either as a nested message or as the XML elements the session does not
 * recognise.
 */
package com.syrorio.shelp.proxy.types;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.util.ElapsedTimeFormatter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import utils.message.Message;
import utils.stream.StreamUtils;
import utils.xml.XML14Util;

public abstract class AbstractSession extends VersionType implements GenericSessionType, FastXMLInterface, TypeUtil.XMLListener {
    private String technicianDisplayName = null;
    private String technicianUsername = null;
    /**
     * Session duration in milliseconds; getIncrementedElapsedTime adds the local time passed since
     * receivedTime to it.
     */
    private long elapsed_time = 0;
    private long prev_elapsed_time = 0;
    /**
     * Epoch milliseconds, formatted as a date in the CSV export.
     */
    private long startTime = 0;
    /**
     * Local clock time when the object was built or last loaded from a message; it is not written
     * to messages or XML.
     */
    private transient long receivedTime;

    /**
     * Transient, yet toMessage still writes it and loadFrom reads it from version 3 on; it is not
     * part of the XML form.
     */
    private transient boolean hasVideoRecording = false;

    private String sessionID;
    private String postSessionChat;
    private String postSessionComments;

    /**
     * Must be non-null: toString, toCSV, the OS getters and both serializers dereference it.
     */
    private AbstractMachine remoteDevice;

    private boolean isMobile;

    public boolean isMobile() {
        return isMobile;
    }

    public void setIsMobile(boolean isMobile) {
        this.isMobile = isMobile;
    }

    public String getPostSessionChat() {
        return postSessionChat;
    }

    public boolean hasSessionRecording() {
        return hasVideoRecording;
    }

    public void setHasSessionRecording(boolean hasSessionRecording) {
        hasVideoRecording = hasSessionRecording;
    }

    public String getPostSessionComments() {
        return postSessionComments;
    }

    public abstract String getDescription();

    /**
     * Returns a String representation of the session for writing to an
     * XML file.
     *
     * @return The XML
     */
    public String toXML() {
        // indent level 0
        return toXML(0);
    }

    /**
     * Wraps the fields in the subclass root tag, indenting the tags by indents tabs and the body
     * one level deeper. For example, with indents 1 the opening tag gets one tab and each field
     * gets two.
     */
    public String toXML(int indents) {
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < indents; i++) {
            buffer.append("\t");
        }
        buffer.append("<" + getRootTag() + ">\n");
        toXML(buffer, indents + 1);
        for (int i = 0; i < indents; i++) {
            buffer.append("\t");
        }
        buffer.append("</" + getRootTag() + ">\n");

        return buffer.toString();
    }

    /**
     * Start and received times both begin at construction; loadFrom overwrites them.
     */
    public AbstractSession(final AbstractMachine remoteDevice) {
        this.remoteDevice = remoteDevice;
        startTime = System.currentTimeMillis();
        receivedTime = startTime;
    }

    private static final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
    private static final ElapsedTimeFormatter elapsedTimeFormat = new ElapsedTimeFormatter();

    /**
     * Wraps a value in double quotes after turning inner double quotes into single quotes and
     * newlines into a backslash followed by n, so each value stays one field on one line; null
     * becomes an empty quoted field. For example, the text say "hi", a newline, then ok comes out
     * as "say 'hi'\nok".
     */
    private static final String quoteForCSV(String element) {
        if (element == null) {
            return "\"\"";
        }
        return "\"" + element.replace('"', '\'').replace("\n", "\\n").replace('"', '\'') + "\"";
    }

    /**
     * Eight columns in the same order as csvHeaders: root tag, technician name, username,
     * formatted start, abbreviated duration, machine summary, comments and chat.
     */
    public String toCSV() {
        return "\"" + getRootTag().replace('"', '\'') + "\"," + quoteForCSV(technicianDisplayName) + "," + quoteForCSV(technicianUsername) + ","
                + quoteForCSV(dateFormat.format(new Date(startTime))) + "," + quoteForCSV(elapsedTimeFormat.getAbbreviatedFormattedTime(elapsed_time, false)) + ","
                + quoteForCSV(remoteDevice.toString()) + "," + quoteForCSV(postSessionComments) + "," + quoteForCSV(postSessionChat);
    }

    /**
     * Prints a header row and then one row each for a random access session and a random support
     * session, to show the CSV output.
     */
    public static void main(final String[] args) {
        final AccessSession accessSession = AccessSession.createTestSession();
        final SupportSession supportSession = SupportSession.createTestSession();

        System.out.println(accessSession.csvHeaders());
        System.out.println(accessSession.toCSV());
        System.out.println(supportSession.toCSV());

    }

    /**
     * Localized column titles, which must stay in step with the column order of toCSV.
     */
    public String csvHeaders() {
        return quoteForCSV(Language.get("TECH_SESSION_TITLE")) + "," + quoteForCSV(Language.get("TECHNICIAN")) + "," + quoteForCSV(Language.get("USERNAME")) + "," + quoteForCSV(Language.get("SG_SERVICE_START_LABEL")) + ","
                + quoteForCSV(Language.get("DURATION")) + "," + quoteForCSV(Language.get("SESSION_DETAILS")) + "," + quoteForCSV(Language.get("ADMIN_NOTIFY_SESSION_TAB")) + "," + quoteForCSV(Language.get("CHAT_TRANSCRIPT"));
    }

    /**
     * Reads fields in the order toMessage writes them. Fields added in later formats are read only
     * when the version byte allows it: the recording flag from version 3 and the mobile flag from
     * version 4, so older messages still load. A subclass reads its own trailing fields after
     * calling this.
     */
    public void loadFrom(final Message m) {
        // Restarts the local clock used by getIncrementedElapsedTime.
        receivedTime = System.currentTimeMillis();

        version = m.getNextByte();// VERSION
        sessionID = m.getNextString();
        technicianDisplayName = m.getNextString();
        technicianUsername = m.getNextString();
        elapsed_time = m.getNextLong();
        prev_elapsed_time = m.getNextLong();
        startTime = m.getNextLong();
        postSessionChat = m.getNextString();
        postSessionComments = m.getNextString();
        // The machine sits in a nested message, so it is read as one unit and parsed by the
        // machine itself.
        final Message mm = m.getNextMessage();
        remoteDevice.fromMessage(mm);
        if (version >= 3) { // has video record support
            hasVideoRecording = m.getNextBoolean();
        }
        if (version >= 4) {
            isMobile = m.getNextBoolean();
        }
    }

    public void toMessage(final Message m) {
        // Always writes version 6, so every optional field that loadFrom checks for is present.
        m.append((byte) 6);
        m.append(sessionID);
        m.append(technicianDisplayName);
        m.append(technicianUsername);
        m.append(elapsed_time);
        m.append(prev_elapsed_time);
        m.append(startTime);
        m.append(postSessionChat);
        m.append(postSessionComments);
        // remoteDevice.toMessage builds its own message, which is appended whole so loadFrom can
        // take it out with getNextMessage.
        m.append(remoteDevice.toMessage());

        m.append(hasVideoRecording);
        m.append(isMobile);
    }

    public void setPostSessionChat(final String postSessionChat) {
        this.postSessionChat = postSessionChat;
    }

    public void setPostSessionComments(final String postSessionComments) {
        this.postSessionComments = postSessionComments;
    }

    @Override
    public String toString() {
        return remoteDevice.toString() + " " + technicianDisplayName + " " + technicianUsername + " ";
    }

    /**
     * Returns null when the session is none of the three listed subclasses.
     */
    public Message toMessage() {
        if (this instanceof SupportSession) {
            return ((SupportSession) this).toMessage();
        }

        if (this instanceof AccessSession) {
            return ((AccessSession) this).toMessage();
        }

        if (this instanceof DemoSession) {
            return ((DemoSession) this).toMessage();
        }
        return null;
    }

    /**
     * Type code 0 builds a SupportSession, 1 an AccessSession (AccessSession.toMessage creates
     * Message(1)) and 2 a DemoSession. Any other code returns null without reading the message.
     */
    public static AbstractSession fromMessage(final Message m) {
        AbstractSession session;
        if (m.getType() == 0) {
            session = new SupportSession();
        } else {
            if (m.getType() == 1) {
                session = new AccessSession();
            } else {
                if (m.getType() == 2) {
                    session = new DemoSession();
                } else {
                    return null;
                }
            }
        }
        session.loadFrom(m);
        return session;
    }

    public int getOsBaseType() {
        return remoteDevice.getOsBaseType();
    }

    public int getOsVariant() {
        return remoteDevice.getOsVariant();
    }

    /**
     * @return a string describing the operating system for the machine whose
     * session this is
     */
    public String getOSSummary() {
        return remoteDevice.getOsSummary();
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(final String sessionID) {
        this.sessionID = sessionID;
    }

    public AbstractMachine getRemoteMachine() {
        return remoteDevice;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(final long startTime) {
        this.startTime = startTime;
    }

    public String getTechnicianDisplayName() {
        return technicianDisplayName;
    }

    public void setTechnicianDisplayName(final String technicianDisplayName) {
        this.technicianDisplayName = technicianDisplayName;
    }

    public String getTechnicianUsername() {
        return technicianUsername;
    }

    public void setTechnicianUsername(final String technicianUsername) {
        this.technicianUsername = technicianUsername;
    }

    public long getDuration() {
        return elapsed_time;
    }

    /**
     * Live duration: if 60000 ms was received and 5000 ms has passed since, this returns 65000.
     */
    public long getIncrementedElapsedTime() {
        return (System.currentTimeMillis() - receivedTime) + elapsed_time;
    }

    public void setDuration(final long elapsed_time) {
        this.elapsed_time = elapsed_time;
    }

    public long getPrevElapsedTime() {
        return prev_elapsed_time;
    }

    public void setPrevElapsedTime(final long elapsed_time) {
        prev_elapsed_time = elapsed_time;
    }

    /**
     * Chooses the subclass from how the file's UTF-8 text begins, so a leading XML declaration or
     * whitespace makes it return null. The stream is closed in every case.
     */
    public static AbstractSession fromFile(final File file) throws IOException {
        final BufferedInputStream bin = new BufferedInputStream(new FileInputStream(file));
        try {
            final String xml = StreamUtils.readAllAsStringUTF8(bin);
            if (xml.startsWith("<SupportSession")) {
                return SupportSession.fromXML(xml);
            }
            if (xml.startsWith("<AccessSession")) {
                return AccessSession.fromXML(xml);
            }
            if (xml.startsWith("<DemoSession")) {
                return DemoSession.fromXML(xml);
            }
        } finally {
            bin.close();
        }
        return null;
    }

    /**
     * Version is always written as 6. Chat and Comments are left out when null, and loading then
     * leaves them null again. The machine's elements follow at the same indent.
     */
    public void toXML(final StringBuffer buffer, int indents) {
        String tabs = TypeUtil.getTabString(indents);
        buffer.append(tabs).append("<Version>").append(6).append("</Version>\n");
        buffer.append(tabs).append("<ID>").append(XML14Util.escape(sessionID)).append("</ID>\n");
        buffer.append(tabs).append("<Start>").append(startTime).append("</Start>\n");
        buffer.append(tabs).append("<Duration>").append(elapsed_time).append("</Duration>\n");
        buffer.append(tabs).append("<Technician>").append(XML14Util.escape(technicianUsername)).append("</Technician>\n");
        buffer.append(tabs).append("<TechnicianName>").append(XML14Util.escape(technicianDisplayName)).append("</TechnicianName>\n");
        buffer.append(tabs).append("<Mobile>").append(Boolean.toString(isMobile)).append("</Mobile>\n");
        if (postSessionChat != null) {
            buffer.append(tabs).append("<Chat>").append(XML14Util.escape(postSessionChat)).append("</Chat>\n");
        }
        if (postSessionComments != null) {
            buffer.append(tabs).append("<Comments>").append(XML14Util.escape(postSessionComments)).append("</Comments>\n");
        }
        remoteDevice.toXML(buffer, indents);
    }

    /**
     * Called for each element by TypeUtil.fromXML. Any element name not listed here is treated as
     * machine data and parsed into remoteDevice.
     */
    public void handleXMLElement(String elementName, String content, String xmlNodeAsString) {
        // Version is not read back here
        if (elementName.equals("Version")) {
            return;
        }
        if (elementName.equals("ID")) {
            sessionID = content;
        } else if (elementName.equals("Start")) {
            // Long.parseLong throws NumberFormatException on a non-numeric value, which ends the
            // load.
            startTime = Long.parseLong(content);
        } else if (elementName.equals("Duration")) {
            elapsed_time = Long.parseLong(content);
        } else if (elementName.equals("Technician")) {
            technicianUsername = content;
        } else if (elementName.equals("TechnicianName")) {
            technicianDisplayName = content;
        } else if (elementName.equals("Chat")) {
            postSessionChat = content;
        } else if (elementName.equals("Comments")) {
            postSessionComments = content;
        } else if (elementName.equals("Mobile")) {
            isMobile = Boolean.parseBoolean(content);
        } else {
            final String xml = content;
            TypeUtil.fromXML(xml, remoteDevice, false);
        }
    }

    /**
     * Every filter must occur in the lowercased toString text (machine summary, display name,
     * username). The filters themselves are not lowercased here, and an empty array matches
     * everything.
     */
    public boolean isIncludedByFilters(final String[] filters) {
        final String str = toString();
        for (int i = 0; i < filters.length; ++i) {
            if (!str.toLowerCase().contains(filters[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Identity is the session ID alone, whatever the subclass. Two sessions with the same ID are
     * equal, as are two without one, and hashCode follows the same rule.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == null) {
            return false;
        }
        if (!(o instanceof AbstractSession)) {
            return false;
        }
        final String otherID = ((AbstractSession) o).sessionID;
        return sessionID == null ? otherID == null : sessionID.equals(otherID);
    }

    @Override
    public int hashCode() {
        return sessionID == null ? 0 : sessionID.hashCode();
    }

}
