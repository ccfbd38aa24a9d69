/*
 * Symbol flavour of LookupAdapter. It gets symbol results from iHubAPIClient, either cached for a
 * query or fetched for the last query. It turns each result object into a Symbol and renders the
 * child rows. Recent picks are stored under their own file name, and it names the broadcast action
 * it listens for.
 */
package com.rallanor.android.ihubmobile.activities.streamer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.client.iHubAPIClient;
import com.rallanor.android.streamer.client.model.SearchItem;
import com.rallanor.android.streamer.client.model.Symbol;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SymbolLookupAdapter extends LookupAdapter {

  private static final String SYMBOL_LOOKUP_RECENT = "SYMLOOKMRU.dat";

  public SymbolLookupAdapter(Context context) {
    super(context);
    
  }

  @Override
  protected SearchItem getSearchItemByJson(JSONObject jsonObj) {
    // Any exception while rebuilding a Symbol from stored JSON yields null instead of propagating.
    SearchItem item = null;
    try {
      item = new Symbol(jsonObj);
    } catch (Exception ignore) {
      item = null;
    }
    return item;
  }
    
  @Override
  protected JSONArray getCachedLookupResults(String query) {
    return iHubAPIClient.getInstance().getCachedSymbolLookupResults(query);
  }

  @Override
  protected SearchItem processResultItem(JSONObject jsonObj) {

    // optString gives "" for a missing key, so absent fields become empty strings, never null.
    Symbol symbol = new Symbol(jsonObj.optString("sf")); //set "feedSym" from "sf"
    symbol.setName(jsonObj.optString("n"));
    symbol.setDisplaySymbol(jsonObj.optString("s")); //set the "displaySym" i.e. display sym "s"
    symbol.setDisplayMarket(jsonObj.optString("m2")); //set "dispMarket"

    return symbol;
  }

  @Override
  protected JSONArray requestLookup(Context context) {
    // Uses the query stored in the base adapter, not one passed in.
    return iHubAPIClient.getInstance().lookupSymbol(context, getLastQuery());
  }

  @Override
  @SuppressWarnings("unchecked")
  public View getChildView(
      int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent
  ) {
    SymbolLookupTableRow row = null;
    // With no query yet, group 0 shows a single intro row; the intro, adorner and no-results views
    // are each inflated once and cached in fields.
    if (groupPosition == 0 && (lastQuery == null || lastQuery.length() == 0)) {
      if (introView == null) {
        introView = inflater.inflate(R.layout.symbol_lookup_intro_row, null);
      }
      return introView;
    }
    //we have an adornment row
    List<Symbol> symbols = (List<Symbol>) getGroupList(groupPosition);
    // A null group list means the group has no data yet and gets the adorner row; a childPosition
    // past the end of the list gets the no-results row.
    if (symbols == null) {
      if (adornerView == null) {
        adornerView = inflater.inflate(R.layout.adorner_row, null);
      }
      return adornerView;
    }
    //we have a "no_results" group...
    else if (childPosition >= symbols.size()) {
      if (notFoundView == null) {
        notFoundView = inflater.inflate(R.layout.symbol_lookup_no_results_row, null);
      }
      return notFoundView;
    }
    // Only a real SymbolLookupTableRow is recycled, so the cached intro and other special views
    // are never rebound as symbol rows.
    if (convertView instanceof SymbolLookupTableRow) {
      row = (SymbolLookupTableRow)convertView;
    } else {
      row = (SymbolLookupTableRow) inflater.inflate(R.layout.symbol_lookup_row, parent, false);
    }
    if (row != null) {
      Symbol symbol = symbols.get(childPosition);
      row.setSymbol(symbol);
    }
    return row;
  }

  @Override
  protected String getCacheFileName() {
    return SYMBOL_LOOKUP_RECENT;
  }

  @Override
  protected String getShareConfigString() {
    return "SYMBOL_LOOKUP_RESULTS_RECEIVED";
  }
}
