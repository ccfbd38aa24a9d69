/*
 * Shows one symbol's quote screen and keeps it live while resumed. onCreate reads the symbols and
 * name from extras, sets up the news list with ads, and asks the API client for the symbol's board
 * and static data. It also loads a chart image on a background thread. Each onResume opens a fresh
 * level 1 Monitor and starts a once-a-second refresh that redraws the quote and keeps the feeds
 * alive; onPause stops that refresh and closes every feed. Level 2 and trades start only when
 * requested, and only for an authorized exchange.
 */
package com.rallanor.android.ihubmobile.activities.streamer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.activities.boards.MessageBoardActivity;
import com.rallanor.android.ihubmobile.activities.favorites.MyStockPitchEditActivity;
import com.rallanor.android.ihubmobile.activities.news.NewsArticleViewActivity;
import com.rallanor.android.ihubmobile.activities.news.NewsListAdapter;
import com.rallanor.android.ihubmobile.activities.shared.BaseNavigationControlledActivity;
import com.rallanor.android.ihubmobile.activities.shared.QuoteGeneralDetailsContainerView;
import com.rallanor.android.ihubmobile.client.AdvertisingSettings;
import com.rallanor.android.ihubmobile.client.iHubAPIClient;
import com.rallanor.android.ihubmobile.model.ihub.MessageBoardRef;
import com.rallanor.android.ihubmobile.utilities.AdManager;
import com.rallanor.android.ihubmobile.utilities.IAdManagerDelegate;
import com.rallanor.android.streamer.client.Level2Monitor;
import com.rallanor.android.streamer.client.Monitor;
import com.rallanor.android.streamer.client.MonitorConfiguration;
import com.rallanor.android.streamer.client.model.Exchange;
import com.rallanor.android.streamer.client.model.Level1Quote;
import com.rallanor.android.streamer.client.model.Level2Book;
import com.rallanor.android.streamer.client.model.NewsArticle;
import com.rallanor.android.streamer.client.model.Symbol;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * One symbol's quote: live details, chart, news, its board, financials, level 2 and trades where
 * the account is authorized for the exchange, and adding it to a watchlist or My Stocks.
 */
public class QuoteActivity extends BaseNavigationControlledActivity {

