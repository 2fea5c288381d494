/*
 * Static entry point that records activity, page and event timings for analytics. Lifecycle calls
 * build ActivityRecord and PageRecord objects, stamp them with the current session id and start
 * time, and hand them to RecordStore on pause or page end. Event calls build EventRecord objects
 * and save them at once. Before each new record, uploadEventData compares the event and count
 * session ids with the activity or page session id and calls Reporter when they differ. All state
 * lives in static fields, so the class expects calls in lifecycle order, with onResume before
 * onPause and onPageStart before onPageEnd.
 */
package com.brivabex.analyticslib;

import android.content.Context;
import android.text.TextUtils;

import com.brivabex.analyticslib.model.ActivityRecord;
import com.brivabex.analyticslib.model.EventRecord;
import com.brivabex.analyticslib.model.PageRecord;
import com.brivabex.analyticslib.model.UserProfile;
import com.brivabex.analyticslib.report.ReportManager;
import com.brivabex.analyticslib.report.Reporter;
import com.brivabex.analyticslib.util.RecordStore;
import com.brivabex.analyticslib.util.SessionUtil;
import com.brivabex.analyticslib.util.TimeUtil;
import com.brivabex.analyticslib.config.AnalyticsConfig;

import java.util.Map;

/**
 * 内容摘要：程序入口
 */
public class Analyticslib {

	/**
	 * Last session id seen for each kind of record; a mismatch with SessionUtil.getSessionId()
	 * marks a new session and triggers the matching Reporter call. They start as null and
	 * String.equals(null) is false, so the first onResume or onPageStart always counts as a new
	 * session.
	 */
	private static String nowActivitySeddionid = null;
	private static String nowPageSeddionid = null;
	private static String nowEventSeddionid = null;
	private static String nowCountSeddionid = null;

	/**
	 * Records still open: created on resume or page start, completed and saved on pause or page
	 * end, then set back to null. Only one activity and one page can be open at once, and starting
	 * again replaces an unsaved one.
	 */
	private static ActivityRecord activityInfo;
	private static PageRecord pageInfo;
	private static EventRecord eventInfo;
	private static EventRecord eventCountInfo;

	/**
	 * 初始化框架组件
	 * 
	 * @param context
	 */
	public static void init(Context context) {
		ReportManager.init(context);
	}
	
	/**
	 * bi分析用户信息
	 */
	@SuppressWarnings("rawtypes")
	public static void doInfo(Context context,String type,Map attributes){
		// User info is not stored through RecordStore but passed straight to
		// ReportManager.reportUserInfo, and the attributes map is kept by reference.
		UserProfile userinfo = new UserProfile();
		userinfo.setType(type);
		userinfo.setAttributes(attributes);
		ReportManager.reportUserInfo(context, userinfo);
	}

	/**
	 * 页面进入
	 * 
	 * @param context
	 */
	public static void onResume(Context context) {
		// Runs before nowActivitySeddionid is updated below, so the event and count ids are
		// compared with the previous activity session, not the one this call may start.
		uploadEventData(context);
		activityInfo = new ActivityRecord();
		activityInfo.setSessionId(SessionUtil.getSessionId());
		activityInfo.setStartTime(TimeUtil.formatTime(System.currentTimeMillis()));

		//如果是新的session，上报数据
		if (!SessionUtil.getSessionId().equals(nowActivitySeddionid)) {
			nowActivitySeddionid = SessionUtil.getSessionId();
			Reporter.reportActivitySession(context);
		}

		//如果用户设置了自动统计页面，则当进入此页面时记录进入页面
		if (AnalyticsConfig.isAutoAnalyticsPage()) {
			onPageStart(context);
		}
	}

