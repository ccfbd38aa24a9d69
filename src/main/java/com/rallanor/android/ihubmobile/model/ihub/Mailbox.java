/*
 * Holds the four mailbox sections as lists created once and returned by reference, so callers fill
 * and edit them directly. removeMessage deletes a message from a chosen section by post id.
 * justUpdated stamps the time of the last refresh.
 */
package com.rallanor.android.ihubmobile.model.ihub;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Mailbox {
	public static enum Section { ALERTS, PRIVATE_MESSAGES, PUBLIC_REPLIES, KEPT_PUBLIC_MESSAGES }
	
	private final List<Alert> alerts = new ArrayList<Alert>();
	private final List<Message> privateMessages = new ArrayList<Message>();
	private final List<MessageBoardPost> publicReplies = new ArrayList<MessageBoardPost>();
	private final List<MessageBoardPost> keptMessages = new ArrayList<MessageBoardPost>();
	private Date lastUpdated;
	
	public List<Alert> getAlerts() {
		return alerts;
	}
	
	public List<Message> getPrivateMessages() {
		return privateMessages;
	}

	public List<MessageBoardPost> getPublicReplies() {
		return publicReplies;
	}

	public List<MessageBoardPost> getKeptMessages() {
		return keptMessages;
	}

	public void justUpdated() {
		lastUpdated = new Date();
	}
	
	public Date getLastUpdated() {
		// Before any update, returns a fixed date far in the past, so comparisons against real
		// times treat the mailbox as never refreshed.
		return (lastUpdated == null) ? new Date(0, 1, 1) : lastUpdated;
	}
	
	/**
	 * Returns the first position whose post id matches, or -1 when none does or the list is null.
	 */
	private int indexOfMessage(List<? extends Message> messages, long postId) {
		if (messages != null) {
			for (int i = 0; i < messages.size(); i++) {
				if (messages.get(i).getPostId() == postId)
					return i;
			}
		}
		
		return -1;
	}

	public void removeMessage(long messageId, Section section) {
		List<? extends Message> messages = null;
		switch (section) {
		case ALERTS:
			messages = alerts;
			break;
			
		case PRIVATE_MESSAGES:
			messages = privateMessages;
			break;

		case PUBLIC_REPLIES:
			messages = publicReplies;
			break;
		
		case KEPT_PUBLIC_MESSAGES:
			messages = keptMessages;
			break;
		}

		if (messages != null) {
			// Only the first message with that id is removed; an unknown id does nothing.
			int index = indexOfMessage(messages, messageId);

			if (index != -1)
				messages.remove(index);
		}
	}
}
