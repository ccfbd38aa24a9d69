/*
 * Member flavour of LookupAdapter. It reads cached member results from iHubAPIClient and builds a
 * User from each result's "un" field or from stored JSON. Recent picks are stored in their own
 * file, and it names the broadcast action it listens for.
 */
package com.rallanor.android.ihubmobile.activities.streamer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.client.iHubAPIClient;
import com.rallanor.android.streamer.client.model.SearchItem;
import com.rallanor.android.streamer.client.model.User;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserLookupAdapter extends LookupAdapter {
  
  public UserLookupAdapter(Context context) {
    super(context);
  }

  private static final String USER_LOOKUP_RECENT = "USRLOOKMRU.dat";
  
  @Override
  protected SearchItem getSearchItemByJson(JSONObject json) {
    // Any exception while rebuilding a User from stored JSON yields null.
    SearchItem item = null;
    try {
      item = new User(json);
    } catch (Exception ignore) {
      item = null;
    }

    return item;
  }
  
  @Override
  protected JSONArray getCachedLookupResults(String query) {
    return iHubAPIClient.getInstance().getCachedUserLookupResults(query);
  }
  
  @Override
  protected SearchItem processResultItem(JSONObject jsonObj) {
    // optString gives "" when "un" is missing, so the User is built with an empty name rather than
    // null.
    String userName = jsonObj.optString("un");
    return new User(userName);
  }

  @Override
  protected JSONArray requestLookup(Context context) {
    return null;
  }
  
  @Override
  public View getChildView(
      int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent
  ) {
    if (notFoundView == null) {
      notFoundView = inflater.inflate(R.layout.symbol_lookup_no_results_row, null);
    }
    return notFoundView;
  }

  @Override
  protected String getCacheFileName() {
    return USER_LOOKUP_RECENT;
  }

  @Override
  protected String getShareConfigString() {
    return "USER_LOOKUP_RESULTS_RECEIVED";
  }
}
