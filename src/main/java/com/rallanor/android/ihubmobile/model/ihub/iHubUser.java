/*
 * Holds a user's id, name and whether the user has a custom icon, built from plain values, from
 * another user or from a JSON object. Only the constructor that takes a link stores an avatar
 * link, and there the icon flag is true whenever the link is non-null. The id, name and icon flag
 * are final, so they never change after construction.
 */
package com.rallanor.android.ihubmobile.model.ihub;

import org.json.JSONObject;

public class iHubUser {

    private final String name;
    private final int userId;
    private final boolean hasCustomIcon;
    private String avatarLink = null;

    public iHubUser(int userId, String name) {
        this.userId = userId;
        this.name = name;
        this.hasCustomIcon = false;
    }

    public iHubUser(int userId, String name, boolean hasCustomIcon) {
        this.userId = userId;
        this.name = name;
        this.hasCustomIcon = hasCustomIcon;
    }

    public iHubUser(iHubUser user) {
        this.userId = user.userId;
        this.name = user.name;
        this.hasCustomIcon = user.hasCustomIcon;
    }

    public iHubUser(JSONObject json) {
        // Reads "userId" when that key exists and otherwise falls back to lower-case "userid",
        // giving 0 if neither is present.
        if (json.has("userId"))
            userId = json.optInt("userId");
        else
            userId = json.optInt("userid");

        name = json.optString("userName");
        hasCustomIcon = json.optBoolean("ci", false);
    }

    public iHubUser(int id, String name, String avatarLink) {
        this.userId = id;
        this.name = name;
        this.avatarLink = avatarLink;
        this.hasCustomIcon = avatarLink != null;
    }

    public int getUserId() {
        return userId;
    }

    public String getName() { return name; }

    public boolean hasCustomIcon() {
        return hasCustomIcon;
    }

}
