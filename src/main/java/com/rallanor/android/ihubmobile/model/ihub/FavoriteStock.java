/*
 * Extends a level-one quote with a favorite-stock entry's pitch text, pitch update time and board
 * reference. The JSON constructor reads all three from one entry. The feed-symbol constructor
 * leaves all three null.
 */
package com.rallanor.android.ihubmobile.model.ihub;

import com.rallanor.android.streamer.client.model.Level1Quote;

import java.util.Date;

import org.json.JSONObject;

public class FavoriteStock extends Level1Quote {
	private Date pitchLastUpdated = null;
	private String pitch = null;
	private MessageBoardRef messageBoard = null;

	public FavoriteStock(String feedSymbol) {
		super(feedSymbol);
	}

	public FavoriteStock(JSONObject favoriteStockEntry) {
		super(favoriteStockEntry.optString("ticker"));
		this.setName(favoriteStockEntry.optString("companyName"));

		pitch = favoriteStockEntry.optString("pitch");
		long lastUpdated = favoriteStockEntry.optLong("pitchLastUpdated", 0);
		// A zero or missing pitchLastUpdated leaves the date null. Otherwise seconds become
		// milliseconds, e.g. 1500 becomes 1500000.
		if (lastUpdated != 0)
			pitchLastUpdated = new Date(1000 * lastUpdated);

		// The same JSON entry supplies the board's boardId and boardName keys.
		messageBoard = new MessageBoardRef(favoriteStockEntry);
	}

	public String getPitch() {
		return pitch;
	}

	public Date getPitchLastUpdated() {
		return pitchLastUpdated;
	}

	public MessageBoardRef getMessageBoard() {
		return messageBoard;
	}
}
