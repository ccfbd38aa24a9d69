package com.rallanor.android.ui;

/**
 * A fragment shown inside an INavigationGroup; unlike an activity it only reads its controller and
 * never has one set on it.
 */
public interface INavigationControlledFragment {

    /**
     * Sets the title for the view.
     *
     * @param title The title text to set.
     */
    void setTitle(CharSequence title);

    /**
     * Returns the current navigation controller.
     *
     * @return The navigation controller object
     */
    INavigationGroup getNavigationController();
}
