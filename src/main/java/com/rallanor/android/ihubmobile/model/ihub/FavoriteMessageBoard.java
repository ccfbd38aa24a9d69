package com.rallanor.android.ihubmobile.model.ihub;

import org.json.JSONException;
import org.json.JSONObject;

/**
* This class is used to represent a message board that the currently logged in
* user has as a favorite. It contains additional information about the unread
* content on the board and the first unread post, in addition to the board
* information from MessageBoard
*/
public class FavoriteMessageBoard extends MessageBoard
{
  private int unreadPosts;
  private final long firstUnreadPostId;


  public FavoriteMessageBoard(JSONObject fav) throws JSONException
  {
    super(fav);

    // Missing keys read as zero, meaning no unread posts and no first unread post.
    this.unreadPosts = fav.optInt("unreadPosts");
    firstUnreadPostId = fav.optLong("firstUnreadPostId");
  }

  /**
   * Builds a new favorite from a plain board with no unread state, copying every board field by
   * hand; a field added to MessageBoard must be added here too.
   */
  public FavoriteMessageBoard(MessageBoard board)
  {
	  firstUnreadPostId = 0;
	  unreadPosts = 0;

	  boardId = board.boardId;
	  name = board.name;
	  boardFlags = board.boardFlags;
	  followersCount = board.followersCount;
	  postsToday = board.postsToday;
	  totalPosts = board.totalPosts;
	  stockSymbol = board.stockSymbol;
	  stockSymbolFlags = board.stockSymbolFlags;
	  moderator = board.moderator;
	  lastPostDate = board.lastPostDate;
  }

  public long getFirstUnreadPostId()
  {
    return firstUnreadPostId;
  }

  public int getUnreadPosts()
  {
	  return unreadPosts;
  }

  /**
   * Returns the count as it was before clearing, so callers can tell whether this entry had unread
   * posts.
   */
  public int resetUnreadPosts() {
	  int unreadPosts = this.unreadPosts;
	  this.unreadPosts = 0;
	  return unreadPosts;
  }
}
