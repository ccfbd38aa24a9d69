/*
 * Builds a member's profile from intent extras and keeps it up to date through API callbacks.
 * onCreate makes an iHubUser, fills in the name and avatar through userInfoUpdated, attaches the
 * posts and stocks adapters, requests the member's stocks, and sets the follow button from the
 * client's stored favourites. The follow and ignore taps send add or remove requests. The buttons
 * change only when the result callback reports no error; errors appear in a dialog. The following
 * and ignored flags mirror the buttons and decide which request the next tap sends.
 */
package com.rallanor.android.ihubmobile.activities.boards;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.activities.shared.BaseNavigationControlledActivity;
import com.rallanor.android.ihubmobile.client.iHubAPIClient;
import com.rallanor.android.ihubmobile.client.iHubUserAvatarCache;
import com.rallanor.android.ihubmobile.model.ihub.FavoriteStock;
import com.rallanor.android.ihubmobile.model.ihub.Favorites;
import com.rallanor.android.ihubmobile.model.ihub.MessageBoardPost;
import com.rallanor.android.ihubmobile.model.ihub.iHubUser;

import java.util.List;

/**
 * A member's profile: avatar and name, follow and ignore, a private message to them, their posts
 * and their stocks. "userId" comes as an int from the app's own screens and as a String from a
 * profile link.
 */
