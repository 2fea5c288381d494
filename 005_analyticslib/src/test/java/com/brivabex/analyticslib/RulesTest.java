package com.brivabex.analyticslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.app.Application;

import com.brivabex.analyticslib.config.AnalyticsConfig;
import com.brivabex.analyticslib.model.EventRecord;
import com.brivabex.analyticslib.report.ReportManager;
import com.brivabex.analyticslib.report.Reporter;
import com.brivabex.analyticslib.util.RecordStore;
import com.brivabex.analyticslib.util.SessionUtil;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The session window, the store kept until the server accepts it, and automatic pages. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	private ReportServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new ReportServer();
		AnalyticsConfig.setAutoAnalyticsPage(false);
		Analyticslib.setSessionContinueMillis(3001);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void sessionLastsWhileGapsStayWithinTheWindow() {
		Analyticslib.setSessionContinueMillis(60000);
		Analyticslib.setSessionContinueMillis(3000); // ignored: 3000 or less
		long now = System.currentTimeMillis();
		SessionUtil.refreshSession(now);
		String first = SessionUtil.getSessionId();
		SessionUtil.refreshSession(now + 60000);
		assertEquals(first, SessionUtil.getSessionId());
		SessionUtil.refreshSession(now + 120001);
		assertNotEquals(first, SessionUtil.getSessionId());
		SessionUtil.refreshSession(System.currentTimeMillis()); // back on the real clock
	}

	@Test
	public void refusedReportKeepsItsRecordsUntilTheServerAcceptsThem() throws Exception {
		EventRecord record = new EventRecord();
		record.setEventId("buy");
		RecordStore.saveEventRecord(app, record);
		server.status = 500;
		Reporter.reportEvents(app);
		server.next("reportcalculateevent.action");
		ReportManager.init(app); // reports run in order: once this one arrives, the one before is done
		server.next("judgeappstate.action");
		assertEquals(1, RecordStore.loadRecords(app, RecordStore.EVENT).size());

		server.status = 200;
		Reporter.reportEvents(app);
		assertEquals("buy", server.next("reportcalculateevent.action").getJSONArray("data").getJSONObject(0).getString("eventid"));
		ReportManager.init(app);
		server.next("judgeappstate.action");
		assertEquals(0, RecordStore.loadRecords(app, RecordStore.EVENT).size());
	}

	@Test
	public void reportAskedTwiceBeforeTheFirstIsSentSendsEachRecordOnce() throws Exception {
		EventRecord record = new EventRecord();
		record.setEventId("buy");
		RecordStore.saveEventRecord(app, record);
		Reporter.reportEvents(app);
		Reporter.reportEvents(app);
		assertEquals(1, server.next("reportcalculateevent.action").getJSONArray("data").length());
		ReportManager.init(app);
		server.next("judgeappstate.action"); // no second report of the same record came before it
	}

	@Test
	public void autoPageRecordsTheActivityAsAPage() throws Exception {
		AnalyticsConfig.setAutoAnalyticsPage(true);
		Activity activity = Robolectric.buildActivity(CartActivity.class).setup().get();
		Analyticslib.onResume(activity);
		Analyticslib.onPause(activity);
		List<String> pages = RecordStore.loadRecords(app, RecordStore.PAGE);
		assertEquals(1, pages.size());
		assertEquals("CartActivity", new JSONObject(pages.get(0)).getString("pagename"));
	}

	public static class CartActivity extends Activity {
	}
}
