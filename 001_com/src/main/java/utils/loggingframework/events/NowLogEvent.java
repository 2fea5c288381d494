package utils.loggingframework.events;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import utils.xml.XML14Util;

/**
 * An event that happened when it was created: it carries that time as the "time" variable, XML
 * node and property.
 */
public abstract class NowLogEvent extends LogEvent {

	protected final long eventTime = System.currentTimeMillis();

	private String getFormattedTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(this.eventTime));
	}

	@Override
	protected void addToXML(StringBuffer xml, int indent) {
		super.addToXML(xml, indent);
		XML14Util.appendTextNode(xml, indent, "time", getFormattedTime());
	}

	@Override
	protected void toProperties(Properties properties) {
		super.toProperties(properties);
		properties.put("time", getFormattedTime());
	}

	@Override
	public void appendVariables(ArrayList<LogEventVariable> variables) {
		variables.add(new LogEventVariable("time", null, getFormattedTime()));
		super.appendVariables(variables);
	}
}