public class UserProfileActivity extends BaseNavigationControlledActivity implements
		UserPostsListAdapter.Delegate,
		iHubAPIClient.FavoritesManagementResponseDelegate,
		iHubAPIClient.IgnoreListManagementResponseDelegate,
		iHubAPIClient.MyStocksResponseDelegate,
		iHubUserAvatarCache.CacheListener {

	/**
	 * Replaced whenever userInfoUpdated delivers newer details.
	 */
	private iHubUser user;
	private UserPostsListAdapter postsAdapter;
	private MyStocksListAdapter stocksAdapter;
	/**
	 * Decides whether the next follow tap adds or removes; updateFollowButton keeps it in step
	 * with the button.
	 */
	private boolean following;
	/**
	 * Starts false on every open because the ignore list is never queried here. The button
	 * therefore offers "ignore" until a change succeeds.
	 */
	private boolean ignored;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_profile);

		Bundle extras = getIntent().getExtras();
		Object userId = extras.get("userId");
		// A String id such as "1234" is parsed to 1234, and a non-numeric string throws
		// NumberFormatException. An int id is read directly.
		int id = userId instanceof String ? Integer.parseInt((String) userId) : extras.getInt("userId");
		// hasCustomIcon defaults to true, so the avatar is requested unless the opener says
		// otherwise.
		user = new iHubUser(id, extras.getString("userName"), extras.getBoolean("hasCustomIcon", true));
		// Called directly so the name and avatar show from the extras before any update arrives.
		userInfoUpdated(user);

		postsAdapter = new UserPostsListAdapter(user, this);
		postsAdapter.setDelegate(this);
		ListView postsList = (ListView) findViewById(R.id.userPostsList);
		postsList.setAdapter(postsAdapter);
		postsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				// A null item is ignored rather than opened.
				MessageBoardPost post = (MessageBoardPost) postsAdapter.getItem(position);
				if (post != null) openPost(post);
			}
		});

		stocksAdapter = new MyStocksListAdapter(user, this);
		((ListView) findViewById(R.id.myStocksList)).setAdapter(stocksAdapter);
		// The result arrives in myStocksReceived and is handed to the stocks adapter.
		iHubAPIClient.getInstance().requestUsersMyStocks(id, this, this);

		// The following state is read from the client's local favourites, with no request made.
		updateFollowButton(iHubAPIClient.getInstance().isFavoriteUser(id));
		updateIgnoreButton();
	}

	private void openPost(MessageBoardPost post) {
		Intent intent = new Intent(this, MessageNativeActivity.class);
		intent.putExtra("postId", post.getPostId());
		intent.putExtra("isPrivate", false);
		intent.putExtra("userId", user.getUserId());
		intent.putExtra("userName", user.getName());
		intent.putExtra("boardId", post.getBoardId());
		intent.putExtra("boardName", post.getBoardName());
		// The post date is sent as milliseconds.
		intent.putExtra("postDate", post.getDate().getTime());
		intent.putExtra("userHasCustomIcon", user.hasCustomIcon());
		getNavigationController().push(intent, "postView");
	}

	public void onBack(View v) {
		onBackPressed();
	}

	public void onFollowUser(View v) {
		// The current flag chooses the request. The flag itself changes only in
		// manageFavoritesResult.
		if (following)
			iHubAPIClient.getInstance().removeFavorite(Favorites.FavoritesKind.FAVORITE_PEOPLE, user.getUserId(), this, this);
		else
			iHubAPIClient.getInstance().addFavorite(Favorites.FavoritesKind.FAVORITE_PEOPLE, user.getUserId(), this, this);
	}

	public void onIgnore(View v) {
		// The op code sent here, "add" or "remove", comes back in ignoreListManagementResult.
		iHubAPIClient.getInstance().manageUserIgnoreList(user.getUserId(), ignored ? "remove" : "add", this, this);
	}

	public void onPrivateMessage(View v) {
		Intent intent = new Intent(this, PostCompositionActivity.class);
		intent.putExtra("toUserId", user.getUserId());
		intent.putExtra("toUserName", user.getName());
		intent.putExtra("isPrivate", true);
		getNavigationController().startActivity(intent, "composeView");
	}

	@Override
	public void userInfoUpdated(iHubUser user) {
		this.user = user;
		setTitle(user.getName());
		((TextView) findViewById(R.id.textViewUserName)).setText(user.getName());
		if (user.hasCustomIcon())
			avatarReceived(user.getUserId(), iHubUserAvatarCache.getInstance().getUserAvatar(user.getUserId(), this));
	}

	@Override
	public void avatarReceived(int userId, Bitmap bitmap) {
		// The id check stops another member's avatar from replacing this one.
		if (bitmap != null && userId == user.getUserId())
			((ImageView) findViewById(R.id.imageAvatar)).setImageBitmap(bitmap);
	}

	@Override
	public void myStocksReceived(List<FavoriteStock> stocks, Error error) {
		stocksAdapter.myStocksUpdated(stocks, error);
	}

	@Override
	public void manageFavoritesResult(Favorites.FavoritesKind kind, String opCode, Object objectId, Error error) {
		if (error != null) {
			showError(error);
			return;
		}
		// "add" in any letter case means following; any other op code means not following.
		updateFollowButton(opCode.equalsIgnoreCase("add"));
	}

	@Override
	public void ignoreListManagementResult(String opCode, int userId, Error error) {
		if (error != null) {
			showError(error);
			return;
		}
		// Same rule as for follow: only "add" marks the member as ignored.
		ignored = opCode.equalsIgnoreCase("add");
		updateIgnoreButton();
	}

	private void updateFollowButton(boolean following) {
		this.following = following;
		Button followButton = (Button) findViewById(R.id.followButton);
		followButton.setText(following ? R.string.unfollow : R.string.follow);
		followButton.setCompoundDrawablesWithIntrinsicBounds(0, following ? R.drawable.user_unfollow : R.drawable.user_follow, 0, 0);
	}

	private void updateIgnoreButton() {
		Button ignoreButton = (Button) findViewById(R.id.ignoreButton);
		ignoreButton.setText(ignored ? R.string.unignore : R.string.ignore);
		ignoreButton.setCompoundDrawablesWithIntrinsicBounds(0, ignored ? R.drawable.user_unignore : R.drawable.user_ignore, 0, 0);
	}

	private void showError(Error error) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.error)
				.setMessage(error.getMessage())
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
