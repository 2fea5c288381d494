package com.brivabex.analyticslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.brivabex.analyticslib.config.AnalyticsConfig;
import com.brivabex.analyticslib.util.RecordStore;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library's jobs, reported to the loopback server. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticslibTest {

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
	public void initTellsTheServerWithAppkeyAndChannelFromMetaData() throws Exception {
		Analyticslib.init(app);
		JSONObject body = server.next("judgeappstate.action");
		assertEquals("demo-key", body.getString("appkey"));
		assertEquals("store", body.getString("channelid"));
		assertEquals(app.getPackageName(), body.getString("bundleid"));
		assertEquals("android", body.getString("devicetype"));
	}

	@Test
	public void userInfoIsSent() throws Exception {
		Map<String, String> attributes = new HashMap<>();
		attributes.put("city", "Lyon");
		Analyticslib.doInfo(app, "vip", attributes);
		JSONObject data = server.next("reportuserdata.action").getJSONObject("data");
		assertEquals("vip", data.getString("__c_t__"));
		assertEquals("Lyon", data.getJSONObject("attributes").getString("city"));
	}

	@Test
	public void sessionWithTwoPagesAndTwoEventsIsReportedWhenTheNextSessionStarts() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Analyticslib.init(activity);
		server.next("judgeappstate.action");
		Analyticslib.onResume(activity);
		Analyticslib.onPageStart(activity, "list");
		Map<String, String> sku = new HashMap<>();
		sku.put("sku", "42");
		Analyticslib.onEvent(activity, "buy", sku);
		Analyticslib.onPageEnd(activity, "list");
		Analyticslib.onPageStart(activity, "cart");
		Analyticslib.onEventValue(activity, "pay", 5);
		Analyticslib.onPageEnd(activity, "cart");
		Analyticslib.onPause(activity);
		assertEquals(0, server.received.size());

		Thread.sleep(3200); // away longer than the session window
		Analyticslib.onResume(activity);
		JSONArray sessions = server.next("reportnormaloperation.action").getJSONArray("data");
		Analyticslib.onPageStart(activity, "home");
		JSONArray events = server.next("reportcalculateevent.action").getJSONArray("data");
		JSONArray countEvents = server.next("reportcountevent.action").getJSONArray("data");
		JSONArray pages = server.next("reportpageview.action").getJSONArray("data");

		assertEquals(1, sessions.length());
		String session = sessions.getJSONObject(0).getString("sessionid");
		assertEquals(1, events.length());
		assertEquals("buy", events.getJSONObject(0).getString("eventid"));
		assertEquals("42", events.getJSONObject(0).getJSONObject("attributes").getString("sku"));
		assertEquals(1, countEvents.length());
		assertEquals("pay", countEvents.getJSONObject(0).getString("eventid"));
		assertEquals("5", countEvents.getJSONObject(0).getString("eventvalue"));
		assertEquals(2, pages.length());
		assertEquals("list", pages.getJSONObject(0).getString("pagename"));
		assertEquals("cart", pages.getJSONObject(1).getString("pagename"));
		for (JSONArray records : new JSONArray[] {events, countEvents, pages}) {
			for (int i = 0; i < records.length(); i++) {
				assertEquals(session, records.getJSONObject(i).getString("sessionid"));
			}
		}
		assertTrue(sessions.getJSONObject(0).has("endtime"));
	}

	@Test
	public void closingAfterAPauseSavesTheVisitAndItsPageOnce() throws Exception {
		AnalyticsConfig.setAutoAnalyticsPage(true);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Analyticslib.onResume(activity);
		Analyticslib.onPause(activity);
		Analyticslib.onKillProcess(activity);
		assertEquals(1, RecordStore.loadRecords(activity, RecordStore.ACTIVITY).size());
		assertEquals(1, RecordStore.loadRecords(activity, RecordStore.PAGE).size());
	}
}
