/*
 * Navigation group for the mailbox tab, titled with the mailbox tab label and rooted at
 * MailboxActivity.
 */
package com.rallanor.android.ihubmobile.activities.mailbox;

import android.os.Bundle;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.activities.shared.BaseNavigationGroup;

public class MailboxActivityGroup extends BaseNavigationGroup {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.string.tab_label_mailbox, MailboxActivity.class);
		setTitle(R.string.tab_label_mailbox);
	}
}
