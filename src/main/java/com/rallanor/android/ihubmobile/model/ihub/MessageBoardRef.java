/*
 * Minimal board reference holding an id and a name. It is built from explicit values, left empty,
 * or read from the boardId and boardName JSON keys. Subclasses share both protected fields.
 */
package com.rallanor.android.ihubmobile.model.ihub;

import org.json.JSONObject;

public class MessageBoardRef {
	protected int boardId;
	protected String name;

	public MessageBoardRef(int boardId, String name) {
		this.boardId = boardId;
		this.name = name;
	}

	public MessageBoardRef() {
	}
	
	public MessageBoardRef(JSONObject boardJSON) {
		// A missing boardId gives 0, which Favorites treats as no board.
		this.boardId = boardJSON.optInt("boardId", 0);
		this.name = boardJSON.optString("boardName");
	}

	public int getBoardId() {
		return boardId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
