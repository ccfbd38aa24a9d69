/*
 * Holds the user's favorite boards, people and stocks, plus two counters of how many favorite
 * boards and people have unread posts. The counters are recomputed from the lists when a list is
 * set and decremented as entries are reset or removed. They are also overwritten from a server
 * state object, so they reflect whichever source wrote last. List access is synchronized on this
 * instance, except the stock setter and getter, the counter getters, the counter update and reset.
 */
package com.rallanor.android.ihubmobile.model.ihub;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class Favorites {
	public enum FavoritesKind {
		FAVORITE_PEOPLE,
		FAVORITE_BOARDS,
		FAVORITE_STOCKS
	}

	/**
	 * Pass this as the id to resetFavorites or removeFavorite to act on every entry of that kind
	 * instead of one id.
	 */
	public static final int ALL = -1;

	/**
	 * Package-visible; among the code here only reset touches it, clearing it to null.
	 */
	Date lastStatusCheckTime;

	private List<FavoriteMessageBoard> favBoards = null;
	private List<FavoriteUser> favUsers = null;
	private List<FavoriteStock> favStocks = null;

	private int boardsWithUnreadPostsCount;
	private int peopleWithUnreadPostsCount;

	public Favorites() {
	}

	/**
	 * Lists go back to null rather than empty, so the getters return null until a setter runs
	 * again.
	 */
	public void reset() {
		favStocks = null;
		favBoards = null;
		favUsers = null;

		boardsWithUnreadPostsCount = 0;
		peopleWithUnreadPostsCount = 0;

		lastStatusCheckTime = null;
	}

	/**
	 * A null argument is stored as an empty list, so after this call getFavoriteStocks returns a
	 * list. Unlike the other setters, it updates no counter.
	 */
	public void setFavoriteStocks(List<FavoriteStock> stocks) {
		if (stocks != null) {
			this.favStocks = stocks;
		} else {
			this.favStocks = new ArrayList<FavoriteStock>();
		}
	}

	public List<FavoriteStock> getFavoriteStocks() {
		return favStocks;
	}

	/**
	 * The list is kept by reference. A null list leaves the people counter at its previous value,
	 * because the update skips null.
	 */
	public synchronized void setFavoriteUsers(List<FavoriteUser> users) {
		this.favUsers = users;
		updatePeopleWithUnreadPostsCount();
	}

	/**
	 * Counts entries that have any unread posts, not the posts themselves: users with 3, 0 and 5
	 * unread give 2.
	 */
	protected synchronized void updatePeopleWithUnreadPostsCount() {
		if (favUsers != null) {
			int count = 0;
			for (int i = 0; i < favUsers.size(); i++) {
				count += favUsers.get(i).getUnreadPosts() > 0 ? 1 : 0;
			}
			peopleWithUnreadPostsCount = count;
		}
	}

	public synchronized List<FavoriteUser> getFavoriteUsers() {
		return favUsers;
	}

	/**
	 * As with users, a null list keeps the previous boards counter.
	 */
	public synchronized void setFavoriteBoards(List<FavoriteMessageBoard> boards) {
		this.favBoards = boards;
		updateBoardsWithUnreadPostsCount();
	}

	protected synchronized void updateBoardsWithUnreadPostsCount() {
		if (favBoards != null) {
			int count = 0;
			for (int i = 0; i < favBoards.size(); i++) {
				count += favBoards.get(i).getUnreadPosts() > 0 ? 1 : 0;
			}
			boardsWithUnreadPostsCount = count;
		}
	}

	public synchronized List<FavoriteMessageBoard> getFavoriteBoards() {
		return favBoards;
	}

	/**
	 * Linear scan by id; an id of 0 is treated as no user and answers false.
	 */
	public synchronized boolean isFavoriteUser(int userId) {
		if (favUsers != null && favUsers.size() != 0 && userId != 0) {
			for (int i = 0; i < favUsers.size(); i++) {
				if (favUsers.get(i).getUserId() == userId) {
					return true;
				}
			}
		}

		return false;
	}

	public synchronized boolean isFavoriteUser(iHubUser user) {
		if (favUsers != null && favUsers.size() != 0 && user != null) {
			return isFavoriteUser(user.getUserId());
		}

		return false;
	}

	/**
	 * Linear scan by id; a board id of 0 answers false.
	 */
	public synchronized boolean isFavoriteBoard(int boardId) {
		if (favBoards != null && favBoards.size() != 0 && boardId != 0) {
			for (int i = 0; i < favBoards.size(); i++) {
				if (favBoards.get(i).getBoardId() == boardId) {
					return true;
				}
			}
		}

		return false;
	}

	public synchronized boolean isFavoriteBoard(MessageBoardRef board) {
		if (favBoards != null && favBoards.size() != 0 && board != null) {
			return isFavoriteBoard(board.getBoardId());
		}

		return false;
	}

	/**
	 * Any earlier entry with the same id is removed first, so adding twice keeps one copy. The new
	 * copy starts with zero unread posts. Objects that are neither a MessageBoard nor an iHubUser
	 * are ignored.
	 */
	public synchronized void addFavorite(Object fav) {
		if (fav instanceof MessageBoard) {
			// Removing the old entry also lowers the boards counter if that entry had unread
			// posts.
			removeFavorite(FavoritesKind.FAVORITE_BOARDS, ((MessageBoard) fav).getBoardId());

			FavoriteMessageBoard board = new FavoriteMessageBoard((MessageBoard) fav);
			if (favBoards == null) {
				favBoards = new ArrayList<FavoriteMessageBoard>();
			}
			favBoards.add(board);
		} else if (fav instanceof iHubUser) {
			removeFavorite(FavoritesKind.FAVORITE_PEOPLE, ((iHubUser) fav).getUserId());

			FavoriteUser user = new FavoriteUser((iHubUser) fav);
			if (favUsers == null) {
				favUsers = new ArrayList<FavoriteUser>();
			}
			favUsers.add(user);
		}
	}

	/**
	 * Zeroes the unread count of the matching entry, or of every entry when id is ALL, but keeps
	 * the entries in the list.
	 */
	public synchronized void resetFavorites(FavoritesKind favType, Object id) {
		resetOrRemoveFavorites(favType, id, false);
	}

	public synchronized void removeFavorite(FavoritesKind favType, Object id) {
		resetOrRemoveFavorites(favType, id, true);
	}

	/**
	 * The id is parsed from its toString form, so an Integer, a Long in int range or a numeric
	 * String all work. A non-numeric id throws NumberFormatException, but only when the chosen
	 * list is non-empty.
	 */
	private synchronized void resetOrRemoveFavorites(FavoritesKind favType, Object id, boolean remove) {
		switch (favType) {
		case FAVORITE_PEOPLE:
			if (favUsers != null && favUsers.size() != 0) {
				int uid = Integer.parseInt(id.toString());
				for (int i = 0; i < favUsers.size(); i++) {
					// With ALL every entry matches; otherwise the loop stops after the first
					// matching id.
					if (uid == ALL || favUsers.get(i).getUserId() == uid) {
						int unreadPosts = favUsers.get(i).resetUnreadPosts();

						if (remove) {
							favUsers.remove(i);
							i--; // the next entry has shifted into this index
						}

						// The counter drops only for entries that had unread posts and never goes
						// below zero. E.g. with the counter at 2, removing a user with 4 unread
						// gives 1, while one with 0 unread leaves 2.
						if (unreadPosts > 0 && peopleWithUnreadPostsCount > 0) {
							peopleWithUnreadPostsCount--;
						}

						if (uid != ALL)
							break;
					}
				}
			}
			break;
		case FAVORITE_BOARDS:
			if (favBoards != null && favBoards.size() != 0) {
				int bid = Integer.parseInt(id.toString());
				for (int i = 0; i < favBoards.size(); i++) {
					if (bid == ALL || favBoards.get(i).getBoardId() == bid) {
						int unreadPosts = favBoards.get(i).resetUnreadPosts();

						if (remove) {
							favBoards.remove(i);
							i--; // the next entry has shifted into this index
						}

						if (unreadPosts > 0 && boardsWithUnreadPostsCount > 0) {
							boardsWithUnreadPostsCount--;
						}

						if (bid != ALL)
							break;
					}
				}
			}
			break;
		// Stock favorites have no unread state, so nothing is reset or removed.
		case FAVORITE_STOCKS:
			break;
		}
	}

	public int getBoardsWithUnreadPostsCount() {
		return boardsWithUnreadPostsCount;
	}

	public int getPeopleWithUnreadPostsCount() {
		return peopleWithUnreadPostsCount;
	}

	public int getFavoritesWithUnreadPostsCount() {
		return boardsWithUnreadPostsCount + peopleWithUnreadPostsCount;
	}

	/**
	 * Overwrites both counters from the server's user state, and missing keys set them to 0. The
	 * lists and their per-entry unread counts are left unchanged.
	 */
	public void updateFavoritesUnreadCounts(JSONObject userState) {
		boardsWithUnreadPostsCount = userState.optInt("favBoardsCount", 0);
		peopleWithUnreadPostsCount = userState.optInt("favPeopleCount", 0);
	}
}
