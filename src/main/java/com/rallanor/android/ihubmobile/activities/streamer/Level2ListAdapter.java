/*
 * Rows for a Level 2 book drawn from a shared monitor. The row count is not read from the monitor:
 * it comes only from setDisplayableRows. Each row binds by position to either price entries
 * (summary mode) or order entries, which it reads from the monitor at draw time.
 */
package com.rallanor.android.ihubmobile.activities.streamer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.streamer.client.Level2Monitor;

public class Level2ListAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final Level2Monitor monitor;
	/**
	 * Stays 0 until setDisplayableRows is called, so the list starts empty.
	 */
	private int displayableRows;
	private Boolean isSummaryMode;

	public Level2ListAdapter(Context context, Level2Monitor monitor) {

		this.inflater = LayoutInflater.from(context);
		this.monitor = monitor;
		this.isSummaryMode = false;
	}

	@Override
	public int getCount() {

		return displayableRows;
	}

	@Override
	public Object getItem(int position) {

		// The item is just its position, because row data is read live from the monitor when the
		// view is drawn.
		return position;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		Level2TableRow view;
		// An exact class check, so only a Level2TableRow is ever reused and the cast below cannot
		// fail on a recycled view.
		if (convertView != null && convertView.getClass() == Level2TableRow.class) {

			view = (Level2TableRow) convertView;
		} else {

			view = (Level2TableRow) inflater.inflate(R.layout.l2_row, parent, false);
			convertView = view;
		}

		if (view != null) {

			if (isSummaryMode) {

				view.displayPrices(position, this.monitor);
			} else {

				view.displayOrders(position, this.monitor);
			}
		}
		return convertView;
	}

	public void setDisplayableRows(final int displayableRows) {

		this.displayableRows = displayableRows;
	}

	public void setSummaryMode(Boolean summaryMode) {

		this.isSummaryMode = summaryMode;
	}
}
