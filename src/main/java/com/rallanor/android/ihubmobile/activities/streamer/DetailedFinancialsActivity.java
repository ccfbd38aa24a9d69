/*
 * A web view screen that opens the financials page for the symbol in the "feedSym" extra. Its
 * title is built from the "name" extra through a format string resource.
 */
package com.rallanor.android.ihubmobile.activities.streamer;

import android.os.Bundle;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.activities.shared.GenericNavigationAwareWebView;

import java.net.URLEncoder;

public class DetailedFinancialsActivity extends GenericNavigationAwareWebView {

	String stockSymbol;

	void navigateToFinancials() {
		// The symbol is URL-encoded so characters such as spaces or ampersands cannot break the
		// query string. The one-argument encode uses the platform default charset.
		navigateTo(String.format("https://quotes.example/p.php?pid=ihm_financials&symbol=%s", URLEncoder.encode(stockSymbol)));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extra = getIntent().getExtras();
		this.stockSymbol = extra.getString("feedSym");
		String name = extra.getString("name");
		this.setTitle(String.format(this.getString(R.string.financialsCaptionFormat), name));
		navigateToFinancials();
	}
}
