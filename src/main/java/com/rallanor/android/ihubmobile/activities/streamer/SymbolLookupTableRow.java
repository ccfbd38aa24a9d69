/*
 * A list row that shows a display symbol, an exchange and a name, filled from either a Symbol or a
 * Board. Its text views are looked up in onFinishInflate, so setSymbol and setBoard work only on a
 * row inflated from a layout.
 */
package com.rallanor.android.ihubmobile.activities.streamer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.streamer.client.model.Board;
import com.rallanor.android.streamer.client.model.Symbol;

public class SymbolLookupTableRow extends FrameLayout {

  private TextView symbolTextView;
  private TextView exchTextView;
  private TextView nameTextView;

  public SymbolLookupTableRow(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SymbolLookupTableRow(Context context) {
    super(context);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    symbolTextView = (TextView) this.findViewById(R.id.symbolTextView);
    exchTextView = (TextView) this.findViewById(R.id.exchTextView);
    nameTextView = (TextView) this.findViewById(R.id.nameTextView);
  }

  public void setSymbol(Symbol symbol) {
    // A null symbol clears every column, so a recycled row shows no stale text.
    if (symbol != null) {
      symbolTextView.setText(symbol.getDisplaySymbol());
      exchTextView.setText(symbol.getDisplayMarket());
      nameTextView.setText(symbol.getName());
    } else {
      symbolTextView.setText(null);
      exchTextView.setText(null);
      nameTextView.setText(null);
    }
  }
  
  public void setBoard(Board board) {
    if (board != null) {
      // A board whose symbol is null shows only its name, with blank symbol and exchange columns.
      // The check uses getSymbol, but the text shown is the display symbol.
      if (board.getSymbol() != null) {
        symbolTextView.setText(board.getDisplaySymbol());
        exchTextView.setText(board.getMarket());
      } else {
        symbolTextView.setText(null);
        exchTextView.setText(null);
      }
      nameTextView.setText(board.getName());
    } else {
      symbolTextView.setText(null);
      exchTextView.setText(null);
      nameTextView.setText(null);
    }
  }
}
