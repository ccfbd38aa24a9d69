/*
 * Hosts MessageOrBoardPostFragment, found in the layout by id, and forwards each layout button
 * handler to it. Back is the exception: it simply calls onBackPressed. The activity keeps no state
 * beyond the fragment reference.
 */
package com.rallanor.android.ihubmobile.activities.boards;

import android.os.Bundle;
import android.view.View;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.activities.shared.BaseNavigationControlledFragmentActivity;

/**
 * A private message, alert or mailbox post on its own screen: hosts
 * {@link MessageOrBoardPostFragment}, which reads this activity's extras, and passes the
 * layout's buttons on to it.
 */
public class MessageOrBoardPostActivity extends BaseNavigationControlledFragmentActivity {

	/**
	 * Set in onCreate after the layout is inflated. Every forwarding handler assumes it is
	 * non-null.
	 */
	private MessageOrBoardPostFragment messageFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_or_board_post);
		messageFragment = (MessageOrBoardPostFragment) getSupportFragmentManager().findFragmentById(R.id.postView);
	}

	/**
	 * Leaves the screen without involving the fragment.
	 */
	public void onBack(View view) {
		onBackPressed();
	}

	public void onAvatarClicked(View view) {
		messageFragment.onAvatarClicked(view);
	}

	public void onGoToPrevMessage(View view) {
		messageFragment.onGoToPrevMessage(view);
	}

	public void onGoToNextMessage(View view) {
		messageFragment.onGoToNextMessage(view);
	}

	public void onGoBack(View view) {
		messageFragment.onGoBack(view);
	}

	public void onDeleteMessage(View view) {
		messageFragment.onDeleteMessage(view);
	}

	public void onNewReply(View view) {
		messageFragment.onNewReply(view);
	}

	public void onPrivateReply(View view) {
		messageFragment.onPrivateReply(view);
	}

	public void onKeep(View view) {
		messageFragment.onKeep(view);
	}
}
