/*
 * Base activity that shows a WebView under a navigation bar inside a navigation group. onCreate
 * sets the layout through the overridable setContentView, finds a controller from the parent
 * through Locator, then configures the WebView. When a page finishes, the client runs a viewport
 * script and then calls the hideWaitCaption and onPageFinishedLoading hooks. Back goes to the
 * group's back when a controller is known, else to the default activity behaviour.
 */
package com.rallanor.android.ihubmobile.activities.shared;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ui.INavigationControlledActivity;
import com.rallanor.android.ui.INavigationGroup;
import com.rallanor.android.ui.Locator;

public abstract class GenericNavigationAwareWebView extends Activity implements
INavigationControlledActivity
{

	protected INavigationGroup navigationController = null;
	private TextView titleTextView = null;
	protected WebView webView;

	/**
	 * Client whose page-finished callback drives the two subclass hooks in order.
	 */
	class GenericWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url)
		{
			hideWaitCaption();
			onPageFinishedLoading(view, url);
			super.onPageFinished(view, url);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must run before the lookups below. An overriding layout must still contain navBarCaption
		// and webView.
		setContentView();

		// The group may later replace this through setNavigationController when it pushes the
		// activity.
		navigationController = Locator
		.findNavigationController(getParent());

		titleTextView = (TextView) findViewById(R.id.navBarCaption);
		webView = (WebView) findViewById(R.id.webView);
		setupWebView();
	}

	/**
	 * Handler for the navigation bar back button
	 * 
	 * @param v
	 *            The source view -not used
	 */
	public void onBack(View v)
	{
		onBackPressed();
	}

	protected void setupWebView()
	{
		webView.setWebViewClient(createWebClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
	}

	protected WebViewClient createWebClient()
	{
		return new GenericWebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url){
				// After each load this rewrites the page's first viewport meta tag to allow zoom
				// up to 10x. A page without that tag only gets a script error inside the page.
				view.loadUrl("javascript:document.getElementsByName('viewport')[0].setAttribute('content', 'initial-scale=1.0,maximum-scale=10.0');");
				super.onPageFinished(view, url);
			}
		};
	}

	protected void setContentView()
	{
		setContentView(R.layout.generic_web_view_with_navbar);
	}

	@Override
	public void setTitle(CharSequence title)
	{
		titleTextView.setText(title);
	}

	@Override
	public void onBackPressed()
	{
		// The controller is null when neither Locator nor a group assigned one.
		if (navigationController != null) {
			navigationController.back();
		} else {
			super.onBackPressed();
		}
	}

	public INavigationGroup getNavigationController()
	{
		return navigationController;
	}

	/**
	 * Allow the parent NavigationGroup to assign us
	 * 
	 * @param controller
	 *            the NavigationGroup root
	 */
	public void setNavigationController(INavigationGroup controller)
	{
		navigationController = controller;
	}

	protected void navigateTo(String url)
	{
		webView.loadUrl(url);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * For sub-classers to over-ride as needs warrent (NOP in base implementation)
	 * Called on page loading finished
	 */
	public void hideWaitCaption()
	{
	}

	/**
	 * For sub-classers to over-ride as needs warrent (NOP in base implementation)
	 * Called on page loading finished
	 */
	public void onPageFinishedLoading(WebView webview, String url)
	{
	}

	/**
	 * Returning false keeps the group's tab bar visible while this screen is shown.
	 */
	public boolean hidesTabBar()
	{
		return false;
	}

}
