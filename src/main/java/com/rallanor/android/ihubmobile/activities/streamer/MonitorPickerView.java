package com.rallanor.android.ihubmobile.activities.streamer;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.client.iHubAPIClient;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * Control that allows selection between WatchList symbols and MostActive type lists.
 */
public class MonitorPickerView extends LinearLayout {
	/**
	 * Hook to call when a selection is made on the picker
	 */
	public interface OnMonitorSelectedHandler {
		/**
		 * marketIndex 0 means the watchlist entry; a higher marketIndex is a market and listIndex
		 * then indexes the top list kinds.
		 */
		public void handleMonitorSelection(int marketIndex, int listIndex);
	}
	
	private WheelView wheelMarket;
	private WheelView wheelList;
	private String[] markets;
	private String[] topListKinds;
	private int lastSelectedWatchlist;
	private int lastSelectedTopListKind;
	private OnMonitorSelectedHandler selectionHandler;

	/**
	 * True between scroll start and finish so the change listener stays quiet; the scroll-finished
	 * callback reports the final selection once instead of per step.
	 */
	private boolean wheelScrolled = false;

	OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {
		@Override
		public void onScrollingStarted(WheelView wheel) {
			wheelScrolled = true;
			// Both wheels share this listener, so the wheel is told apart by reference.
			if(wheel==wheelList){
				//Either...
				//the user scrolled the list so we remember the selection
				//OR we were updated because the market was scrolled and we shouldn't know about it
			}else{
				//the market was scrolled
				if(wheelMarket.getCurrentItem() == 0){
					//the watchlists are showing, remember the selected one before the list changes
					MonitorPickerView.this.setLastSelectedWatchlist(wheelList.getCurrentItem());
				}else{
					//a top list is showing, remember its kind before the list changes
					lastSelectedTopListKind = wheelList.getCurrentItem();
				}
			}
		}
		@Override
		public void onScrollingFinished(WheelView wheel) {
			// Cleared first so changes made by updateListKind below are not ignored by the change
			// listener.
			wheelScrolled = false;
			// Only a market scroll changes which list the second wheel must show; a list scroll
			// keeps its adapter.
			if(wheel!=wheelList){
				//we need to update the list to the correct type
				updateListKind(wheelMarket.getCurrentItem());
			}
			if(wheelMarket.getCurrentItem() == 0){
				MonitorPickerView.this.setLastSelectedWatchlist(wheelList.getCurrentItem());
			}else{
				lastSelectedTopListKind = wheelList.getCurrentItem();
			}
			if(selectionHandler!=null) selectionHandler.handleMonitorSelection(wheelMarket.getCurrentItem(),wheelList.getCurrentItem());
		}
	};
	
	private final OnWheelChangedListener changedListener = new OnWheelChangedListener() {
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			// Changes during a user scroll are handled once in onScrollingFinished; this path
			// covers programmatic changes and taps.
			if (!wheelScrolled) {
				if(wheel!=wheelList){
					//we need to update the list to the correct type
					updateListKind(wheelMarket.getCurrentItem());
				}
				if(selectionHandler!=null) selectionHandler.handleMonitorSelection(wheelMarket.getCurrentItem(),wheelList.getCurrentItem());
			}
		}
	};

	public MonitorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MonitorPickerView(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		wheelMarket = getWheel(R.id.slotMarket);
		wheelList = getWheel(R.id.slotList);
		// Editor previews can't reach the API client or resources, so only the wheels are looked
		// up.
		if(isInEditMode()) return;	//don't create list otherwise design mode throws errors
		// Negative means no watchlist chosen yet; updateListKind turns it into 0 the first time
		// watchlists are shown.
		lastSelectedWatchlist = -1;
		Resources resources = getResources();
		String[] marketNames = iHubAPIClient.getMarketNames();
		//the first market entry is the watchlist, followed by the market names
		markets = new String[marketNames.length + 1];
		markets[0] = resources.getString(R.string.watchlist);
		for (int i = 0; i < marketNames.length; i++){
			markets[i + 1] = marketNames[i];
		}
		topListKinds = resources.getStringArray(R.array.top_list_kinds);
		
		ArrayWheelAdapter<String> adapterMarkets = new ArrayWheelAdapter<String>(getContext(), markets);
		adapterMarkets.setTextSize(22);
		wheelMarket.setViewAdapter(adapterMarkets);
		wheelMarket.addChangingListener(changedListener);
		wheelMarket.addScrollingListener(scrolledListener);
		wheelMarket.setCyclic(false);
		wheelMarket.setEnabled(true);	//make sure our control has everything it needs before enabling
		
		wheelList.addChangingListener(changedListener);
		wheelList.addScrollingListener(scrolledListener);
		wheelList.setCyclic(false);
		wheelList.setEnabled(true);		//make sure our control has everything it needs before enabling
		// Fires changedListener, which fills the list wheel with watchlist names.
		wheelMarket.setCurrentItem(0);	//select the watchlist
		
	}
	
	@Override
	public void setVisibility(int visibility) {
		//Make sure the list is updated if we are now visible
		if(visibility == View.VISIBLE){
			// Monitor names may have changed while hidden, so the list adapter is rebuilt before
			// showing.
			updateListKind(wheelMarket.getCurrentItem());
		}
		super.setVisibility(visibility);
	}
	
	private WheelView getWheel(int id) {
		return (WheelView) findViewById(id);
	}
	
	/**
	 * kind is a market wheel index: 0 shows monitor names, any other value shows the top list
	 * kinds.
	 */
	private void updateListKind(int kind){
		AbstractWheelTextAdapter adapterWatchlist = null;
		if(kind == 0){
			String[] monitorNames = iHubAPIClient.getInstance().getMonitorNames(getContext());
			adapterWatchlist = new ArrayWheelAdapter<String>(getContext(), monitorNames);
		}else{
			adapterWatchlist = new ArrayWheelAdapter<String>(getContext(), topListKinds);
		}
		adapterWatchlist.setTextSize(22);
		wheelList.setViewAdapter(adapterWatchlist);
		if(kind == 0){
			//The watchlist option has been chosen, make sure we have a lastSelectedWatchlist and update the list to it
			if(lastSelectedWatchlist<0){
				lastSelectedWatchlist=0;
				wheelList.setCurrentItem(0);		//default to 0
			}
			// Restores the remembered watchlist after the adapter swap reset the wheel.
			wheelList.setCurrentItem(lastSelectedWatchlist, true);
		}
		else{
			//don't put the last selected kind as we just updated the list, just scroll to the last selected
			wheelList.setCurrentItem(lastSelectedTopListKind, true);
		}
	}
	
	public void setSelectionHandler(OnMonitorSelectedHandler handler){
		this.selectionHandler = handler;
	}

	public void setLastSelectedWatchlist(int lastSelectedWatchlist) {
		this.lastSelectedWatchlist = lastSelectedWatchlist;
	}

	public String getTopListName(int index) {
		return topListKinds[index];
	}

	/**
	 * monitor is the market wheel index and watchlist the list wheel index; the list is rebuilt
	 * between the two so the second index applies to the right adapter.
	 */
	public void setSelection(int monitor, int watchlist) {
		wheelMarket.setCurrentItem(monitor);
		updateListKind(monitor);
		wheelList.setCurrentItem(watchlist);
	}
}
