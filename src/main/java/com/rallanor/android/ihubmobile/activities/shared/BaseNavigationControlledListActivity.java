/*
 * ListActivity variant of the navigation-aware base. It holds an injected navigation group, routes
 * back presses to it and mirrors titles into the nav bar caption. Unlike the other two activity
 * bases, without a group it uses the standard back behaviour rather than calling finish.
 */
package com.rallanor.android.ihubmobile.activities.shared;

import android.app.ListActivity;
import android.content.Intent;
import android.widget.TextView;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ui.INavigationControlledActivity;
import com.rallanor.android.ui.INavigationGroup;

public class BaseNavigationControlledListActivity extends ListActivity implements INavigationControlledActivity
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
	 * Null until a navigation group injects itself through setNavigationController.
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
			// With no group set, the platform's default back handling runs instead of an explicit
			// finish.
			super.onBackPressed();
		}
	}
    
    @Override
    public void setTitle(CharSequence title)
    {
        // Updates the caption only when the current layout contains one, then sets the window
        // title too.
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
    	super.onActivityResult(requestCode, resultCode, data);
    }
}
