package com.rallanor.android.ihubmobile.activities.boards;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.rallanor.android.ihubmobile.R;

/**
 * The reasons to choose from when reporting or moderating a post, one {@link ReportAlertRow}
 * each; the last row has no line under it.
 */
public class ReportAlertOptionsAdapter extends BaseAdapter {

	private final String[] items;
	private final LayoutInflater inflater;

	public ReportAlertOptionsAdapter(String[] items, Context context) {
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// items must not be null; an empty array gives an empty list.
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a row of this type is reused; any other view is replaced by a fresh inflate.
		ReportAlertRow row = convertView instanceof ReportAlertRow
				? (ReportAlertRow) convertView
				: (ReportAlertRow) inflater.inflate(R.layout.report_alert_row, parent, false);
		row.setText(items[position]);
		// Set both ways because rows are reused. With four reasons, only position 3 hides its
		// line.
		row.hideBottomLine(position == items.length - 1);
		return row;
	}
}
