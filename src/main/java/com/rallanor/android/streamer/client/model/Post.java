/*
 * Holds one board post as a search result and converts it to and from a JSONObject with the keys
 * postId, boardName, synopsis, author and time. The JSON constructor reads the same keys
 * toJSONObject writes, so the two must change together.
 */
package com.rallanor.android.streamer.client.model;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search result for a board post; round-trips through JSON.
 */
public class Post extends SearchItem {
	
	private int postId;
	private String boardName;
	private String synopsis;
	private String author;
	private Date time;
	
	public Post(int postId, String boardName, String synopsis, String author,
			Date time) {
		this.postId = postId;
		this.boardName = boardName;
		this.synopsis = synopsis;
		this.author = author;
		this.time = time;
	}

	/**
	 * Each key is read with a get method, not an opt method, so a missing or mistyped key makes
	 * construction throw rather than leave a default.
	 */
	public Post(JSONObject json) throws Exception {
		postId = json.getInt("postId");
		boardName = json.getString("boardName");
		synopsis = json.getString("synopsis");
		author = json.getString("author");
		// The value is a millisecond count since the epoch, as toJSONObject writes it.
		time = new Date(json.getLong("time"));
	}

	@Override
	public String getId() {
		// The numeric post id serves as the string id, e.g. 42 gives "42".
		return String.valueOf(postId);
	}
	
	
	public int getPostId() {
		return postId;
	}

	public String getBoardName() {
		return boardName;
	}

	public String getSynopsis() {
		return synopsis;
	}

	public String getAuthor() {
		return author;
	}

	public Date getTime() {
		return time;
	}



	@Override
	public JSONObject toJSONObject() {
		JSONObject res = new JSONObject();
		try {
			res.put("postId", getPostId());
			res.put("boardName", getBoardName());
			res.put("synopsis", getSynopsis());
			res.put("author", getAuthor());
			res.put("time", getTime().getTime());
		} catch (JSONException e) {
		}
		return res;
	}

}
