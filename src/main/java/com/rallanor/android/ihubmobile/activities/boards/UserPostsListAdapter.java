/*
 * Feeds a list of one user's posts, fetched page by page from iHubAPIClient. Past the loaded posts
 * the list shows one extra adorner row, and drawing that row triggers the next request, so
 * scrolling to the end drives loading. requestSent blocks a second request while one is pending.
 * lastRequestedPage and lastReceivedPage together decide whether more pages exist.
 * userPostsReceived merges each reply into posts, recomputes itemsCount and notifies the list.
 */
package com.rallanor.android.ihubmobile.activities.boards;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.client.iHubAPIClient;
import com.rallanor.android.ihubmobile.client.iHubUserAvatarCache;
import com.rallanor.android.ihubmobile.model.ihub.Message;
import com.rallanor.android.ihubmobile.model.ihub.MessageBoardPost;
import com.rallanor.android.ihubmobile.model.ihub.iHubUser;

import java.util.Date;
import java.util.List;

public class UserPostsListAdapter extends BaseAdapter
		implements iHubUserAvatarCache.CacheListener, iHubAPIClient.UserPostsResponseDelegate {

    private Delegate delegate = null;
    private final LayoutInflater inflater;
    private final Context context;
	private List<MessageBoardPost> posts = null;
	private Error error;
	/**
	 * Set when a request goes out and cleared at the end of userPostsReceived.
	 */
	boolean requestSent = false;

	private final int pageSize = 25;
	/**
	 * With both values at 25, the first request sets lastRequestedPage to 25 / 25 = 1.
	 */
	private final int firstPagePreloadCount = 25;

	private boolean embeddedView;
	private int lastRequestedPage;
	private int lastReceivedPage;
	private long paginationAnchorMessageId;

	private Date lastRefreshed;
	private Date lastUpdated;

    /**
     * Starts at 1, so the first getView draws the adorner row, which starts the first load.
     */
    private int itemsCount = 1;
	private iHubUser user;

    public UserPostsListAdapter(iHubUser user, Context context) {
        this.user = user;
        this.inflater = LayoutInflater.from(context);
		this.context = context;
    }

    @Override
	public int getCount() {

        return itemsCount;
	}

	@Override
	public boolean isEnabled(int position) {
		if (posts != null) {
			return position < posts.size() && super.isEnabled(position);
		}

		return false;
	}

	@Override
	public Object getItem(int position) {
		if (posts != null && position < posts.size()) {
			return posts.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		if (posts != null && position < posts.size()) {
			return posts.get(position).getPostId();
		}
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (posts != null && position < posts.size()) {
			MessageTableRow rowView = null;
			// A recycled view is reused only when it is exactly a MessageTableRow, never an
			// adorner row.
			if (convertView != null && convertView.getClass() == MessageTableRow.class) {
				rowView = (MessageTableRow) convertView;
			}
			else {
				rowView = (MessageTableRow) inflater.inflate(R.layout.board_post_row_no_board_name, parent, false);
				convertView = rowView;
			}

			if (rowView != null) {
				Message message = (Message) getItem(position);

				rowView.setPost(message);

				iHubUser user = message.getUser();
				Bitmap image = null;
				if (user != null) {
					if (user.hasCustomIcon()) {
						// A null bitmap leaves the row without an icon; avatarReceived refreshes
						// the whole list when the cache reports a bitmap.
						image = iHubUserAvatarCache.getInstance().getUserAvatar(user.getUserId(), this);
					}
				}
				rowView.setIcon(image);
			}
			return convertView;
		}

		View rowView = inflater.inflate(R.layout.adorner_row, parent, false);

		// The adorner's first appearance loads the top page; later appearances load the next page.
		if (!requestSent) {
			if (posts == null) {
				requestTopUpdate();
			}
			else {
				requestMoreMessages();
			}
		}

        return rowView != null ? rowView : new View(context);
	}

	private int lastPostOrdinal() {
		if (posts != null) {
			MessageBoardPost lastPost = posts.get(posts.size() - 1);
			return lastPost.getOrdinal();
		}

		return 0;
	}

	private int indexOfFirstNonStickiePost() {
		if (posts != null && posts.size() > 0) {
			return 0;
		}

		return -1;
	}

	private boolean canRequestMoreMessages() {
		// These are equal only while every reply has filled whole pages. For example, with page 1
		// requested, 25 posts give 25 / 25 = 1 and more may be asked for; 20 posts give 0, so no
		// more are requested.
		return lastRequestedPage == lastReceivedPage;
	}

	private void requestTopUpdate() {
		requestInitialMessages(false);
	}

	public void reloadMessages() {
		requestInitialMessages(true);
	}

	private void requestInitialMessages(boolean refresh) {
		if (user == null) {
			return;
		}

		// A plain top update is skipped once posts exist. reloadMessages passes refresh to fetch
		// again, and its reply is merged into the current posts.
		if (!refresh && posts != null && posts.size() > 0)
			return;


		lastRefreshed = new Date();

		if (posts == null || posts.size() == 0) {
			lastRequestedPage = firstPagePreloadCount / pageSize;
		}

		iHubAPIClient.getInstance().requestTopUserPosts(user.getUserId(), pageSize, this, context);

		requestSent = true;

	}

	private void requestMoreMessages() {
		// For example, after 25 posts it requests page 2, passing the anchor id taken from the
		// first load.
		if (lastRequestedPage == lastReceivedPage) {
			lastRequestedPage++;
			iHubAPIClient.getInstance().requestPostsFromUser(user.getUserId(), lastRequestedPage, pageSize, 0, paginationAnchorMessageId, false, this, context);
			requestSent = true;
		}
	}

    @Override
    public void avatarReceived(int userId, android.graphics.Bitmap avatar) {
        notifyDataSetChanged();
    }

	@Override
	public void userPostsReceived(iHubUser user, List<MessageBoardPost> messages, Error error) {
		boolean forceNotification = true;

		// On error the adorner row is dropped by setting the count to the number of posts held, or
		// 0 if there are none.
		if (error != null) {
			this.error = error;
			itemsCount = posts == null ? 0 : posts.size();
			notifyDataSetChanged();
			notifyDataSetInvalidated();
			forceNotification = false;
		} else {
			// If the adapter's user has no name yet, the user from the reply replaces it and the
			// delegate is told.
			if (this.user.getName() == null) {
				this.user = user;
                notifyUserInformationUpdated(this.user);
			}

			if (posts != null) {
				// indexOfFirstNonStickiePost returns 0 for any non-empty list, so sortingId is the
				// id of the first post. Newer ids go to the front in reply order and older ones to
				// the end: [50, 40] with a reply of [60, 55, 30] becomes [60, 55, 50, 40, 30].
				int position = indexOfFirstNonStickiePost();
				long sortingId = 0;
				if (position >= 0)
					sortingId = posts.get(position).getPostId();
				else
					position = 0;

				for (MessageBoardPost message : messages) {
					if (message.getPostId() > sortingId) {
						posts.add(position, message);
						position++;
					}
					else {
						posts.add(message);
					}
				}

				lastReceivedPage = posts.size() / pageSize;
			} else {
				posts = messages;

				lastReceivedPage = posts.size() / pageSize;

				if (posts.size() > 0) {
					// Only the leading run of stickies is removed, and only from the first batch.
					if (embeddedView) {
						// remove stickies
						while (posts.size() > 0 && posts.get(0).isStickie())
							posts.remove(0);
					}

					if (posts.size() > 0) {
						int position = indexOfFirstNonStickiePost();
						// The first post's id becomes the anchor passed with every later page
						// request.
						paginationAnchorMessageId = position >= 0 ? posts.get(position).getPostId() : 0;
					}

					// Finally post to UI
					itemsCount = posts.size() + ((canRequestMoreMessages() && lastPostOrdinal() != 1) ? 1 : 0);
					notifyDataSetChanged();
					forceNotification = false;
				}
			}
		}

		// This covers merged replies and an empty first reply, where the count was not set above.
		if (forceNotification) {
			itemsCount = posts.size() + ((canRequestMoreMessages() && lastPostOrdinal() != 1) ? 1 : 0);
			notifyDataSetChanged();
		}

		requestSent = false;
	}

    private void notifyUserInformationUpdated(iHubUser user) {
        if (delegate != null)
            delegate.userInfoUpdated(user);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }


    public List<MessageBoardPost> getPosts() {

		return posts;
	}

    public interface Delegate {
        void userInfoUpdated(iHubUser user);
    }

}
