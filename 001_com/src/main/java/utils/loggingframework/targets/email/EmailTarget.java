package utils.loggingframework.targets.email;

import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Element;

import utils.email.CommonEmailer;
import utils.loggingframework.events.EventRepository;
import utils.loggingframework.events.LogEvent;
import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.TargetUI;
import utils.message.Message;
import utils.xml.XML14Util;

/**
 * Emails each event using the first matching template. Recipients may be literal addresses or
 * "${key}" placeholders that are resolved per event through its EmailAddressMap.
 */
public class EmailTarget extends AbstractTarget {

    public String[] toEmailAddresses;
    public EventEmailTemplate[] storedEmailTemplates;
    public static final String ID = "EmailTarget";


    public EmailTarget() {
    }


    @Override
    public String getName() {
        return bundle.getString("EMAIL_TARGET_NAME");
    }


    @Override
    public String getDescription() {
        return bundle.getString("EMAIL_TARGET_DESC");
    }


    @Override
    public String getTargetSummary() {
        return getName() + " " + Arrays.toString(toEmailAddresses);
    }


    /**
     * This bit of logic is here to facilitate replacing emails of ID number
     * substitutions with a real email address retrieved from an EmailAddressMap
     * (which is included in a LogEvent passed in). If there are no found
     * substititons in the email addresses passed in, then this method simply
     * returns the emails passed in untouched. The purpose of this is to enable
     * the ability to parameterize email addresses for targets so that sub-sets
     * of the email addresses can be selected at run-time. For example, a target
     * can be configured to send emails of all the email addresses to sales
     * managers, but under this system the target can be configured to send only
     * emails to the sales manager of the contact in the actual event. This is
     * done by passing in an EmailAddressMap (which is set up by the creator of
     * the LogEvent instance) to map ID numbers (keys) to real email addresses
     * such as the sales manager of an invoice in the invoicing system.
     */
    private String[] substituteKeyAddresses(EmailAddressMap possibleEmailAddressesInEvent) {
        String[] result = new String[toEmailAddresses.length];
        for (int i = 0; i < toEmailAddresses.length; i++) {
            // Only the first "${" and the first "}" count, and text outside them is dropped.
            // "${sales manager}" and "x${sales manager}y" both look up "sales manager". A key that
            // is absent from the map yields null.
            int openBracketsIndex = toEmailAddresses[i].indexOf("${");
            int closeBracketsIndex = toEmailAddresses[i].indexOf("}");
            // Entries that lack either marker are copied unchanged as literal addresses.
            if (openBracketsIndex > -1 && closeBracketsIndex > -1) {
                // parse and try to replace
                String key = toEmailAddresses[i].substring(openBracketsIndex + 2, closeBracketsIndex);
                if (key != null && key.length() > 0) {
                    // The emptiness test runs before trimming, so "${ }" looks up the empty key,
                    // while "${ sales manager }" matches "sales manager".
                    result[i] = possibleEmailAddressesInEvent.getEmailAddressForKey(key.trim());
                } else {
                    // found key, but there is no substitute?  Leave entry null.
                    result[i] = null;
                }
            } else {
                // no marker found: copy intact to return array.
                result[i] = toEmailAddresses[i];
            }
        }

        return result;
    }


    /**
     * Templates are tried in array order, and the first whose isForEvent accepts the event wins.
     */
    private EventEmailTemplate getTemplateForEvent(LogEvent event) {
        if (storedEmailTemplates == null) {
            return null;
        }
        for (int i = 0; i < storedEmailTemplates.length; i++) {
            EventEmailTemplate template = storedEmailTemplates[i];
            if (template.isForEvent(event)) {
                return template;
            }
        }

        return null;
    }


    @Override
    public void logEvent(LogEvent event) throws Exception {
        EmailAddressMap possibleEmailAddressesInEvent = event.getPossibleEmailAddressesInEvent();
        CommonEmailer emailUtil = EventRepository.INSTANCE.getEmailUtil();
        if (emailUtil != null) {
            EventEmailTemplate templateForEvent = getTemplateForEvent(event);
            if (templateForEvent != null) {
                // scan for email substitutions here
                String mime = CommonEmailer.MIME_PLAIN_TEXT;
                if (templateForEvent.isHTML()) {
                    mime = CommonEmailer.MIME_HTML;
                }
                String[] targetEmails = substituteKeyAddresses(possibleEmailAddressesInEvent);
                if (targetEmails == null) {
                    return;
                } else {
                    // Drops the null entries left by unresolved placeholders, along with blank
                    // ones. If nothing remains, the event is skipped silently and no mail is sent.
                    targetEmails = pruneEmpty(targetEmails);
                    if (targetEmails.length == 0) {
                        // list may have been formed of nulls (email tag not in event)
                        return;
                    }
                }
                emailUtil.send(targetEmails,
                        templateForEvent.getSubstitutedSubject(event),
                        templateForEvent.getSubstitutedBody(event),
                        mime,
                        null);
            } else {
                // A missing template or emailer only prints a line. The event is dropped and no
                // exception reaches the caller.
                System.out.println("[EmailTarget] Warning: there are no templates defined for this email log mapping.");
            }
        } else {
            System.out.println("[EmailTarget] Unable to set LogEvent email: no email server configured.");
        }
    }


