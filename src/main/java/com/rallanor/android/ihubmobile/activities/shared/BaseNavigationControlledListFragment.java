/*
 * ListFragment counterpart of BaseNavigationControlledFragment. It asks the host activity for the
 * navigation group and passes titles to it, and does nothing when the host is not
 * navigation-aware.
 */
package com.rallanor.android.ihubmobile.activities.shared;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.rallanor.android.ui.INavigationControlledActivity;
import com.rallanor.android.ui.INavigationControlledFragment;
import com.rallanor.android.ui.INavigationGroup;

public class BaseNavigationControlledListFragment extends ListFragment implements INavigationControlledFragment
{
	
	@Override
	public INavigationGroup getNavigationController()
	{
		// Yields null both when the fragment is detached and when the host lacks the navigation
		// interface.
		FragmentActivity activity = this.getActivity();
		
		if (activity instanceof INavigationControlledActivity)
		{
			return ((INavigationControlledActivity)activity).getNavigationController();
		}
		else
		{
			return null;
		}
	}


	@Override
	public void setTitle(CharSequence title)
	{
		// Titles set while detached or under a plain host are dropped without error.
		FragmentActivity activity = this.getActivity();
		
		if (activity instanceof INavigationControlledActivity)
		{
			((INavigationControlledActivity)activity).setTitle(title);
		}
	}
}
