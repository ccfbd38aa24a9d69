/*
 * Keeps a stack of embedded activities inside one ActivityGroup and shows only the top one's decor
 * view as content. onCreate starts the root activity and pushes its view. push(Intent, …) starts a
 * child under an id built from the title and stack depth, tags the child's view with that id and
 * pushes it. back destroys the top activity by its tag, pops it, and restarts the one beneath to
 * show it again. The history list, the result fields and the shared static animations are the
 * state these calls share, so onCreate must run before any push or back. Key, menu and result
 * callbacks are passed on to the current child.
 */
package com.rallanor.android.ihubmobile.activities.shared;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.utilities.Tracker;
import com.rallanor.android.ui.INavigationControlledActivity;
import com.rallanor.android.ui.INavigationGroup;
import com.rallanor.android.ui.Locator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

public abstract class BaseNavigationGroup extends ActivityGroup implements INavigationGroup {

	/**
	 * Views in display order: index 0 is the root and the last one is on screen. Each view's tag
	 * holds the LocalActivityManager id used to destroy or restart its activity.
	 */
	private ArrayList<View> history;
	/**
	 * Result handed back from a popped screen. It is cleared on every push and set by back(Intent,
	 * …) or onActivityResult.
	 */
	private Intent result;
	private int resultCode;

	/**
	 * Static, so the four animations are loaded once and shared by every group instance.
	 */
	private static Animation view_transition_in_left;
	private static Animation view_transition_in_right;
	private static Animation view_transition_out_left;
	private static Animation view_transition_out_right;

	private static void initAnimations(Context context) {

		// Only this field is checked because all four are assigned together below.
		if(view_transition_in_left != null) {
			return;
		}

		view_transition_in_left = AnimationUtils.loadAnimation(context, R.anim.view_transition_in_left);
		view_transition_in_right = AnimationUtils.loadAnimation(context, R.anim.view_transition_in_right);
		view_transition_out_left = AnimationUtils.loadAnimation(context, R.anim.view_transition_out_left);
		view_transition_out_right = AnimationUtils.loadAnimation(context, R.anim.view_transition_out_right);
	}

	/**
	 * Subclasses call this overload from their own onCreate. The title only makes the root id, so
	 * a title "Home" gives "root-Home". The root activity must implement
	 * INavigationControlledActivity, or the cast below throws ClassCastException.
	 */
	public void onCreate(Bundle savedInstanceState, int titleResId, Class<?> topActivity) {
		super.onCreate(savedInstanceState);

		initAnimations(this);

		this.history = new ArrayList<View>();

		// Registers with Locator only when the launching intent carries a "tabId" extra.
		if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("tabId")) {
			Locator.setNavigationGroupForTab(getIntent().getExtras().getInt("tabId"), this);
		}

