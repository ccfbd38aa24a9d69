package com.rallanor.android.ihubmobile.activities.boards;

import android.os.Bundle;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.activities.shared.BaseNavigationGroup;

/**
 * This class implements a message boards activity, serves as first view
 * when user selects to browse the boards
 *
 */

public class BoardsActivityGroup extends BaseNavigationGroup {
    /* Called when the activity is first created. */
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base group is given the tab label and the root activity to show first inside this
        // navigation group.
        super.onCreate(savedInstanceState, R.string.tab_label_boards, RootBoardsActivity.class);

        this.setTitle(R.string.tab_label_boards);
    }
}