	/**
	 * 页面暂停
	 * 
	 * @param context
	 */
	public static void onPause(Context context) {

		if (activityInfo != null) {
			// The session is refreshed with the pause time before its id is read, so the saved
			// record carries the id in force at the end, which can differ from the one set in
			// onResume.
			SessionUtil.refreshSession(System.currentTimeMillis());
			activityInfo.setSessionId(SessionUtil.getSessionId());
			activityInfo.setEndTime(TimeUtil.formatTime(System.currentTimeMillis()));
			RecordStore.saveActivityRecord(context, activityInfo);
			// Clearing the field makes a repeated onPause, such as the one from onKillProcess,
			// save nothing more for the activity.
			activityInfo = null;
		}

		//如果用户设置了自动统计页面，则当页面暂停时记录页面的离开。
		if (AnalyticsConfig.isAutoAnalyticsPage()) {
			onPageEnd(context);
		}

	}

	/**
	 * 页面统计时使用上下文类名作为统计目标
	 * 
	 * @param context
	 */
	public static void onPageStart(Context context) {

		// The page name defaults to the simple class name of the context, e.g. "MainActivity" for
		// an activity of that class.
		String title = context.getClass().getSimpleName();
		onPageStart(context, title);
	}

	/**
	 * 页面精确到某个单独的activity/fragment/view
	 * 
	 * @param context
	 * @param pageName
	 */
	public static void onPageStart(Context context, String pageName) {
		uploadEventData(context);
		pageInfo = new PageRecord();
		pageInfo.setSessionId(SessionUtil.getSessionId());
		pageInfo.setStartTime(TimeUtil.formatTime(System.currentTimeMillis()));
		pageInfo.setPageName(pageName);

		//如果是新的session，上报数据
		if (!SessionUtil.getSessionId().equals(nowPageSeddionid)) {
			nowPageSeddionid = SessionUtil.getSessionId();
			Reporter.reportPageSession(context);
		}

	}

	/**
	 * 页面结束
	 * 
	 * @param context
	 */
	public static void onPageEnd(Context context) {
		String title = context.getClass().getSimpleName();
		onPageEnd(context, title);
	}

	/**
	 * 页面结束精确到某个单独的页面
	 * 
	 * @param context
	 * @param pageName
	 */
	public static void onPageEnd(Context context, String pageName) {

		if (pageInfo != null) {
			SessionUtil.refreshSession(System.currentTimeMillis());
			pageInfo.setSessionId(SessionUtil.getSessionId());
			pageInfo.setEndTime(TimeUtil.formatTime(System.currentTimeMillis()));
			// A null or empty name keeps the name given at page start, which onKillProcess relies
			// on by passing null; a non-empty name replaces it, and nothing checks that it matches
			// the started page.
			if (!TextUtils.isEmpty(pageName)) // 防止pageName未传
				pageInfo.setPageName(pageName);
			RecordStore.savePageRecord(context, pageInfo);
			pageInfo = null;
		}

	}

	/**
	 * 事件触发的统计
	 * 
	 * @param context
	 * @param eventId
	 */
	public static void onEvent(Context context, String eventId) {

		onEvent(context, eventId, null);
	}

	/**
	 * 事件触发的统计(带参数)
	 * 
	 * @param context
	 * @param eventId
	 * @param attributes
	 */
	@SuppressWarnings("rawtypes")
	public static void onEvent(Context context, String eventId, Map attributes) {
		uploadEventData(context);
		eventInfo = new EventRecord();
		// Takes nowEventSeddionid, which uploadEventData has just aligned with the activity or
		// page session, rather than asking SessionUtil directly.
		eventInfo.setSessionId(nowEventSeddionid);
		eventInfo.setRecordTime(TimeUtil.formatTime(System.currentTimeMillis()));
		eventInfo.setEventId(eventId);
		eventInfo.setAttributes(attributes);
		// Plain events have no matching end call and are saved one by one; a null attributes map
		// becomes an empty object in EventRecord.toJson.
		RecordStore.saveEventRecord(context, eventInfo);
	}

	/**
	 * 累加事件触发的统计
	 * 
	 * @param context
	 * @param eventId
	 * @param du
	 */
	public static void onEventValue(Context context, String eventId, int du) {
		onEventValue(context, eventId, null, du);
	}

