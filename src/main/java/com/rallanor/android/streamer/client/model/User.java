/*
 * Holds a user search result keyed by name, with an optional icon and last-post time; the JSON
 * constructor and toJSONObject share the keys icon, name and lastPost, handling the optional two
 * only when present.
 */
package com.rallanor.android.streamer.client.model;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends SearchItem {
	
	private String icon;
	private String name;
	private Date lastPost;


	public User(String name) {
		this.name = name;
	}

	
	/**
	 * Only name is required; a missing icon or lastPost leaves that field null.
	 */
	public User(JSONObject json) throws Exception {
		if (json.has("icon")) {
			icon = json.getString("icon");
		}
		this.name = json.getString("name");
		if (json.has("lastPost")) {
			// Read as a long, as toJSONObject writes it.
			this.lastPost = new Date(json.getLong("lastPost"));
		}
	}


	@Override
	public String getId() {
		return name;
	}


	public String getIcon() {
		return icon;
	}


	public String getName() {
		return name;
	}

	public Date getLastPost() {
		return lastPost;
	}


	@Override
	public JSONObject toJSONObject() {
		JSONObject res = new JSONObject();
		try {
			if (getIcon() != null) {
				res.put("icon", getIcon());	
			}
			res.put("name", getName());
			if (getLastPost() != null) {
				res.put("lastPost", getLastPost().getTime());
			}
		} catch (JSONException e) {
		}
		return res;
	}

}
