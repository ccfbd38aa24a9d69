/*
 * Adapts the shared lookup list to posts: JSON results are turned into Post items, cached results
 * for a symbol come from the API client singleton, and the recent list is kept under its own file
 * name. Every child row shows the same no-results view, inflated once and reused.
 */
package com.rallanor.android.ihubmobile.activities.streamer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.client.iHubAPIClient;
import com.rallanor.android.streamer.client.model.Post;
import com.rallanor.android.streamer.client.model.SearchItem;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provides list data for post lookups
 */
public class PostLookupAdapter extends LookupAdapter {
	private static final String POST_LOOKUP_RECENT = "PSTLOOKMRU.dat";

	public PostLookupAdapter(Context context) {
		super(context);
	}

	@Override
	protected SearchItem getSearchItemByJson(JSONObject json) {
		try {
			// Any exception while building a Post from the JSON gives null instead of propagating.
			return new Post(json);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Checks to see if we have already looked up symbol
	 *@param symbol the symbol to look for
	 */
	@Override
	protected JSONArray getCachedLookupResults(String symbol) {
		return iHubAPIClient.getInstance().getCachedPostLookupResults(symbol);
	}

	/**
	 * Absent keys fall back to the opt defaults, so a result without "pid" gets id 0 and one
	 * without "bid" is dated at zero milliseconds.
	 */
	@Override
	protected SearchItem processResultItem(JSONObject result) {
		// The "bid" value is passed straight to Date as milliseconds.
		return new Post(result.optInt("pid"), result.optString("bn"), result.optString("syn"),
				result.optString("at"), new Date(result.optLong("bid")));
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// The no-results view is inflated lazily on first use, then returned for every group and
		// child position.
		if (notFoundView == null) {
			notFoundView = inflater.inflate(R.layout.symbol_lookup_no_results_row, null);
		}
		return notFoundView;
	}

	@Override
	protected String getCacheFileName() {
		return POST_LOOKUP_RECENT;
	}

	@Override
	protected String getShareConfigString() {
		return "POST_LOOKUP_RESULTS_RECEIVED";
	}

	@Override
	protected JSONArray requestLookup(Context context) {
		return null;
	}

}
