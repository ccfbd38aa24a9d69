/*
 * Shows one message board's post list, with a live quote header when a stock symbol is known. In
 * dual-pane layouts it also shows the selected post in a side fragment. onCreate reads the board,
 * symbols and an optional post id from the intent, builds the list adapter with an ad manager, and
 * decides between one pane and two. Quote changes arrive on feed threads, are queued under the
 * activity's lock, and are applied on the UI thread through a Handler. Feed state changes close
 * the monitor or restart a 500 ms timer that sends a keep-alive every tenth tick. The monitor is
 * acquired in onResume and released in onStop, and the timer is cancelled in onPause.
 */
package com.rallanor.android.ihubmobile.activities.boards;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.activities.LoggedInContainerActivity;
import com.rallanor.android.ihubmobile.activities.shared.BaseNavigationControlledFragmentActivity;
import com.rallanor.android.ihubmobile.activities.shared.QuoteGeneralDetailsContainerView;
import com.rallanor.android.ihubmobile.activities.streamer.SymbolLookupActivity;
import com.rallanor.android.ihubmobile.client.AdvertisingSettings;
import com.rallanor.android.ihubmobile.client.iHubAPIClient;
import com.rallanor.android.ihubmobile.controls.ZoomImageFrameLayout;
import com.rallanor.android.ihubmobile.model.ihub.Favorites;
import com.rallanor.android.ihubmobile.model.ihub.MessageBoard;
import com.rallanor.android.ihubmobile.model.ihub.MessageBoardPost;
import com.rallanor.android.ihubmobile.model.ihub.MessageFull;
import com.rallanor.android.ihubmobile.utilities.AdManager;
import com.rallanor.android.ihubmobile.utilities.IAdManagerDelegate;
import com.rallanor.android.ihubmobile.utilities.Tracker;
import com.rallanor.android.net.APIJSONRequest;
import com.rallanor.android.streamer.client.Feed;
import com.rallanor.android.streamer.client.FeedConsumer;
import com.rallanor.android.streamer.client.FeedStateObserver;
import com.rallanor.android.streamer.client.Monitor;
import com.rallanor.android.streamer.client.StreamerConnection;
import com.rallanor.android.streamer.client.model.Level1Quote;
import com.rallanor.android.streamer.client.model.Symbol;
import com.rallanor.android.ui.Locator;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * The activity is the delegate for the list adapter, the quote monitor, the feed state, the post
 * fragment and favorites changes, so all of their callbacks come back to this one instance.
 */
public class MessageBoardActivity extends BaseNavigationControlledFragmentActivity implements MessageBoardListAdapter.Delegate, Monitor.SingleQuoteObserver, FeedStateObserver, MessageNativeFragment.Delegate, iHubAPIClient.FavoritesManagementResponseDelegate {
    private static final boolean SHOW_QUOTE = true;

    private static final String LOGGING_TAG = "ihm-ui";
	
	/**
	 * Non-null only between startRefreshTimer and cancelRefreshTimer; each restart replaces it
	 * with a new Timer thread.
	 */
	private Timer refreshTimer = null;
	/**
	 * Incremented on the UI thread by refreshRunnable and never reset, so the keep-alive cadence
	 * carries on across timer restarts.
	 */
	protected int refreshTimerTick = 0;
	
	private MessageBoardListAdapter listAdapter;
    private ListView listView;
	private QuoteGeneralDetailsContainerView quoteContainer = null;
	/**
	 * Column ids of changed quote fields, touched only inside the synchronized postChange and
	 * processQuoteUpdateQueue, which lock on this activity; duplicate ids are kept and each is
	 * applied.
	 */
	private final Queue<Integer> quoteUpdateQueue = new LinkedList<Integer>();

    private MessageBoard messageBoard;
	private String stockSymbol;
	private String displaySymbol;
	private Level1Quote quote = null;
	private Monitor monitor = null;
	/**
	 * True only when initMonitor created the monitor itself, so closeMonitor closes only feeds
	 * this activity opened and leaves a shared monitor from StreamerConnection running.
	 */
	private boolean ownMonitor;
    private ImageButton followBoardButton;

