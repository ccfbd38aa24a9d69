/*
 * Models a market symbol whose feed form joins an exchange part and a display part with the last
 * '^', e.g. "X^ABC". The string constructors derive the market and display symbol from the feed
 * symbol, while the JSON constructor reads symfeed, symStream, symdisp, name and dispmarket.
 * toJSONObject writes each of those keys except symStream, so a symbol rebuilt from its own JSON
 * streams under its feed symbol.
 */
package com.rallanor.android.streamer.client.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Symbol extends SearchItem {
	protected String feedSymbol;
	protected String streamingSymbol;
	// this is the symbol that will be displayed to the user
	protected String displaySymbol;
	protected String market; // exchange part of the feed symbol
	protected String displayMarket; // The text you can display to the user
	protected String marketSegment;
	protected String name; // description used to give user more
							// info about the symbol
	protected String type;
	protected String currency;
	protected boolean streamable;
	
	
	public Symbol(String newFeedSymbol, String newStreamingSymbol) {
		feedSymbol = newFeedSymbol;
		streamingSymbol = (newStreamingSymbol == null) ? newFeedSymbol
				: newStreamingSymbol;
		market = getExchangeForSymbol(feedSymbol);
		displaySymbol = getDisplaySymbolFromFeedSymbol(feedSymbol);
		streamable = true;
	}

	public Symbol(String newFeedSymbol) {
		feedSymbol = newFeedSymbol;
		streamingSymbol = feedSymbol;
		market = getExchangeForSymbol(feedSymbol);
		displaySymbol = getDisplaySymbolFromFeedSymbol(feedSymbol);
		streamable = true;
	}

	public Symbol(JSONObject json) throws Exception {
		streamable = true;
		feedSymbol = json.getString("symfeed");
		streamingSymbol = json.optString("symStream", feedSymbol);// Not always
																	// in the
																	// JSON
		displaySymbol = json.getString("symdisp");
		name = json.getString("name");
		market = getExchangeForSymbol(feedSymbol);
		displayMarket = json.optString("dispmarket");// might not always be
														// there!
	}

	@Override
	public String getId() {
		return feedSymbol;
	}

	/**
	 * Takes a Symbol, so it overloads rather than overrides Object.equals(Object), which
	 * collections call; it compares feed symbols only.
	 */
	public boolean equals(Symbol other) {
		return feedSymbol.equals(other.feedSymbol);
	}

	public String getFeedSymbol() {
		return feedSymbol;
	}

	public String getStreamingSymbol() {
		return streamingSymbol;
	}

	/**
	 * Returns the text after the last '^', or the whole string when there is none since
	 * lastIndexOf then gives -1; null input or a trailing '^' give null. E.g. "X^ABC" and "ABC"
	 * both give "ABC", and "X^" gives null.
	 */
	public static String getDisplaySymbolFromFeedSymbol(String inFeedSymbol) {
		String res = null;
		if (inFeedSymbol != null
				&& inFeedSymbol.lastIndexOf("^") < inFeedSymbol.length() - 1)
			res = inFeedSymbol
					.substring(inFeedSymbol.lastIndexOf("^") + 1);
		return res;
	}

	/**
	 * Returns the text before the last '^' only when that '^' is neither first nor last, otherwise
	 * null; e.g. "X^ABC" gives "X", while "ABC" and "^ABC" give null.
	 */
	public static String getExchangeForSymbol(String inFeedSymbol) {
		String res = null;
		if (inFeedSymbol != null) {
			int index = inFeedSymbol.lastIndexOf("^");
			if (index > 0 && index < inFeedSymbol.length() - 1)
				res = inFeedSymbol.substring(0, index);
		}
		return res;
	}

	public String getDisplaySymbol() {
		// Derives and caches the display symbol when it is unset.
		if (displaySymbol == null)
			displaySymbol = getDisplaySymbolFromFeedSymbol(feedSymbol);
		return displaySymbol;
	}

	public String getMarket() {
		return market == null ? getExchangeForSymbol(feedSymbol) : market;
	}

	public String getDisplayMarket() {
		return displayMarket;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getMarketSegment() {
		return marketSegment;
	}

	public String getCurrency() {
		return currency;
	}

	public void setDisplaySymbol(String displaySymbol) {
		this.displaySymbol = displaySymbol;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDisplayMarket(String displayMarket) {
		this.displayMarket = displayMarket;
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject res = new JSONObject();
		try {
			res.put("symfeed", getFeedSymbol());
			res.put("symdisp", getDisplaySymbol());
			res.put("name", getName());
			res.put("dispmarket", getDisplayMarket());
		} catch (JSONException e) {
		}
		return res;
	}

	public boolean isStreamable() {
		return streamable;
	}
	


}
