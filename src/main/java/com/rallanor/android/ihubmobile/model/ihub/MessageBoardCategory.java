/*
 * Reads one board category from JSON: its id, board count and name. The premium flag is either
 * passed in by the caller, as a group does for its categories, or read from the isPremium key.
 */
package com.rallanor.android.ihubmobile.model.ihub;

import org.json.JSONObject;

public class MessageBoardCategory extends MessageBoardGroup {
	private final boolean premium;
	private final int categoryId;
	private final int boardCount;

	public MessageBoardCategory(JSONObject categoryJSON, boolean premium) {
		// When both keys are present, catID wins.
		if (categoryJSON.has("catID"))
			this.categoryId = categoryJSON.optInt("catID"); // The key's casing differs between server responses
		else
			this.categoryId = categoryJSON.optInt("catId");
		this.boardCount = categoryJSON.optInt("boardCount");
		this.name = categoryJSON.optString("name");
		this.premium = premium;
	}

	public MessageBoardCategory(JSONObject categoryJSON) {
		this(categoryJSON, categoryJSON.optBoolean("isPremium"));
	}

	public int getCategoryId() {
		return categoryId;
	}

	public boolean isPremium() {
		return premium;
	}

	public int getBoardCount() {
		return boardCount;
	}
}
