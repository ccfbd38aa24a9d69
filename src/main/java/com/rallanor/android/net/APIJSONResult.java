/*
 * Static checks that decide whether a parsed API response succeeded and, if not, build the
 * matching error.
 */
package com.rallanor.android.net;

import org.json.JSONObject;

public class APIJSONResult extends JSONObject {
	
	public static final String RESULT_ATTR = "result";
	public static final String RESULT_OK = "ok";

	public static boolean isValidResponse(JSONObject jsonObj) {
		return isValidResponse(jsonObj, true);
	}
	
	/**
	 * A null object always fails. With the result check off, any other object passes; otherwise
	 * "result" must equal "ok" ignoring case, so {"result":"OK"} passes and {"result":"fail"} does
	 * not.
	 */
	public static boolean isValidResponse(JSONObject jsonObj, boolean expectResultAttr) {
		if (jsonObj == null) {
			return false; 
		}
		if (expectResultAttr == false)
			return true;
		
		String result = null;
		if (jsonObj.has(APIJSONResult.RESULT_ATTR)) {
			result = jsonObj.optString(APIJSONResult.RESULT_ATTR);
			if ((result != null) && (result.equalsIgnoreCase(RESULT_OK))) {
				return true;
			}
		}
		return false;
	}
	
	public static APIError getResponseError(JSONObject jsonObj) {
		
		if (isValidResponse(jsonObj)) {
			return null;
		} else {
			return new APIError(jsonObj);
		}		
	}

	//Interrogates APIRequest to see if an error occurred there first.
	//If not, then tests jsonObj
	public static Error getResponseError(APIRequest request, JSONObject jsonObj) {
		// An error from the request itself takes precedence over the JSON and is rewrapped as code
		// 400 with its localized message.
		Error answer = request.getError();
		if (answer == null) {
			answer = APIJSONResult.getResponseError(jsonObj);
		}else{
			answer = new APIError(400, answer.getLocalizedMessage());
		}
		return answer;
	}

}
