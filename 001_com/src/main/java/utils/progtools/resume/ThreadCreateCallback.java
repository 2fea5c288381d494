/*
 * Receives the response when a wait resumes; a timed-out wait passes null.
 */
package utils.progtools.resume;

public interface ThreadCreateCallback
{

	public void pickUp( Object response, long startTime );
	
	public ThreadGroup getTccThreadGroup();
}
