package com.rallanor.android.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * A per-tab navigation stack of views or activities, with push, back and pop-to-root moves and a
 * result that can be passed back to the view underneath.
 */
public interface INavigationGroup {

    /**
     * Push a new view / activity onto the navigation stack
     * @param view The view to push.
     */
    void push(View view);

    /**
     * Push a new view / activity onto the navigation stack.
     * @param view The view to push.
     * @param animated {@code true} if the change should be animated, {@code false} otherwise.
     */
    void push(View view, boolean animated);

    /**
     * Push a new view / activity onto the navigation stack.
     * @param view The view to push.
     * @param animated  {@code true} if the change should be animated, {@code false} otherwise.
     * @param hideTabBar {@code true} if the tab bar should be hidden, {@code false} otherwise.
     */
    void push(View view, boolean animated, boolean hideTabBar);

    /**
     * Start an intent and push its resulting view / activity onto the navigation stack.
     * @param intent The intent to run.
     * @param title The title for the view.
     */
    void push(Intent intent, String title);

    /**
     * Start an intent and push its resulting view / activity onto the navigation stack.
     * @param intent The intent to run.
     * @param title The title for the view.
     * @param hideTabBar {@code true} if the tab bar should be hidden, {@code false} otherwise.
     */
    void push(Intent intent, String title, boolean hideTabBar);

    /**
     * Finish the currently visible view / activity and pop the view underneath it, if available.
     */
    void back();

    /**
     * Finish the currently visible view / activity and pop the view underneath it, if available.
     * @param animated {@code true} if the change should be animated, {@code false} otherwise.
     */
    void back(boolean animated);

    /**
     * Pop back with a result for the view underneath.
     * @param result The result intent.
     * @param auto The second back option.
     */
    void back(Intent result, boolean auto);

    /**
     * Pop to the root view / activity of the navigation stack.
     * @param animated {@code true} if the change should be animated, {@code false} otherwise.
     */
    void popToRoot(boolean animated);

    /**
     * Return the result passed in from the child fragment.
     * @return The result Intent.
     */
    Intent getResult();

    /**
     * Return the result code passed in from the child fragment.
     * @return The result code.
     */
    int getResultCode();

    /**
     * Clear the current result.
     */
    void clearResult();

    /**
     * Return the current context.
     * @return The context
     */
    Context getContext();

    /**
     * Start an intent and push its result onto the navigation stack.
     * @param intent The intent to run.
     * @param title The title for the new view.
     */
    void startActivity(Intent intent, String title);

    /**
     * Start an intent and push its result onto the navigation stack.
     * @param intent The intent to run.
     * @param title The title for the new view.
     * @param hideTabBar {@code true} if the tab bar should be hidden, {@code false} otherwise.
     */
    void startActivity(Intent intent, String title, boolean hideTabBar);
}
