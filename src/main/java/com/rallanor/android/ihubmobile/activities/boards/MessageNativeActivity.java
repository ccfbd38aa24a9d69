/*
 * Shows one board post on its own screen by hosting the MessageNativeFragment declared in the
 * layout, and acts as that fragment's delegate. Most layout button handlers are forwarded to the
 * fragment. Back, full-media close, report and share are handled here instead. The previous and
 * next ids come from the "messageIterator" extra when the opener supplied one, with currentIndex
 * kept in step by onMessageReceived. Otherwise they come from the loaded message's own neighbour
 * ids, and 0 means there is no neighbour.
 */
package com.rallanor.android.ihubmobile.activities.boards;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.activities.shared.BaseNavigationControlledFragmentActivity;
import com.rallanor.android.ihubmobile.controls.ZoomImageFrameLayout;
import com.rallanor.android.ihubmobile.model.ihub.MessageFull;

/**
 * A board post on its own screen: hosts {@link MessageNativeFragment}, which reads this
 * activity's extras, and passes the layout's buttons on to it. Previous and next step through
 * "messageIterator" when the opener passed one, else through the post's own neighbours.
 */
public class MessageNativeActivity extends BaseNavigationControlledFragmentActivity implements MessageNativeFragment.Delegate {

	/**
	 * Set in onCreate. Every forwarding handler below assumes it is non-null.
	 */
	private MessageNativeFragment messageNativeFragment;
	private ZoomImageFrameLayout fullMediaFrameLayout;
	/**
	 * Post ids in browsing order. When this is null, getPrevId and getNextId use the loaded
	 * message's neighbours instead of this array.
	 */
	private long[] messageIterator;
	/**
	 * Position in messageIterator of the shown post. It starts from the "currentindex" extra, or 0
	 * when that extra is absent.
	 */
	private int currentIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_native);
		Bundle extras = getIntent().getExtras();
		// With no extras, the iterator stays null and no title is set.
		if (extras != null) {
			messageIterator = extras.getLongArray("messageIterator");
			currentIndex = extras.getInt("currentindex", 0);
			setTitle(extras.getString("boardName"));
		}
		// The fragment comes from the layout, so this lookup must follow setContentView.
		messageNativeFragment = (MessageNativeFragment) getSupportFragmentManager().findFragmentById(R.id.nativePostView);
		messageNativeFragment.setDelegate(this);
		fullMediaFrameLayout = (ZoomImageFrameLayout) findViewById(R.id.fullMediaFrameLayout);
	}

	@Override
	public void onMessageReceived(MessageFull message) {
		// Without an iterator there is no index to track.
		if (messageIterator == null) return;
		// The whole array is scanned, so the last match wins; an id that is not found leaves
		// currentIndex unchanged. For example, with {11, 22, 33} and post 33, currentIndex becomes
		// 2.
		for (int i = 0; i < messageIterator.length; i++) {
			if (messageIterator[i] == message.getPostId()) currentIndex = i;
		}
	}

	@Override
	public void onOpenFullMedia(ImageView imageView, String imageUrl) {
		fullMediaFrameLayout.onOpenFullMedia(imageView);
	}

	@Override
	public long getPrevId() {
		// For {11, 22, 33} at index 2, the previous id is 22 and the next id is 0, meaning the end
		// of the list.
		if (messageIterator != null)
			return currentIndex > 0 ? messageIterator[currentIndex - 1] : 0;
		// Before the fragment has a message, 0 is returned, the same as having no neighbour.
		return messageNativeFragment.getMessage() == null ? 0 : messageNativeFragment.getMessage().getPrevId();
	}

	@Override
	public long getNextId() {
		if (messageIterator != null)
			return currentIndex < messageIterator.length - 1 ? messageIterator[currentIndex + 1] : 0;
		return messageNativeFragment.getMessage() == null ? 0 : messageNativeFragment.getMessage().getNextId();
	}

	public void onBack(View v) {
		onBackPressed();
	}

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

	public void onGoToPrevMessage(View v) {
		messageNativeFragment.onGoToPrevMessage(v);
	}

	public void onGoToNextMessage(View v) {
		messageNativeFragment.onGoToNextMessage(v);
	}

	public void onFullMediaClose(View v) {
		fullMediaFrameLayout.onClose();
	}

	/**
	 * Does nothing until a message has loaded. The report screen gets the moderation flag, the
	 * board's post number and the post id.
	 */
	public void onReport(View v) {
		MessageFull message = messageNativeFragment.getMessage();
		if (message == null)
			return;
		Intent intent = new Intent(this, ReportAlertActivity.class);
		intent.putExtra("isModerate", message.getCanModerate());
		intent.putExtra("postNumber", message.getBoardMessageNumber());
		intent.putExtra("postId", message.getPostId());
		getNavigationController().startActivity(intent, "reportView");
	}

	public void onShare(View v) {
		MessageFull message = messageNativeFragment.getMessage();
		if (message == null)
			return;
		// Sends the post text as plain text through the system chooser.
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_SUBJECT, "Share Message");
		share.putExtra(Intent.EXTRA_TEXT, message.getText());
		startActivity(Intent.createChooser(share, "Share Message"));
	}
}
