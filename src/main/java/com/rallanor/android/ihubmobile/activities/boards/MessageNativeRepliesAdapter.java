/*
 * Lists reply messages as MessageNativeReplyRow views and asks the shared avatar cache for each
 * author's icon, registering itself as the listener. When any avatar arrives, the whole list is
 * redrawn so that getView asks the cache again.
 */
package com.rallanor.android.ihubmobile.activities.boards;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.client.iHubUserAvatarCache;
import com.rallanor.android.ihubmobile.model.ihub.Message;

import java.util.ArrayList;

/**
 * The replies to a post, one {@link MessageNativeReplyRow} each, with the author's avatar where
 * the author has one.
 */
public class MessageNativeRepliesAdapter extends BaseAdapter implements iHubUserAvatarCache.CacheListener {

	private final ArrayList<Message> replies;
	private final LayoutInflater inflater;

	public MessageNativeRepliesAdapter(ArrayList<Message> replies, Context context) {
		this.replies = replies;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null reply list counts as empty.
		return replies == null ? 0 : replies.size();
	}

	@Override
	public Object getItem(int position) {
		return replies.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only if it is already a reply row; anything else triggers a
		// fresh inflate.
		MessageNativeReplyRow row = convertView instanceof MessageNativeReplyRow
				? (MessageNativeReplyRow) convertView
				: (MessageNativeReplyRow) inflater.inflate(R.layout.message_native_reply_row, parent, false);
		Message reply = replies.get(position);
		row.setPost(reply);
		// Authors without a custom icon are never looked up, so their rows get a null icon.
		Bitmap avatar = null;
		if (reply.getUserHasCustomIcon())
			avatar = iHubUserAvatarCache.getInstance().getUserAvatar(reply.getUserId(), this);
		row.setIcon(avatar);
		return row;
	}

	@Override
	public void avatarReceived(int userId, Bitmap bitmap) {
		// Avatars for any user refresh every row, not just the rows for that user.
		notifyDataSetChanged();
	}
}
