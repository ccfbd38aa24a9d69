/*
 * Base of an expandable lookup list. Group 0 holds results for the current query. Group 1 holds up
 * to 20 recently chosen items kept in a per-subclass cache file, and appears only when it is
 * non-empty. Subclasses provide the request, result parsing, the cache file name and the broadcast
 * action suffix. Results come either directly from requestLookup or later through a broadcast
 * receiver, which must be registered with setupReceiver and released with unregisterReceiver.
 * Broadcasts for any query other than lastQuery are ignored, and processResults replaces results
 * on page 1 and appends on later pages.
 */
package com.rallanor.android.ihubmobile.activities.streamer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.client.iHubAPIClient;
import com.rallanor.android.ihubmobile.configuration.SharedConfig;
import com.rallanor.android.streamer.client.model.SearchItem;
import com.rallanor.android.utils.LocalResourceCache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class LookupAdapter extends BaseExpandableListAdapter {

	private final static int MAX_RECENT_ITEMS = 20;

	/**
	 * Paging values shared with subclasses; pageNumber counts from 1.
	 */
	protected short pageSize = 20;

	protected short pageNumber = 1;

	protected String lastQuery = null;

	private View sectionHeaderView;

	/**
	 * null means no results have arrived for the query yet, while an empty list means the lookup
	 * found nothing.
	 */
	protected List<SearchItem> currentResults = null;

	protected List<SearchItem> recentItems;

	protected final LayoutInflater inflater;

	LookupAdapter(Context context) {
		// This runs inside the super constructor and calls getCacheFileName and
		// getSearchItemByJson on the subclass. Those overrides must therefore not rely on subclass
		// fields, which are not yet set.
		this.loadRecentItems();
		this.inflater = LayoutInflater.from(context);

		this.broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				JSONArray rawData = null;

				Bundle extras = intent.getExtras();
				if (extras != null) {

					String query = intent.getExtras().getString("query");
					// The comparison ignores case, so only the answer for the query still shown is
					// applied.
					if (query != null && query.equalsIgnoreCase(LookupAdapter.this.lastQuery)) {

						// An action without the matching suffix leaves rawData null.
						// processResults then, on page 1, leaves an empty list, which shows as not
						// found.
						if (intent.getAction() != null && intent.getAction().endsWith(LookupAdapter.this.getShareConfigString())) {

							rawData = getCachedLookupResults(query);
						}

						processResults(rawData, query);

					}
				} else {

					// A broadcast without extras counts as an empty result, so group 0 shows the
					// not-found row.
					LookupAdapter.this.currentResults = new ArrayList<SearchItem>();
				}

				notifyDataSetChanged();

				// Missing or empty data also invalidates the list, and this includes a broadcast
				// for a stale query, since rawData stays null then.
				if (rawData == null || rawData.length() == 0) {

					notifyDataSetInvalidated();
				}
			}

		};
		this.broadcastReceiverIntentFilter = new IntentFilter();

		this.broadcastReceiverIntentFilter.addAction(SharedConfig.packageIntentAction(context, this.getShareConfigString()));

	}

	public void setQuery(Context context, CharSequence query) {

		String oldQuery = this.lastQuery;

		final String cleanedQuery = query == null ? null : iHubAPIClient.normalizeLookupQuery(query.toString());
		this.setLastQuery(cleanedQuery);

		if (query != null) {
			JSONArray results = this.requestLookup(context);
			if (results != null) {
				this.processResults(results, this.getLastQuery());
			} else {

				// While the answer is pending, old results stay visible unless there was no
				// earlier query.
				if (oldQuery == null || oldQuery.length() == 0) {
					this.currentResults = null;
				}

			}

			this.notifyDataSetChanged();
		}

	}

	/**
	 * Moves the item to the front, first removing any earlier entry whose id matches ignoring
	 * case. It then trims the list to MAX_RECENT_ITEMS and rewrites the cache file. For example,
	 * adding a new item to 20 gives 21 and drops the oldest.
	 */
	void addSearchItemMRU(SearchItem item) {

		String id = item.getId();

		for (int i = 0; i < this.recentItems.size(); i++) {

			if (this.recentItems.get(i).getId().equalsIgnoreCase(id)) {

				this.recentItems.remove(i);
				break;
			}
		}
		this.recentItems.add(0, item);

		if (this.recentItems.size() > MAX_RECENT_ITEMS) {
			this.recentItems.remove(this.recentItems.size() - 1);
		}
		saveRecentItems();

	}

	public SearchItem getSearchItem(int groupPosition, int childPosition) {

		return (SearchItem) this.getChild(groupPosition, childPosition);
	}

	private void loadRecentItems() {

		recentItems = new ArrayList<SearchItem>();
		// If the cache cannot be read or parsed, the exception is swallowed and the items loaded
		// before the failure are kept.
		String rawData = LocalResourceCache.getInstance().loadStringResource(this.getCacheFileName());
		SearchItem row;

		try {
			JSONArray requestResultArray = new JSONArray(rawData);

			HashSet<String> workingSet = new HashSet<String>();

			for (int i = 0; i < requestResultArray.length(); i++) {
				JSONObject cachedJSONResult = requestResultArray.getJSONObject(i);

				row = getSearchItemByJson(cachedJSONResult);

				// Only the first entry per id is kept. Saving writes index 0 (the newest) first,
				// so the newest copy wins.
				if (!workingSet.contains(row.getId())) {
					workingSet.add(row.getId());
					recentItems.add(row);
				}

			}

		} catch (Exception ignored) {
		}
	}

	protected void processResults(JSONArray requestResultArray, String query) {

		JSONObject jsonObject = null;
		SearchItem row;

		// Results for a query other than the current one are dropped without touching the list.
		if (query != null && this.getLastQuery() != null && query.compareToIgnoreCase(this.getLastQuery()) == 0) {

			// Page 1, or a missing list, starts a fresh list; later pages append.
			if (this.pageNumber == 1 || this.currentResults == null) {

				this.currentResults = new ArrayList<SearchItem>();
			}

			if (requestResultArray != null && requestResultArray.length() > 0) {

				for (int i = 0; i < requestResultArray.length(); i++) {

					try {
						jsonObject = requestResultArray.getJSONObject(i);
						row = processResultItem(jsonObject);
					} catch (Exception ignored) {
						// An entry that fails to parse is skipped and the rest of the page is
						// still added.
						continue;
					}

					this.currentResults.add(row);
				}
			}
		}

	}

	protected abstract SearchItem processResultItem(final JSONObject jsonObject);

	private void saveRecentItems() {

		SearchItem item;
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < this.recentItems.size(); i++) {

			item = this.recentItems.get(i);
			try {
				jsonArray.put(i, item.toJSONObject());
			} catch (JSONException e) {
			}
		}

		String data = jsonArray.toString();
		// The whole list is rewritten on each save.
		LocalResourceCache.getInstance().cacheToFile(data, this.getCacheFileName());
	}

	protected abstract String getCacheFileName();

	protected abstract JSONArray requestLookup(final Context context);

	protected abstract String getShareConfigString();

	protected abstract JSONArray getCachedLookupResults(String newText);

	protected abstract SearchItem getSearchItemByJson(JSONObject cachedJSONResult);

	IntentFilter broadcastReceiverIntentFilter;
	protected BroadcastReceiver broadcastReceiver;
	protected String getLastQuery() {

		return this.lastQuery;
	}
	protected void setLastQuery(String lastQuery) {

		this.lastQuery = lastQuery;
	}

	void setupReceiver(Context context) {

		// Must be paired with unregisterReceiver; Android throws IllegalArgumentException when
		// unregistering a receiver that is not registered.
		context.registerReceiver(broadcastReceiver, broadcastReceiverIntentFilter);
	}

	void unregisterReceiver(Context context) {

		context.unregisterReceiver(broadcastReceiver);
	}

	boolean hasRecentItems() {

		return this.recentItems != null && this.recentItems.size() > 0;
	}

	protected View introView;
	protected View notFoundView;
	protected View adornerView;

	@Override
	public int getChildType(int groupPosition, int childPosition) {

		return 0;
	}

	@Override
	public int getChildTypeCount() {

		return 1;
	}
	protected List<?> getGroupList(final int groupPosition) {
		switch (groupPosition) {
			case 0 :
				return this.currentResults;
			case 1 :
				return this.recentItems;
			default :
				return null;
		}
	}
	@Override
	public Object getChild(int groupPosition, int childPosition) {

		List<?> group = (List<?>) this.getGroup(groupPosition);
		return group == null ? null : group.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {

		// The group id goes in the top bits and the row in the low bits.
		return (this.getGroupId(groupPosition) << 60) + childPosition;
	}

	@Override
	public int getChildrenCount(final int groupPosition) {
		switch (groupPosition) {
			case 0 :
				// Group 0 always has at least one row, so the intro, adorner or not-found row has
				// a place.
				return this.currentResults != null && this.currentResults.size() > 0 ? this.currentResults.size() : 1;
			case 1 :
				return this.recentItems.size();
			default :
				return 0;
		}

	}

	@Override
	public Object getGroup(int groupPosition) {

		return this.getGroupList(groupPosition);
	}

	@Override
	public int getGroupCount() {

		// The Recent group is counted only when recent items exist.
		return this.recentItems != null && this.recentItems.size() > 0 ? 2 : 1;
	}

	@Override
	public long getGroupId(int groupPosition) {

		return groupPosition;
	}

	@Override
	public boolean hasStableIds() {

		return true;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (groupPosition == 0) {
			// Group 0 has no visible header: it gets a new empty layout on each call.
			return new LinearLayout(parent.getContext());
		} else {
			if (this.sectionHeaderView == null) {

				sectionHeaderView = inflater.inflate(R.layout.list_section_header_row, null);
				TextView text = (TextView) sectionHeaderView.findViewById(android.R.id.text1);
				text.setText("Recent"); 
			}

			((ExpandableListView) parent).expandGroup(groupPosition);

			return sectionHeaderView;
		}
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {

		if (groupPosition == 0) {

			// With no query, group 0 rows are not selectable. Otherwise only positions holding
			// real items are, so intro, not-found, adorner and extra page rows cannot be picked.
			if (this.lastQuery == null || this.lastQuery.length() == 0) {
				return false;
			}
		} else if (groupPosition == 1) {
			return true;
		}

		List<?> group = this.getGroupList(groupPosition);
		return (group != null && group.size() > 0 && childPosition < group.size());
	}

	@Override
	public boolean areAllItemsEnabled() {

		// Returning false makes the list ask isChildSelectable for each row.
		return false;
	}
}