    private boolean isDualPane;
    /**
     * Adapter position of the open post, counting header rows; -1 means none. It is saved in
     * onSaveInstanceState so a recreated activity keeps the selection.
     */
    private int selectedPostPosition;
    private MessageNativeFragment messageNativeFragment;
    private ZoomImageFrameLayout fullMediaFrameLayout;

    /**
     * A post to highlight once the first list load completes in dual pane; 0 means none, and it is
     * cleared after that first use.
     */
    private long openPostId;


	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		selectedPostPosition = -1;
		openPostId = 0;
		
        this.setContentView(R.layout.message_board);

        // Get boardId and boardName from the extras and construct a board
        Bundle extras = getIntent().getExtras();
        // getInt yields 0 when "boardId" is absent; the extras bundle itself is assumed present.
        int boardId = extras.getInt("boardId");
        String boardName = extras.getString("boardName");

        setStockSymbol((extras.containsKey("feedSym")) ? extras.getString("feedSym") : null);
        // Without "dispSym" the display symbol is derived from the feed symbol, which may be null
        // when "feedSym" was also absent.
        setDisplaySymbol((extras.containsKey("dispSym")) ? extras.getString("dispSym") : Symbol.getDisplaySymbolFromFeedSymbol(stockSymbol));
        messageBoard = new MessageBoard(boardId, boardName, stockSymbol);

        View postView = findViewById(R.id.postView);
        // Dual pane is decided purely by the inflated layout: only a layout that has a visible
        // postView counts.
        isDualPane = postView != null && postView.getVisibility() == View.VISIBLE;

        listView = (ListView) findViewById(android.R.id.list);
        listAdapter = new MessageBoardListAdapter(messageBoard, this, this);
        listAdapter.setDelegate(this);
        // setupAdManager reads isDualPane, so it must run after isDualPane is set above.
        listAdapter.setAdManager(setupAdManager());

        if (extras.containsKey("postId")) {
            openPostId = extras.getLong("postId");
        }

		// false only adds the quote header and sets its symbol; the monitor and static data are
		// started later in onResume.
		updateStockContainerWithMonitorInit(false);

        this.setListAdapter(listAdapter);
        this.getListView().setOnItemClickListener(this.onItemClickListener);
        if(savedInstanceState != null) {
            selectedPostPosition = savedInstanceState.getInt("selectedPost", -1);
        }
        if (isDualPane) {
            this.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // The post fragment is declared in the layout under the postView id, so it exists only
            // in dual pane; handlers below that forward to it assume that layout.
            messageNativeFragment = (MessageNativeFragment)getSupportFragmentManager().findFragmentById(R.id.postView);
            messageNativeFragment.setDelegate(this);
            fullMediaFrameLayout = (ZoomImageFrameLayout)findViewById(R.id.fullMediaFrameLayout);
        }
        followBoardButton = (ImageButton)findViewById(R.id.followBoardButton);

