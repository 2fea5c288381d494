package utils.loggingframework.targets;

/**
 * Listener that will be notified by a {@link TargetUI} when the state of the UI
 * has changed its completeness.
 * 
 *
 */
public interface TargetUIListener {


	public void targetUIComplete();
	
	public void targetUIIncomplete();
	
	public void targetChanged();
}
