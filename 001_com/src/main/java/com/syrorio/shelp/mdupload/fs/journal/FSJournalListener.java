package com.syrorio.shelp.mdupload.fs.journal;

/** Told when a journal pass has added events. */
public interface FSJournalListener {

	public void newEventsReady();
}
