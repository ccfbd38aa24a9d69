/*
 * Backs a message board list whose rows are, in order, fixed header views, posts interleaved with
 * ad rows placed by the AdManager, and one trailing loading row while more pages can be fetched.
 * Posts load lazily: when getView renders the loading row it calls requestTopUpdate or
 * requestMoreMessages, and the API client answers through boardPostsReceived, which hands the
 * reply to the handler so processReceivedBoardPosts merges it. itemsCount, the page counters,
 * requestSent and dropPendingReply are shared between these paths, and a new page request is sent
 * only while the requested and received page numbers match. setAdManager has to be called before
 * rows past the headers are asked for, since row mapping goes through it. The delegate hears about
 * list and board changes, and avatar arrivals trigger a redraw.
 */
package com.rallanor.android.ihubmobile.activities.boards;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.client.iHubAPIClient;
import com.rallanor.android.ihubmobile.client.iHubUserAvatarCache;
import com.rallanor.android.ihubmobile.model.ihub.Message;
import com.rallanor.android.ihubmobile.model.ihub.MessageBoard;
import com.rallanor.android.ihubmobile.model.ihub.MessageBoardPost;
import com.rallanor.android.ihubmobile.model.ihub.MessageBoardRef;
import com.rallanor.android.ihubmobile.model.ihub.iHubUser;
import com.rallanor.android.ihubmobile.utilities.AdManager;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageBoardListAdapter extends BaseAdapter  
									 implements iHubUserAvatarCache.CacheListener, iHubAPIClient.BoardPostsResponseDelegate {

	
	
	private static final String LOGGING_TAG = "ihm-api";


    public void reloadBoard(){
        // A reply still in flight answers the request made before the reload and is dropped.
        dropPendingReply = requestSent;
        // Counts the headers plus one loading row; with posts null, rendering that row sends the
        // initial request once no reply is pending.
        itemsCount = getHeadersCount() + 1;
        posts = null;
        lastRequestedPage=0;
        lastReceivedPage=0;
        notifyDataSetChanged();
    }


	/**
	 * messageListUpdated follows each recount after a reply; boardInfoUpdated fires when a reply
	 * supplies the details of a board that had no name.
	 */
	public static interface Delegate {
		
		public void messageListUpdated();
		public void boardInfoUpdated(MessageBoard messageBoard);

	}

	private boolean embeddedView;
    private MessageBoardRef messageBoard;

	/**
	 * Bound to the thread that created the adapter; replies and avatar redraws are posted here so
	 * adapter state and notifyDataSetChanged are touched on that thread.
	 */
	final Handler handler = new Handler();

	private Delegate delegate = null;
	private List<MessageBoardPost> posts = null;
	
	private final Context context;
	private final LayoutInflater inflater;
    private Error error;
    private Date lastRefreshed;
    private Date lastUpdated;
    private MessageBoardActivity activity;


    /**
     * Id of the first non-stickie post of the first batch, passed along with every later page
     * request.
     */
    private long paginationAnchorMessageId;
    private final int pageSize = 25;
    private final int firstPagePreloadCount = 25;
    /**
     * Equal page counters mean no page request is outstanding; canRequestMoreMessages and
     * requestMoreMessages test exactly that.
     */
    private int lastRequestedPage;
    private int lastReceivedPage;
    /**
     * Returned by getCount as is; it is set when headers change, replies arrive or
     * notifyDataChangedWithRecountItems runs, not derived from posts on each call.
     */
    private int itemsCount = 1;
    
    private final Bitmap profile_icon_placeholder;
	private AdManager adManager;
    /**
     * True from sending a request until its reply is processed; getView sends nothing while it is
     * set.
     */
    boolean requestSent = false;
    boolean dropPendingReply = false;
    boolean requestStickies = false;

	/**
	 * Header entry: its view, the data getItem returns for it and whether isEnabled reports it
	 * selectable.
	 */
	private static class FixedViewInfo  {
	    public View view;
	    public Object data;
	    public boolean isSelectable;
	}
	
	ArrayList<FixedViewInfo> mHeaderViewInfos = new ArrayList<FixedViewInfo>();

	
	public MessageBoardListAdapter(MessageBoardRef messageBoard, Context context, boolean requestStickies) {
		// With no activity here, replies never update a stock symbol.
		this.messageBoard = messageBoard;

		this.inflater = LayoutInflater.from(context);
        this.requestStickies = requestStickies;

        this.context = context;

        profile_icon_placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_ih_profile_icon);
	}

    public MessageBoardListAdapter(MessageBoardRef messageBoard, Context context, MessageBoardActivity activity) {
        this.messageBoard = messageBoard;

        this.inflater = LayoutInflater.from(context);
        // This form always asks for stickies and keeps the activity so replies can update its
        // stock symbol.
        this.requestStickies = true;

        this.context = context;

        profile_icon_placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_ih_profile_icon);
        this.activity = activity;
    }
	public void setAdManager(AdManager adManager) {
		this.adManager = adManager;
	}
	
	public AdManager getAdManager() {
		return this.adManager;
	}
	
    /**
     * Add a fixed view to appear at the top of the list. If addHeaderView is
     * called more than once, the views will appear in the order they were
     * added.
     *
     * @param v The view to add.
     */
    public void addHeaderView(View v) {
        addHeaderView(v, null, true);
    }
	
    private void addHeaderView(View v, Object data, boolean isSelectable) {
        FixedViewInfo info = new FixedViewInfo();
        info.view = v;
        info.data = data;
        info.isSelectable = isSelectable;
        mHeaderViewInfos.add(info);
        // Resets the count to headers plus the loading row, so post rows drop out of the count
        // until the next recount.
        itemsCount = getHeadersCount()+1;
        notifyDataSetChanged();
    }

    public int getHeadersCount() {
            return mHeaderViewInfos.size();
    }
    
    public boolean isEmpty() {

        // The loading row doesn't count, so an adapter with no headers and no posts is empty.
        if ( getHeadersCount() == 0 && ( posts == null || posts.size() == 0 ) ) {
        	return true;
        }

        return false;
    }
	
	@Override
	public boolean isEnabled(int position) {
		int numHeaders = getHeadersCount();
		
		if ( position < numHeaders ) {
			return mHeaderViewInfos.get(position).isSelectable;
		} else if ( adManager.adUnitIndexForRow(position) != -1 ) {
			return false;
		} else {
			// The index AdManager.itemIndexForRow gives for the row, less the header count, is
			// used as the index into posts; a row past the last post, such as the loading row,
			// falls through to false.
			int posIndex = adManager.itemIndexForRow(position) - numHeaders;
			
			if ( posts != null && posIndex < posts.size() ) {
				return true;
			}
		}

		return false;
	}

	@Override
	public int getCount() {
		
		return itemsCount;
	}

	@Override
	public Object getItem(int position) {

        Object item = null;
        int headersCount = getHeadersCount();

        if ( position < headersCount ) {
        	// Headers added through addHeaderView(View) carry null data.
        	item = mHeaderViewInfos.get(position).data;
        } else {
			int posIndex = adManager.itemIndexForRow(position) - headersCount;
			
			if ( posts != null && posIndex < posts.size() ) {
				item = posts.get(posIndex);
	        }
	
		}
		
		return item;
	}

	@Override
	public long getItemId(int position) {

		long id = 0;
		int headersCount = getHeadersCount();
		
		if ( position < headersCount ) {
			// Headers get -1, rows with no post 0 and post rows their post id.
			id = -1;
        } else {
			int posIndex = adManager.itemIndexForRow(position) - headersCount;
			
			if ( posts != null && posIndex < posts.size() ) {
	            id = posts.get(posIndex).getPostId();
	        } else {
	        	id = 0;
	        }
	
		}

		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

        int headersCount = getHeadersCount();

        if ( position < headersCount ) {
        	// Header views are returned as is and convertView is ignored.
        	return mHeaderViewInfos.get(position).view;
        } else {
			int adIndex = adManager.adUnitIndexForRow(position);
			
			if ( adIndex == -1 ) {
				int posIndex = adManager.itemIndexForRow(position) - headersCount;
				
				if ( posts != null && posIndex >= 0 && posIndex < posts.size() ) {
					Message post = (Message)getItem(position);
				    int type = post.isStickie() ? 1 : 0;
		            MessageTableRow ll = null;
		            
		            // A recycled view is reused only if it is a MessageTableRow of the same style;
		            // otherwise the layout for that style is inflated and tagged with it.
		            if ( convertView == null || !(convertView instanceof MessageTableRow) || ((MessageTableRow)convertView).getStyle() != type) {
		            	ll = (MessageTableRow)inflater.inflate(type == 1 ? R.layout.stickie_row : R.layout.board_post_row_no_board_name, parent, false);
		            	convertView = ll;
		            	ll.setStyle(type);
		            } else {
		            	ll = (MessageTableRow)convertView;
		            }

		            if ( ll != null ) {
			            ll.setPost(post);
	
			            Bitmap icon = null;
			            
			            // Custom icons come from the avatar cache, which gets this adapter as
			            // listener so avatarReceived can redraw; others get the placeholder. When
			            // no icon results, setIcon is skipped and a recycled row keeps its old
			            // icon.
			            iHubUser poster = post.getUser();
			            if ( poster != null ) {
				            if ( poster.hasCustomIcon() ) {
				            	icon = iHubUserAvatarCache.getInstance().getUserAvatar(poster.getUserId(), this);
				            } else {
				            	icon = profile_icon_placeholder;
				            }
			            }
			            if ( icon != null ) {
		            		ll.setIcon(icon);
			            }
		            }
	            } else if ( posts == null || posIndex == posts.size() ) {
		            // The row just past the last post, or the only row while posts is null, is the
		            // loading row; rendering it asks for the first or top batch when there are no
		            // posts yet and the next page otherwise, unless a reply is pending.
		            convertView = inflater.inflate(R.layout.adorner_row, parent, false);
		    		if ( !requestSent ) {
		    			if ( posts == null ) {
		    				requestTopUpdate();
		    			} else {
		    				requestMoreMessages();
		    			}
		    		}
	            }
			} else {
				// reuse an ad row as is, otherwise fetch the ad view for this slot
				return convertView instanceof AdView ? convertView : adManager.getAdView(adIndex);
			}
		}
		
		if ( convertView == null ) {
			// Rows that match no case get an empty View, so getView never returns null.
			convertView = new View(context);
		}

		return convertView;
	}

	@Override
	public int getItemViewType(int position) {

		int count = -1;
        int headersCount = getHeadersCount();

        if ( position < headersCount ) {
        	// Headers report -2; a post at position minus headers reports 0 if stickie and 1
        	// otherwise, and any other row reports 2.
        	count = -2;
        } else {
			int posIndex = position - headersCount;

			if ( posts != null && posIndex >= 0 && posIndex < posts.size() ) {
				boolean sticky = posts.get(posIndex).isStickie();
	
				return sticky ? 0 : 1;
	        } else {
	        	count = 2;
	        }
		}

		return count;
	}


	@Override
	public int getViewTypeCount() {
		return 4;
	}

	private int lastPostOrdinal() {
		if ( posts != null ) {
			// Callers compare this with 1 and offer no loading row when the last loaded post has
			// ordinal 1.
			return posts.get(posts.size()-1).getOrdinal();
		}
		return 0;
	}

	private int indexOfFirstNonStickiePost() {

		int i = -1;

		if ( posts != null && posts.size() > 0 ) {
			MessageBoardPost post = posts.get(0);
	
			// Steps past leading stickies, stopping at the last element. Example: [stickie,
			// stickie, normal] gives 2; [stickie] ends on a stickie and gives -1, as do null and
			// empty lists.
			for ( i = 0; post.isStickie() && i < posts.size()-1 ; ) {
				post = posts.get(++i);
			}
			
			if ( !post.isStickie() ) {
				return i;
			} else {
				i = -1;
			}
		}
		
		return i;
	}
	
	private boolean canRequestMoreMessages() {
		return lastRequestedPage == lastReceivedPage;
	}
	
	private void requestTopUpdate() {

		// A top update needs a non-empty list and no outstanding page; otherwise it falls back to
		// the initial request when nothing is outstanding.
		if ( lastRequestedPage != lastReceivedPage || posts == null || posts.size() == 0 ) {
			if ( lastRequestedPage == lastReceivedPage ) {
				requestInitialMessages();
			}
			return;
		}

		Date now = new Date();

		// Returns while the last refresh is under 5 minutes old, so a top update is sent at most
		// every 5 minutes.
		if ( now.compareTo(new Date(lastRefreshed.getTime() + 5*60*1000)) < 0 ) {
			return;
		}
		
		lastRefreshed = now;
			

		int firstNonStickieIndex = indexOfFirstNonStickiePost();
		// Asks for page 1 again with the anchor and the id of the current first non-stickie post
		// (0 if none); the page counters are left alone, so only requestSent holds off repeat
		// requests.
		long lastMessageIdOnPage = firstNonStickieIndex >= 0 ? posts.get(firstNonStickieIndex).getPostId() : 0;

		iHubAPIClient.getInstance().requestPostsFromBoard(messageBoard.getBoardId(), 1, firstPagePreloadCount, paginationAnchorMessageId, lastMessageIdOnPage,
				false, false, this, context);
		requestSent = true;
    }

	private void requestInitialMessages() {
		if ( messageBoard == null ) {
			return;
		}

		if ( posts != null && posts.size() > 0 ) {
			return;
		}

		lastRefreshed = new Date();

		Boolean requestStickiesInThisBatch = false;
		
		if ( posts == null || posts.size() == 0 ) {
			// Marks page 1 as requested; the reply sets lastReceivedPage from the batch size.
			lastRequestedPage = 1;
			requestStickiesInThisBatch = requestStickies;
		}
		iHubAPIClient.getInstance().requestTopPostsForBoard(messageBoard.getBoardId(), firstPagePreloadCount, requestStickiesInThisBatch, this, context);
		requestSent = true;
    }
	
	private void requestMoreMessages() {

		if ( lastRequestedPage == lastReceivedPage ) {
			// Pre-increment asks for lastReceivedPage + 1, and the counters differ until the reply
			// recomputes lastReceivedPage.
			iHubAPIClient.getInstance().requestPostsFromBoard(messageBoard.getBoardId(), ++lastRequestedPage, pageSize, 0, paginationAnchorMessageId,
					false, false, this, context);
			requestSent = true;
		}
    }

	
	@Override
	public void avatarReceived(int userId, final Bitmap image) {
		// Posts the redraw through the handler instead of calling notifyDataSetChanged directly,
		// whatever thread delivers the avatar.
		notifyDataChangeOnUIThread();
	}


    @Override
    public void boardPostsReceived(MessageBoard messageBoard, List<MessageBoardPost> posts, Error error) {

	            handler.post(new Runnable() { 
	                public void run() { 
	                	processReceivedBoardPosts(messageBoard, posts, error);
	                } 
	            });
    }

    private void processReceivedBoardPosts(MessageBoard board, List<MessageBoardPost> postList, Error err ) {
    	
    	boolean fullReload = true;
    	// The reply answers a request made before reloadBoard, so it is discarded; clearing
    	// requestSent and redrawing lets the loading row send a fresh request.
    	if ( dropPendingReply ) {
    		dropPendingReply = false;
    		requestSent = false;
    		notifyDataSetChanged();
    		return;
    	}
    	
    	if ( err != null ) {
    		error = err;
			// Keeps the posts already held and recounts them with headers and ads but adds no
			// loading row, so no further request is triggered from it.
			itemsCount = adManager.rowCountAdjustedForEmbeddedAds(getHeadersCount() + (posts == null ? 0 : posts.size()));
            fullReload = false;
            notifyDataSetChanged();
            notifyMessageListUpdated();
    	} else {
    		lastUpdated = new Date();
    		error = null;
    		
                if(activity!=null){

                    if((board.getSymbol()!=null) && (board.getSymbol().length()>0)){
                            // A case-insensitive change of symbol updates the activity, its
                            // display symbol when non-empty, and restarts the stock container.
                            if(!board.getSymbol().equalsIgnoreCase(activity.getStockSymbol())) {
                                activity.setStockSymbol(board.getSymbol());
                                if((board.getDisplaySymbol()!=null) && (board.getDisplaySymbol().length()>0))
                                    activity.setDisplaySymbol(board.getDisplaySymbol());
                                activity.updateStockContainerWithMonitorInit(true);
                            }
                    }

                }

	    		if ( messageBoard.getName() == null ) {
	    			// A board ref without a name is replaced by the full board from the reply.
	    			messageBoard = board;
		    		notifyBoardInformationUpdated(board);
	    		}


			long currRefId = 0;
			if ( posts == null ) {
				posts = postList;
				// first request whole page then resort to paginated mode
				lastReceivedPage = posts.size()/pageSize;

				if ( posts.size() > 0 ) {
	                // When embeddedView is set, leading stickies are dropped from the first batch.
	                while(embeddedView && (posts.size() > 0) && posts.get(0).isStickie()) {
	                    posts.remove(0);
	                }
	                if(posts.size()>0) {
	                    int firstNonStickieIndex = indexOfFirstNonStickiePost();
	                    paginationAnchorMessageId = firstNonStickieIndex >= 0 ? posts.get(firstNonStickieIndex).getPostId() : currRefId;
	                }

	                // If the first batch is empty this branch is skipped and the fullReload block
	                // does the same recount.
	                itemsCount = adManager.rowCountAdjustedForEmbeddedAds(getHeadersCount() + posts.size()) +
	                        (canRequestMoreMessages() && lastPostOrdinal() != 1 ? 1 : 0);
	                notifyDataSetChanged();
	                notifyMessageListUpdated();
	                fullReload = false;
				}
			} else {
				int insertionIndex = indexOfFirstNonStickiePost();

				if ( insertionIndex >= 0 ) {
					currRefId = posts.get(insertionIndex).getPostId();
				}
				
				// Posts newer than the current first non-stickie go in at insertionIndex, keeping
				// reply order just below the stickies; the rest are appended. Example: [S, 100,
				// 99] with reply [102, 101, 98] becomes [S, 102, 101, 100, 99, 98].
				for ( MessageBoardPost post:postList ) {
					if ( post.getPostId() > currRefId ) {
						posts.add(insertionIndex++, post);
					} else {
						posts.add(post);
					}
				}
				// Example: 50 posts give page 2, matching lastRequestedPage after a page-2 request
				// so the next page can be asked for.
				lastReceivedPage = posts.size()/pageSize;
			}
		}

    	if ( fullReload ) {
			itemsCount = adManager.rowCountAdjustedForEmbeddedAds(getHeadersCount() + posts.size()) + 
					( canRequestMoreMessages() && lastPostOrdinal() != 1 ? 1 : 0 );
			notifyDataSetChanged();
			notifyMessageListUpdated();
    	}
        // Cleared last so the redraw above can send the next request from the loading row.
        requestSent = false;

    }

    private void notifyBoardInformationUpdated(MessageBoard messageBoard) {
		if ( delegate != null ) {
			delegate.boardInfoUpdated(messageBoard);
		}
		
	}

	private void notifyMessageListUpdated() {
		if ( delegate != null ) {
			delegate.messageListUpdated();
		}
	}

	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Returns an index into posts rather than a row position, or -1 when absent.
	 */
	public synchronized int findPostWithId(long postId) {
		
		if ( posts == null ) {
			return -1;
		}

		for ( int i = 0; i < posts.size(); i++ ) {
			if ( posts.get(i).getPostId() == postId ) {
				return i;
			}
		}
		
		return -1;
	}
	
	public int getFirstNonStickiePosition() {
		int pos = indexOfFirstNonStickiePost();

        // Turns the post index into a row position by adding only the header count.
        return (pos >= 0 ? pos + getHeadersCount() : -1);
	}
	
	public Error getError() {
		return error;
	}
	
    public Date getLastUpdated() {
        return lastUpdated;
    }
	
	public void notifyDataChangeOnUIThread() {
        handler.post(new Runnable() {
            public void run() {
            	MessageBoardListAdapter.this.notifyDataSetChanged();
            } 
        });
	}

    public void notifyDataChangedWithRecountItems() {

        // Needs posts to be non-null and an AdManager set before it is called.
        itemsCount = adManager.rowCountAdjustedForEmbeddedAds(getHeadersCount() + posts.size()) +
                ( canRequestMoreMessages() && lastPostOrdinal() != 1 ? 1 : 0 );
        notifyDataSetChanged();
        notifyMessageListUpdated();
    }
}
