/*
 * Base type for search results, each giving a string id and a JSON form.
 */
package com.rallanor.android.streamer.client.model;

import org.json.JSONObject;

public abstract class SearchItem {

	public abstract String getId();
	public abstract JSONObject toJSONObject();
	
	

}
