package utils.loggingframework.targets;

import java.util.ResourceBundle;

import javax.swing.JComponent;

import utils.loggingframework.events.LogEvent;
import utils.swing.SwingStyleInterface;

/**
 * Root class for all UIs used to configure the given targets.
 * 
 *
 */
public interface TargetUI {

	/**
	 * Populates the given target using this TargetUI.
	 * 
	 * 
	 * @param target
	 */
	public void populateTarget(AbstractTarget target);

	/**
	 * Returns the root component of this TargetUI. It is guaranteed
	 * to be added to the UI which is shown to users.
	 * 
	 * @return
	 */
	public JComponent getRootComponent();

	/**
	 * Configures the resources for this TargetUI.
	 * 
	 * @param bundle
	 * @param style
	 */
	public void setResources(ResourceBundle bundle, SwingStyleInterface style);
	
	/**
	 * Enables or disables all components in this target.
	 * 
	 * @param enabled
	 */
	public void setEnabled(boolean enabled);

	/**
	 * Adds a TargetUIListener to this TargetUI. The listener should be notified whenever the
	 * TargetUI has complete or incomplete data.
	 * 
	 * @param listener
	 */
	public void addTargetUIListener(TargetUIListener listener);

	/**
	 * Checks whether there is enough data for this target and notifies the listeners
	 * of the complete or incomplete state.
	 */
	public void notifyIfComplete();
	
	/**
	 * Sets the LogEvents to use for this target UI.
	 * 
	 * @param events
	 */
	public void setEventsToTarget(LogEvent[] events);

	
	/**
	 * Initializes this target's UI from the given target.
	 * 
	 * @param target
	 */
	public void initWithTarget(AbstractTarget target);
}
