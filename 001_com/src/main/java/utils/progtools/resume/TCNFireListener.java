/*
 * A listener that is called once when a ThreadCreateNotifier fires, with that notifier as its
 * argument.
 */
package utils.progtools.resume;

public interface TCNFireListener {

	public void tcnFired( ThreadCreateNotifier tcn );
	
}
