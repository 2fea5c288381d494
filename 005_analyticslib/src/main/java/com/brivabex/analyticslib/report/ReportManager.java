package com.brivabex.analyticslib.report;

import android.content.Context;

import com.brivabex.analyticslib.model.ApiRequest;
import com.brivabex.analyticslib.model.UserProfile;

/**
 * 内容摘要：初始化与用户信息上报
 */
public class ReportManager {

	/** Tells the server that the app started (judgeappstate), with the common parameters. */
	public static void init(Context context) {
		final Context app = context.getApplicationContext();
		Reporter.submit(() -> {
			ApiRequest request = new ApiRequest();
			request.judgeAppState(app);
			Reporter.send(request, null);
		});
	}

	/** Sends the user profile under "data" (reportuserdata). */
	public static void reportUserInfo(Context context, final UserProfile profile) {
		final Context app = context.getApplicationContext();
		Reporter.submit(() -> {
			ApiRequest request = new ApiRequest();
			request.reportUserData(app);
			Reporter.send(request, profile.toJson());
		});
	}
}
