package com.syrorio.shelp.mdupload.fs.journal;

import java.util.Comparator;

/** Orders file system events by the time they happened, then by their event number. */
public class FSEventComparator implements Comparator<FSEvent> {

	public int compare(FSEvent a, FSEvent b) {
		if (a.clock != b.clock)
			return a.clock < b.clock ? -1 : 1;
		return a.eventNum < b.eventNum ? -1 : (a.eventNum == b.eventNum ? 0 : 1);
	}
}
