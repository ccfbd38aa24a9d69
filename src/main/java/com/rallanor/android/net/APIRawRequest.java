/*
 * Runs an API request and passes the response body bytes, unparsed, to a ResponseDelegate on the
 * main thread.
 */
package com.rallanor.android.net;

import android.content.Context;

import java.net.URL;

public final class APIRawRequest extends APIRequest {

	private final ResponseDelegate consumer;

	public APIRawRequest(ResponseDelegate consumer, String method, boolean post, Context context) {
		super(method, post, context);
		this.consumer = consumer;
	}

	public APIRawRequest(ResponseDelegate consumer, URL url, boolean post, Context context) {
		super(url, post, context);
		this.consumer = consumer;
	}

	@Override
	protected void onPostExecute(byte[] result) {
		// The bytes are null after a failed request, so the delegate must call getError on the
		// request to learn why.
		if (consumer != null) {
			consumer.ProcessResponse(this, result);
		}
	}

	public interface ResponseDelegate {

		public void ProcessResponse(APIRequest request, byte[] result);
	}

}
