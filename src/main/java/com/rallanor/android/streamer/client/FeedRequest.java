/*
 * Builds a request string: the name and a bar, then tilde-terminated fields tagged by a leading
 * digit, 0 for a symbol, 1 for an id or repeat command and 2 for a parameter. numItems, reported
 * by size(), grows with parameters and repeats and may be raised by addId.
 */
package com.rallanor.android.streamer.client;

import com.rallanor.android.streamer.client.model.Symbol;

import java.net.URLEncoder;

public class FeedRequest {
	String output;
	int numItems;
	
	public FeedRequest(String name) {
		this.output = String.format("%s|", name);
		this.numItems = 0;
	}
	
	/**
	 * Joins a star, the lower-cased user name, the URL-encoded session id and page key, and the
	 * request with bars; a null request becomes empty.
	 */
	public static String sessionInfoPrefixedRequest(final String request) {
		return String.format(
			"*%s|%s|%s|%s",
			StreamerConnection.getInstance().getUserName().toLowerCase(),
			URLEncoder.encode(
				StreamerConnection.getInstance().getSessionId()
			),
			URLEncoder.encode(
				StreamerConnection.getInstance().getPageKey()
			),
			(request != null ? request : "")
		);
	}
	
	public int size() {
		return numItems;
	}
	
	public String toString() {
		return output;
	}
	
	public void addSymbol(Symbol s) {
		output += "0" + s.getStreamingSymbol() + "~";
	}

	public void addSymbol(String s) {
		output += "0" + s + "~";
	}

	public void addId(int i) {
		if(i>numItems) {
			numItems = i+1;
		}
		output += "1" + (i) + "~";  
	}

	public void addParam(int i) {
		// Ints are written in hex: 255 becomes 2ff~.
		output += "2" + Integer.toHexString(i) + "~";
		numItems++;
	}
	
	public void addParam(String s) {
		output += "2" + s + "~";
		numItems++;
	}
	
	public void addParam(int am[]) {
		for(int i=0; i<am.length; i++) {
			output += "2" + Integer.toHexString(am[i]) + "~";
		}
		numItems+=am.length;
	}
	
	public void cmdRepeat(String cmd, int reps) {
		output += "1" + cmd + "," + reps + "~"; 
		numItems+=reps;
	}
}
