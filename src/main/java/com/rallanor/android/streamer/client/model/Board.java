/*
 * Holds one board search result with a name, a numeric id and an optional ticker and market. It is
 * built either directly or from a JSON object, and toJSONObject writes the same keys back.
 */
package com.rallanor.android.streamer.client.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Board extends SearchItem {
	private String symbol;
	private String market;
	private String name;
	private int boardId;
	
	public Board(String name, int boardId)
	{
		this.name=name;
		this.boardId=boardId;
	}
	
	/**
	 * BoardName and BoardId are required, and getString or getInt throws if either is missing; the
	 * ticker and market are read only when present.
	 */
	public Board(JSONObject json) throws Exception
	{
		if(json.has("BoardTicker"))
		{
			setSymbol(json.getString("BoardTicker"));
		}
		
		if(json.has("Market"))
		{
			setMarket(json.getString("Market"));			
		}
		
		name=json.getString("BoardName");
		boardId=json.getInt("BoardId");
	}
	
	@Override
	public String getId() {
		return String.valueOf(boardId);
	}

	public String getSymbol() {
		return symbol;
	}
	
	public String getDisplaySymbol() {
		return Symbol.getDisplaySymbolFromFeedSymbol(getSymbol());
	}
	
	public void setSymbol(String symbol) {
		// The literal text "null", in any case, is stored as a real null, so getSymbol cannot
		// return that string.
		if(symbol!=null && symbol.equalsIgnoreCase("null"))
			this.symbol=null;
		else
			this.symbol = symbol;
	}
	
	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		if(market!=null && market.equalsIgnoreCase("null"))
			this.market=null;
		else
			this.market = market;
	}
	
	public String getName() {
		return name;
	}
	
	public int getBoardId() {
		return boardId;
	}
	
	@Override
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		try {
			// Market is written only together with a ticker, so a board with a market but no
			// ticker loses its market in the output.
			if (getSymbol() != null)
			{
				json.put("BoardTicker", getSymbol());
				json.put("Market", getMarket());
			}
			json.put("BoardName", getName());
			json.put("BoardId", getBoardId());
		} catch (JSONException ex) {}
		return json;
	}
}
