package com.rallanor.android.ihubmobile.activities.boards;

import android.content.Context;
import android.util.AttributeSet;

import com.rallanor.android.ihubmobile.model.ihub.Message;

/**
 * A reply under a post. It keeps the reply it shows, so that a tap on the author's name (a view
 * two levels below this row) can open that author's profile.
 */
public class MessageNativeReplyRow extends MessageTableRow {

	/**
	 * Null until the first setPost.
	 */
	private Message replyMessage;

	public MessageNativeReplyRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setPost(Message message) {
		// Kept for the tap on the author's name, which reads it through getReplyMessage.
		replyMessage = message;
		super.setPost(message);
	}

	public Message getReplyMessage() {
		return replyMessage;
	}
}
