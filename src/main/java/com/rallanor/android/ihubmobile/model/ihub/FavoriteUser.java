/*
 * Extends a user with unread-post state for a favorited person. The JSON constructor reads the
 * unread count, the first unread post and the last post time. The copy constructor starts them at
 * zero or null.
 */
package com.rallanor.android.ihubmobile.model.ihub;

import java.util.Date;

import org.json.JSONObject;

public class FavoriteUser extends iHubUser {
	private Date lastPostDate;
	private final long firstUnreadPostId;
	private int unreadPosts;

	public FavoriteUser(JSONObject user) {
		super(user);
		unreadPosts = user.optInt("unreadPosts");
		firstUnreadPostId = user.optLong("firstUnreadPostId");

		// The time is in seconds; zero or missing leaves lastPostDate null.
		long newPostTime = user.optLong("lastPostTime", 0);
		if (newPostTime != 0)
			lastPostDate = new Date(1000 * newPostTime);
	}

	public FavoriteUser(iHubUser user) {
		super(user);
		unreadPosts = 0;
		firstUnreadPostId = 0;
		lastPostDate = null;
	}

	public int getUnreadPosts() {
		return unreadPosts;
	}

	/**
	 * Returns the count before clearing it, so Favorites can tell whether this entry counted
	 * toward its people-with-unread total.
	 */
	public int resetUnreadPosts() {
		int unreadPosts = this.unreadPosts;
		this.unreadPosts = 0;
		return unreadPosts;
	}
}