	/**
	 * 累加事件触发的统计
	 * 
	 * @param context
	 * @param eventId
	 * @param attributes
	 * @param du
	 */
	@SuppressWarnings("rawtypes")
	public static void onEventValue(Context context, String eventId, Map attributes, int du) {

		uploadEventData(context);
		eventCountInfo = new EventRecord();
		eventCountInfo.setSessionId(nowCountSeddionid);
		eventCountInfo.setRecordTime(TimeUtil.formatTime(System.currentTimeMillis()));
		eventCountInfo.setEventId(eventId);
		// The value is stored as decimal text, e.g. du = 5 gives "5"; zero gives "0", which toJson
		// still writes because it is not empty.
		eventCountInfo.setEventValue(du + "");
		eventCountInfo.setAttributes(attributes);
		RecordStore.saveCountEventRecord(context, eventCountInfo);
	}

	/**
	 * session的连续时间窗口,毫秒
	 * 
	 * @param interval
	 */
	public static void setSessionContinueMillis(int interval) {
		// Values of 3000 or less are ignored without notice, e.g. 2000 leaves the current interval
		// unchanged while 30000 replaces it.
		if (interval > 3000) {
			AnalyticsConfig.setInterval(interval);
		}
	}
	
	/**
	 * 杀掉进程前的方法，尽量在此方法前收集所有数据
	 * 
	 * @param context
	 */
	public static void onKillProcess(Context context) {
		// With automatic page tracking on, onPause already ends the page. This second call passes
		// null and saves nothing once the page record has already been saved.
		onPause(context);
		onPageEnd(context, null);
	}

	/**
	 * 上报事件数据
	 */
	private static void uploadEventData(Context context) {

		// Picks the session that events follow: the activity one if set, else the page one, else a
		// fresh SessionUtil id. In the first two branches each change of id calls Reporter once
		// for plain and once for counted events.
		if (!TextUtils.isEmpty(nowActivitySeddionid)) { //如果activity的session已经创建
			if (TextUtils.isEmpty(nowEventSeddionid)) { //如果是普通事件第一次进入跟随sessionid
				Reporter.reportEvents(context);
				nowEventSeddionid = nowActivitySeddionid;
			} else if (!nowEventSeddionid.equals(nowActivitySeddionid)) { //如果普通事件sessionid变了
				nowEventSeddionid = nowActivitySeddionid;
				Reporter.reportEvents(context);
			}

			if (TextUtils.isEmpty(nowCountSeddionid)) { //如果是计数事件第一次进入跟随sessionid
				nowCountSeddionid = nowActivitySeddionid;
				Reporter.reportCountEvents(context);
			} else if (!nowCountSeddionid.equals(nowActivitySeddionid)) { //如果计数事件sessionid变了
				nowCountSeddionid = nowActivitySeddionid;
				Reporter.reportCountEvents(context);
			}
		} else if (!TextUtils.isEmpty(nowPageSeddionid)) { //activity的 session没有创建,page的session已经创建
			if (TextUtils.isEmpty(nowEventSeddionid)) { //如果是普通事件第一次进入跟随sessionid
				Reporter.reportEvents(context);
				nowEventSeddionid = nowPageSeddionid;
			} else if (!nowEventSeddionid.equals(nowPageSeddionid)) { //如果普通事件sessionid变了
				nowEventSeddionid = nowPageSeddionid;
				Reporter.reportEvents(context);
			}

			if (TextUtils.isEmpty(nowCountSeddionid)) { //如果是计数事件第一次进入跟随sessionid
				nowCountSeddionid = nowPageSeddionid;
				Reporter.reportCountEvents(context);
			} else if (!nowCountSeddionid.equals(nowPageSeddionid)) { //如果计数事件sessionid变了
				nowCountSeddionid = nowPageSeddionid;
				Reporter.reportCountEvents(context);
			}
		} else { //activity和page都没有创建
			if (TextUtils.isEmpty(nowEventSeddionid)) { //如果是普通事件第一次进入创建新的sessionid
				Reporter.reportEvents(context);
				nowEventSeddionid = SessionUtil.getSessionId();
			}
			if (TextUtils.isEmpty(nowCountSeddionid)) { //如果是计数事件第一次进入创建新的sessionid
				Reporter.reportCountEvents(context);
				nowCountSeddionid = SessionUtil.getSessionId();
			}
		}

	}

}
