package com.rallanor.android.ihubmobile.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.rallanor.android.ihubmobile.R;

/**
 * A TabHost that tells its listener when the soft keyboard shows or hides (the host shrinks by
 * more than a quarter of its height) and when the selected tab is tapped again, and shows a count
 * badge on a tab's indicator.
 */
public class SoftKeyboardStateAwareTabHost extends TabHost {

	public interface Listener {
		void onSoftKeyboardShown(boolean isShowing);
		void onTabSecondClick(int tabId);
	}

	private Listener listener;
	private boolean keyboardShown;
	/**
	 * Tallest height seen at the current width. It stands for the height without the keyboard.
	 */
	private int fullHeight;

	public SoftKeyboardStateAwareTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	public void addTab(TabSpec tabSpec) {
		super.addTab(tabSpec);
		// The tab just added is always the last one, so its index is count minus 1.
		final int index = getTabWidget().getTabCount() - 1;
		View indicator = getTabWidget().getChildTabViewAt(index);
		// Replaces the indicator's default click handling. A tap on the current tab reports a
		// second click instead of reselecting it.
		indicator.setOnClickListener(v -> {
			if (getCurrentTab() == index) {
				if (listener != null) listener.onTabSecondClick(index);
			} else {
				setCurrentTab(index);
			}
		});
	}

	/** A null value hides the badge. */
	public void setTabBadge(int tabIndex, String value) {
		View indicator = getTabWidget().getChildTabViewAt(tabIndex);
		TextView badge = indicator == null ? null : (TextView) indicator.findViewById(R.id.badge);
		// Indicators whose layout has no R.id.badge view are left alone.
		if (badge == null) return;
		badge.setText(value);
		badge.setVisibility(value == null ? GONE : VISIBLE);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A new width, such as after rotation, makes the old full height meaningless, so it starts
		// again.
		if (w != oldw) fullHeight = 0;
		fullHeight = Math.max(fullHeight, h);
		// Keyboard counts as shown below three quarters of the full height. Example: full 1000 px
		// gives a 750 px threshold, so 700 px is shown and 800 px is not.
		boolean shown = h < fullHeight - fullHeight / 4;
		// The listener hears only changes, not every resize.
		if (shown != keyboardShown) {
			keyboardShown = shown;
			if (listener != null) listener.onSoftKeyboardShown(shown);
		}
	}
}
