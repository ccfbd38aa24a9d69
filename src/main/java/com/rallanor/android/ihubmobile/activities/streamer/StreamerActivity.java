/*
 * Streams quotes for whichever list the picker selects, building a new Monitor and adapter on each
 * selection. handleMonitorSelection picks the source (a market's top list, My Stocks, or a
 * watchlist) and asks the API client to fetch it when it is not loaded. A broadcast receiver,
 * registered for the activity's lifetime, reruns the selection when lists, watchlist
 * configurations or top lists arrive. showMonitor closes the old feed before opening the new one.
 * While resumed, a once-a-second task clears expired flashing and keeps the feed alive.
 */
package com.rallanor.android.ihubmobile.activities.streamer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.activities.boards.MessageBoardActivity;
import com.rallanor.android.ihubmobile.activities.shared.BaseNavigationControlledActivity;
import com.rallanor.android.ihubmobile.client.AdvertisingSettings;
import com.rallanor.android.ihubmobile.client.iHubAPIClient;
import com.rallanor.android.ihubmobile.configuration.SharedConfig;
import com.rallanor.android.ihubmobile.utilities.AdManager;
import com.rallanor.android.ihubmobile.utilities.IAdManagerDelegate;
import com.rallanor.android.streamer.client.Feed;
import com.rallanor.android.streamer.client.Monitor;
import com.rallanor.android.streamer.client.MonitorConfiguration;
import com.rallanor.android.streamer.client.model.Level1Quote;
import com.rallanor.android.streamer.client.model.Symbol;
import com.rallanor.android.streamer.client.model.TopList;
import com.rallanor.android.ui.INavigationGroup;
import com.rallanor.android.ui.Locator;

import java.util.List;
import java.util.Vector;

/**
 * The quotes tab's root: a picker of watchlists and markets' top lists above the streaming
 * quotes of the one chosen. A row opens its quote; the search button opens the lookup.
 */
public class StreamerActivity extends BaseNavigationControlledActivity implements MonitorPickerView.OnMonitorSelectedHandler {

	/**
	 * Number of symbols requested for each top list.
	 */
	private static final int TOP_LIST_LIMIT = 50;

