/*
 * One row of the trades list: price, size, time, a volume indicator and a background chosen by the
 * trade's age and its alternate-row flag. The child views are bound in onFinishInflate, so
 * setTrade must be called on a row inflated from the trades layout.
 */
package com.rallanor.android.ihubmobile.activities.streamer;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.utilities.ValueFormatter;
import com.rallanor.android.streamer.client.model.TradesList;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TradesTableRow extends LinearLayout {

  private TextView tvPrice;
  private TextView tvSize;
  private TextView tvTime;
  private TradesIndicatorView tradesIndicator;
  /**
   * One formatter shared by all rows, using a 24-hour clock in the default time zone.
   */
  private static DateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss");
  private final Resources res;
  
  public TradesTableRow(Context context, AttributeSet attrs) {
    super(context, attrs);
    res = context.getResources();
  }
  
  public TradesTableRow(Context context) {
    super(context);
    res = context.getResources();
  }

  public void setTrade(TradesList.Trade trade, String symbol, String market) {
    tvPrice.setText(ValueFormatter.autoFormatPrice(trade.getPrice(), symbol, market));
    
    tvSize.setText(ValueFormatter.formatSize(trade.getSize()));
    
    tvTime.setText(timeFormatter.format(trade.getDate()));
    
    // sides: 0 = buy, 1 = sell, 2 = unknown
    double buyVolume = trade.volumeFor(0);
    double sellVolume = trade.volumeFor(1);
    double unknownVolume = trade.volumeFor(2);
    
    // Any sell size takes priority, so a trade with both buy and sell size is coloured as a sell;
    // a trade with neither gets the unknown colour.
    if (trade.sizeFor(1) > 0) {
      tvSize.setTextColor(res.getColor(R.color.trade_sell));
    } else if (trade.sizeFor(0) > 0) {
      tvSize.setTextColor(res.getColor(R.color.trade_buy));
    } else {
      tvSize.setTextColor(res.getColor(R.color.trade_unknown));
    }

    tradesIndicator.setVolumes(buyVolume, sellVolume, unknownVolume);
    
    // flag bit 1 marks an alternate row; trades touched within the last 2s get the "new" background
    if (new Date().getTime() - trade.getAddedOrUpdatedTime().getTime() > 2000) {
      // Age is measured only when the row is bound, so the "new" background changes only when
      // setTrade runs again for this row.
      setBackgroundResource((trade.getDisplayFlags() & TradesList.Trade.TDF_ODD) != 0 ? R.color.trade_bg_alternate : R.color.trade_bg);
    } else {
      setBackgroundResource((trade.getDisplayFlags() & TradesList.Trade.TDF_ODD) != 0 ? R.color.trade_new_bg_alternate : R.color.trade_new_bg);
    }
    // Only the horizontal gravity bits are compared; once centred, later binds skip both
    // setGravity calls.
    if ((tvTime.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) != Gravity.CENTER_HORIZONTAL) {
      tvTime.setGravity(Gravity.CENTER_HORIZONTAL);
      tvSize.setGravity(Gravity.CENTER_HORIZONTAL);
    }
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    tvPrice = (TextView)findViewById(R.id.tradePriceTextView);
    tvSize = (TextView)findViewById(R.id.tradeSizeTextView);
    tvTime = (TextView)findViewById(R.id.tradeTimeTextView);
    tradesIndicator = (TradesIndicatorView)findViewById(R.id.tradeWeights);
  }
}
