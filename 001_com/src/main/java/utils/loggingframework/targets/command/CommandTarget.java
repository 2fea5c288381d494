/*
 * Starts an external process for each logged event. Its argument list comes from the stored
 * tokens, with every ${var} placeholder replaced by the event's value. The tokens persist to XML
 * as a commandToRun element with one arrayelement child per token. They persist to a Message as a
 * string array after the base version and ID. logEvent hands the process streams to ProcessPrinter
 * and returns at once.
 */
package utils.loggingframework.targets.command;

import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Element;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.TargetUI;
import utils.loggingframework.targets.VariableUtil;
import utils.message.Message;
import utils.progtools.ProcessPrinter;
import utils.xml.XML14Util;

/**
 * Runs an internal command, passing its stdout and stderr to the stdout of this
 * system, however, it does NOT wait for the process to complete and simply returns.
 * 
 * Takes care of substituting any variables with actual values for every execution. 
 * 
 *
 */
public class CommandTarget extends AbstractTarget {

	/**
	 * Command to run.
	 */
	public String[] commandToRun;
	
	public static final String ID = "CommandTarget";


	@Override
	public String getName() {
		return bundle.getString("TARGET_COMMAND_NAME");
	}
	@Override
	public String getDescription() {
		return bundle.getString("TARGET_COMMAND_DESCRIPTION");
	}
	@Override
	public String getTargetSummary() {
		StringBuffer result = new StringBuffer();
		
		result.append(getName()).append(" [");
		// The tokens are joined with single spaces inside brackets, so ["ls","-l"] shows as "name
		// [ls -l]". commandToRun must already be set here, since it is read without a null check.
		for (int i=0;i<commandToRun.length; i++) {
			if (i>0) {
				result.append(" ");
			}
			result.append(commandToRun[i]);
		}
		result.append("]");
		return result.toString();
	}
	@Override
	public void logEvent(LogEvent event) throws Exception {
		String[] substitutedCommandToRun = new String[commandToRun.length];
		for (int i = 0; i <commandToRun.length; i++) {
			// Substitution runs per token after splitting, so a value holding spaces stays one
			// argument. The true flag strips \n and \r from each value.
			substitutedCommandToRun[i]=VariableUtil.getSubstitutedText(commandToRun[i], event, true);
		}
		
		System.out.println("[LoggingFramework] Executing command '"+Arrays.toString(substitutedCommandToRun)+"'");
		
		// The String[] form of exec passes the tokens as separate arguments, with no shell
		// parsing.
		Process exec = Runtime.getRuntime().exec(substitutedCommandToRun);
		new ProcessPrinter(exec, System.out, System.out);
	}

	@Override
	public boolean isAvailableTarget() {
		return true;
	}
	@Override
	public TargetUI getTargetUI() {
		return new CommandTargetUI();
	}
	@Override
	public String getID() {
		return ID;
	}
	
	@Override
	protected void saveToXML(StringBuffer buffer, int indent) {
		buffer.append(XML14Util.getIndent(indent)).append("<").append(getID()).append(">\n");

		buffer.append(XML14Util.getIndent(indent+1)).append("<commandToRun>\n");
		// A null command writes an empty commandToRun element, which loadFromXML reads back as an
		// empty array.
		if (commandToRun!=null) {
			for (String s: commandToRun) {
				XML14Util.appendTextNode(buffer, indent+2, "arrayelement", s);
			}
		}
		buffer.append(XML14Util.getIndent(indent+1)).append("</commandToRun>\n");
		
		buffer.append(XML14Util.getIndent(indent)).append("</").append(getID()).append(">\n");
	}
	
	@Override
	protected void loadFromXML(Element root) {
		Element commandParent = XML14Util.getChild(root, "commandToRun");
		if (commandParent!=null) {
			ArrayList<Element> children = XML14Util.getChildren(commandParent, "arrayelement");
			ArrayList<String> command = new ArrayList<String>();
			for (Element e: children) {
				command.add(XML14Util.getTextContent(e));
			}
			commandToRun=command.toArray(new String[0]);
		} else {
			// Without a commandToRun child the field is left as it was, null on a fresh instance.
			return;
		}
	}
	
	@Override
	public void toMessage(Message m) {
		super.toMessage(m);
		// This must mirror fromMessage. The base writes version and ID, and loadFromMessage
		// consumes those before fromMessage reads this array.
		m.append(commandToRun);
	}
	
	@Override
	public void fromMessage(byte verison, Message m) {
		commandToRun = m.getNextStringArray();
	}
	
}