	/**
	 * The key for every feed and API request. displaySymbol is only for showing on screen.
	 */
	private String feedSymbol;
	private String displaySymbol;
	private String name;
	private QuoteGeneralDetailsContainerView quoteContainer;
	/**
	 * Created in each onResume and closed in onPause.
	 */
	private Monitor monitor;
	/**
	 * Null until the first onResume. Both the refresh and the static-data callback skip their work
	 * while it is null.
	 */
	private Level1Quote quote;
	/**
	 * Non-null only after a successful onShowLevel2 since the last resume. The refresh and onPause
	 * both key off it.
	 */
	private Level2Monitor level2Monitor;
	private Level2ListAdapter level2Adapter;
	private TradesListAdapter tradesAdapter;
	private NewsListAdapter newsAdapter;
	/**
	 * Null until symbol info reports a positive boardId. onOpenBoard does nothing before that.
	 */
	private MessageBoardRef board;
	private final Handler handler = new Handler();
	private final Runnable refresh = new Runnable() {
		@Override
		public void run() {
			// Redraws from the streamed quote object, which the monitor keeps updating.
			if (quote != null) quoteContainer.setSymbol(quote);
			// The connection logs out a feed that is not kept alive for 30 s.
			monitor.keepAlive();
			if (level2Monitor != null) {
				level2Monitor.keepAlive();
				// Makes room for the deeper side of the book: 7 buy orders and 12 sell orders give
				// 12 rows.
				int rows = Math.max(level2Monitor.ordersCount(Level2Book.Level2BookType.BUY), level2Monitor.ordersCount(Level2Book.Level2BookType.SELL));
				level2Adapter.setDisplayableRows(rows);
				level2Adapter.notifyDataSetChanged();
				level2Monitor.getTradesList().updateObserver(tradesAdapter);
			}
			// Re-posts itself each second until onPause removes it.
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quote);
		Bundle extras = getIntent().getExtras();
		feedSymbol = extras.getString("feedSym");
		displaySymbol = extras.getString("dispSym");
		// A missing or empty display symbol is derived from the feed symbol.
		if (displaySymbol == null || displaySymbol.length() == 0)
			displaySymbol = Symbol.getDisplaySymbolFromFeedSymbol(feedSymbol);
		name = extras.getString("name");
		setTitle(displaySymbol);
		quoteContainer = (QuoteGeneralDetailsContainerView) findViewById(R.id.quoteDetails);
		quoteContainer.setSymbol(displaySymbol);

		newsAdapter = NewsListAdapter.NewsAdapterForSymbol(feedSymbol, displaySymbol, this);
		AdvertisingSettings ads = iHubAPIClient.getInstance().getAdSettings();
		// The ad unit is configured for the "quote" view. Whether an ad loads or fails, the news
		// adapter is told to recount its items.
		newsAdapter.setAdManager(new AdManager(this, ads.getNetworkIdForView("quote"), ads.getAdUnitIdForView("quote"), 0, 50, new IAdManagerDelegate() {
			@Override
			public void refreshAds() {
				newsAdapter.notifyDataChangedWithRecountItems();
			}

			@Override
			public void onAdFailedToLoad() {
				newsAdapter.notifyDataChangedWithRecountItems();
			}
		}));
		ListView newsList = (ListView) findViewById(R.id.newsList);
		newsList.setAdapter(newsAdapter);
		newsList.setOnItemClickListener((parent, view, position, id) -> {
			// Only NewsArticle items open; any other item type in the list is ignored.
			Object item = newsAdapter.getItem(position);
			if (item instanceof NewsArticle) openArticle((NewsArticle) item);
		});

		iHubAPIClient client = iHubAPIClient.getInstance();
		client.requestSymbolInfo(feedSymbol, json -> {
			// optInt returns 0 for a missing boardId, so a symbol with no board leaves board null.
			if (json != null && json.optInt("boardId") > 0) board = new MessageBoardRef(json);
		}, this);
		client.requestSymbolStaticData(feedSymbol, json -> {
			// Static data is applied only if a quote already exists. A reply that arrives before
			// onResume sets the quote is dropped.
			if (quote != null && json != null) {
				quote.updateStaticData(json);
				quoteContainer.updateStaticData(quote);
			}
		}, this);
		// The chart is requested once per create, not on each resume.
		loadChart(client.getChartURL(feedSymbol, 1, 1, true, 600, 400, false, 1.0f));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new Monitor is built on each resume because onPause closes the old feed.
		monitor = new Monitor(feedSymbol);
		monitor.initializeFeed();
		// The refresh runnable draws the streamed quote each second.
		quote = monitor.getFeedQuoteForSymbol(feedSymbol);
		// post runs the first refresh right away rather than after a delay.
		handler.post(refresh);
	}

	@Override
	protected void onPause() {
		// The refresh is removed first so that it cannot call keepAlive on a feed that has been
		// closed.
		handler.removeCallbacks(refresh);
		monitor.closeFeed();
		if (level2Monitor != null) {
			level2Monitor.closeFeed();
			// Cleared so that after resuming, level 2 stays off until onShowLevel2 starts it
			// again.
			level2Monitor = null;
		}
		super.onPause();
	}

	private void loadChart(final String url) {
		final ImageView chart = (ImageView) findViewById(R.id.chartImageView);
		// The download runs off the main thread, and the result is posted back to the chart view.
		// Any failure, including a bad URL or a stream that does not decode, shows the placeholder
		// image.
		new Thread(() -> {
			Bitmap bitmap = null;
			try (InputStream in = new URL(url).openStream()) {
				bitmap = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				bitmap = null;
			}
			final Bitmap image = bitmap;
			chart.post(() -> {
				if (image != null) chart.setImageBitmap(image);
				else chart.setImageResource(R.drawable.chart_unavail_placeholder);
			});
		}).start();
	}

	private void openArticle(NewsArticle article) {
		Intent intent = new Intent(this, NewsArticleViewActivity.class);
		intent.putExtra("articleId", article.getArticleId());
		intent.putExtra("title", article.getHeadline());
		intent.putExtra("feedSym", feedSymbol);
		getNavigationController().push(intent, "article");
	}

	public void onBack(View v) {
		onBackPressed();
	}

