package com.rallanor.android.ihubmobile.model.ihub;

import org.json.JSONObject;

public class Alert extends Message {

  /**
   * Alerts reuse the message parsing, then take their id from "alertId" instead of "msgId".
   */
  public Alert(JSONObject activity) {
	  super(activity);
	  postId = activity.optLong("alertId"); // We override here the "msgId" field necessary in the constructor of the base class
  }
  
  public Alert(JSONObject activity, iHubUser user) {
	  super(activity, user);
	  postId = activity.optLong("alertId"); // We override here the "msgId" field necessary in the constructor of the base class
	  // The headline replaces whatever "text" the base constructor read.
	  text = activity.optString("headline");
  }

  public Alert(long postId) {
	  super(postId);
  }
}