		// Needs followBoardButton, found just above, to draw the star.
		updateMessageBoardInfoControls();
    }

    public void onBack(View v) {
        this.onBackPressed();
    }

    /**
     * Chooses add or remove from the client's current favorite state; the star changes only when
     * manageFavoritesResult reports back.
     */
    public void onFollowBoard(View v) {
        if(iHubAPIClient.getInstance().isFavoriteBoard(messageBoard))
            iHubAPIClient.getInstance().removeFavorite(Favorites.FavoritesKind.FAVORITE_BOARDS, messageBoard.getBoardId(), this, this);
        else
            iHubAPIClient.getInstance().addFavorite(Favorites.FavoritesKind.FAVORITE_BOARDS, messageBoard, this, this);
    }

    @Override
    public void manageFavoritesResult(Favorites.FavoritesKind kind, String action, Object objectId, Error err) {
        // A refused change leaves the star as it was; otherwise "add" shows the kept star.
        if (err != null)
            return;
        // Any action string other than "add" (case-insensitive) is treated as a removal and shows
        // the empty star.
        if(action.equalsIgnoreCase("add"))
            followBoardButton.setImageDrawable(getResources().getDrawable(R.drawable.kept_message_star));
        else
            followBoardButton.setImageDrawable(getResources().getDrawable(R.drawable.not_kept_message_star));
    }

    public String getStockSymbol() {
		return stockSymbol;
	}
	
	public void setStockSymbol(String stockSymbol) {
		this.stockSymbol = stockSymbol;
	}
	
	public void setDisplaySymbol(String displaySymbol) {
		this.displaySymbol = displaySymbol;
	}
	
	/**
	 * Does nothing without a non-empty stock symbol. The header is inflated and added once, and
	 * later calls only reset its symbol. A true argument also starts the monitor and the static
	 * data request. Passing a null Boolean throws on unboxing.
	 */
	public void updateStockContainerWithMonitorInit(Boolean monitorInit) {       
		if ( stockSymbol != null && stockSymbol.length() > 0 ) {
			if ( quoteContainer == null ) {
				quoteContainer = (QuoteGeneralDetailsContainerView) LayoutInflater.from(this).inflate(R.layout.quote_general_details_short, getListView(), false);
				listAdapter.addHeaderView(quoteContainer);
			}
            quoteContainer.setSymbol(displaySymbol);
			if (monitorInit) {
		        initMonitor();
		        initControls();
			}
		}
	}
	
	private AdManager setupAdManager() {
		// If showing two panes, pad each side with 25%
		AdvertisingSettings adSettings = iHubAPIClient.getInstance().getAdSettings();
		// Example: screenWidthDp 1024 gives (1024 - 4) * 0.25 = 255 dp of left padding in dual
		// pane; single pane gets 0.
		int landscapeLeftPadding = (isDualPane) ? (int)((getResources().getConfiguration().screenWidthDp - 4) * 0.25) : 0;
		int portraitBottomPadding = 0;
		// Size values 3 and above are large and xlarge screens, so only single-pane tablets get no
		// bottom padding; phones and dual pane get 50.
		if(!isDualPane && (getResources().getConfiguration().screenLayout &
			    Configuration.SCREENLAYOUT_SIZE_MASK) >= 3) { // No bottom padding for tablets when not in dual pane
			portraitBottomPadding = 0;
		}
		else {
			portraitBottomPadding = 50;
		}
	    // The ad network and unit come from the "boards" view settings. A loaded ad and a failed
	    // load both make the adapter recount its items and refresh the list.
	    return new AdManager(this, adSettings.getNetworkIdForView(getAdUnitId()), adSettings.getAdUnitIdForView(getAdUnitId()), landscapeLeftPadding, portraitBottomPadding, new IAdManagerDelegate(){
	        @Override 
	        public void refreshAds() {
	            listAdapter.notifyDataChangedWithRecountItems();
	        }
	        @Override 
	        public void onAdFailedToLoad() {
	            listAdapter.notifyDataChangedWithRecountItems();
	        }

	    });
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved so openPostAtPosition's selection survives recreation; onCreate reads it back with
        // -1 as the default.
        outState.putInt("selectedPost", selectedPostPosition);
        super.onSaveInstanceState(outState);
    }

    private void setListAdapter(ListAdapter adapter) {
        getListView().setAdapter(adapter);
    }

    private ListView getListView() {
        return listView;
    }
    
    private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
    	@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    		// The quote header row reports id -1. It opens the quote screen with the streamed
    		// quote's symbols and name when a quote exists, otherwise with the symbols from the
    		// intent.
    		if(id == -1 && v == quoteContainer) {
                if(null != quoteContainer) {
                    if(quote != null) {
                        //open streamer to this symbol
                        Locator.getApplication().openQuoteForSymbol(quote.getFeedSymbol(), quote.getDisplaySymbol(), quote.getName());
                    } else {
                        Locator.getApplication().openQuoteForSymbol(stockSymbol, displaySymbol, null);
                    }
                }
                return;
    		}
            
            // Clicks at or past the adapter's count are ignored.
            if(position >= listAdapter.getCount()) {
                return;
            }

            // this is an item, not headers and footers, open that viewer
            openPostAtPosition(position);
    	}
    };


    /**
     * Builds the post's extras once. In dual pane they go straight to the fragment and the row is
     * checked; otherwise they start a new screen through the navigation controller. The position
     * must hold a MessageBoardPost, because getItem is cast.
     */
    protected void openPostAtPosition(int position) {
        MessageBoardPost post = (MessageBoardPost) listAdapter.getItem(position);
        
        final Intent messageNativeIntent = new Intent(this, MessageNativeActivity.class);
        messageNativeIntent.putExtra("postId", post.getPostId());
        messageNativeIntent.putExtra("isPrivate", false);
        messageNativeIntent.putExtra("userId", post.getUserId());
        messageNativeIntent.putExtra("boardName", messageBoard.getName());
        messageNativeIntent.putExtra("boardId", messageBoard.getBoardId());
        messageNativeIntent.putExtra("userName", post.getUserName());
        messageNativeIntent.putExtra("postDate", post.getDate().getTime());
        messageNativeIntent.putExtra("userHasCustomIcon", post.getUserHasCustomIcon());
        selectedPostPosition = position;

        if(isDualPane) {
            getListView().setItemChecked(position, true);
            if(messageNativeFragment.getDisplayedMessageId() != post.getPostId()) { // Avoid re-opening the message already displayed
                // Any full-size image overlay from the previous post is closed before the new post
                // loads.
                fullMediaFrameLayout.onClose();
                messageNativeFragment.openMessage(messageNativeIntent.getExtras());
            }
        }
        else {
            // Call the message native view to setup an intent to instantiate it
            getNavigationController().push(messageNativeIntent, "postView" );
        }
    }

    @Override
    public void boardInfoUpdated(MessageBoard board) {
        messageBoard = board;
        updateMessageBoardInfoControls();
    }

    @Override
    public void messageListUpdated() {
        if (!isDualPane)
            return;

        if(openPostId != 0) {
            int pos = listAdapter.findPostWithId(openPostId);
            if(pos != -1) {
                getListView().setItemChecked(pos, true);
                selectedPostPosition = pos;
            }
            openPostId = 0;
        }
        else if(selectedPostPosition == -1) {
            // A negative result means the list has no non-stickie post, so nothing opens.
            int pos = listAdapter.getFirstNonStickiePosition();
            if(pos >= 0)
                openPostAtPosition(pos);
        }
    }

    private void updateMessageBoardInfoControls() {
        setTitle(messageBoard.getName());

        boolean isFollowing = iHubAPIClient.getInstance().isFavoriteBoard(messageBoard);
        Drawable img = getResources().getDrawable(isFollowing ? R.drawable.kept_message_star : R.drawable.not_kept_message_star);
        followBoardButton.setImageDrawable(img);
    }
	   
	/**
	 * The request is asynchronous; its JSON is applied by updateStaticData, which drops it if no
	 * quote snapshot exists yet.
	 */
	protected void initControls() {
		iHubAPIClient.getInstance().requestSymbolStaticData(stockSymbol, new APIJSONRequest.SimpleResponseDelegate() {
			@Override
            public void ProcessResponse(JSONObject jsonObject) {
				updateStaticData(jsonObject);                
			}
		}, this);
	}
	
	/**
	 * Runs on the UI thread. Holding the same lock as postChange keeps feed threads from adding
	 * while the queue drains. quoteContainer exists because quote observers are registered only
	 * for a non-empty symbol, the same condition that creates the header.
	 */
	protected synchronized void processQuoteUpdateQueue() {
		while (!quoteUpdateQueue.isEmpty()) {
			Integer changedColumnId = quoteUpdateQueue.poll();
			quoteContainer.updateField(quote, changedColumnId);
		}
	}
	 
    @Override
    protected void onStart () {
    	super.onStart();
    }
    

    /**
     * Returns early for no symbol or for a still-connected monitor, and closes a disconnected one
     * first. It reuses a monitor already holding the symbol or creates and owns a new one. Then it
     * takes the current quote snapshot before registering for updates.
     */
    protected void initMonitor() {
        if ( stockSymbol == null || (stockSymbol.length() == 0) ) {
        	return;
        }
		if ( monitor != null && monitor.isFeedConnected() ) {
    		return;
    	}
        if ( monitor != null )
        	closeMonitor();

        monitor = StreamerConnection.getInstance().findMonitorContainingSymbol(stockSymbol);
        if(monitor == null) {
            monitor = new Monitor(stockSymbol);
            ownMonitor = true;
            monitor.initializeFeed();
        }
        else
            ownMonitor = false;

    	// Get the feed's initial snapshot.
    	quote = monitor.getFeedQuoteForSymbol(stockSymbol);
    	// Register for continued updates.
   		monitor.registerFeedStateObserver(this);
        monitor.registerQuoteObserver(stockSymbol, this);

        if(null != quoteContainer)
            quoteContainer.setSymbol(quote);
    }
   

	@Override
    protected void onPause () { 
		super.onPause();
		// Only the refresh timer stops on pause; the monitor stays attached until onStop.
		cancelRefreshTimer();
	}

    @Override
    protected void onResume () { 
		super.onResume();
		initMonitor();
		// A monitor kept across the pause sends no new STREAMING notice, so its timer restarts here.
		if ( monitor != null && monitor.isFeedConnected() ) {
			restartRefreshTimer();
		}
		// Static data is requested again on every resume.
		initControls();
        updateAdBanners(getResources().getConfiguration().screenWidthDp);

        // Check if something has been posted/edited and reload if so
        if(getNavigationController() != null) {
            // The navigation controller's result reports what a pushed screen did; a
            // "moderateView" action reloads the posts.
            Intent result = getNavigationController().getResult();
            if(result != null && result.getAction() != null) {
                if (result.getAction().equalsIgnoreCase("moderateView")) {
                    listAdapter.reloadBoard();
                }
            }
        }

        Tracker.onEvent("BoardView - View");
    }

    public void openSymbolLookup(View v) {
		Intent intent = new Intent(this, SymbolLookupActivity.class);
        getNavigationController().startActivity(intent, "symbolLookup", false);
	}

    @Override
    protected void onStop () { 
    	// Releases observers and any owned feed before the superclass stops; onResume attaches a
    	// monitor again through initMonitor.
    	closeMonitor();
		super.onStop();
	}
	
	/**
	 * Static data arriving before any quote snapshot is discarded, not kept for later.
	 */
	protected void updateStaticData(JSONObject jsonObject) {
    	if(null == quote) {
    		return;
    	}
		
		quote.updateStaticData(jsonObject);
				
    	if ( null != quoteContainer ) {
    		quoteContainer.updateStaticData(quote);
    	}
	}

    /**
     * Observers are unregistered before an owned feed is closed. Clearing the field makes the next
     * initMonitor look up or create a monitor from scratch.
     */
    protected void closeMonitor() {
        if(monitor != null)
        {
            monitor.unregisterFeedStateObserver(this);
            monitor.unregisterQuoteObserver(stockSymbol, this);

            if(ownMonitor)
                monitor.closeFeed();
            monitor = null;
        }
    }

    /**
     * Asks the client which exchanges deliver delayed quotes for this single quote. The dialog
     * appears only when that list of names is non-empty, and the names are inserted into the
     * string resource's format placeholder.
     */
    public void onExplainDelayedQuotes(View v) {
        if(null == quote) {
            return;
        }

        Tracker.onEvent("BoardView - Authorizations - Explain");
    	
        List<Level1Quote> list = new ArrayList<Level1Quote>();
        list.add(quote);

        String exchangeNames = iHubAPIClient.getInstance().getExchangeNamesWithDelayedQuotesFromList(list);
        if ((exchangeNames != null) && (exchangeNames.length() > 0)) {
            String textMessage = String.format(getString(R.string.not_authorized_to_view_real_time_quotes), exchangeNames);

            new AlertDialog.Builder(getNavigationController().getContext())
                    .setTitle(R.string.real_time_quotes_authorizations)
                    .setMessage(textMessage)
                    .setNegativeButton(R.string.ok, null)
                    .setPositiveButton(R.string.more_info, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Tracker.onEvent("BoardView - Authorizations - Manage");

                            ((LoggedInContainerActivity) Locator.getApplication()).
                                    navigateToDataServiceAuthorizationsManagement(getNavigationController().getContext());
                        }
                    })
                    .show();
        }
    }

    // FeedStateObserver methods
    @Override
	public void onFeedStateChanged(final FeedConsumer consumer, Feed.State newFeedState, int msgId) {
        // Being notified via a feed's thread, marshall the notification to the UI message loop.
		if ( consumer == monitor ) {
        	if ( newFeedState == Feed.State.DISCONNECTED ) {
				notificationHandler.post(new Runnable() {
                    @Override
					public void run() {
						// Checked again on the UI thread because the monitor may have been closed
						// or replaced between posting and running.
						if ( consumer == monitor ) {
							closeMonitor();
						}
					}
				});
			} else if ( newFeedState == Feed.State.STREAMING ) {
				// Every STREAMING notice, including the first, restarts the timer so only one
				// runs.
				notificationHandler.post(new Runnable() {
                    @Override
					public void run() {
						restartRefreshTimer();
					}
				});
			}
		}
    }
    
	/**
	 * Created during field initialisation, so it posts to the thread that constructs the activity.
	 */
	final Handler notificationHandler = new Handler();
	/**
	 * Posted by postChange only when the queue goes from empty to non-empty; one run drains every
	 * queued change.
	 */
	final Runnable processQuoteUpdateQueue = new Runnable() {
		public void run() {
			processQuoteUpdateQueue();
		}
	};
	
	/**
	 * Runs on the UI thread every 500 ms. Example: ticks 10, 20 and 30 send a keep-alive, about
	 * every 5 seconds.
	 */
	final Runnable refreshRunnable = new Runnable() {
		public void run() {
			refreshCurrentView();
			
			++refreshTimerTick;
			if ((refreshTimerTick % 10) == 0) { // 5s
				// Send a keep alive approximately every 5 seconds
				if (monitor != null) {
					monitor.keepAlive();
				}
			}
		}
	};

    protected void restartRefreshTimer() {
		// Cancelling first ensures at most one timer is running.
		cancelRefreshTimer();
        startRefreshTimer();
    }
    
    protected void startRefreshTimer() {
    	// The Timer thread only posts refreshRunnable to the handler after a 500 ms delay and then
    	// every 500 ms, so all the work runs on the UI thread.
    	refreshTimer = new Timer("Quote Refresh");
    	refreshTimer.schedule(new TimerTask() {
    		public void run() {
    			notificationHandler.post(refreshRunnable);
    		}
    	}, 500, 500);
    }
    
    /**
     * Once the field is null, repeated calls do nothing.
     */
    protected void cancelRefreshTimer() {
    	if ( refreshTimer != null ) {
        	refreshTimer.cancel();
    		refreshTimer = null;
    	}
    }
    
    private void refreshCurrentView() {
    }

    // SingleQuoteObserver methods
    @Override
	public void onQuoteFieldChanged(Symbol symbol, int changedColumnId, Monitor forMonitor) {
    	// Changes may come in from multiple threads or from the internal handler.  
    	// To keep things simple, we'll queue the updates and post them to the UI thread.
    	// If the queue was empty when the first update posted, then also post a request for the 
    	// UI to process the queued updates.
        postChange(changedColumnId);
    }
    
    /**
     * Example: three changes arrive before the UI thread runs, so only the first posts
     * processQuoteUpdateQueue, and that single run applies all three. The next change after the
     * drain posts again.
     */
    private synchronized void postChange(int changedColumnId) {
    	boolean post = quoteUpdateQueue.isEmpty();
    	quoteUpdateQueue.add(Integer.valueOf(changedColumnId));
    	if ( post ) {
    		notificationHandler.post(processQuoteUpdateQueue);
    	}
	}


    public void onGoToPrevMessage(View v) {
        // Positions include header rows, so the lowest post position equals the header count. With
        // one header and a selection at 1, this returns. Only dual pane moves.
        if(selectedPostPosition <= listAdapter.getHeadersCount())
            return;

        // The selectedPostPosition is already past the header count so we can use this directly to open the new post
        if(isDualPane)
            openPostAtPosition(selectedPostPosition-1);
    }

    public void onGoToNextMessage(View v) {
        // Stops when the next position would reach the adapter's count; only dual pane moves.
        if(selectedPostPosition+1 >= listAdapter.getCount())
            return;

        // The selectedPostPosition is already past the header count so we can use this directly to open the new post
        if(isDualPane)
            openPostAtPosition(selectedPostPosition+1);
    }

    /**
     * This and the following handlers forward button clicks to the post fragment that is looked up
     * in dual pane.
     */
    public void onUser(View v) {
        messageNativeFragment.onUser(v);
    }

    public void onFollowUser(View v) {
        messageNativeFragment.onFollowUser(v);
    }

    public void onIgnore(View v) {
        messageNativeFragment.onIgnore(v);
    }

    public void onPrivateMessage(View v) {
        messageNativeFragment.onPrivateMessage(v);
    }

    public void onReUser(View v) {
        messageNativeFragment.onReUser(v);
    }

    public void onReMessage(View v) {
        messageNativeFragment.onReMessage(v);
    }

    public void onKeepMessage(View v) {
        messageNativeFragment.onKeepMessage(v);
    }

    public void onViewReplies(View v) {
        messageNativeFragment.onViewReplies(v);
    }

    public void onPublicReply(View v) {
        messageNativeFragment.onPublicReply(v);
    }
    public void onPrivateReply(View v) {
        messageNativeFragment.onPrivateReply(v);
    }

    public void onUserFromReplies(View v) {
        messageNativeFragment.onUserFromReplies(v);
    }

    public void onFullMediaClose(View v) {
        fullMediaFrameLayout.onClose();
    }

    public void onReport(View v) {
        // Reporting needs a post loaded in the fragment. It sends its moderation flag, board
        // number and id to the report screen.
        if(messageNativeFragment.getMessage() == null)
            return;

        Intent intent = new Intent(this, ReportAlertActivity.class);

        intent.putExtra("isModerate", messageNativeFragment.getMessage().getCanModerate());
        intent.putExtra("postNumber", messageNativeFragment.getMessage().getBoardMessageNumber());
        intent.putExtra("postId", messageNativeFragment.getMessage().getPostId());

        getNavigationController().startActivity(intent, "reportView");
    }

    /**
     * Shares the loaded post's text as plain text through the system chooser.
     */
    public void onShare(View v) {
        if(messageNativeFragment.getMessage() == null)
            return;

        String shareString = messageNativeFragment.getMessage().getText();
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, "Share Message");
        share.putExtra(Intent.EXTRA_TEXT, shareString);
        startActivity(Intent.createChooser(share, "Share Message"));
    }

    @Override
    public void onMessageReceived(MessageFull message) {

    }

    @Override
    public void onOpenFullMedia(ImageView sourceImageView, String fileLocation) {
        fullMediaFrameLayout.onOpenFullMedia(sourceImageView);
    }

    @Override
    public long getPrevId() {
        // Returns 0 when no post is loaded; otherwise it is the loaded post's previous id.
        if(messageNativeFragment.getMessage() == null)
            return 0;
        return messageNativeFragment.getMessage().getPrevId();
    }

    @Override
    public long getNextId() {
        if(messageNativeFragment.getMessage() == null)
            return 0;
        return messageNativeFragment.getMessage().getNextId();
    }

    /**
     * This key selects the ad network and unit in setupAdManager.
     */
    protected String getAdUnitId() {
    	return "boards";
    }

    public void onConnect(View v) {

    }

    public void onNewPost(View v) {
        Intent composeIntent = new Intent(this, PostCompositionActivity.class);
        composeIntent.putExtra("boardId", messageBoard.getBoardId());
        composeIntent.putExtra("boardName", messageBoard.getName());
        composeIntent.putExtra("isPrivate", false);
        getNavigationController().startActivity(composeIntent, "composeView");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check if something has been posted/edited and reload if so
        if (getNavigationController() != null && data != null && data.getAction() != null) {
                if (data.getAction().equals("composeView") || data.getAction().equals("moderateView")) {
                    if (resultCode == Activity.RESULT_OK) {
                        listAdapter.reloadBoard();
                    }
                } else if (data.getAction().equals("openQuote")) {
                    Locator.getApplication().openQuoteForSymbol(data);
                    getNavigationController().clearResult();
                } else if (data.getAction().equals("openBoard")) {
                    Intent intent = new Intent(this, MessageBoardActivity.class);
                    intent.putExtras(data);
                    getNavigationController().push(intent, "board");
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateAdBanners(newConfig.screenWidthDp);
    }

    /**
     * Uses the same 25% dual-pane formula as setupAdManager, on the current width. Example: 800 dp
     * gives (800 - 4) * 0.25 = 199. It is skipped before the adapter exists.
     */
    private void updateAdBanners(int screenWidth) {
        if(listAdapter == null)
            return;

        int landscapeWidth = screenWidth;

        int horizontalPadding = 0;
        if(isDualPane)
            horizontalPadding = (int)((landscapeWidth - 4) * 0.25);

        listAdapter.getAdManager().updateBannersForDeviceOrientation(horizontalPadding);
    }
}
