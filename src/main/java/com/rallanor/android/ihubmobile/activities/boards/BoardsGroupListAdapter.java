/*
 * Feeds a list of boards that loads itself page by page as the user scrolls, with ad rows mixed
 * in. Until data arrives, one placeholder row is shown. Drawing that row sends the first request,
 * and drawing it again later sends the next page. Responses come back through boardsReceived,
 * which stores or appends the boards and redraws the list. AdManager maps each row either to an ad
 * unit or to a board index. requestSent stops a second request while one is in flight.
 */
package com.rallanor.android.ihubmobile.activities.boards;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.client.iHubAPIClient;
import com.rallanor.android.ihubmobile.model.ihub.MessageBoard;
import com.rallanor.android.ihubmobile.utilities.AdManager;
import com.google.android.gms.ads.AdView;

import java.util.List;

/**
 * List adapter for the boards of a category or a hot list,
 * with embedded ad rows
 *
 */

public class BoardsGroupListAdapter extends BaseAdapter implements iHubAPIClient.BoardGroupResponseDelegate {

	/**
	 * A hot list id is used as an index into this array to pick the report name sent to the
	 * server.
	 */
	private static final String[] HOT_BOARD_REQUEST_ID = {"BreakoutBoardsReport","MostReadReport","MostPostReport","ActiveBoardsReport","NewBoardsReport"};

	
	private final LayoutInflater inflater;
	
	/**
	 * Stays null until the first successful response.
	 */
	List<MessageBoard> boards = null;
	
	/**
	 * Cached so getCount keeps returning the same size while a request is pending.
	 */
	private int itemsCount = 1;
	
	private AdManager adManager;
	
	private final boolean isHotList;
	
	private final int groupId;

	/**
	 * Set when a load row triggers a request, and cleared in boardsReceived.
	 */
	private boolean requestSent;

	/**
	 * Counts responses; category requests ask for page lastLoadedPage + 1, so after two responses
	 * the next request is page 3.
	 */
	private int lastLoadedPage;

	/**
	 * Total boards the server reports for the group; it decides whether a load-more row is needed.
	 */
	private int boardsInGroup;

	private final Context context;

	public BoardsGroupListAdapter(boolean hotlist, int groupId, Context context) {
		inflater = LayoutInflater.from(context);
		isHotList = hotlist;
		this.groupId = groupId;
		lastLoadedPage = 0;
		this.context = context;
	}
	
	public void setAdManager(AdManager adManager) {
		this.adManager = adManager;
	}
	
	public AdManager getAdManager() {
		return adManager;
	}

	@Override
	public int getCount() {
		if (requestSent) {
			return itemsCount;
		} else if (boards == null) {
			itemsCount = 1; // use one row to request boards
			return itemsCount;
		} 
		
		// AdManager turns the number of boards into a row count that includes the ad rows.
		itemsCount = adManager.rowCountAdjustedForEmbeddedAds(boards.size());
		
		if (isHotList) {
			return itemsCount;
		}
		
		// For example, with 25 of 60 boards loaded, one more row is added, and drawing it fetches
		// the next page.
		if (boards.size() < boardsInGroup) {
			return itemsCount + 1; // add one row to request boards
		}
		
		return itemsCount;
	}

    @Override
    public Object getItem(int position) {
    	int index = adManager.itemIndexForRow(position);
    	if (boards == null || index >= boards.size()) {
    		return null;
    	}
    	return boards.get(index);
    }

    @Override
    public long getItemId(int position) {
    	int index = adManager.itemIndexForRow(position);
    	if (boards == null || index >= boards.size()) {
    		return 0;
    	}
        return boards.get(index).getBoardId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
		View row = null;
    	
    	// A value of -1 means the row is not an ad; a recycled view is reused only if it is
    	// already an AdView.
    	int adUnitIndex = adManager.adUnitIndexForRow(position);
    	if (adUnitIndex != -1) {
    		row = (convertView instanceof AdView)? convertView : adManager.getAdView(adUnitIndex);
    	} else {
    		int index = adManager.itemIndexForRow(position);
    		// This is the placeholder or load-more row; drawing it sends at most one request until
    		// the response arrives.
    		if (boards == null || index >= boards.size()) {
    			row = inflater.inflate(R.layout.adorner_row, parent, false);
    			if (!requestSent) {
    				if (boards == null) {
    					requestTop();
    				} else {
    					requestMoreBoards();
    				}
    				requestSent = true;
    			}

    			if (row == null) {
    				row = new View(context);
    			}
    			return row;
    		}

    		// getItem maps the row through AdManager again, so the board matches the index checked
    		// above.
    		MessageBoard mboard = (MessageBoard) getItem(position);

    		if (convertView != null && convertView instanceof MessageBoardTableRow) {
    			row = (MessageBoardTableRow) convertView;
    		} else {
    			row = (MessageBoardTableRow) inflater.inflate(R.layout.board_row, parent, false);    		
    		}

    		if (row != null) {
    			((MessageBoardTableRow) row).setBoard(mboard);
    		}
    	}
        
        return row;
    }

	private void requestMoreBoards() {
		if (isHotList) {
			return;
		}

		// Pages hold 25 boards.
		iHubAPIClient.getInstance().requestBoardsInCategory(groupId, lastLoadedPage + 1, 25, this, context);
	}

	private void requestTop() {
    	if (isHotList) {
        	// A hot list arrives in a single request, so it has no further pages.
        	iHubAPIClient.getInstance().requestBoardsTopList(topListStringId(groupId), this, context);
        } else {
        	iHubAPIClient.getInstance().requestBoardsInCategory(groupId, lastLoadedPage + 1, 25, this, context);
        }
	}

	@Override
	public void boardsReceived(List<MessageBoard> list, String groupName,
			int itemsCount, Error error) {
		// Cleared even when the list is null, so the next drawing of the load row sends the
		// request again.
		requestSent = false;
		
		if (list == null) {
			return;
		}

		boardsInGroup = itemsCount;
		++lastLoadedPage;

		// A hot list response replaces the boards; a category response is appended to the pages
		// already loaded.
		if (isHotList || this.boards == null) {
			this.boards = list;
		} else {
			this.boards.addAll(list);
		}

		notifyDataSetChanged();
	}

	@Override
    public boolean isEnabled(int position) {
    	// Ad rows and the load row cannot be selected; only rows that map to a loaded board fall
    	// through to the base adapter.
    	int adUnitIndex = adManager.adUnitIndexForRow(position);
    	if (adUnitIndex != -1) {
    		return false;
    	}
    	int contentIndex = adManager.itemIndexForRow(position);
    	return boards != null && boards.size() != 0 && contentIndex < boards.size() ? super.isEnabled(contentIndex) : false;
    }
    
    private String topListStringId(int index) {
       	return HOT_BOARD_REQUEST_ID[index];
    }
}
