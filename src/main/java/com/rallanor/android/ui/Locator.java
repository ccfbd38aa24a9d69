/*
 * Holds static references shared across the UI: the application callback, tab host and bar
 * container, a streamer navigation group, per-tab navigation groups, the cache path and a cookie
 * sync manager. init must run before getCachePath or getCookieSyncManager return non-null; other
 * references stay null until their setters run.
 */
package com.rallanor.android.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.widget.TabHost;

import java.util.Vector;

public class Locator {
	
	private static IApplication appActivity;
	private static TabHost tabHost;
	private static View tabBarContainer;
	private static String cachePath;
	private static INavigationGroup streamerActivityGroup;
	private static CookieSyncManager cookieSyncManager;
	public static float displayDensity;
    private static Vector<INavigationGroup> tabNavGroups = new Vector<>(7);

	static {
	    // setSize fills seven null slots so set(tabId) works without add. A tabId of 7 or more
	    // makes setNavigationGroupForTab throw ArrayIndexOutOfBoundsException, while
	    // getNavigationGroupForTab returns null for it.
	    tabNavGroups.setSize(7);
    }

	public static void init(Context context) {
        // Only a context implementing IApplication is stored; otherwise a value set earlier
        // through setApplication stays.
        if (context instanceof IApplication)
    		appActivity = (IApplication)context;
    	cachePath = context.getApplicationContext().getCacheDir().getPath(); 
    	cookieSyncManager = CookieSyncManager.createInstance(context);
	}

	/**
	 * Returns the activity itself when it is a navigation group, else asks a navigation-controlled
	 * activity for its controller, else null.
	 */
	public static INavigationGroup findNavigationController(Activity activity) {
		if (activity instanceof INavigationGroup) {
			return (INavigationGroup)activity;
		}
		else if (activity instanceof INavigationControlledActivity) {
			return ((INavigationControlledActivity)activity).getNavigationController();
		}
		return null;
	}

	public static boolean isTablet(Context context) {
		try {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			// Example: 1080x1920 px at 480 dpi on both axes is 2.25 by 4 inches, a 4.59-inch
			// diagonal, so not a tablet; the 6-inch cut-off is inclusive.
			float widthInches = (float)metrics.widthPixels / metrics.xdpi;
			float heightInches = (float)metrics.heightPixels / metrics.ydpi;
			double diagonalInches = Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));
			return diagonalInches >= 6;
		}
		catch (Throwable th) {
			Log.e("Error", "Failed to compute screen size", th);
			return false;
		}
	}

	public static void setTabHost(TabHost tabHost, View tabBarContainer) {
		Locator.tabHost = tabHost;
		Locator.tabBarContainer = tabBarContainer;
	}

	public static TabHost getTabHost() {
		return Locator.tabHost;
	}

	public static View getTabBarContainer() {
		return tabBarContainer;
	}

	public static boolean isDebugMode() {
		return ("google_sdk".equals(android.os.Build.PRODUCT) || "sdk".equals(android.os.Build.PRODUCT));
	}

	public static CookieSyncManager getCookieSyncManager() {
		return cookieSyncManager;
	}

    public static void setApplication(IApplication application) {
        Locator.appActivity = application;
    }

	public static IApplication getApplication() {
		return appActivity;
	}

    public static void setStreamerActivityGroup(INavigationGroup streamerActivityGroup) {
        Locator.streamerActivityGroup = streamerActivityGroup;
    }

	public static INavigationGroup getStreamerActivityGroup() {
		return streamerActivityGroup;
	}

	public static void setNavigationGroupForTab(int tabId, INavigationGroup navGroup) {
		tabNavGroups.set(tabId, navGroup);
    }

	public static INavigationGroup getNavigationGroupForTab(int tabId) {
	    Vector<INavigationGroup> navGroups = tabNavGroups;
        if (tabId >= navGroups.size())
            return null;
		return navGroups.get(tabId);
	}
	
	public static String getCachePath() {
		return cachePath;
	}
}
