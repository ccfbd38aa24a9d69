/*
 * Builds a full message from one JSON object. The constructor reads the body, date, board, author,
 * moderation flags, media ids, reply-to details, a list of replies and the previous and next
 * message ids. Every other method only reads or replaces those fields. Dates are accepted either
 * as a bare millisecond count or with the count wrapped in parentheses. Replies become Message
 * objects with an iHubUser author, and the inherited id, text and date fields of MessageRef are
 * filled here.
 */
package com.rallanor.android.ihubmobile.model.ihub;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageFull extends MessageRef {
    private int type;
    private ArrayList<String> media;
    private long replyToMessageId;
    private int replyToMessageNumber;
    private int replyToAuthorId;
    private String replyToAuthorName;
    private int status, replyStatus;
    private ArrayList<Message> replies;
    private int boardId, boardMessageNumber, authorId;
    private String boardName, authorName, authorIconUrl;
    private int boardMessagesCount;
    private boolean isKept, isUserIgnored, canModerate;
    private int repliesCount;
    private long prevId, nextId;


    /**
     * Missing keys fall back to optX defaults (0, false, empty string). A date that is not a
     * number throws NumberFormatException.
     */
    public MessageFull(JSONObject json) throws NullPointerException {
        text = json.optString("Msg_Message").trim();
        String dateString = json.optString("Msg_Date");
        // When the date is wrapped, only the characters between the first "(" and the first ")"
        // are kept, so "x(1234)y" becomes "1234"; a bare number passes through unchanged.
        if (dateString.contains("(")) {
            dateString = dateString.substring(dateString.indexOf("(")+1, dateString.indexOf(")"));
        }
        date = new Date(Long.parseLong(dateString));
        postId = json.optLong("Msg_Id");

        boardId = json.optInt("B_Id");
        boardName = json.optString("B_Name");
        boardMessagesCount = json.optInt("B_Count");
        boardMessageNumber = json.optInt("Bmsgnum");

        isKept = json.optBoolean("Iskept");
        isUserIgnored = json.optBoolean("IsUserIgnored");
        status = json.optInt("Status");
        type = json.optInt("Msgtypenum");
        canModerate = json.optBoolean("Canmoderate");

        authorId = json.optInt("Author");
        authorName = json.optString("From_name");
        authorIconUrl = json.optString("Ps_Icon_Url");

        media = new ArrayList<>();
        JSONArray mediaArray = json.optJSONArray("Media");
        // A message without attachments may have no "Media" array.
        if (mediaArray != null && mediaArray.length() > 0) {
            for (int j = 0; j < mediaArray.length(); j++) {
                String mediaId = null;
                try {
                    // An entry that getString rejects is skipped instead of aborting the parse, so
                    // media keeps only the readable ids, in their original order.
                    mediaId = mediaArray.getString(j);
                    media.add(mediaId);
                } catch (JSONException e) {}
            }
        }

        replyToMessageId = json.optLong("Msg_Reply_ID");
        replyToMessageNumber = json.optInt("Replynum");

        replyToAuthorId = json.optInt("To_Id");
        replyToAuthorName = json.optString("To_Alias").trim();
        replyStatus = json.optInt("Replystatus");

        replies = new ArrayList<>();
        // Some messages have no "Replies" array; the list then stays empty and repliesCount
        // becomes 0.
        JSONArray repliesArray = json.optJSONArray("Replies");
        if (repliesArray != null) {
            if (repliesArray.length() > 0) {
                for (int i = 0; i < repliesArray.length(); i++) {
                    try {
                        // A non-object entry throws JSONException and is skipped. A reply whose
                        // date is not a number throws NumberFormatException, which this catch does
                        // not handle, so it propagates out of the constructor.
                        JSONObject replyJson = repliesArray.getJSONObject(i);
                        // The reply author's icon URL is passed as the avatar link, which makes
                        // the user count as having a custom icon whenever the value is present.
                        iHubUser replyFrom = new iHubUser(replyJson.optInt("From_Id"), replyJson.optString("From_name"), replyJson.optString("Ps_Icon_Url", null));
                        dateString = replyJson.optString("Msg_Date");
                        if (dateString.contains("(")) {
                            dateString = dateString.substring(dateString.indexOf("(")+1, dateString.indexOf(")"));
                        }
                        // The fourth argument is true only when this message's type number is 0,
                        // so every reply carries the parent's flag. The reply id is read with
                        // optInt, unlike the parent's optLong.
                        replies.add(new Message(replyJson.optInt("Msg_Id"), replyJson.optString("Synopsis").trim(), new Date(Long.parseLong(dateString)), type == 0, replyFrom));
                    } catch (JSONException e) {}
                }
            }
        }
        // Counts the replies that parsed rather than any count sent in the JSON, so each skipped
        // entry lowers it.
        repliesCount = replies.size();

        prevId = json.optLong("Previd");
        nextId = json.optLong("Nextid");
    }

    public int getAuthorId() { return authorId; }

    public String getAuthorName() { return authorName; }

    public String getAuthorIconUrl() {
        return authorIconUrl;
    }

    public String getBoardName() {
        return boardName;
    }

    public int getBoardId() {
        return boardId;
    }

    public int getBoardMessageNumber() {return boardMessageNumber;}

    public int getReplyToAuthorId() {
        return replyToAuthorId;
    }

    public String getReplyToAuthorName() {
        return replyToAuthorName;
    }

    /**
     * The Boolean argument is unboxed into the primitive field, so passing null throws
     * NullPointerException; the same holds for setUserIgnored.
     */
    public void setKept(Boolean kept) {
        isKept = kept;
    }

    public Boolean getKept() {
        return isKept;
    }

    public Boolean getUserIgnored() {
        return isUserIgnored;
    }

    public void setUserIgnored(Boolean userIgnored) {
        isUserIgnored = userIgnored;
    }

    public int getReplyStatus() {
        return replyStatus;
    }

    public int getReplyToMessageNumber() { return replyToMessageNumber; }

    public long getReplyToMessageId() { return replyToMessageId; }

    public int getRepliesCount() {
        return repliesCount;
    }

    public long getPrevId() {
        return prevId;
    }

    public long getNextId() {
        return nextId;
    }

    public Boolean getCanModerate() {
        return canModerate;
    }

    /**
     * Returns the field itself, so changes the caller makes to the list show up in this message.
     */
    public ArrayList<String> getMedia() {
        return media;
    }

    /**
     * Replaces the list reference rather than copying its entries.
     */
    public void setMedia(ArrayList<String> media) {
        this.media = media;
    }

    public ArrayList<Message> getReplies() {
        return replies;
    }

}
