/*
 * Maps a status code to a message and a background colour on one centred, white-text bar, and
 * shows the bar only for the two problem codes.
 */
package com.rallanor.android.ihubmobile.controls;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A bar that says the connection is missing or slow, and hides itself while it is fine.
 */
public class ConnectionStatusView extends TextView {

	/**
	 * Callers pass one of these to showWithStatus.
	 */
	public static final int CONNECTION_OK = 0;
	public static final int CONNECTION_NO_INTERNET = 1;
	public static final int CONNECTION_SLOW_INTERNET = 2;

	public ConnectionStatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setVisibility(GONE);
	}

	public void showWithStatus(int status) {
		switch (status) {
			case CONNECTION_NO_INTERNET:
				setText("No internet connection");
				setBackgroundColor(Color.rgb(198, 40, 40));
				setVisibility(VISIBLE);
				break;
			case CONNECTION_SLOW_INTERNET:
				setText("Slow internet connection");
				setBackgroundColor(Color.rgb(239, 108, 0));
				setVisibility(VISIBLE);
				break;
			// CONNECTION_OK and any unknown code both land here, so the bar hides and keeps its
			// last text and colour.
			default:
				setVisibility(GONE);
				break;
		}
	}
}
