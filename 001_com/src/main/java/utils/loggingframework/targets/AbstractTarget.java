package utils.loggingframework.targets;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import org.w3c.dom.Element;

import utils.loggingframework.LoggingVersion;
import utils.loggingframework.events.LogEvent;
import utils.message.Message;

/**
 * Root class for all targets.
 * 
 *
 */
public abstract class AbstractTarget extends LoggingVersion{

	private static final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss: ");

	/**
	 * The ResourceBundle to use for translation.
	 */
	protected ResourceBundle bundle;

	/**
	 * @return The unique ID of this target. Should never change. 
	 */
	public abstract String getID();

	/**
	 * @return The name of this target. Should be translated and meaningful.
	 */
	public abstract String getName();

	/**
	 * @return The description of this target.
	 */
	public abstract String getDescription();

	/**
	 * @return A short (1-2 line) summary of this target.
	 */
	public abstract String getTargetSummary();

	/**
	 * Logs the given event. This method should block at least until the event does not need
	 * to be in memory anymore.
	 * 
	 * @param event
	 * @throws Exception
	 */
	public abstract void logEvent(LogEvent event) throws Exception;

	/**
	 * 
	 * @return true if this target is usable on this system. False, if some external resource needs to be installed in order to use for example.
	 */
	public abstract boolean isAvailableTarget();
	
	/**
	 * @return A new TargetUI instance (visual) or null if this target cannot be configured in GUI.
	 */
	public abstract TargetUI getTargetUI();

	
	/**
	 * Internally used for translation.
	 * @param bundle
	 */
	public void setBundle(ResourceBundle bundle) {
		this.bundle = bundle;
	}
	
	/**
	 * Overrides equals(). Checks whether the targets have the same ID. For example, this can be used to check if two targets
	 * in a list are the same, but they should have equal configurations. 
	 * 
	 * @param o
	 * @return
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof AbstractTarget) {
			AbstractTarget at = (AbstractTarget) o;
			if (at.getID().equals(getID())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return getName();
	}

	/**
	 * Utility.
	 * 
	 * @return The current date in string form.
	 */
	public String getTimeStamp() {
		synchronized (sdf) {
			return sdf.format(new Date(System.currentTimeMillis()));
		}
	}

	public String saveToXML(int indent) {
		StringBuffer buffer = new StringBuffer();

		saveToXML(buffer, indent);
		
		return buffer.toString();
	}

	/**
	 * Converts this to a {@link Message}.
	 * @param m
	 */
	public void toMessage(Message m) {
		m.append(version);
		m.append(getID());
	}
	
	/**
	 * Loads a Target from the given message.
	 * 
	 * @param m
	 * @return
	 */
	public static AbstractTarget loadFromMessage(Message m, ResourceBundle bundle) {
		if (m.length() == 0) {
			return null;
		}
		byte version = m.getNextByte();
		String id = m.getNextString();
		Class<? extends AbstractTarget> targetClass = TargetRepository.INSTANCE.getTargetClass(id);
		try {
			AbstractTarget target = targetClass.newInstance();
			target.setBundle(bundle);
			target.fromMessage(version, m);
			return target;
		} catch(Throwable t) {
			t.printStackTrace();
			return null;
		}
	} 

	/**
	 * Sets all members of this class with members contained in the given message.
	 * 
	 * @param m
	 */
	protected abstract void fromMessage(byte version, Message m);

	/**
	 * Serializes this target to the given buffer, using the given identation.
	 * 
	 * @param buffer
	 * @param indent
	 */
	protected abstract void saveToXML(StringBuffer buffer, int indent);

	/**
	 * Deserializes from the given XML element.
	 * 
	 * @param root
	 */
	protected abstract void loadFromXML(Element root);

	/**
	 * Returns the given AbstractTarget loaded from the XML tag.
	 * 
	 * @param root
	 * @param bundle
	 * @return
	 * @throws Exception
	 */
	public static AbstractTarget fromXML(Element root, ResourceBundle bundle) throws Exception {
		String id = root.getTagName();

		Class<? extends AbstractTarget> targetClass = TargetRepository.INSTANCE.getTargetClass(id);
		AbstractTarget target = targetClass.newInstance();
		target.setBundle(bundle);
		target.loadFromXML(root);
		return target;
	}
	


}
