package com.rallanor.android.ui;

import android.content.Intent;

/**
 * An activity hosted inside an INavigationGroup, which owns its back stack and tab bar visibility.
 */
public interface INavigationControlledActivity {

    /**
     * Sets the title for the view.
     *
     * @param title The title text to set.
     */
    void setTitle(CharSequence title);

    /**
     * Returns the current navigation controller.
     * @return The navigation controller object
     */
    INavigationGroup getNavigationController();

    /**
     * Set the navigation controller for the view.
     * @param navController The navigation controller object
     */
    void setNavigationController(INavigationGroup navController);

    /**
     * Specifies whether the tab bar should hide when it transitions to this activity.
     * @return {@code true} if the tab bar should hide, {@code false} if it should remain visible
     */
    boolean hidesTabBar();

    /**
     * Receive the result from a previous call to
     * {@link android.app.Activity#startActivityForResult(android.content.Intent, int)} from your
     * custom subclass of {@link android.app.Activity}.
     * @param requestCode The integer request code originally supplied to
     *        startActivityForResult(), allowing you to identify who this
     *        result came from.
     * @param resultCode The integer result code returned by the child activity
     *        through its setResult().
     * @param data An Intent, which can return result data to the caller
     *        (various data can be attached to Intent "extras").
     */
    void onActivityResult(final int requestCode, final int resultCode, final Intent data);
}
