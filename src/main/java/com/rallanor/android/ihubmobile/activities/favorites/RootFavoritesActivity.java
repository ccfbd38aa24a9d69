/*
 * Shows the user's favorites in one list that switches among three tabs (boards, people and
 * stocks) through a segmented radio group. The activeTab index picks which adapter is installed
 * and decides what plain clicks, long clicks and the reset action do. updateCurrentTab fills the
 * active adapter from the favorites iHubAPIClient already holds, while requestUpdateFor asks the
 * client for fresh data and refills the adapter in a callback. lastUpdated records when each tab
 * last requested data, so tab switches refetch only when that request is over 60 seconds old.
 * Long-clicking a stock offers Edit or Remove, and the remove result comes back through
 * handleManageFavoritesResult.
 */
package com.rallanor.android.ihubmobile.activities.favorites;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RadioGroup;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.activities.boards.MessageBoardActivity;
import com.rallanor.android.ihubmobile.activities.boards.UserProfileActivity;
import com.rallanor.android.ihubmobile.activities.shared.BaseNavigationControlledListActivity;
import com.rallanor.android.ihubmobile.activities.shared.EmptyListExplanationView;
import com.rallanor.android.ihubmobile.activities.streamer.SymbolLookupActivity;
import com.rallanor.android.ihubmobile.client.iHubAPIClient;
import com.rallanor.android.ihubmobile.model.ihub.FavoriteMessageBoard;
import com.rallanor.android.ihubmobile.model.ihub.FavoriteStock;
import com.rallanor.android.ihubmobile.model.ihub.FavoriteUser;
import com.rallanor.android.ihubmobile.model.ihub.Favorites;
import com.rallanor.android.ihubmobile.utilities.Tracker;
import com.rallanor.android.ui.INavigationGroup;
import com.rallanor.android.ui.Locator;
import com.rallanor.android.ui.SegmentedRadioGroup;

import java.util.Date;
import java.util.List;

