package com.brivabex.analyticslib;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.brivabex.analyticslib.util.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Calls made before init and before any start. The library keeps its state in statics, so this
 * class runs in a JVM of its own (surefire reuseForks=false).
 */
@RunWith(RobolectricTestRunner.class)
public class ColdStartTest {

	@Test
	public void endsWithoutStartSaveNothingAndEventsBeforeInitAreReportedLater() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ReportServer server = new ReportServer();
		Analyticslib.setSessionContinueMillis(3001);
		Analyticslib.onPause(app);
		Analyticslib.onPageEnd(app, "list");
		Analyticslib.onEvent(app, "early");
		assertEquals(0, RecordStore.loadRecords(app, RecordStore.ACTIVITY).size());
		assertEquals(0, RecordStore.loadRecords(app, RecordStore.PAGE).size());
		assertEquals(1, RecordStore.loadRecords(app, RecordStore.EVENT).size());

		Analyticslib.init(app);
		server.next("judgeappstate.action");
		Thread.sleep(3200); // the next resume starts a new session
		Analyticslib.onResume(app);
		Analyticslib.onPageStart(app, "home");
		assertEquals("early", server.next("reportcalculateevent.action").getJSONArray("data").getJSONObject(0).getString("eventid"));
		server.stop();
	}
}
