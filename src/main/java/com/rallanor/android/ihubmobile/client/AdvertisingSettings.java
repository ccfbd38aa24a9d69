/*
 * Parses advertising settings from a JSON object into two lookup maps, one from the "views" object
 * and one from the "views_ex" object. Each getter resolves a view name against one map and falls
 * back to the "all" entry when that name has no entry of its own. Entries in the "views" map get
 * "@" plus the top-level network appended, so stored ids look like unit@network. The private
 * helpers split such ids at the last "@".
 */
package com.rallanor.android.ihubmobile.client;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdvertisingSettings {
	/**
	 * View name to "unit@network", built in loadSettings from each "views" value and the network
	 * read in that same call.
	 */
	private HashMap<String,String> adViews=new HashMap<>();
	/**
	 * View name to the "views_ex" value copied as is; when it has no "@", getNetworkIdForView
	 * falls back to adNetwork.
	 */
	private HashMap<String,String> adViewsEx=new HashMap<>();
	private String adNetwork;
	
	private HashMap<String, HashMap<String, String>> secondaryAdNetworks;
	
	/**
	 * Clears both maps and the network first, so repeated calls replace earlier settings instead
	 * of merging, and a null argument leaves everything empty.
	 */
	public void loadSettings(JSONObject jsonSettings){
		adNetwork=null;
		adViews.clear();
		adViewsEx.clear();
		
		if(jsonSettings==null){
			return;
		}
		
		adNetwork=jsonSettings.optString("network");
		
		JSONObject views=jsonSettings.optJSONObject("views");
		
		if(views!=null){
			JSONArray viewNames=views.names();
			
			for(int i=0; viewNames!=null && i<viewNames.length(); ++i){
				String viewName=viewNames.optString(i);
				
				if(viewName!=null){
					// Example: views {"home":"123"} with network "net" stores home -> "123@net".
					adViews.put(viewName, String.format("%s@%s", views.optString(viewName), adNetwork));
				}
			}
		}
		
		JSONObject viewsEx=jsonSettings.optJSONObject("views_ex");
		
		if(viewsEx!=null){
			JSONArray viewNames=viewsEx.names();
			
			for(int i=0; viewNames!=null && i<viewNames.length(); ++i){
				String viewName=viewNames.optString(i);
				
				if(viewName!=null){
					adViewsEx.put(viewName, viewsEx.optString(viewName));
				}
			}
		}
	}
	
	private String extractUnitIdFromCompositeId(String compositeId){
		// Uses the last "@", so a unit id that itself contains "@" survives: "a@b@net" gives unit
		// "a@b"; without any "@" the whole string is the unit.
		int posOfAt=compositeId.lastIndexOf("@");
		String result=posOfAt > -1 ? compositeId.substring(0, posOfAt) : compositeId;
		
		return result;
	}
	
	private String extractNetworkIdFromCompositeId(String compositeId){
		int posOfAt=compositeId.lastIndexOf("@");
		// With no "@" the id carries no network, so the one loaded from "network" is used instead.
		String result=posOfAt > -1 ? compositeId.substring(posOfAt + 1) : adNetwork;
		
		return result;
	}
	
	public String getCompositeAdIdForView(String viewName){
			// Exact view name wins over "all"; null when neither key is present.
			return adViewsEx.containsKey(viewName) ? adViewsEx.get(viewName) : adViewsEx.containsKey("all") ? adViewsEx.get("all") : null;
	}
	
	
	public String getCompositeAdIdForSingleView(String viewName){
			return adViews.containsKey(viewName) ? adViews.get(viewName) : adViews.containsKey("all") ? adViews.get("all") : null;
	}
	
	public String getAdUnitIdForView(String viewName){
		return adViewsEx.containsKey(viewName) ? extractUnitIdFromCompositeId(adViewsEx.get(viewName)) : adViewsEx.containsKey("all") ? extractUnitIdFromCompositeId(adViewsEx.get("all")) : null;
	}
	
	public String getAdUnitIdForSingleView(String viewName) {
		return adViews.containsKey(viewName) ? extractUnitIdFromCompositeId(adViews.get(viewName)) : adViews.containsKey("all") ? extractUnitIdFromCompositeId(adViews.get("all")) : null;
	}

	/**
	 * Reads only the "views_ex" map; "views" entries never affect this result.
	 */
	public String getNetworkIdForView(String viewName){
		return adViewsEx.containsKey(viewName) ? extractNetworkIdFromCompositeId(adViewsEx.get(viewName)) : adViewsEx.containsKey("all") ? extractNetworkIdFromCompositeId(adViewsEx.get("all")) : null;
	}
	
	public String getAdNetwork(){
		return adNetwork;
	}
}
