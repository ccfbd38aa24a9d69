/*
 * Row view for one message board, showing its display symbol with a caption, its name and its
 * total post count. The child text views are looked up once in onFinishInflate, so the row has to
 * be inflated from a layout with those ids before setBoard fills them.
 */
package com.rallanor.android.ihubmobile.activities.boards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.model.ihub.MessageBoard;
import com.rallanor.android.ihubmobile.utilities.ValueFormatter;

public class MessageBoardTableRow extends LinearLayout {

	private TextView tvPostsCount;
	private TextView tvSymbolCaption;
	private TextView tvName;
	private TextView tvSymbol;
	

	public MessageBoardTableRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MessageBoardTableRow(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		tvSymbol = (TextView)findViewById(R.id.textViewSymbol);
		tvName = (TextView)findViewById(R.id.textViewName);
		tvSymbolCaption = (TextView)findViewById(R.id.textViewSymbolCaption);
		tvPostsCount = (TextView)findViewById(R.id.textViewPostsCount);
	}

	public void setBoard(MessageBoard board) {
		
		// A null board leaves whatever the row showed before.
		if ( board == null ) {
			return;
		}
		
		String symbol		= board.getDisplaySymbol();
		
		// INVISIBLE rather than GONE keeps the symbol and caption's layout space when there is no
		// display symbol.
		if ( symbol != null ) {
			tvSymbol.setText(symbol);
			tvSymbol.setVisibility(View.VISIBLE);
			tvSymbolCaption.setVisibility(View.VISIBLE);
		} else {
			tvSymbol.setText(null);
			tvSymbol.setVisibility(View.INVISIBLE);
			tvSymbolCaption.setVisibility(View.INVISIBLE);
		}
		
		tvName.setText(board.getName());
		
		// The post total is formatted with ValueFormatter.formatMarketCap.
		String postsCount =ValueFormatter.formatMarketCap(board.getTotalPosts());
		tvPostsCount.setText(postsCount);
	}
}
