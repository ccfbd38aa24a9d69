package com.rallanor.android.ihubmobile.activities.streamer;

import android.content.Context;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.utilities.AdManager;
import com.rallanor.android.streamer.client.Monitor;
import com.rallanor.android.streamer.client.model.Level1Quote;
import com.google.android.gms.ads.AdView;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;

/**
 * Maps list rows, which include embedded ads, to quote indexes through the AdManager; setAdManager
 * must be called before the list or monitor use it.
 */
public class MonitorQuoteListAdapter extends ArrayAdapter<Level1Quote> implements Monitor.MonitorObserver {
	/**
	 * Keyed by list row index, holding the row view currently showing that row; used to push field
	 * updates only to on-screen rows.
	 */
	private final SparseArray<StreamerTableRow> visibleRows = new SparseArray<StreamerTableRow>();
	private final LayoutInflater inflater;
	private final Monitor monitor;
	final Handler notificationHandler = new Handler();
	final Runnable processUpdateQueue = new Runnable(){
		@Override
		public void run() {
			processUpdateQueue();
		}
	};
	final Queue<QuoteChangeQueueItem> updateQueue = new LinkedList<QuoteChangeQueueItem>();
	private AdManager adManager;

	
	class QuoteChangeQueueItem {
		final int quoteIndex;
		final int field;

		/**
		 * For the row associated to the quote at quoteIndex. Queues the row for refresh of the given field.
		 * @param quoteIndex
		 * @param field
		 */
		public QuoteChangeQueueItem(int quoteIndex, int field) {
			this.quoteIndex = quoteIndex;
			this.field = field;
		}
	}

	public MonitorQuoteListAdapter(Context context, Monitor monitor) {
		super(context,0, (monitor != null) && (monitor.getQuotes() != null) ? monitor.getQuotes() : new Vector<Level1Quote>());
		inflater = LayoutInflater.from(context);
		if (monitor != null) {
			monitor.registerMonitorObserver(this);
		}
		this.monitor = monitor;
		adManager = null;
	}
	
	public void setAdManager(AdManager adManager){
			this.adManager = adManager;
	}
	
	/**
	 * Runs on the handler's thread; an update is dropped if its row has scrolled off or the quote
	 * list shrank.
	 */
	protected synchronized void processUpdateQueue(){
		while(!updateQueue.isEmpty()){
			QuoteChangeQueueItem item = updateQueue.poll();
		
			//get the row off the queue if visible
			StreamerTableRow row = getRowIfVisible(adManager.rowForItemIndex(item.quoteIndex));
			//update the fields if visible
			if((row != null) && (item.quoteIndex < super.getCount())){
				row.updateField(getItem(item.quoteIndex), item.field);
			}
		}
	}
	
	public synchronized void clearExpiredFlashing(){
		long timeNow = System.currentTimeMillis();
		for(int i=0;i<visibleRows.size();i++){
			StreamerTableRow row = visibleRows.get(visibleRows.keyAt(i));
			long lastFlashed = row.getLastFlashed();
			// Only rows flashed at least once (nonzero) and not re-flashed within 3000 ms are
			// cleared.
			if((lastFlashed>0) && (timeNow - lastFlashed > 3000)){
				//it's been 3 seconds since this was flashed and hasn't been flashed in the meantime
				row.clearFlashingHighlites(); 
			}
		}
	}

	private synchronized void emptyUpdateQueue() {
		updateQueue.clear();
	}

