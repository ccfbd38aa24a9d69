/*
 * Fragment that keeps no navigation state of its own and forwards navigation lookups and titles to
 * its host activity. This works only when the host implements INavigationControlledActivity.
 */
package com.rallanor.android.ihubmobile.activities.shared;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.rallanor.android.ui.INavigationControlledActivity;
import com.rallanor.android.ui.INavigationControlledFragment;
import com.rallanor.android.ui.INavigationGroup;

public class BaseNavigationControlledFragment extends Fragment implements INavigationControlledFragment
{
	
	@Override
	public INavigationGroup getNavigationController()
	{
		// getActivity is null when the fragment is detached; instanceof then fails, so null is
		// returned here too.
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
		// If the host does not implement the interface, or the fragment is detached, the title is
		// silently dropped.
		FragmentActivity activity = this.getActivity();
		
		if (activity instanceof INavigationControlledActivity)
		{
			((INavigationControlledActivity)activity).setTitle(title);
		}
	}
}
