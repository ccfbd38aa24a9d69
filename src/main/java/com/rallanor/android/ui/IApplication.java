package com.rallanor.android.ui;

import android.content.Intent;
import android.net.Uri;

/**
 * Callbacks that screens use to reach application-wide actions such as login, streaming and quote
 * navigation.
 */
public interface IApplication {

    void performAutoLoginOrLogout();

    void logout();

    void enableStreaming(boolean switchOn);

    void onLoginError(Error error);

    /**
     * Called when the message unread counts change.
     */
    void onMailboxUnreadCountsChanged();

    /**
     * The start and stop calls bracket a modal activity opened from inside the app and are
     * expected to be paired.
     */
    void onStartInternalModalActivity();

    void onStopInternalModalActivity();

    /**
     * Returns whether the URI was handled here.
     */
    boolean handleUrlNavigation(Uri uri);

    void openQuoteForSymbol(Intent intent);

    void openQuoteForSymbol(String exchange, String symbol, String name);

    /**
     * Open the upgrade landing page for the given URL.
     * @param url The page URL.
     */
    public void openUpgradeLandingPage(String url);

    void clearNewMessageNotification();
}
