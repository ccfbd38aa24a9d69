/*
 * Shows a trades list as rows, starting from a copy of the monitor's trades and then mirroring
 * changes reported through the TradesListObserver callbacks. New trades are inserted at the top,
 * old ones are dropped from the bottom, and updates only trigger a redraw. Each row is formatted
 * with the monitor's symbol and market.
 */
package com.rallanor.android.ihubmobile.activities.streamer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.streamer.client.BasicFeedConsumer;
import com.rallanor.android.streamer.client.Level2Monitor;
import com.rallanor.android.streamer.client.model.TradesList;

import java.util.ArrayList;
import java.util.List;

public class TradesListAdapter extends ArrayAdapter<TradesList.Trade> implements TradesList.TradesListObserver {

  private final LayoutInflater inflater;
  private final BasicFeedConsumer monitor;
  
  public TradesListAdapter(Context context, Level2Monitor consumer) {
    // A new list is copied from the monitor's trades, so later changes reach this adapter only
    // through the callbacks below.
    super(context, 0, new ArrayList<TradesList.Trade>(consumer.getTradesList().getTrades()));
    inflater = LayoutInflater.from(context);
    monitor = consumer;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    // A view is reused only if its class is exactly TradesTableRow; anything else is replaced by a
    // fresh inflation.
    if (view == null || view.getClass() != TradesTableRow.class) {
      TradesTableRow row = (TradesTableRow)inflater.inflate(R.layout.trades_row, parent, false);
      view = row;
    }

    // The monitor is cast back to Level2Monitor, which holds because the constructor accepts only
    // that type.
    if (view != null) {
      TradesList.Trade trade = getItem(position);
      ((TradesTableRow)view).setTrade(trade, ((Level2Monitor)monitor).getSymbol(), ((Level2Monitor)monitor).getMarket());
    }
    return view;
  }

  @Override
  public void onTradesAddedToTop(TradesList tradesList, int numItems) {
    // Assumes the new trades are the first numItems entries of the source list; with 2 new trades,
    // entry 0 goes to position 0 and entry 1 to position 1, keeping their order.
    List<TradesList.Trade> trades = tradesList.getTrades();
    for (int i = 0; i < numItems; ++i) {
      TradesList.Trade trade = trades.get(i);
      insert(trade, i);
    }
    notifyDataSetChanged();
  }

  @Override
  public void onTradesRemovedFromBack(TradesList tradesList, int numItems) {
    // Removes the current last item numItems times, so the list shrinks from the bottom.
    for (int i = 0; i < numItems; ++i) {
      remove(getItem(getCount() - 1));
    }
    notifyDataSetChanged();
  }

  @Override
  public void onTradeUpdated(TradesList tradesList, int index) {
    // The trade objects are shared with the source list, so a redraw is enough to show the change.
    notifyDataSetChanged();
  }
}
