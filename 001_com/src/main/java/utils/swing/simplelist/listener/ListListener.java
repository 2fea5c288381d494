package utils.swing.simplelist.listener;

/**
 * Hears the changes of an EventList, one block of neighbouring changes per call.
 */
public interface ListListener {
	void listAltered(ListEvent event);
}
