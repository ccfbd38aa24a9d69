/*
 * A board post that also carries its board reference, so getBoardName returns that board's name
 * instead of the base class's null.
 */
package com.rallanor.android.ihubmobile.model.ihub;

import org.json.JSONObject;

public class LinkedMessageBoardPost extends MessageBoardPost {
	private final MessageBoardRef board;
	
	public LinkedMessageBoardPost(JSONObject postJSON, iHubUser poster, MessageBoardRef board) {
		super(postJSON, poster);
		this.board = board;
	}

	public MessageBoardRef getBoard() {
		return board;
	}
	
	@Override
	public String getBoardName() {
		return (board != null) ? board.getName() : null;
	}
}
