/*
 * Describes a news source by id and name. Both constructors fall back to id "latest" and name "?"
 * when values are absent.
 */
package com.rallanor.android.streamer.client.model;

import org.json.JSONObject;

public class NewsSource {

    private final String id;
    private final String name;

    public NewsSource() {
        id = "latest";
        name = "?";
    }

    public NewsSource(final JSONObject json) throws Exception {
        id = json.optString("id", "latest");
        name = json.optString("name", "?");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
