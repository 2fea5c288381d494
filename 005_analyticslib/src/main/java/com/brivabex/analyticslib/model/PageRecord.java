/*
 * Holds one page visit, with session id, formatted start and end times and page name, as filled by
 * Analyticslib between onPageStart and onPageEnd, and converts it to JSON with lower-case keys.
 */
package com.brivabex.analyticslib.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述：页面session实体类
 */
public class PageRecord implements Serializable {

    private String sessionId;
    private String startTime;
    private String endTime;
    private String pageName;

    public void setSessionId(String sessionId) {
	this.sessionId = sessionId;
    }

    public void setStartTime(String startTime) {
	this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
	this.endTime = endTime;
    }

    public void setPageName(String pageName) {
	this.pageName = pageName;
    }

    public JSONObject toJson() {
	JSONObject json = new JSONObject();
	try {
	    json.put("sessionid", sessionId);
	    json.put("starttime", startTime);
	    json.put("endtime", endTime);
	    // pagename is either the name from page start or the non-empty one passed to onPageEnd,
	    // which replaces it.
	    json.put("pagename", pageName);
	} catch (JSONException e) {
	    e.printStackTrace();
	}

	return json;
    }
}