    /**
     * This utility prunes out all null and empty emails as it's likely that
     * some will be empty due to the placement of the email selectors in an
     * event.
     */
    private String[] pruneEmpty(String[] targetEmails) {
        ArrayList newAddresses = new ArrayList();
        // find live addresses.
        for (int i = 0; i < targetEmails.length; i++) {
            String address = targetEmails[i];
            // Surviving addresses are kept untrimmed. Only the test uses the trimmed form.
            if (address != null && address.trim().length() > 0) {
                newAddresses.add(address);
            }
        }
        // trim full array.
        String[] result = new String[newAddresses.size()];
        newAddresses.toArray(result);
        return result;
    }


    @Override
    public boolean isAvailableTarget() {
        // Availability depends only on an emailer being configured, not on having addresses or
        // templates.
        if (EventRepository.INSTANCE.getEmailUtil() != null) {
            return true;
        }
        return false;
    }


    @Override
    public TargetUI getTargetUI() {
        return new EmailTargetUI();
    }


    @Override
    public String getID() {
        return ID;
    }


    @Override
    public void toMessage(Message m) {
        super.toMessage(m);
        // Field order must match fromMessage: the address array, then the template count, then one
        // nested message per template.
        m.append(toEmailAddresses);
        if (storedEmailTemplates != null) {
            m.append(storedEmailTemplates.length);
            for (EventEmailTemplate s : storedEmailTemplates) {
                m.append(s.toMessage());
            }
        } else {
            // Null templates are written as a count of 0, so reading them back gives an empty
            // array, not null.
            m.append(0);
        }
    }


    @Override
    public void fromMessage(byte verison, Message m) {
        toEmailAddresses = m.getNextStringArray();

        int templateCount = m.getNextInt();

        storedEmailTemplates = new EventEmailTemplate[templateCount];

        for (int i = 0; i < templateCount; i++) {
            // Each template comes from its own nested message, mirroring s.toMessage() in
            // toMessage.
            storedEmailTemplates[i] = EventEmailTemplate.fromMessage(m.getNextMessage());
        }
    }


    @Override
    protected void saveToXML(StringBuffer buffer, int indent) {
        // Layout: <EmailTarget>, then <toEmailAddresses> and <storedEmailTemplates>, each holding
        // one <arrayelement> per entry. loadFromXML reads the same names.
        buffer.append(XML14Util.getIndent(indent)).append("<").append(getID()).append(">\n");

        buffer.append(XML14Util.getIndent(indent + 1)).append("<toEmailAddresses>\n");
        if (toEmailAddresses != null) {
            for (String s : toEmailAddresses) {
                XML14Util.appendTextNode(buffer, indent + 2, "arrayelement", s);
            }
        }
        buffer.append(XML14Util.getIndent(indent + 1)).append("</toEmailAddresses>\n");

        buffer.append(XML14Util.getIndent(indent + 1)).append("<storedEmailTemplates>\n");
        if (storedEmailTemplates != null) {
            for (EventEmailTemplate s : storedEmailTemplates) {
                buffer.append(XML14Util.getIndent(indent + 2)).append("<arrayelement>\n");
                s.toXML(buffer, indent + 3);
                buffer.append(XML14Util.getIndent(indent + 2)).append("</arrayelement>\n");
            }
        }
        buffer.append(XML14Util.getIndent(indent + 1)).append("</storedEmailTemplates>\n");

        buffer.append(XML14Util.getIndent(indent)).append("</").append(getID()).append(">\n");
    }


    @Override
    protected void loadFromXML(Element root) {
        Element toEmailAddressesParent = XML14Util.getChild(root, "toEmailAddresses");
        // A missing parent element leaves the current field untouched. A present but empty one
        // yields an empty array.
        if (toEmailAddressesParent != null) {
            ArrayList<Element> children = XML14Util.getChildren(toEmailAddressesParent, "arrayelement");
            ArrayList<String> addresses = new ArrayList<String>();
            for (Element e : children) {
                addresses.add(XML14Util.getTextContent(e));
            }
            toEmailAddresses = addresses.toArray(new String[0]);
        }
        Element templatesParent = XML14Util.getChild(root, "storedEmailTemplates");
        if (templatesParent != null) {
            ArrayList<Element> children = XML14Util.getChildren(templatesParent, "arrayelement");
            ArrayList<EventEmailTemplate> templates = new ArrayList<EventEmailTemplate>();
            for (Element e : children) {
                // Each arrayelement holds one template, exactly as written by toXML in saveToXML.
                EventEmailTemplate template = new EventEmailTemplate();
                template.loadFromXML(e);
                templates.add(template);
            }
            storedEmailTemplates = templates.toArray(new EventEmailTemplate[0]);
        }
    }

}