		String id = String.format("root-%s", getString(titleResId));
		Intent intent = new Intent(this, topActivity).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Window window = getLocalActivityManager().startActivity(id, intent);
		((INavigationControlledActivity)getLocalActivityManager().getActivity(id)).setNavigationController(this);
		View view = window.getDecorView();
		view.setTag(id);
		push(view);
	}	

	public void push(View view, boolean animate) {
		push(view, false, animate);
	}

	public void push(View view) {
		push(view, false, true);
	}

	/**
	 * Locator.getTabBarContainer is called on every push, so the tab bar container must already be
	 * registered.
	 */
	public void push(View view, boolean hideTabBar, boolean animate) {

		history.add(view);
		// A new screen drops any pending result, so a stale result cannot reach the screen shown
		// after a later back.
		result = null;
		resultCode = RESULT_CANCELED;

		// The size check skips animation for the root view, which has nothing beneath it to slide
		// out.
		if(animate && history.size() > 1) {
			view.startAnimation(view_transition_in_left);
			history.get(history.size() - 2).startAnimation(view_transition_out_left);
		}

		setContentView(view);
		Locator.getTabBarContainer().setVisibility(hideTabBar ? View.GONE : View.VISIBLE);
	}

	public void push(Intent intent, String title) {
		push(intent, title, true);
	}

	public void push(Intent intent, String title, boolean animate) {
		LocalActivityManager activityManager = getLocalActivityManager();
		// For example, title "Detail" pushed onto a stack of 2 gives "Detail_2". CLEAR_TOP makes
		// the manager destroy and recreate any existing record with that id rather than reuse it.
		String id = String.format("%s_%d", title, history.size());
		Window window = activityManager.startActivity(id, intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		Activity activity = activityManager.getActivity(id);
		boolean hideTabBar = false;

		// Activities that don't implement the interface are shown with the tab bar and get no
		// controller.
		if(activity instanceof INavigationControlledActivity) {
			hideTabBar = ((INavigationControlledActivity)activity).hidesTabBar();
			((INavigationControlledActivity)activity).setNavigationController(this);
		}

		View view = window.getDecorView();
		view.setTag(id);
		push(view, hideTabBar, animate);
		Tracker.onPageView();
	}

	public void back(boolean animate) {
		back(null, animate);
	}

	public void back() {
		back(null, true);
	}

	/**
	 * reflectively remove an Activity from the LocalActivityManager -- which is not normally done by the framework
	 * @param id- identifier required to remove Activity and killing it
	 * @return true, if Activity destroyed and removed from collection of active Activities
	 */
	public boolean destroy(String id) {
		// success reflects only that a manager exists; failures in the reflective cleanup below
		// don't change it.
		boolean success = false;
		LocalActivityManager activityManager = getLocalActivityManager();
		if(activityManager != null) {
			// Destroys without finishing. The record stays in the manager's collections, which is
			// why the reflection below removes it.
			activityManager.destroyActivity(id, false);
			success = true;
			try {
				/**
				 * Use reflection to remove the Activity record from the LocalActivityManager's
				 * internal map and list of activities.
				 */
				Field mActivitiesField = LocalActivityManager.class.getDeclaredField("mActivities");
				if(mActivitiesField != null) {
					mActivitiesField.setAccessible(true);
					Map<String,?> mActivities = (Map<String,?>) mActivitiesField.get(activityManager);
					if(mActivities != null) {
						mActivities.remove(id);
					}
					Field mActivityArrayField = LocalActivityManager.class.getDeclaredField("mActivityArray");
					if(mActivityArrayField != null) {
						mActivityArrayField.setAccessible(true);
						ArrayList<?> mActivityArray = (ArrayList<?>) mActivityArrayField.get(activityManager);
						if(mActivityArray != null) {
							for(Object record : mActivityArray) {
								Field idField = record.getClass().getDeclaredField("id");
								if(idField != null) {
									idField.setAccessible(true);
									String recordId = (String)idField.get(record);
									if(id.equals(recordId)) {
										// Breaking right after the removal is required, because
										// iterating on after removing from the ArrayList would
										// throw ConcurrentModificationException.
										mActivityArray.remove(record);
										break;
									}
								}
							}
						}
					}
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
		return success;
	}

	/**
	 * With only the root left there is nothing to pop, so the whole group finishes instead.
	 */
	public void back(Intent result, boolean animate) {

		if(history.size() > 1) {
			LocalActivityManager activityManager = getLocalActivityManager();
			View from = null;

			// Stored before the screen beneath is restarted, so that screen can read it through
			// getResult.
			this.result = result;

			from = history.get(history.size() - 1);

			if(animate)
				from.startAnimation(view_transition_out_right);

			// Finishes and destroys the top activity by the id held in its view tag.
			activityManager.destroyActivity((String) from.getTag(), true);
			history.remove(history.size() - 1);

			from = history.get(history.size() - 1);

			// Size is captured before the restart. If restarting the screen beneath changes the
			// stack, the display update below is skipped.
			int size = history.size();
			String id = (String) from.getTag();

			Activity curActivity = activityManager.getActivity(id);
			// If the manager no longer has the activity, the entry is already popped but the
			// content view is left unchanged.
			if( curActivity == null ){
				return;
			}
			Intent curIntent = curActivity.getIntent();

			// CLEAR_TOP is removed from the same intent so the manager returns the existing
			// instance and its state instead of recreating it.
			Window window = activityManager.startActivity(id, curIntent.setFlags(curIntent.getFlags() & ~Intent.FLAG_ACTIVITY_CLEAR_TOP));


			if(size == history.size()) {
				boolean hideTabBar = false;

				// The root always shows the tab bar, whatever it reports.
				if(history.size() > 1 && curActivity instanceof INavigationControlledActivity) {
					hideTabBar = ((INavigationControlledActivity)curActivity).hidesTabBar();
				}

				Locator.getTabBarContainer().setVisibility(hideTabBar ? View.GONE : View.VISIBLE);

				if(window != null) {
					View view = window.getDecorView();
					setContentView(view);

					if(animate)
						view.startAnimation(view_transition_in_right);
				}

				Tracker.onPageView();
			}

		} else {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// BACK is consumed on key down so the framework default does nothing; navigation happens
		// on key up.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time from the current child's own callbacks, and returns false
		// (no menu) when the child adds no items.
		menu.clear();
		Activity activity = getLocalActivityManager().getCurrentActivity();
		if (activity != this && activity.onCreateOptionsMenu(menu) && menu.size() > 0) {
			return activity.onPrepareOptionsMenu(menu);
		} else {
			return false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true lets the menu open, so onPrepareOptionsMenu can fill it from the child.
		return true;
	}	

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return getLocalActivityManager().getCurrentActivity().onMenuItemSelected(featureId, item);
	}

	@Override
	public void onBackPressed() {
		back();
	}

	public Intent getResult() {
		return result;
	}

	public void clearResult() {
		result = null;
		resultCode = RESULT_CANCELED;
	}

	public int getResultCode() {
		return resultCode;
	}

	@Override
	public void startActivity(Intent intent, String title) {
		startActivity(intent, title, true);
	}

	@Override
	public void startActivity(Intent intent, String title, boolean animate) {
		if(!animate)
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// The request code is the stack depth when the activity is started.
		startActivityForResult(intent, history.size());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The result goes to the current child if it implements the interface; otherwise it is
		// stored for getResult and getResultCode.
		Activity activity = getLocalActivityManager().getCurrentActivity();
		if(activity instanceof INavigationControlledActivity) {
			((INavigationControlledActivity)activity).onActivityResult(requestCode, resultCode, data);
		} else {
			this.resultCode = resultCode;
			if(data != null)
				result = data;
			else
				result = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void popToRoot(boolean animate) {
		// Each back pops one level, and the entry is removed even on its early return, so the loop
		// ends at the root without finishing the group.
		while(history.size() > 1) {
			back(null, animate);
		}
	}

	@Override
	public Context getContext() {
		return this;
	}
}
