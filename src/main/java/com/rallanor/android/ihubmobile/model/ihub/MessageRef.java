/*
 * Holds the post id, text and date that message classes share; subclasses such as MessageFull
 * assign the protected fields directly, since there are no setters.
 */
package com.rallanor.android.ihubmobile.model.ihub;

import java.util.Date;

public class MessageRef {

    protected long postId;
    protected String text;
    protected Date date;

    public MessageRef() {}

    public long getPostId() {
        return postId;
    }

    public String getText() {
        return text;
    }

    public Date getDate() {
        return date;
    }
}