public class RootFavoritesActivity extends BaseNavigationControlledListActivity implements RadioGroup.OnCheckedChangeListener,
		AdapterView.OnItemLongClickListener {
	SegmentedRadioGroup segmentSwitcher;
	private FavoriteBoardsAdapter boardsAdapter;
	private FavoritePeopleAdapter peopleAdapter;
	private FavoriteStocksAdapter stocksAdapter;
	/**
	 * Tab index: 0 boards, 1 people, 2 stocks. onCreate overwrites the initial 0 with -1, meaning
	 * no tab has been chosen yet.
	 */
	int activeTab = 0;

	private EmptyListExplanationView emptyView;

	/**
	 * The stock that the open long-click dialog refers to. onItemLongClick sets it and
	 * popupMenuSelectorListener reads it when the user picks an item.
	 */
	private FavoriteStock activeStock;

	private final DialogInterface.OnClickListener popupMenuSelectorListener = new DialogInterface.OnClickListener() {
		// The click listener for the stock actions long-click menu.
		@Override
		public void onClick(DialogInterface di, int i) {
			// i is the position in menuItems built in onItemLongClick, so 0 is Edit and any other
			// index (1, Remove) deletes the stock by its feed symbol.
			if (i == 0) {
				// open pitch edit
				Intent intent = new Intent(RootFavoritesActivity.this, MyStockPitchEditActivity.class);
				intent.putExtra("feedSym", activeStock.getFeedSymbol());
				intent.putExtra("dispSym", activeStock.getDisplaySymbol());
				intent.putExtra("name", activeStock.getName());
				intent.putExtra("isEdit", true);
				intent.putExtra("pitch", activeStock.getPitch());
				getNavigationController().startActivity(intent, "editPitchView");
			} else {
				// The removal result goes to handleManageFavoritesResult, which reloads the stocks
				// tab on success or shows the error.
				iHubAPIClient.getInstance().removeFavorite(Favorites.FavoritesKind.FAVORITE_STOCKS, activeStock.getFeedSymbol(),
						new iHubAPIClient.FavoritesManagementResponseDelegate() {
							@Override
							public void manageFavoritesResult(Favorites.FavoritesKind kind, String itemId, Object sender,
									Error error) {
								handleManageFavoritesResult(error);
							}
						}, RootFavoritesActivity.this);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.favoritesroot);
		boardsAdapter = new FavoriteBoardsAdapter();
		peopleAdapter = new FavoritePeopleAdapter();
		stocksAdapter = new FavoriteStocksAdapter(this);
		segmentSwitcher = (SegmentedRadioGroup) findViewById(R.id.favesPageSwitcher);
		segmentSwitcher.setOnCheckedChangeListener(this);

		emptyView = (EmptyListExplanationView) findViewById(R.id.emptyView);
		getListView().setEmptyView(emptyView);
		getListView().setOnItemClickListener(onItemClickListener);
		getListView().setOnItemLongClickListener(this);

		// With -1, the first onResume selects the boards tab through onCheckedChanged; because
		// oldTab -1 differs from 0, the boards adapter gets installed there.
		activeTab = -1;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Tracker.onEvent("Favorites - View");
		// Later resumes redraw the current tab from cached favorites and then request fresh data.
		if (activeTab == -1)
			onCheckedChanged(segmentSwitcher, R.id.favBoardsPage);
		else {
			updateCurrentTab();
			// This request is made whatever the lastUpdated age, in addition to any request
			// updateCurrentTab has just made for stale data.
			requestUpdateFor(activeTab);
			Tracker.onPageView();
		}
	}

	/**
	 * Handles a result returned to this page. An "openQuote" action opens the
	 * quote page for the symbol in the result; an "openBoard" action pushes
	 * the message board described by the result's extras.
	 */
	@Override
	public void onActivityResult(int req, int resp, Intent intent) {

		INavigationGroup nav = this.getNavigationController();
		if (nav != null) {
			if (intent != null) {
				if ("openQuote".equals(intent.getAction())) {
					// Handle opening a quote
					intent.putExtra("page", "boards");
					if (Locator.getApplication() != null)
						Locator.getApplication().openQuoteForSymbol(intent);
					nav.clearResult();
				} else if ("openBoard".equalsIgnoreCase(intent.getAction())) {
					// Handle opening a board
					Intent boardIntent = new Intent(this, MessageBoardActivity.class);
					// All extras from the result are copied, so whatever board details the caller
					// supplied reach MessageBoardActivity unchanged.
					boardIntent.putExtras(intent);
					getNavigationController().push(boardIntent, "board");

				}
			}
		}

		super.onActivityResult(req, resp, intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
		// The long-click listener ensures that on my stocks page the context
		// action menu will be displayed.
		if (activeTab == 2) {
			// The order must match popupMenuSelectorListener, which treats index 0 as Edit and
			// everything else as Remove.
			final String[] menuItems = new String[] { getString(R.string.edit), getString(R.string.remove) };
			AlertDialog.Builder dlg = new AlertDialog.Builder(getNavigationController().getContext());
			// activeStock is assigned before the dialog is shown so the listener sees this row's
			// stock.
			activeStock = (FavoriteStock) stocksAdapter.getItem(position);
			if (activeStock == null)
				// If the stock is not available the menu will not be displayed.
				return false;

			dlg.setTitle(activeStock.getDisplaySymbol()).setItems(menuItems, popupMenuSelectorListener).show();

			// Returning true consumes the long click, so the ordinary item click does not also
			// fire for this touch.
			return true;
		}
		// Boards and people tabs have no long-click action; false lets the event pass on.
		return false;
	}

	// Response to a call to add or remove a favorite item, basically to show an
	// alert if an error has occurred. Otherwise, refresh my stocks page:
	protected void handleManageFavoritesResult(Error errorResult) {
		if (errorResult == null) {
			// Success always reloads the stocks tab (index 2), even if another tab is now showing;
			// this also restamps lastUpdated[2].
			requestUpdateFor(2);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.error);
			builder.setMessage(errorResult.getLocalizedMessage());
			// The listener does nothing; pressing OK just dismisses the dialog.
			builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.show();
		}
	}

	// Updates the contents of _current_ tab:
	// - sets the contents
	// - updates explanation view
	// - if the data is stale, queues a request to refresh and starts Loading image
	private void updateCurrentTab() {
		// Before the first tab selection there is no adapter to fill.
		if (activeTab == -1)
			return;

		switch (activeTab) {
		case 0:
			boardsAdapter.setBoards(iHubAPIClient.getInstance().getFavorites().getFavoriteBoards());
			setExplanationForPage(0);
			break;
		case 1:
			peopleAdapter.setUsers(iHubAPIClient.getInstance().getFavorites().getFavoriteUsers());
			setExplanationForPage(1);
			break;
		case 2:
			stocksAdapter.myStocksUpdated(iHubAPIClient.getInstance().getFavorites().getFavoriteStocks(), null);
			setExplanationForPage(2);
			break;
		}
		// A tab that was never requested, or whose last request is over 60 seconds old, is
		// refetched and the empty view shows loading until a callback sets the caption.
		if (isUpdatedLongerThanSecondsAgo(this.activeTab, 60)) {
			requestUpdateFor(activeTab);
			emptyView.showLoading();
		}
	}

	// Handle the click for item at position
	protected void openFavoriteItem(int position) {
		// The stocks tab (2) ignores plain clicks; its actions are reached by long click.
		switch (activeTab) {
		case 0:
			FavoriteMessageBoard fave = (FavoriteMessageBoard) boardsAdapter.getItem(position);
			Intent intent = new Intent(this, MessageBoardActivity.class);
			intent.putExtra("boardId", fave.getBoardId());
			intent.putExtra("boardName", fave.getName());
			intent.putExtra("feedSym", fave.getSymbol());
			intent.putExtra("dispSym", fave.getDisplaySymbol());
			getNavigationController().push(intent, "boardView");
			break;
		case 1:
			FavoriteUser person = (FavoriteUser) peopleAdapter.getItem(position);
			intent = new Intent(this, UserProfileActivity.class);
			intent.putExtra("userId", person.getUserId());
			intent.putExtra("userName", person.getName());
			intent.putExtra("hasCustomIcon", person.hasCustomIcon());
			getNavigationController().push(intent, "profileView");
			break;
		case 2:
		default:
			break;
		}
	}

	/**
	 * One slot per tab index, null meaning never requested. requestUpdateFor stamps it when a
	 * request is sent, not when the reply arrives.
	 */
	private Date lastUpdated[] = new Date[] { null, null, null };

	public Boolean isUpdatedEarlierThan(int tabIdx, Date timestamp) {
		// A tab that was never requested always counts as stale.
		if (lastUpdated[tabIdx] == null)
			return true;
		return lastUpdated[tabIdx].before(timestamp);
	}

	public Boolean isUpdatedLongerThanSecondsAgo(int tabIdx, int seconds) {
		// Example: seconds = 60 at time T ms gives a cutoff of T - 60000; a tab last requested at
		// T - 90000 is before it and so stale, one at T - 30000 is not.
		return isUpdatedEarlierThan(tabIdx, new Date(new Date().getTime() - seconds * 1000));
	}

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int tabId) {
		BaseAdapter newAdapter = null;
		// Saved so that reselecting the current tab changes nothing.
		int oldTab = activeTab;

		switch (tabId) {
		case R.id.favBoardsPage:
			activeTab = 0;
			newAdapter = boardsAdapter;
			break;
		case R.id.favPeoplePage:
			activeTab = 1;
			newAdapter = peopleAdapter;
			break;
		case R.id.myStocksPage:
			activeTab = 2;
			newAdapter = stocksAdapter;
			break;
		// An unknown id leaves activeTab unchanged, so the check below sees no change and the
		// adapter stays as it is.
		default:
			newAdapter = null;
			break;
		}
		if (activeTab != oldTab) {
			if (isUpdatedLongerThanSecondsAgo(activeTab, 60)) {
				requestUpdateFor(activeTab);
				emptyView.showLoading();
			} else {
				// Fresh data needs no request; only the empty-list caption for the new tab is set.
				setExplanationForPage(activeTab);
			}
			setListAdapter(newAdapter);
			Tracker.onPageView();
		}
	}

	public void openSymbolLookup(View view) {
		Intent intent = new Intent(this, SymbolLookupActivity.class);
		getNavigationController().startActivity(intent, "symbolLookup", false);
	}

	/**
	 * Only the boards and people tabs have a reset; on the stocks tab this does nothing.
	 * notifyDataSetChanged redraws from the adapter's current data.
	 */
	public void onResetAll(View v) {
		switch (activeTab) {
		case 0:
			iHubAPIClient.getInstance().resetFavorite(Favorites.FavoritesKind.FAVORITE_BOARDS, Integer.valueOf(-1), this);
			boardsAdapter.notifyDataSetChanged();
			break;
		case 1:
			iHubAPIClient.getInstance().resetFavorite(Favorites.FavoritesKind.FAVORITE_PEOPLE, Integer.valueOf(-1), this);
			peopleAdapter.notifyDataSetChanged();
			break;
		}
	}

	/**
	 * Created during construction, so it is already set when onCreate attaches it to the list.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		// The listener for selecting a favorite item in any tab
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			openFavoriteItem(position);
		}
	};

	private void setExplanationForPage(int tab) {
		// Response callbacks can arrive after the user has switched tabs; only the tab now showing
		// may change the shared empty view's caption.
		if (activeTab != tab)
			return; // race condition

		switch (tab) {
		case 2:
			emptyView.showCaption(R.string.you_have_no_favorite_stocks, R.string.add_favorite_stock_hint);
			break;
		case 1:
			emptyView.showCaption(R.string.you_have_no_favorite_users, R.string.add_favorite_user_hint);
			break;
		case 0:
			emptyView.showCaption(R.string.you_have_no_favorite_boards, R.string.add_favorite_board_hint);
			break;
		default:
			emptyView.showCaption(null, null);
			break;
		}
	}

	private void requestUpdateFor(int tab) {
		switch (tab) {
		case 2:
			iHubAPIClient.getInstance().requestUsersMyStocks(new iHubAPIClient.MyStocksResponseDelegate() {
				@Override
				public void myStocksReceived(List<FavoriteStock> stocks, Error errors) {
					// Only the stocks adapter receives the error; the people and boards callbacks
					// ignore theirs.
					stocksAdapter.myStocksUpdated(stocks, errors);
					setExplanationForPage(2);
				}
			}, this);
			break;
		case 1:
			iHubAPIClient.getInstance().requestFavoritePeople(new iHubAPIClient.FavoritePeopleResponseDelegate() {
				@Override
				public void favoritePeopleReceived(List<FavoriteUser> users, Error errors) {
					peopleAdapter.setUsers(users);
					setExplanationForPage(1);
				}
			}, this);
			break;
		case 0:
			iHubAPIClient.getInstance().requestFavoriteBoards(new iHubAPIClient.FavoriteBoardsResponseDelegate() {
				@Override
				public void favoriteBoardsReceived(List<FavoriteMessageBoard> boards, Error errors) {
					boardsAdapter.setBoards(boards);
					setExplanationForPage(0);
				}
			}, this);
			break;
		}
		// Stamped as soon as the request is queued, so even a request that later fails keeps the
		// tab counted as fresh for the next 60 seconds.
		lastUpdated[tab] = new Date();
	}
}
