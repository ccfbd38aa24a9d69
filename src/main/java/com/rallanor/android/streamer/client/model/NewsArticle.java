/*
 * Builds an immutable news article from a JSON object. Only "aid" is required, and getLong throws
 * when it is missing. The "ts" field holds seconds and is converted to a Date, with a missing
 * value giving time zero. "ts_pf" becomes null when absent, and the other text fields default to
 * "" through optString.
 */
package com.rallanor.android.streamer.client.model;

import java.util.Date;

import org.json.JSONObject;

public class NewsArticle {

    private final long articleId;
    private final Date date;
    private final String dateFormatted;
    private final String source;
    private final String headline;
    private final String blurb;
    private final String stockSymbol;
    private final String stockDisplaySymbol;

    public NewsArticle(final JSONObject json) throws Exception {
        articleId = json.getLong("aid");
        // Seconds are multiplied by 1000 because Date takes milliseconds.
        date = new Date(json.optLong("ts") * 1000);
        stockSymbol = json.optString("symFd");
        dateFormatted = json.optString("ts_pf", null);
        stockDisplaySymbol = json.optString("symTk");
        source = json.optString("src");
        headline = json.optString("hl");
        blurb = json.optString("p1");
    }

    public long getArticleId() {
        return articleId;
    }

    public Date getDate() {
        return date;
    }

    public String getDateFormatted() {
        return dateFormatted;
    }

    public String getSource() {
        return source;
    }

    public String getHeadline() {
        return headline;
    }

    public String getBlurb() {
        return blurb;
    }

    public String getStockSymbol() {
        return stockSymbol;
    }

    public String getStockDisplaySymbol() {
        return stockDisplaySymbol;
    }
}
