/*
 * Base activity for screens that may sit inside a navigation group. The group is injected through
 * setNavigationController, and back presses go to it while it is set. setTitle also writes the
 * title into a nav bar caption view whenever the current layout has one.
 */
package com.rallanor.android.ihubmobile.activities.shared;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ui.INavigationControlledActivity;
import com.rallanor.android.ui.INavigationGroup;

public abstract class BaseNavigationControlledActivity extends Activity implements INavigationControlledActivity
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
	 * Stays null until a group calls setNavigationController; null means the activity runs on its
	 * own.
	 */
	private INavigationGroup navigationController;
    
    
    @Override
    public void onBackPressed()
	{
		if (this.navigationController != null)
		{
			// intercept back
			this.navigationController.back();
		}
		else
		{
			// Without a group, back closes only this activity.
			finish();
		}
	}
    
    @Override
    public void setTitle(CharSequence title)
    {
        // The caption is looked up in the current content view, so a title set before
        // setContentView reaches only the window title.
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
    	// Passes the result straight through with no extra handling.
    	super.onActivityResult(requestCode, resultCode, data);
    }
}
