/*
 * One row of a Level 2 book, with a buy entry on the left and a sell entry on the right at the
 * same index. Both display methods clear the row first, then fill each side only if that side has
 * an entry at the index, so the shorter book leaves its side blank. Each side's background follows
 * the price rank the monitor reports for the entry: ranks 0 to 4 get their own colour and deeper
 * ranks alternate between two. The view references come from onFinishInflate, so the row must be
 * inflated from layout before any display call.
 */
package com.rallanor.android.ihubmobile.activities.streamer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.controls.AutoResizeTextView;
import com.rallanor.android.ihubmobile.utilities.ValueFormatter;
import com.rallanor.android.streamer.client.Level2Monitor;
import com.rallanor.android.streamer.client.model.Level2Book;
import com.rallanor.android.streamer.client.model.Level2Book.Order;

public class Level2TableRow extends LinearLayout {
	/**
	 * Ranks below this count index s_rowColor directly; higher ranks use the last two slots.
	 */
	private static final int MAX_COLORIZED_RANK_COLORS = 5;
	// rank colours followed by two alternating colours for lower ranks
	private static int[] s_rowColor = new int[2 + MAX_COLORIZED_RANK_COLORS];
	static {
		int color = 0xFF77C7FF;

		s_rowColor[0] = color;

		color = 0xFFBFFFFF;
		s_rowColor[1] = color;

		color = 0xFFF0A5E0;
		s_rowColor[2] = color;

		color = 0xFFE8E8FF;
		s_rowColor[3] = color;

		color = 0xFFCECECE;
		s_rowColor[4] = color;

		color = 0xFFFFFFFF;
		s_rowColor[5] = color;
		color = 0xFFEDEDED;
		s_rowColor[6] = color;
	}

	private TextView tvBidMM, tvAskMM;
	private AutoResizeTextView tvBidSize, tvAskSize;
	private AutoResizeTextView tvBidPrice, tvAskPrice;
	private LinearLayout linearBidSide;
	private LinearLayout linearAskSide;

	public Level2TableRow(Context context) {

		super(context);
	}

	public Level2TableRow(Context context, AttributeSet attrs) {

		super(context, attrs);

	}

	private void prepareForReuse() {

		// Rows are recycled, so without this a side with no entry would keep the previous row's
		// text and colour; colour 0 is fully transparent.
		this.linearBidSide.setBackgroundColor(0);
		this.linearAskSide.setBackgroundColor(0);
		this.tvBidMM.setText(null);
		this.tvBidPrice.setText(null);
		this.tvBidSize.setText(null);
		this.tvAskMM.setText(null);
		this.tvAskSize.setText(null);
		this.tvAskPrice.setText(null);

	}

	private void displayBidOrder(Order buyOrder, final Level2Monitor monitor) {

		this.tvBidMM.setText(buyOrder.getCode());
		this.tvBidSize.setText(ValueFormatter.formatSize(buyOrder.getSize()));
		this.tvBidSize.resizeText();
		this.tvBidPrice.setText(ValueFormatter.autoFormatPrice(buyOrder.getPrice(), monitor.getSymbol(), monitor.getMarket()));
		this.tvBidPrice.resizeText();

		final int level2BookRank = monitor.priceRankForOrder(Level2Book.Level2BookType.BUY, buyOrder);

		// For example, rank 3 uses s_rowColor[3], rank 6 uses index 5 + 0 = 5, and rank 7 uses
		// index 5 + 1 = 6.
		if (level2BookRank < MAX_COLORIZED_RANK_COLORS) {
			this.linearBidSide.setBackgroundColor(s_rowColor[level2BookRank]);
		} else {
			this.linearBidSide.setBackgroundColor(s_rowColor[MAX_COLORIZED_RANK_COLORS + level2BookRank % 2]);
		}

	}

	private void displayAskOrder(Order sellOrder, final Level2Monitor monitor) {

		this.tvAskMM.setText(sellOrder.getCode());
		this.tvAskSize.setText(ValueFormatter.formatSize(sellOrder.getSize()));
		this.tvAskSize.resizeText();
		this.tvAskPrice.setText(ValueFormatter.autoFormatPrice(sellOrder.getPrice(), monitor.getSymbol(), monitor.getMarket()));
		this.tvAskPrice.resizeText();

		final int level2BookRank = monitor.priceRankForOrder(Level2Book.Level2BookType.SELL, sellOrder);
		if (level2BookRank < MAX_COLORIZED_RANK_COLORS) {
			this.linearAskSide.setBackgroundColor(s_rowColor[level2BookRank]);
		} else {

			this.linearAskSide.setBackgroundColor(s_rowColor[MAX_COLORIZED_RANK_COLORS + level2BookRank % 2]);
		}

	}
	public void displayPrices(final int rowNo, final Level2Monitor monitor) {

		this.prepareForReuse();

		// Each side is checked against its own count, because the buy and sell books can differ in
		// length.
		if (rowNo < monitor.pricesCount(Level2Book.Level2BookType.BUY)) {

			Order order = monitor.getLevel2BookPrice(Level2Book.Level2BookType.BUY, rowNo);
			this.displayBidOrder(order, monitor);
		}

		if (rowNo < monitor.pricesCount(Level2Book.Level2BookType.SELL)) {

			Order sellOrder = monitor.getLevel2BookPrice(Level2Book.Level2BookType.SELL, rowNo);
			this.displayAskOrder(sellOrder, monitor);
		}

	}

	/**
	 * Same layout as displayPrices, but indexes into the individual order lists and their counts.
	 */
	public void displayOrders(final int rowNo, final Level2Monitor monitor) {

		this.prepareForReuse();

		if (rowNo < monitor.ordersCount(Level2Book.Level2BookType.BUY)) {

			Order buyOrder = monitor.getLevel2BookOrder(Level2Book.Level2BookType.BUY, rowNo);
			this.displayBidOrder(buyOrder, monitor);
		}
		if (rowNo < monitor.ordersCount(Level2Book.Level2BookType.SELL)) {

			Order sellOrder = monitor.getLevel2BookOrder(Level2Book.Level2BookType.SELL, rowNo);
			this.displayAskOrder(sellOrder, monitor);
		}

	}
	@Override
	protected void onFinishInflate() {

		super.onFinishInflate();
		// The casts assume l2_row holds these ids with these view types; a mismatch would throw
		// here.
		this.linearBidSide = (LinearLayout) findViewById(R.id.linearBidSide);
		this.linearAskSide = (LinearLayout) findViewById(R.id.linearAskSide);
		this.tvBidPrice = (AutoResizeTextView) findViewById(R.id.l2BidPrice);
		this.tvBidSize = (AutoResizeTextView) findViewById(R.id.l2BidSize);
		this.tvBidMM = (TextView) findViewById(R.id.l2BidMM);
		this.tvAskPrice = (AutoResizeTextView) findViewById(R.id.l2AskPrice);
		this.tvAskSize = (AutoResizeTextView) findViewById(R.id.l2AskSize);
		this.tvAskMM = (TextView) findViewById(R.id.l2AskMM);

	}

}
