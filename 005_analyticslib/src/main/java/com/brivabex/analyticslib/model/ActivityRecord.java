/*
 * Holds one activity visit, with session id and formatted start and end times set by the
 * Analyticslib lifecycle calls, and converts it to JSON for storage and reporting.
 */
package com.brivabex.analyticslib.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 内容摘要：页面session实体类
 */
public class ActivityRecord implements Serializable {

    private String sessionId;
    private String startTime;
    private String endTime;

    public void setSessionId(String sessionId) {
	this.sessionId = sessionId;
    }

    public void setStartTime(String startTime) {
	this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
	this.endTime = endTime;
    }

    public JSONObject toJson() {
	JSONObject json = new JSONObject();
	try {
	    // A field still null, such as the end time before onPause, is left out, because
	    // JSONObject.put with a null value removes the key.
	    json.put("sessionid", sessionId);
	    json.put("starttime", startTime);
	    json.put("endtime", endTime);
	} catch (JSONException e) {
	    e.printStackTrace();
	}

	return json;
    }
}
