package com.rallanor.android.ihubmobile.controls;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Single-line text that shrinks its text size until the text fits the view's width, and grows
 * back up to the size it was given in the layout.
 */
public class AutoResizeTextView extends TextView {

	/**
	 * In sp, so it scales with density and font size. At xhdpi with default font scale, 8 sp is 16
	 * px.
	 */
	private static final float MIN_TEXT_SIZE = 8;

	/**
	 * The layout's size in px, read once in the constructor. Every resize starts from it, which is
	 * what lets a shorter text grow back.
	 */
	private final float maxTextSize;

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine();
		maxTextSize = getTextSize();
	}

	/** Fits the current text; called after setText. */
	public void resizeText() {
		int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		CharSequence text = getText();
		// Before layout the width is 0, so nothing is measured. onSizeChanged runs the fit again
		// once the real width is known.
		if (width <= 0 || text == null || text.length() == 0) return;
		float minPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE, getResources().getDisplayMetrics());
		// Trial sizes go on a copy, so the view's own paint changes only once, at the end.
		TextPaint paint = new TextPaint(getPaint());
		float size = maxTextSize;
		paint.setTextSize(size);
		// Shrinks 1 px per step. Example: from 48 px with a 16 px floor, at most 32 steps. Text
		// still too wide at the floor stays at the floor.
		while (size > minPx && paint.measureText(text, 0, text.length()) > width) {
			size -= 1;
			paint.setTextSize(size);
		}
		setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only a width change can change the fit. A height-only change, such as the keyboard, is
		// ignored.
		if (w != oldw) resizeText();
	}
}
