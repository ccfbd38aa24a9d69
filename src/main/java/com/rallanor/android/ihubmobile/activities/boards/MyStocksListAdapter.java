package com.rallanor.android.ihubmobile.activities.boards;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.model.ihub.FavoriteStock;
import com.rallanor.android.ihubmobile.model.ihub.iHubUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Widget List Adapter to express the favorite stocks for a given {@link iHubUser}
 */
public class MyStocksListAdapter extends BaseAdapter
{

	/** The current user whose favorite stock lists we're displaying */
	private final iHubUser user;
	
	/**
	 *  List of favorite stocks, blank when none can be found or an error occurred. 
	 *  If a {@code null} list is detected then the system is assumed to be blank.
	 *  This should be checked beforehand if necessary
	 */
	List<FavoriteStock> stocks = null;
	
	/** The error message returned from the server. Check this if the list of stocks is blank */
	private Error error;
	
	/** Boolean indicating whether a request for stocks has already been sent out */
	private boolean requestSent;
	
	/** Reusable instance of the inflater for creating our row views */
	private final LayoutInflater inflater;
	
	/**
	 * Construct with user & context
	 */
	public MyStocksListAdapter(iHubUser user, Context ctx)
	{
		this.user = user;
		this.inflater = LayoutInflater.from(ctx);
	}
	
	@Override
	public int getCount() {
		// A null list, meaning nothing received yet, counts as zero rows, the same as an empty
		// one.
		return stocks == null ? 0 : stocks.size();
	}

	@Override
	public Object getItem(int position) 
	{
		// Out-of-range positions return null instead of throwing, and setStock ignores null.
		return (stocks != null && position < stocks.size()) ? stocks.get(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		return (stocks != null && position < stocks.size()) ? position : 0L;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A recycled view is reused only if its class is exactly MyStocksTableRow; anything else,
		// including a subclass, triggers a fresh inflate.
		MyStocksTableRow item = (convertView == null || convertView.getClass() != MyStocksTableRow.class)
				? (MyStocksTableRow) this.inflater.inflate(R.layout.mystock_row, parent, false)
				: (MyStocksTableRow) convertView;
		
		if (item != null)
		{
			item.setStock((FavoriteStock) getItem(position));
		}
		return item;
	}
	
	/**
	 * Callback from the Activity calling for a reload of the data
	 * @param stocks the new list of stocks, or null when none were returned
	 * @param error the error returned, if any
	 */
	public void myStocksUpdated(List<FavoriteStock> stocks, Error error)
	{
		// A null result is replaced by an empty list so isBlank turns false once any answer, even
		// a failed one, has arrived.
		if(stocks != null)
			this.stocks = stocks;
		else
			this.stocks = new ArrayList<FavoriteStock>(1); //Create a new empty list
		
		// The error is stored alongside the list so callers can tell an empty result from a failed
		// request.
		this.error = error;
		
		//Trigger a UI re-paint of the necessary elements
		this.notifyDataSetChanged();
	}
	
	/**
	 * Blank predicate to quickly see if the system is in a blank state. 
	 * Think of this like AdapterView.isEmpty(), but instead indicates if there's been a request made
	 * that could return nothing or not.
	 * @return true if no stock list has been received yet
	 */
	public boolean isBlank()
	{
		// True only before the first myStocksUpdated call; an empty list after a reply is not
		// blank.
		return stocks == null;
	}
}
