/*
 * Lays out a quote's details and hands the shared views to a QuoteDetailsPresenter that uses this
 * layout as its container. Views are wired in onFinishInflate, and symbol and field updates are
 * forwarded to the presenter. It also fills views the presenter does not touch: a delayed-quote
 * marker, previous close, the 52-week low and high with a tick placed between them, and a
 * three-segment volume rating.
 */
package com.rallanor.android.ihubmobile.activities.shared;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.client.iHubAPIClient;
import com.rallanor.android.ihubmobile.controls.AutoResizeTextView;
import com.rallanor.android.streamer.client.model.Level1Quote;

public class QuoteGeneralDetailsContainerView extends LinearLayout {

	/**
	 * Built with this layout as container; its lookups only find children once inflation has
	 * finished.
	 */
	private final QuoteDetailsPresenter presenter = new QuoteDetailsPresenter(this);

	public QuoteGeneralDetailsContainerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public QuoteGeneralDetailsContainerView(Context context) {
		super(context);
	}

	/**
	 * Children exist only once inflation is done, so this is the earliest point the presenter can
	 * look them up.
	 */
	@Override
	protected void onFinishInflate() {
		presenter.initControls();
		super.onFinishInflate();
	}

	public void setSymbol(String symbol) {
		presenter.setSymbol(symbol);
	}

	/**
	 * The marker is shown only when the client reports a delay above zero for this quote.
	 */
	public void setSymbol(Level1Quote quote) {
		presenter.setSymbol(quote);
		View delayView = findViewById(R.id.buttonDelayedQuotes);
		if (delayView != null) {
			int delay = iHubAPIClient.getInstance().getDelayForQuote(quote);
			if (delay > 0) {
				delayView.setVisibility(VISIBLE);
			} else {
				delayView.setVisibility(GONE);
			}
		}
	}

	/**
	 * A negative column stands for a full redraw through setSymbol.
	 */
	public void updateField(Level1Quote quote, int column) {
		if (column >= 0)
			presenter.updateField(quote, column);
		else
			presenter.setSymbol(quote);
	}

	public void updateStaticData(Level1Quote quote) {
		final double prevClose = quote.extraDoubleValueNamed("prevClose");
		final String prevCloseText = presenter.formatPriceValue(prevClose, quote);
		if (presenter.tvLastClosePrice != null)
			presenter.tvLastClosePrice.setText(prevCloseText);

		update52WeekRange(quote);

		updateVolumeRating(quote);
	}

	/**
	 * The first letter of the lowercased rating picks a segment: a missing rating or "n" gives
	 * none, "l" low, "h" high, anything else average; "High" selects the high segment. Segments
	 * not selected are dimmed and emptied. With none selected, the average segment shows the
	 * not-available text instead.
	 */
	private void updateVolumeRating(final Level1Quote quote) {
		final String key;
		final String volRating = quote.extraStringValueNamed("vol_vma_ratio_desc");
		if (volRating == null)
			key = "n/a";
		else
			key = volRating.toLowerCase();

		String text = null;
		int selected = 0;
		if (key != null && !key.startsWith("n")) { // na
			if (key.startsWith("l")) {
				text = getContext().getString(R.string.volumeIndicatorLow);
				selected = R.id.volumeRatingLowIndicator;
			} else if (key.startsWith("h")) {
				text = getContext().getString(R.string.volumeIndicatorHigh);
				selected = R.id.volumeRatingHighIndicator;
			} else {
				text = getContext().getString(R.string.volumeIndicatorAvg);
				selected = R.id.volumeRatingAvgIndicator;
			}
		}

		for (int i = 0; i < VOLUME_INDICATOR_SEGMENTS.length; i++) {
			final int id = VOLUME_INDICATOR_SEGMENTS[i];
			final TextView tv = (TextView) findViewById(id);
			if (id != selected) {
				tv.setBackgroundColor(0x77000000);
				tv.setText(null);
			} else {
				tv.setBackgroundColor(Color.TRANSPARENT);
				tv.setText(text);
			}
		}
		if (selected == 0) {
			final TextView tv = (TextView) findViewById(R.id.volumeRatingAvgIndicator);
			tv.setText(getContext().getString(R.string.notAvailableAbbr));
		}
	}

	/**
	 * Missing extras default to -1 and show the not-available text. A last price outside the
	 * stored range widens it and writes the bound back into the quote's extras; with a low of 10
	 * and a last of 9, the low shows 9 and stays 9 on later calls.
	 */
	private void update52WeekRange(Level1Quote quote) {
		AutoResizeTextView tv = (AutoResizeTextView) findViewById(R.id.range52wkLowPriceTextView);

		if (tv == null)
			return;

		final Level1Quote.Level1QuoteValue lastValue = quote.getCurrentPrice();
		final double last = lastValue.doubleValue();

		double p = quote.extraDoubleValueNamed("p52wk_low", -1);

		if (p > 0) {
			if (p > last && last > 0) {
				p = last;
				quote.setExtraValue("p52wk_low", last);
			}
			tv.setText(presenter.formatPriceValue(p, quote));
		} else {
			tv.setText(getContext().getString(R.string.notAvailableAbbr));
		}
		tv.resizeText();
		final double pLow = p;

		p = quote.extraDoubleValueNamed("p52wk_high", -1);
		final double pHigh;
		tv = (AutoResizeTextView) findViewById(R.id.range52wkHighPriceTextView);
		if (p > 0) {
			if (p < last && last > 0) {
				p = last;
				quote.setExtraValue("p52wk_high", p);
			}
			tv.setText(presenter.formatPriceValue(p, quote));
			pHigh = p;
		} else {
			tv.setText(getContext().getString(R.string.notAvailableAbbr));
			pHigh = p;
		}
		tv.resizeText();

		final ImageView tick = (ImageView) findViewById(R.id.range52wkPriceTickImageView);
		if (tick == null)
			return;

		// The tick needs a nonzero last price and both bounds present.
		if (lastValue == null || last == 0 || pHigh < 0 || pLow < 0) {
			tick.setVisibility(INVISIBLE);
		} else {
			tick.setVisibility(VISIBLE);
			// Offset is the free track width times the last price's fraction of the range: parent
			// 200, tick 20, low 10, high 20 and last 15 give 180 × 0.5 = 90. Measured widths are
			// zero before layout, which puts the tick at the left edge.
			final int padding = (int) Math
					.floor((((FrameLayout) tick.getParent()).getMeasuredWidth()
							- tick.getMeasuredWidth())
							* ((last - pLow) / (pHigh - pLow)));
			tick.setPadding(padding, 0, 0, 0);
		}
	}

	public void clearFlashingHighlites() {
		presenter.clearFlashingHighlites();
	}

	public long getLastFlashed() {
		return presenter.getLastFlashed();
	}

	private static final int[] VOLUME_INDICATOR_SEGMENTS = new int[] {
			R.id.volumeRatingLowIndicator, R.id.volumeRatingAvgIndicator,
			R.id.volumeRatingHighIndicator, };
}