	public void onOpenBoard(View v) {
		if (board == null) return;
		Intent intent = new Intent(this, MessageBoardActivity.class);
		intent.putExtra("boardId", board.getBoardId());
		intent.putExtra("boardName", board.getName());
		intent.putExtra("feedSym", feedSymbol);
		intent.putExtra("dispSym", displaySymbol);
		getNavigationController().push(intent, "board");
	}

	public void onOpenFinancials(View v) {
		Intent intent = new Intent(this, DetailedFinancialsActivity.class);
		intent.putExtra("feedSym", feedSymbol);
		intent.putExtra("name", name);
		getNavigationController().push(intent, "financials");
	}

	public void onAddToMyStocks(View v) {
		Intent intent = new Intent(this, MyStockPitchEditActivity.class);
		intent.putExtra("feedSym", feedSymbol);
		intent.putExtra("dispSym", displaySymbol);
		intent.putExtra("name", name);
		intent.putExtra("isEdit", false);
		getNavigationController().startActivity(intent, "editPitchView");
	}

	/** Offers the watchlists, and a new one, to add this symbol to. */
	public void onAddToWatchlist(View v) {
		final List<MonitorConfiguration> monitors = iHubAPIClient.getInstance().getMonitorConfigurations(this);
		// A null list counts as no watchlists. The extra last item always offers a new watchlist.
		int count = monitors == null ? 0 : monitors.size();
		String[] items = new String[count + 1];
		for (int i = 0; i < count; i++) items[i] = monitors.get(i).getName();
		// With watchlists A and B, the items are [A, B, New watchlist…], and choosing index 2
		// opens CreateNewMonitor.
		items[count] = "New watchlist…";
		new AlertDialog.Builder(this).setTitle(R.string.watchlist).setItems(items, (DialogInterface dialog, int which) -> {
			if (which < count)
				iHubAPIClient.getInstance().addSymbolToMonitor(feedSymbol, monitors.get(which).getId(), this);
			else
				new CreateNewMonitor(this, feedSymbol).show();
		}).show();
	}

	/** Offers the watchlists that hold this symbol, to remove it from. */
	public void onRemoveFromWatchlist(View v) {
		final List<MonitorConfiguration> monitors = iHubAPIClient.getInstance().getMonitorConfigurations(this);
		if (monitors == null) return;
		// The loop runs backwards so that removing an entry does not shift the indexes still to be
		// visited.
		for (int i = monitors.size() - 1; i >= 0; i--) {
			List<Symbol> tickers = monitors.get(i).getTickers();
			boolean holds = false;
			if (tickers != null)
				for (Symbol ticker : tickers) holds |= feedSymbol.equals(ticker.getFeedSymbol());
			if (!holds) monitors.remove(i);
		}
		String[] items = new String[monitors.size()];
		for (int i = 0; i < items.length; i++) items[i] = monitors.get(i).getName();
		new AlertDialog.Builder(this).setTitle(R.string.remove).setItems(items, (DialogInterface dialog, int which) ->
				iHubAPIClient.getInstance().removeSymbolsFromMonitor(feedSymbol, monitors.get(which).getId(), this)).show();
	}

	/** Level 2 and trades stream only where the exchange has them and the account may see them. */
	public void onShowLevel2(View v) {
		Exchange exchange = Exchange.forSymbol(feedSymbol);
		// Short-circuit evaluation means a null exchange skips the account check, and the message
		// then names displaySymbol.
		boolean authorized = exchange != null && exchange.hasLevel2()
				&& iHubAPIClient.getInstance().getiHubAccountInfo().isAuthorizedForLevel2OnExchange(exchange.getSymbolPrefix());
		if (!authorized) {
			new AlertDialog.Builder(this).setTitle(R.string.premium_feature)
					.setMessage(String.format(getString(R.string.not_authorized_to_view_real_time_quotes), exchange == null ? displaySymbol : exchange.getName()))
					.setPositiveButton(android.R.string.ok, null).show();
			return;
		}
		// A feed that is already running is left as it is.
		if (level2Monitor != null) return;
		level2Monitor = new Level2Monitor(feedSymbol, exchange.getSymbolPrefix());
		level2Monitor.initializeFeed();
		level2Adapter = new Level2ListAdapter(this, level2Monitor);
		((ListView) findViewById(R.id.level2List)).setAdapter(level2Adapter);
		tradesAdapter = new TradesListAdapter(this, level2Monitor);
		((ListView) findViewById(R.id.tradesList)).setAdapter(tradesAdapter);
	}
}
