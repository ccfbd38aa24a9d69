package com.rallanor.android.ihubmobile.activities.streamer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.rallanor.android.ihubmobile.activities.shared.QuoteDetailsPresenter;
import com.rallanor.android.streamer.client.model.Level1Quote;

/**
 * Represents a single row in the grid symbol display on the Streamer page
 */
public class StreamerTableRow extends LinearLayout {

	// contains, and is used for drawing, the quote attributes
	private final QuoteDetailsPresenter presenter = new QuoteDetailsPresenter(
			this);

	public StreamerTableRow(Context context) {
		super(context);
	}

	public StreamerTableRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		// Presenter controls are bound before the base inflate callback, once child views exist.
		presenter.initControls();
		super.onFinishInflate();
	}

	/**
	 * Use to update the view with the data from a new quote.
	 */
	public void setSymbol(String symbol) {
		presenter.setSymbol(symbol);
	}

	public void setSymbol(Level1Quote quote) {
		presenter.setSymbol(quote);
	}

	/**
	 * Called by the adapter when the model is updated with data relating to 'symbol'. Field indicates if oneField has been updated, -1 for all fields.
	 * @see QuoteDetailsPresenter#updateField(Level1Quote, int)
	 */
	public boolean updateField(Level1Quote symbol, int field) {
		// A negative field means every field changed, so the whole quote is redrawn.
		if (field >= 0) {
			presenter.updateField(symbol, field);
		} else {
			presenter.setSymbol(symbol);
		}
		// Always false; callers get no signal whether the row changed.
		return false;
	}

	public void clearFlashingHighlites() {
		presenter.clearFlashingHighlites();
	}

	/**
	 * 0 means never flashed; clearExpiredFlashing skips such rows.
	 */
	public long getLastFlashed() {
		return presenter.getLastFlashed();
	}
}
