/*
 * Lists the signed-in user's favorite stocks by handing MyStocksListAdapter a user built from the
 * current account's id.
 */
package com.rallanor.android.ihubmobile.activities.favorites;

import android.content.Context;

import com.rallanor.android.ihubmobile.activities.boards.MyStocksListAdapter;
import com.rallanor.android.ihubmobile.client.iHubAPIClient;
import com.rallanor.android.ihubmobile.model.ihub.iHubUser;

public class FavoriteStocksAdapter extends MyStocksListAdapter {
	public FavoriteStocksAdapter(Context context) {
		// The account id is a string parsed to int, so a non-numeric id throws
		// NumberFormatException during construction.
		super(new iHubUser(Integer.parseInt(iHubAPIClient.getInstance().getiHubAccountInfo().getUserId()), null), context);
	}
}
