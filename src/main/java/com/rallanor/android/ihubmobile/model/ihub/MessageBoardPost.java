package com.rallanor.android.ihubmobile.model.ihub;

import org.json.JSONObject;

/**
 * 
 * A MessageBoardPost is a message posted on a message board, with its ordinal number within the board.
 * 
 */
public class MessageBoardPost extends Message {

	private final int ordinal;

	public MessageBoardPost(JSONObject postJSON) {
		this(postJSON, null);
	}

	public MessageBoardPost(JSONObject postJSON, iHubUser poster) {
		super(postJSON, poster);
		// The post's position on its board; zero when "postNum" is missing.
		ordinal = postJSON.optInt("postNum");
	}

	public int getOrdinal() {
		return this.ordinal;
	}
}
