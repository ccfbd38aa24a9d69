/*
 * Parses a board description from JSON on top of the id and name read by MessageBoardRef. It reads
 * the last post time, post counts, a stock symbol and a flags bitmask built from a tickerFlags
 * string. The fields are protected so subclasses such as FavoriteMessageBoard can copy them
 * directly.
 */
package com.rallanor.android.ihubmobile.model.ihub;

import com.rallanor.android.streamer.client.model.Symbol;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageBoard extends MessageBoardRef {
	public static final int RECENT_NEWS = 1 << 0;

	/**
	 * split treats this as a regular expression, so only the exact comma-space pair separates
	 * flags; "RN,XX" stays one token.
	 */
	private static final String s_tickerFlagsSeparators = ", ";

	protected int boardFlags;
	protected int followersCount;
	protected iHubUser moderator;
	protected Date lastPostDate;
	protected int postsToday;
	protected int totalPosts;
	protected String stockSymbol;
	protected int stockSymbolFlags;

	public MessageBoard() {
	}

	public MessageBoard(JSONObject boardJSON) throws JSONException {
		super(boardJSON);
		// The -1 default and the greater-than-zero check leave lastPostDate null for missing, zero
		// or negative times. Seconds become milliseconds.
		long lastPostTime = boardJSON.optLong("lastPostTime", -1);
		if (lastPostTime > 0)
			lastPostDate = new Date(1000 * lastPostTime);

		postsToday = boardJSON.optInt("postsToday");
		totalPosts = boardJSON.optInt("totalPosts");

		// Prefer 'boardTicker', then fall back to 'ticker' and 'symbol'
		String boardSymbol = boardJSON.optString("boardTicker");
		if (boardSymbol == null || boardSymbol.length() == 0)
			boardSymbol = boardJSON.optString("ticker");
		if (boardSymbol == null || boardSymbol.length() == 0)
			boardSymbol = boardJSON.optString("symbol");
        // A JSON null comes back from optString as the text null, which leaves stockSymbol unset
        // in any letter case. When all three keys are missing, the empty string is stored.
        if (boardSymbol != null && !boardSymbol.equalsIgnoreCase("null"))
			this.stockSymbol = boardSymbol;

		// Parse the ticker flags field for all the types which the board supports
		String flags = boardJSON.optString("tickerFlags");
		if (flags != null && flags.length() > 0) {
			String flagsArray[] = flags.split(s_tickerFlagsSeparators);
			// Unknown flags are ignored; only RN sets a bit.
			for (String flag : flagsArray) {
				// "RN" - recent news
				if (flag.equalsIgnoreCase("RN")) {
					stockSymbolFlags |= RECENT_NEWS;
				}
			}
		}
	}

	public MessageBoard(int id, String title, String ticker) {
		super(id, title);

		this.stockSymbol = ticker;
	}

	public MessageBoard(int id, String title) {
		super(id, title);
	}

	public String getDisplaySymbol() {
		return Symbol.getDisplaySymbolFromFeedSymbol(stockSymbol);
	}

	public String getSymbol() {
		return stockSymbol;
	}

	public int getTotalPosts() {
		return totalPosts;
	}

	public int getPostsToday() {
		return postsToday;
	}
}
