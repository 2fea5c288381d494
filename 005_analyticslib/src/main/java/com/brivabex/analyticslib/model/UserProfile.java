/*
 * Carries user information for ReportManager.reportUserInfo: a type string and a raw attribute
 * map, written to JSON with empty strings in place of missing values.
 */
package com.brivabex.analyticslib.model;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONObject;

/**
 * 类描述：用户上报实体类
 */
public class UserProfile implements Serializable {

	private String type;
	@SuppressWarnings("unused")
	private String realName;
	@SuppressWarnings("unused")
	private String userName;
	@SuppressWarnings("rawtypes")
	private Map attributes;

	public void setType(String type) {
		this.type = type;
	}

	@SuppressWarnings("rawtypes")
	public void setAttributes(Map attributes) {
		this.attributes = attributes;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			// realName and userName have no setters here, so they are always written as empty
			// strings; the type goes under the key __c_t__.
			json.put("__c_t__", type == null ? "" : type);
			json.put("realname", this.realName==null?"":this.realName);
			json.put("username", this.userName==null?"":this.userName);
			JSONObject attributesJson = new JSONObject();
			if(attributes!=null){
				for (Object key : attributes.keySet()) {
					attributesJson.put((String) key, attributes.get(key));
				}
			}
			json.put("attributes", attributesJson);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return json;
	}
}
