package com.rallanor.android.ihubmobile.activities.settings;

import android.content.Intent;
import android.os.Bundle;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.activities.shared.GenericNavigationAwareWebView;

public class CreditsAndCopyrightsActivity extends GenericNavigationAwareWebView
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.legal));
		
		Intent intent = getIntent();
		String type = intent.getStringExtra("type");
		// Only the "ihub" type, in any letter case, opens the EULA page; a missing extra or any
		// other value, such as "rallanor", falls back to the Legal page.
		if (type != null && type.equalsIgnoreCase("ihub"))
		{
			this.navigateTo("file:///android_asset/html/" + "EULA" + ".html");
		}
		else
		{
			this.navigateTo("file:///android_asset/html/" + "Legal" + ".html");
		}
	}	
}
