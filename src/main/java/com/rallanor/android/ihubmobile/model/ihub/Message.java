/*
 * Models a message or board post: inherited post id, text and date fields, plus the poster and a
 * flags bitmask. From JSON it reads text, a seconds timestamp, msgId and an attr string. Other
 * constructors build a message from an id alone or from explicit values. The user accessors return
 * null, 0 or false when no poster is set. The board accessors report no board, which subclasses
 * can override.
 */
package com.rallanor.android.ihubmobile.model.ihub;

import java.util.Date;

import org.json.JSONObject;

public class Message extends MessageRef {
	/**
	 * Bit values combined into flags. isPrivate tests PRIVATE_MESSAGE and isStickie tests
	 * BOARD_POST_STYLE_STICKIE, which shares bit 0 with PRIVATE.
	 */
	public final static int PUBLIC = 0; // Default values...
	public final static int PRIVATE = 1 << 0;
	public final static int PRIVATE_MESSAGE = 1 << 1;
	public final static int BOARD_POST_STYLE_NORMAL = 0;
	public final static int BOARD_POST_STYLE_STICKIE = 1;

	private iHubUser user;
	private final int flags;

	// This is used for board posts, as they're very similar to messages
	public Message(JSONObject postJSON, iHubUser poster, boolean isPrivate) {
		text = postJSON.optString("text");
		// timeStamp is in seconds; a missing key gives 0, the epoch.
		date = new Date(1000 * postJSON.optLong("timeStamp")); 
		postId = postJSON.optLong("msgId");
		int flags = PUBLIC;
		String attr = postJSON.optString("attr");
		// Any attr containing highlight, e.g. "highlight,bold", marks the post as sticky.
		if (attr != null && attr.length() > 0 && attr.contains("highlight"))
			flags |= BOARD_POST_STYLE_STICKIE;
		if (isPrivate)
			flags |= PRIVATE_MESSAGE;
		this.flags = flags;
		user = poster;
	}
	public Message(JSONObject postJSON, iHubUser poster) {
		this(postJSON, poster, false);
	}

	public Message(JSONObject postJSON) {
		this(postJSON, null);
	}

	/**
	 * Sets only the id and the privacy flag; the poster stays null.
	 */
	public Message(long postId, boolean isPrivate) {
		this.postId = postId;
		this.flags = isPrivate ? PRIVATE_MESSAGE : PUBLIC;
	}
	
	public Message(long postId, String text, Date date, boolean isPrivate, iHubUser from) {
		this.postId = postId;
		this.text = text;
		this.date = date;
		this.flags = isPrivate ? PRIVATE_MESSAGE : PUBLIC;
		this.user = from;
	}

	public Message(long postId) {
		this.postId = postId;
		this.flags = PUBLIC;
	}

	public boolean isPrivate() {
		return (flags & PRIVATE_MESSAGE) != 0;
	}

	public boolean isStickie() {
		return (flags & BOARD_POST_STYLE_STICKIE) != 0;
	}

	public String getUserName() {
		if (user != null)
			return user.getName();
		else
			return null;
	}

	public int getUserId() {
		if (user != null)
			return user.getUserId();
		else
			return 0;
	}

	public boolean getUserHasCustomIcon() {
		if (user != null)
			return user.hasCustomIcon();
		else
			return false;
	}

	public int getBoardId() {
		return 0;
	}

	public String getBoardName() {
		return null;
	}

	@Override
	public Date getDate() {
		return date;
	}

	public iHubUser getUser() {
		return user;
	}
	
}
