/*
 * Serves board search results to the lookup list. Group 0 holds matches for the current query and
 * group 1 holds recently chosen boards. A query is normalized first. Under two characters it shows
 * an intro row, and from two characters up it asks the shared API client for a page of results.
 * Results come back either from that call or later through the base adapter's broadcast receiver.
 * When the list reaches the extra row after a full page, the next page is requested with the
 * context kept from the last lookup.
 */
package com.rallanor.android.ihubmobile.activities.streamer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.client.iHubAPIClient;
import com.rallanor.android.streamer.client.model.Board;
import com.rallanor.android.streamer.client.model.SearchItem;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BoardLookupAdapter extends LookupAdapter {

	private final static String BOARD_LOOKUP_RECENT = "BRDLOOKMRU.dat";

	public BoardLookupAdapter(Context context) {
		super(context);
	}

	@Override
	protected String getCacheFileName() {
		return BOARD_LOOKUP_RECENT;
	}

	@Override
	protected String getShareConfigString() {
		return "BOARD_LOOKUP_RESULTS_RECEIVED";
	}

	@Override
	protected SearchItem getSearchItemByJson(JSONObject cachedJSONResult) {
		try {
			return new Board(cachedJSONResult);
		} catch (Exception exception) {

			return null;
		}
	}

	@Override
	protected SearchItem processResultItem(final JSONObject jsonObject) {

		// optString and optInt fall back to an empty name and id 0 when a key is missing. Ticker
		// and market are set only when present, so otherwise the Board keeps whatever the
		// constructor gave it.
		Board board = new Board(jsonObject.optString("BoardName"), jsonObject.optInt("BoardId"));
		if (jsonObject.has("BoardTicker"))
			board.setSymbol(jsonObject.optString("BoardTicker"));
		if (jsonObject.has("Market"))

			board.setMarket(jsonObject.optString("Market"));
		return board;
	}

	@Override
	protected JSONArray getCachedLookupResults(String newText) {

		return iHubAPIClient.getInstance().getCachedBoardLookupResults(newText);
	}

	/**
	 * Kept so getChildView, which has no context of its own, can request further pages; it stays
	 * null until the first lookup.
	 */
	private Context requestContext;

	@Override
	protected JSONArray requestLookup(final Context context) {

		requestContext = context;

		// A short query still calls the client, with a null query and zero paging, then returns
		// null; setQuery then clears the results because of the same length test.
		if (getLastQuery().length() < 2) {
			iHubAPIClient.getInstance().lookupBoard(context, null, 0, 0);

			return null;
		}

		JSONArray result = iHubAPIClient.getInstance().lookupBoard(context, getLastQuery(), this.pageSize, this.pageNumber);

		return result;
	}

	@Override
	public int getChildrenCount(final int groupPosition) {
		switch (groupPosition) {
			case 0 :
				// one extra row to trigger loading the next page when the current page is full
				if (this.currentResults != null && this.currentResults.size() > 0) {
					// For example, with pageSize 20 and pageNumber 1, 20 results give 21 rows and
					// 15 results give 15. After page 2 is requested, the extra row needs 40
					// results to appear again.
					return this.currentResults.size() + (this.currentResults.size() >= this.pageNumber * this.pageSize ? 1 : 0);
				}
				// With no results one row still shows; getChildView turns it into the intro,
				// adorner or not-found row.
				return 1;
			case 1 :
				return recentItems.size();
			default :
				return 0;
		}

	}
	@Override
	public void setQuery(Context context, CharSequence query) {

		String oldQuery = this.lastQuery;
		// Resetting to page 1 makes processResults replace the list instead of appending to it.
		this.pageNumber = 1;
		final String cleanedQuery = query == null ? null : iHubAPIClient.normalizeLookupQuery(query.toString());
		this.setLastQuery(cleanedQuery);
		if (query != null) {
			JSONArray results = this.requestLookup(context);
			if (results != null) {

				this.processResults(results, this.getLastQuery());
			} else {

				// Unlike the base class, the old results are also dropped when the new query is
				// under two characters. Otherwise they stay visible until the broadcast brings the
				// new ones.
				if (oldQuery == null || this.getLastQuery().length() < 2) {
					this.currentResults = null;
				}

			}
			notifyDataSetChanged();
		}

	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {

		// A short or missing query always shows the intro row, whatever currentResults holds.
		if (groupPosition == 0 && (lastQuery == null || this.lastQuery.length() < 2)) {
			if (introView == null) {
				introView = inflater.inflate(R.layout.symbol_lookup_intro_row, null);
			}
			return introView;
		}

		List<?> data =getGroupList(groupPosition);

		// currentResults is null before any results arrive for the query, so the adorner row
		// stands in for the list.
		if (data == null) {
			if (adornerView == null) {
				adornerView = inflater.inflate(R.layout.adorner_row, null);
			}
			return adornerView;
		}

		// An empty result list has one row (from getChildrenCount), and childPosition 0 is at
		// least size 0, so it becomes the not-found row.
		if (data.isEmpty() && (childPosition >= data.size())) {

			if (notFoundView == null) {
				notFoundView = inflater.inflate(R.layout.symbol_lookup_no_results_row, null);
			}
			return notFoundView;
		}

		// Reaching the extra row requests the next page once; until it arrives the results fall
		// short of pageNumber full pages. The view is inflated anew each time.
		if (childPosition >= data.size()) {

			adornerView = inflater.inflate(R.layout.adorner_row, null);
			if (data.size() >= this.pageNumber * this.pageSize) {
				// For example, 20 results on page 1 raise pageNumber to 2 before the request.
				// Until the second page arrives, 20 < 40 keeps later bindings of this row from
				// requesting again.
				this.pageNumber++;
				this.requestLookup(requestContext);
			}
			return adornerView;
		}

		SymbolLookupTableRow row = null;
		if (convertView instanceof SymbolLookupTableRow)
			row = (SymbolLookupTableRow) convertView;

		if (row == null) {

			row = (SymbolLookupTableRow) inflater.inflate(R.layout.symbol_lookup_row, parent, false);
		}

		if (row != null) {

			// Both groups hold Board objects here, since results and cached recents are built by
			// this class.
			row.setBoard((Board) data.get(childPosition));
		}
		return row;
	}

}