	@Override
	public View getView(int rowIndex, View convertView, ViewGroup parent) {
		Integer currentOrientation = parent.getContext().getResources().getConfiguration().orientation;
		int adUnitIndex = adManager.adUnitIndexForRow(rowIndex);
		StreamerTableRow streamerRow = null;
		//try to reuse the convertView if possible
		if(adUnitIndex != -1){
			if(convertView instanceof AdView){
				return convertView;
			}
			return adManager.getAdView(adUnitIndex);
		}else{
			if(convertView != null){
				// Tags hold the orientation at inflation, so a view from another orientation is
				// never reused; comparison is by reference on boxed Integers.
				if(convertView.getTag() != currentOrientation){
					//Trashed due to orientation, we will have one of the extra rows floating around
					convertView = null;
				}else{
					if(convertView.getClass() == StreamerTableRow.class){
						streamerRow = (StreamerTableRow) convertView;
					}
				}
			}
			if(convertView == null){
				//we can't reuse the convert view and instead need to inflate a new one
				convertView = streamerRow = (StreamerTableRow) inflater.inflate(R.layout.streamer_row, parent, false);
				convertView.setTag(currentOrientation);
			}
			
			int contentEntry = adManager.itemIndexForRow(rowIndex);	//the adapter index of the item required for the row
			//only set the row if the underlying item exists
			if(streamerRow != null){
				// The ad-adjusted item index can exceed the quote count; such rows keep their old
				// content.
				if(contentEntry < super.getCount()){
					streamerRow.setSymbol(getItem(contentEntry));	
				}
			}
			associateItemWithView(rowIndex,streamerRow);
			return convertView;
		}
	}
	
	private synchronized void associateItemWithView(int rowIndex, StreamerTableRow newMapping){
		//still do the mapping because we might need it again if the view is recycled
		int previousIndex = visibleRows.indexOfValue(newMapping);
		if (previousIndex >= 0){
			//only possible if we have reused the view, in which case we should no longer do updates to the previous rowIndex
			visibleRows.remove(visibleRows.keyAt(previousIndex));
		}
		
		visibleRows.put(rowIndex, newMapping);
	}
	
	private synchronized StreamerTableRow getRowIfVisible(Integer rowIndex){
			return visibleRows.get(rowIndex);
	}

	@Override
	public void onMonitorQuoteFieldChanged(int itemIndex, int field, Monitor sender) {
		// Updates for off-screen rows are discarded here rather than queued.
		if (getRowIfVisible(adManager.rowForItemIndex(itemIndex)) != null) {
			postChange(itemIndex, field);
		}
	}
	
	@Override
	public synchronized void notifyDataSetChanged() {
		// Row mappings and queued updates refer to the old data, so both are dropped before the
		// list redraws.
		visibleRows.clear();
		emptyUpdateQueue();
		super.notifyDataSetChanged();
	}
	
	/**
	 * @return The number of rows in the list, including embedded ads
	 */
	@Override
	public int getCount(){
		// With no quotes no ad rows are shown either.
		if(super.getCount()==0) return 0;
		return adManager.rowCountAdjustedForEmbeddedAds(super.getCount());
	}
	
	/**
	 * @return The number of quotes that should have entries in the list
	 */
	public int getQuoteCount(){
		return super.getCount();
	}

	private synchronized void postChange(int itemIndex, int field) {
		final QuoteChangeQueueItem item = new QuoteChangeQueueItem(itemIndex, field);
		// One post per batch: a pending run drains everything added after it.
		Boolean wasEmpty = updateQueue.isEmpty();
		updateQueue.add(item);
		if(wasEmpty){
			//only schedule processing when the queue was empty; a pending run drains later additions
			notificationHandler.post(processUpdateQueue);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// Stops the monitor keeping callbacks to this adapter once it is collected.
		if(monitor!=null) monitor.unregisterMonitorObserver(this);
		super.finalize();
		
	}

	

	@Override
	public void onMonitorQuotesChanged(Monitor sender) {
		//the monitor's quotes may have changed, so drop the row associations
		invalidate();
	}
	
	private synchronized void invalidate() {
		//need to do it synchronously else clearing rows might conflict on a thread with a monitor notification to post to a row.
		visibleRows.clear();
		emptyUpdateQueue();
		notifyDataSetChanged();
		refreshVisible();
	}

	public synchronized void refreshVisible() {
		if(visibleRows !=null && visibleRows.size()>0)
			for(int rowNumber=0;rowNumber<visibleRows.size();rowNumber++){
				int key = visibleRows.keyAt(rowNumber);
				// Rows keyed beyond the number of rows in the list stop the pass; SparseArray keys
				// are sorted so later keys are larger too.
				if(key >= getCount()){
					//the number of rows now doesn't allow us to update this row
					return;
				}
				StreamerTableRow row = visibleRows.get(key);
				int itemRowLookup = adManager.itemIndexForRow(key);
				if(itemRowLookup < super.getCount()){
					row.setSymbol(getItem(itemRowLookup));
				}
			}
	}
}
