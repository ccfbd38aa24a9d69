/*
 * Sends analytics-style events to the Android log under one tag, but only when that tag is
 * loggable at DEBUG. Page views do nothing, and exceptions always log at ERROR under the caller's
 * own tag.
 */
package com.rallanor.android.ihubmobile.utilities;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private static final String LOGGING_TAG = "ihm-stats";

    @SuppressWarnings("unused")
    public static void onPageView() {

    }

    public static void onEvent(String s) {
        if(Log.isLoggable(LOGGING_TAG, Log.DEBUG)) {
            Log.d(LOGGING_TAG, s);
        }
    }

    public static void onEvent(String s, Map<String, String> parameterProps) {
        if(Log.isLoggable(LOGGING_TAG, Log.DEBUG)) {
            // The parameter map is rendered with its toString, in parentheses after the event
            // name.
            Log.d(LOGGING_TAG, String.format("%s (%s)", s, parameterProps.toString()));
        }
    }

    public static void onException(String LoggingTag, String errorMessage, Throwable e) {
        Log.e(LoggingTag, errorMessage, e);
    }
}
