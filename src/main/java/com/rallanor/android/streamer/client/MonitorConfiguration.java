package com.rallanor.android.streamer.client;

import com.rallanor.android.streamer.client.model.Symbol;

import java.util.Date;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Domain class which defines the information required to connect to a stock monitor via the streamer.
 *
 */
public class MonitorConfiguration {

	private String error;

	private Vector<Symbol> tickers = null;
	private Boolean tickerListRequested = false;
	
	private final Integer monitorId;

	private final String name;

	private final Date lastModified;
	
	public MonitorConfiguration(String name) {
		// Integer.MAX_VALUE marks a locally created configuration without a server id.
		this.monitorId= Integer.valueOf(Integer.MAX_VALUE);
		this.name= name;
		this.lastModified= new Date();
	}

	public MonitorConfiguration(JSONObject json) throws JSONException {
		monitorId = Integer.valueOf(json.getInt("id"));
		name = json.getString("name");
		// lstMod is read in seconds and converted to milliseconds for Date.
		lastModified = new Date(json.getLong("lstMod") * 1000L);
	}
	
	/**
	 * Set the list of tickers (stocks) that will be monitored by the user.
	 * 
	 * @param json The JSON tickers list.
	 */
	public synchronized void setTickers(JSONObject json) {
		// A missing or incomplete response leaves an empty list rather than null, so the tickers
		// count as loaded.
		if (json == null || !json.has("mid") || !json.has("cfg")) {
			tickers = new Vector<Symbol>();
			return;
		}

		// Responses for a different monitor id are ignored without changing state.
		if (monitorId.intValue() != json.optInt("mid")) return;

        JSONArray jsonTickers= null;
        try {
            jsonTickers= json.getJSONArray("cfg");
        } catch (JSONException e) {
        }
        if (jsonTickers == null)
            return;

		Vector<Symbol> lTickers = new Vector<Symbol>(jsonTickers.length());
		
		for (int i = 0; i < jsonTickers.length(); i++) {
			JSONObject jsonTicker = jsonTickers.optJSONObject(i);
			
			if (jsonTicker != null) {
				Symbol ticker = null;
				
				try {
					// A ticker that fails to parse is still added as null, so the list keeps its
					// length and positions.
					ticker = new Symbol(jsonTicker);
				}
				catch (Exception e) {
				}
				
				lTickers.add(ticker);
			}
		}
		
		tickers = lTickers;
		tickerListRequested = false;
	}
	
	/**
	 * Get the ticker list.
	 * 
	 * @return The list of tickers (stocks) for the monitor.
	 */
	public synchronized Vector<Symbol> getTickers() {
		// The first call with no tickers only sets the requested flag and still returns null; the
		// caller must fetch and then call setTickers.
		if (tickers == null && !tickerListRequested) {
			tickerListRequested = true;
		}
		
		return tickers;
	}

    public synchronized void copyTickersFrom(MonitorConfiguration source) {
        // Takes a copy of the source's list, under this object's lock.
        Vector<Symbol> sourceTickers= source.getTickers();
        tickers= sourceTickers == null ? null : new Vector<Symbol>(sourceTickers);
    }

	/**
	 * Get the monitor ID.
	 * 
	 * @return The monitor ID.
	 */
	public int getId() {
		return monitorId.intValue();
	}

	public boolean areTickersRequested() {
		return tickerListRequested;
	}

	/**
	 * Get the monitor name.
	 * 
	 * @return The monitor name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Invalidates (clears) the list of tickers for the monitor, allowing them to be retrieved once more.
	 */
	public synchronized void invalidate() {
		tickerListRequested = false;
		tickers = null;

	}

	public String getError() {
		return error;
	}

	public Date getLastModified() {
		return lastModified;
	}

	@Override
	public String toString()
	{
		return name;
	}


}
