/*
 * Runs an API request and turns the UTF-8 response body into a JSONObject on the main thread, then
 * hands it to a ResponseDelegate. The raw bytes go first to an optional CacheDelegate, but only
 * when the background work recorded no error. A response wrapped as {"d": {...}} is unwrapped to
 * the inner object. The "result":"ok" check can be switched off with doNotExpectResultAttribute
 * before the task finishes.
 */
package com.rallanor.android.net;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class APIJSONRequest extends APIRequest {

	private final ResponseDelegate consumer;
	private boolean expectResultAttr = true;
	private CacheDelegate cacheDelegate;
	private static final String LOGGING_TAG = "rallanor-api";

	public APIJSONRequest(ResponseDelegate consumer, String method, boolean post, Context context) {
		super(method, post, context);
		this.consumer = consumer;
	}

	public APIJSONRequest(ResponseDelegate consumer, URL url, boolean post, Context context) {
		super(url, post, context);
		this.consumer = consumer;
	}

	public APIJSONRequest(URL url, boolean post, Context context) {
		super(url, post, context);
		consumer = null;
	}

	/**
	 * Returns null and sets error when decoding or parsing fails. A body that parses but fails the
	 * result check is only logged and is still returned, so consumers must test it themselves with
	 * APIJSONResult.
	 */
	protected JSONObject processResponse(byte[] result) {
		JSONObject jsonResult = null;
		if ((result != null) && (result.length != 0)) {
			String responseString;
			try {
				responseString = new String(result, "UTF8");
			} catch (UnsupportedEncodingException e) {
				this.error = new Error(e);
				Log.e(LOGGING_TAG, "Error decoding JSON response: "+e.getMessage());
				return null;
			}
			if (Log.isLoggable(LOGGING_TAG, Log.DEBUG)) {
				Log.d(LOGGING_TAG, "Response:\n"+responseString);
			}
			JSONTokener jsonTokener = new JSONTokener(responseString);
			try {
				JSONObject parsed = new JSONObject(jsonTokener);
				if (parsed.has("d")) {
					parsed = parsed.getJSONObject("d");
				}
				if (!APIJSONResult.isValidResponse(parsed, expectResultAttr)) {
					Log.e(LOGGING_TAG, "Error returned to JSON request: "+APIJSONResult.getResponseError(parsed).getMessage());
				}
				jsonResult = parsed;
			} catch (JSONException e) {
				this.error = new Error(e);
				Log.e(LOGGING_TAG, "Exception in JSON Request "+this.url+" processResponse \n"+responseString+"\n", e);
			}
		} else if (this.error == null) {
			this.error = new APIError(500, "Empty response");
			Log.e(LOGGING_TAG, "Empty JSON response");
		}
		return jsonResult;
	}

	@Override
	protected void onPostExecute(byte[] result) {

		// Runs before processResponse, so the cache can receive the bytes of a body that later
		// fails to parse.
		if ((cacheDelegate != null) && (error == null)) {
			cacheDelegate.ProcessResponse(this, result);
		}
		if (consumer != null) {
			consumer.ProcessResponse(this, processResponse(result));
		}
	}

	public void setCacheDelegate(CacheDelegate cacheDelegate) {
		this.cacheDelegate = cacheDelegate;
	}

	public interface ResponseDelegate {

		void ProcessResponse(APIRequest request, JSONObject result);
	}

	public interface SimpleResponseDelegate {

		void ProcessResponse(JSONObject result);
	}

	public interface CacheDelegate {

		void ProcessResponse(APIRequest request, byte[] result);
	}

	public void doNotExpectResultAttribute() {
		this.expectResultAttr = false;
	}
}
