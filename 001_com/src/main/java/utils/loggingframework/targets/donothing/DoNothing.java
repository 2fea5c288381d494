/*
 * A logging target that discards every event it receives and needs no settings, so it always
 * reports itself as available. Its name and description come from the inherited resource bundle,
 * and its summary is just that name. Its editor is a new DoNothingUI. Saving writes one empty
 * element named after the ID, and the loading and message-reading overrides read nothing back.
 */
package utils.loggingframework.targets.donothing;

import org.w3c.dom.Element;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.TargetUI;
import utils.message.Message;
import utils.xml.XML14Util;

public class DoNothing extends AbstractTarget {


    /**
     * Also used as the element name written by saveToXML.
     */
    public static final String ID = "DoNothing";


    public DoNothing() {
    }


    @Override
    public String getID() {
        return ID;
    }


    @Override
    public String getName() {
        return bundle.getString("DO_NOTHING_TARGET_NAME");
    }


    @Override
    public String getDescription() {
        return bundle.getString("DO_NOTHING_TARGET_DESCRIPTION");
    }


    @Override
    public String getTargetSummary() {
        return getName();
    }


    @Override
    public void logEvent(LogEvent event) throws Exception {
        // does nothing by design.
    }


    @Override
    public boolean isAvailableTarget() {
        // Always available, since it needs no configuration.
        return true;
    }


    @Override
    public TargetUI getTargetUI() {
        return new DoNothingUI();
    }


    @Override
    protected void fromMessage(byte version, Message m) {
    }


    @Override
    protected void saveToXML(StringBuffer buffer, int indent) {
        // There is no state to write, so the output is the indent followed by <DoNothing/> and a
        // newline, with no child elements.
        buffer.append(XML14Util.getIndent(indent)).append("<").append(getID()).append("/>\n");
    }


    @Override
    protected void loadFromXML(Element root) {
    }

}
