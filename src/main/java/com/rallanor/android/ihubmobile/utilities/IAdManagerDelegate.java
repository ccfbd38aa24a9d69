package com.rallanor.android.ihubmobile.utilities;

/**
 * Callback interface for a screen that shows ads managed by AdManager.
 */
public interface IAdManagerDelegate {
    // Called when an advertisement failed to load.
    void onAdFailedToLoad();

    // Asks the screen to refresh its ads.
    void refreshAds();
}
