/*
 * Sets up the streamer tab as a navigation group that starts at StreamerActivity under the
 * streamer tab label, then registers itself with Locator once the base setup is done.
 */
package com.rallanor.android.ihubmobile.activities.streamer;

import android.os.Bundle;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.activities.shared.BaseNavigationGroup;
import com.rallanor.android.ui.Locator;

public class StreamerActivityGroup extends BaseNavigationGroup {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.string.tab_label_streamer,
				StreamerActivity.class);

		Locator.setStreamerActivityGroup(this);
	}
}
