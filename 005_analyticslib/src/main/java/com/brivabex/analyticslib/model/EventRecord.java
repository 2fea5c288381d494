/*
 * Holds one plain or counted event, with session id, formatted time, event id, optional value and
 * raw attribute map. Analyticslib fills it and hands it to RecordStore, and toJson gives the JSON
 * form.
 */
package com.brivabex.analyticslib.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述：事件数据
 */
public class EventRecord implements Serializable {

    private String sessionId;
    private String recordTime;
    private String eventId;
    private String eventValue;
    @SuppressWarnings("rawtypes")
    private Map attributes;

    public void setSessionId(String sessionId) {
	this.sessionId = sessionId;
    }

    public void setRecordTime(String recordTime) {
	this.recordTime = recordTime;
    }

    public void setEventId(String eventId) {
	this.eventId = eventId;
    }

    public void setEventValue(String eventValue) {
	this.eventValue = eventValue;
    }

    @SuppressWarnings("rawtypes")
    public void setAttributes(Map attributes) {
	this.attributes = attributes;
    }

    public JSONObject toJson() {
	JSONObject json = new JSONObject();
	try {
	    json.put("sessionid", sessionId);
	    json.put("recordtime", recordTime);
	    json.put("eventid", eventId);
	    // Plain events from onEvent carry no eventvalue key, while counted ones always do, even
	    // with "0".
	    if(!TextUtils.isEmpty(eventValue)){
	    	json.put("eventvalue", eventValue);
	    }
	    // attributes is always present, as an empty object when the map is null; each key is cast
	    // to String, and a ClassCastException is not caught here since only JSONException is.
	    JSONObject attributesJson = new JSONObject();
	    if(attributes!=null){
	    	 for (Object key : attributes.keySet()) {
	 		    attributesJson.put((String) key, attributes.get(key));
	 		}
	    }
	    json.put("attributes", attributesJson);
	} catch (JSONException e) {
	    e.printStackTrace();
	}

	return json;
    }
}