	private MonitorPickerView picker;
	private ListView quoteList;
	private Monitor monitor;
	private MonitorQuoteListAdapter adapter;
	private AdManager adManager;
	/**
	 * Last picker market: 0 means the watchlists, and a market n above 0 is market n - 1 in the
	 * API client.
	 */
	private int selectedMarket;
	/**
	 * Last picker list within that market. For the watchlists, 0 is My Stocks and n is monitor n -
	 * 1.
	 */
	private int selectedList;
	private final Handler flashHandler = new Handler();
	private final Runnable clearFlashing = new Runnable() {
		@Override
		public void run() {
			if (adapter != null) adapter.clearExpiredFlashing();
			// The connection logs out a feed that is not kept alive for 30 s.
			if (monitor != null) monitor.keepAlive();
			// Re-posts itself each second until onPause removes it.
			flashHandler.postDelayed(this, 1000);
		}
	};

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Actions are matched by suffix because the filter registers them through
			// SharedConfig.packageIntentAction.
			if (action.endsWith("MONITOR_LIST_UPDATED")) {
				// Also after a reconnect, whose new session needs new feeds.
				picker.setSelection(selectedMarket, selectedList);
				handleMonitorSelection(selectedMarket, selectedList);
			} else if (action.endsWith("MONITOR_CONFIG_UPDATED")) {
				// Reruns only on success, and only while a watchlist other than My Stocks is
				// showing.
				if (intent.getBooleanExtra("success", false) && selectedMarket == 0 && selectedList > 0)
					handleMonitorSelection(selectedMarket, selectedList);
			} else if (intent.getIntExtra("market", -1) == selectedMarket - 1 && intent.getIntExtra("tid", -1) == selectedList) {
				Vector<Symbol> quotes = iHubAPIClient.getInstance().cachedTopList(selectedMarket - 1, selectedList, intent.getStringExtra("symbolSession"));
				// A list that is not yet in the cache leaves the current monitor showing.
				if (quotes != null)
					showMonitor(new Monitor(quotes, picker.getTopListName(selectedList)));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.streamer);
		AdvertisingSettings ads = iHubAPIClient.getInstance().getAdSettings();
		adManager = new AdManager(this, ads.getNetworkIdForView("streamer"), ads.getAdUnitIdForView("streamer"), 0, 50, new IAdManagerDelegate() {
			@Override
			public void refreshAds() {
				if (adapter != null) adapter.notifyDataSetChanged();
			}

			@Override
			public void onAdFailedToLoad() {
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		});
		quoteList = (ListView) findViewById(R.id.quoteList);
		quoteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// List positions include ad rows. The ad manager maps a position to a quote index,
				// and anything out of range is ignored.
				int index = adManager.itemIndexForRow(position);
				if (adapter != null && index >= 0 && index < adapter.getQuoteCount())
					openQuote(adapter.getItem(index));
			}
		});
		IntentFilter filter = new IntentFilter();
		for (String name : new String[]{"MONITOR_LIST_UPDATED", "MONITOR_CONFIG_UPDATED", "TOP_LIST_UPDATED_ACTION"})
			filter.addAction(SharedConfig.packageIntentAction(this, name));
		// Registered here and unregistered in onDestroy, so updates arrive even while paused.
		registerReceiver(receiver, filter);
		picker = (MonitorPickerView) findViewById(R.id.monitorPicker);
		picker.setSelectionHandler(this);
		// The screen opens on My Stocks.
		handleMonitorSelection(0, 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A feed that ended while away (a pause, a dropped connection) is started again.
		if (monitor != null && monitor.getFeedState() == Feed.State.DISCONNECTED)
			handleMonitorSelection(selectedMarket, selectedList);
		// The first tick comes one second after resuming.
		flashHandler.postDelayed(clearFlashing, 1000);
	}

	@Override
	protected void onPause() {
		flashHandler.removeCallbacks(clearFlashing);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		// Closing the current monitor here stops its feed when the screen goes away.
		showMonitor(null);
		super.onDestroy();
	}

	/** Market 0 is the watchlists (list 0 My Stocks, then the monitors); others are top lists. */
	@Override
	public void handleMonitorSelection(int marketIndex, int listIndex) {
		selectedMarket = marketIndex;
		selectedList = listIndex;
		iHubAPIClient client = iHubAPIClient.getInstance();
		// A cached top list shows at once. Otherwise a null return leaves the screen waiting for
		// the receiver's top-list broadcast.
		if (marketIndex > 0) {
			TopList topList = client.requestTopListForMarket(marketIndex - 1, listIndex, null, TOP_LIST_LIMIT, this, false);
			if (topList != null)
				showMonitor(new Monitor(topList.getQuotes(), picker.getTopListName(listIndex)));
		} else if (listIndex == 0) {
			// If My Stocks is not loaded, it is requested, and the callback reshows it only if My
			// Stocks is still selected.
			if (client.getFavorites().getFavoriteStocks() == null)
				client.requestUsersMyStocks((stocks, error) -> {
					if (stocks != null && selectedMarket == 0 && selectedList == 0) handleMonitorSelection(0, 0);
				}, this);
			else
				showMonitor(new Monitor(client.getFavorites().getFavoriteStocks(), getString(R.string.my_stocks)));
		} else {
			List<MonitorConfiguration> monitors = client.getMonitorConfigurations(this);
			// listIndex counts from 1, so listIndex 1 is monitors.get(0). An index beyond the list
			// returns and leaves the previous monitor showing.
			if (monitors == null || listIndex > monitors.size()) return;
			MonitorConfiguration configuration = monitors.get(listIndex - 1);
			// Without tickers, the configuration is requested. The MONITOR_CONFIG_UPDATED
			// broadcast then reruns this selection.
			if (configuration.getTickers() == null)
				client.requestMonitorConfiguration(configuration.getId(), this);
			else
				showMonitor(new Monitor(configuration));
		}
	}

	private void showMonitor(Monitor newMonitor) {
		if (monitor != null) {
			// The old adapter is unregistered before the feed closes, so it stops receiving
			// updates.
			if (adapter != null) monitor.unregisterMonitorObserver(adapter);
			monitor.closeFeed();
		}
		monitor = newMonitor;
		// Passing null only tears down the current monitor; the old adapter stays attached to the
		// list.
		if (monitor == null) return;
		monitor.initializeFeed();
		// Each monitor gets a new adapter, and all of them share one ad manager.
		adapter = new MonitorQuoteListAdapter(this, monitor);
		adapter.setAdManager(adManager);
		quoteList.setAdapter(adapter);
	}

	private void openQuote(Level1Quote quote) {
		Intent intent = new Intent(this, QuoteActivity.class);
		intent.putExtra("feedSym", quote.getFeedSymbol());
		intent.putExtra("dispSym", quote.getDisplaySymbol());
		intent.putExtra("name", quote.getName());
		getNavigationController().push(intent, "quote");
	}

	public void openSymbolLookup(View view) {
		Intent intent = new Intent(this, SymbolLookupActivity.class);
		getNavigationController().startActivity(intent, "symbolLookup", false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		INavigationGroup nav = getNavigationController();
		if (nav != null && data != null) {
			// An "openQuote" result is handed to the application and then cleared. An "openBoard"
			// result pushes the board screen with all of the result's extras copied.
			if ("openQuote".equals(data.getAction())) {
				Locator.getApplication().openQuoteForSymbol(data);
				nav.clearResult();
			} else if ("openBoard".equals(data.getAction())) {
				Intent intent = new Intent(this, MessageBoardActivity.class);
				intent.putExtras(data);
				nav.push(intent, "board");
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
