/*
 * Builds the common parameters sent with every report request. Each public method picks a service
 * path and action name, then fillParams gathers app, device and network details, a random nonce
 * and a millisecond timestamp, and signs them. toJson must follow one of those methods, because
 * until then every field but deviceType is null. The app key and channel id come from
 * AnalyticsConfig, or on first use from the manifest meta-data entries ANALYTICS_APPKEY and
 * ANALYTICS_CHANNEL, which are then cached in AnalyticsConfig.
 */
package com.brivabex.analyticslib.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.brivabex.analyticslib.config.AnalyticsConfig;
import com.brivabex.analyticslib.util.DeviceUtil;
import com.brivabex.analyticslib.util.SignUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 内容摘要：接口请求公共参数
 */
public class ApiRequest {

	private String appKey;
	private String appVersion;
    private String channelId;
    private String deviceType = "android";//设备类型，常量值：android
    private String deviceModel;//phone 手机   pad 平板
    private String deviceResolution;//设备分辨率
    private String netType;//网络类型
    private String operator;//运营商
    private String bundleId; //应用包名
    private String sys;//机型
    private String sysVersion;//操作系统版本
    private String deviceIdentifier;//设备唯一标识
    private String nonceStr;//随机字符串
    private String timestamp;//时间戳
    private String service;//服务名
    private String action;//接口
    private String sign;

	public void reportNormalOperation(Context context){
		fillParams(context, "/http/app","reportnormaloperation.action");
	}
	
	public void reportPageView(Context context){
		fillParams(context, "/http/app","reportpageview.action");
	}
	
	public void reportCountEvent(Context context){
		fillParams(context, "/http/app","reportcountevent.action");
	}
	
	public void reportCalculateEvent(Context context){
		fillParams(context, "/http/app","reportcalculateevent.action");
	}
	
	public void judgeAppState(Context context){
		fillParams(context, "/http/app","judgeappstate.action");
	}
	
	public void reportUserData(Context context){
		fillParams(context, "/http/app","reportuserdata.action");
	}


	private void fillParams(Context context,String service,String action){
		if(TextUtils.isEmpty(AnalyticsConfig.getAppkey())){
			try {
				// A missing meta-data key yields null, which is cached as is, so the lookup runs
				// again on the next request.
				appKey  = context.getApplicationContext().getPackageManager().getApplicationInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA).metaData.getString("ANALYTICS_APPKEY");
				AnalyticsConfig.setAppkey(appKey);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}else{
			appKey = AnalyticsConfig.getAppkey();
		}
		this.appVersion = DeviceUtil.getAppVersion(context);
		if(TextUtils.isEmpty(AnalyticsConfig.getChannelid())){
			try {
				channelId  = context.getApplicationContext().getPackageManager().getApplicationInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA).metaData.getString("ANALYTICS_CHANNEL");
				AnalyticsConfig.setChannelid(channelId);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}else{
			channelId = AnalyticsConfig.getChannelid();
		}
		this.deviceType = "android";
		// Any device that isPad does not report as a pad is sent as "phone".
		this.deviceModel = DeviceUtil.isPad(context)?"pad":"phone";
		this.deviceResolution = DeviceUtil.getResolution(context);
		this.netType = DeviceUtil.getNetType(context);
		this.operator = DeviceUtil.getOperator(context);
		this.bundleId = context.getApplicationContext().getPackageName();
		this.sys = Build.MODEL;
		this.sysVersion =  Build.VERSION.RELEASE;
		this.deviceIdentifier = DeviceUtil.getDeviceIdentifier(context);
     
		// A new nonce and timestamp on each call make each signature differ, even for repeated
		// requests with the same action.
		this.nonceStr = SignUtil.createNonce();
		this.timestamp = System.currentTimeMillis() +"";
		
		this.service=service;
		this.action=action;
		
		//将参数进行排序
		List<String> paramList = new ArrayList<String>();
		// Only these five values are signed; the device fields are sent unsigned. Sorting by
		// natural String order lets the receiver rebuild the string from the values alone, e.g.
		// "/http/app" sorts ahead of a digit-first timestamp and of "reportpageview.action", since
		// '/' comes before digits and letters.
		paramList.add(this.nonceStr);
		paramList.add(this.timestamp);
		paramList.add(appKey);
		paramList.add(service);
		paramList.add(action);
		Collections.sort(paramList);

		//将排序好的值依次追加
		StringBuffer buffer = new StringBuffer();
		// Values are joined with no separator, so the signed string does not keep the boundaries
		// between them.
		for (String key : paramList) {
			buffer.append(key);
		}
		
		//生成签名
		this.sign = SignUtil.sign(buffer.toString());
		
	}

	/**
	 * Keys are all lower case; a null field, such as appKey when none is configured, is left out
	 * because put with null removes the key.
	 */
	public JSONObject toJson(){
		JSONObject json = new JSONObject();
		
		try {
			json.put("appkey", this.appKey);
			json.put("appversion", this.appVersion);
			json.put("channelid", this.channelId);
			json.put("devicetype", this.deviceType);
			json.put("devicemodel", this.deviceModel);
			json.put("deviceresolution", this.deviceResolution);
			json.put("nettype", this.netType);
			json.put("operator", this.operator);
			json.put("bundleid", this.bundleId);
			json.put("sys", this.sys);
			json.put("sysversion", this.sysVersion);
			json.put("deviceidentifier", this.deviceIdentifier);
			json.put("noncestr", this.nonceStr);
			json.put("timestamp", this.timestamp);
			json.put("service", this.service);
			json.put("action", this.action);
			json.put("sign", this.sign);

		} catch (JSONException e) {
			e.printStackTrace();
		}

        return json;
	}

}
