/*
 * Same navigation and title handling as BaseNavigationControlledActivity, but built on
 * FragmentActivity so it can host androidx fragments. The navigation-aware fragment bases read
 * their controller and set their title through this host.
 */
package com.rallanor.android.ihubmobile.activities.shared;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ui.INavigationControlledActivity;
import com.rallanor.android.ui.INavigationGroup;

public abstract class BaseNavigationControlledFragmentActivity extends FragmentActivity implements INavigationControlledActivity
{
    @Override
	public INavigationGroup getNavigationController()
	{
		return this.navigationController;
	}

	@Override
	public void setNavigationController(INavigationGroup value)
	{
		this.navigationController = value;
	}
	
	@Override
	public boolean hidesTabBar()
	{
		return false;
	}
	
	/**
	 * Null until injected; while it is null, back presses finish this activity.
	 */
	private INavigationGroup navigationController;
    
    
    @Override
    public void onBackPressed()
	{
		// With a group set, the group decides what back does instead of the default back handling.
		if (this.navigationController != null)
		{
			// intercept back
			this.navigationController.back();
		}
		else
		{
			finish();
		}
	}
    
    @Override
    public void setTitle(CharSequence title)
    {
        // The caption view is optional in the layout; when it is missing, only the window title
        // changes.
        TextView viewCaption = (TextView)findViewById(R.id.navBarCaption);
        if (viewCaption != null)
        {
            viewCaption.setText(title);
        }
        
        super.setTitle(title);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// No result handling of its own; subclasses override this method to react.
    	super.onActivityResult(requestCode, resultCode, data);
    }
}
