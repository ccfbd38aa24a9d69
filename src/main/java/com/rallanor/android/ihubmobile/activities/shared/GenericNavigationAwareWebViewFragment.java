/*
 * Fragment form of the navigation-aware web view: it inflates a layout, finds the WebView and
 * installs a client that calls the hideWaitCaption and onPageFinishedLoading hooks when a page
 * finishes. Navigation controller lookup and titles are delegated to the host activity when it
 * implements INavigationControlledActivity; otherwise they are ignored.
 */
package com.rallanor.android.ihubmobile.activities.shared;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ui.INavigationControlledActivity;
import com.rallanor.android.ui.INavigationControlledFragment;
import com.rallanor.android.ui.INavigationGroup;

public class GenericNavigationAwareWebViewFragment extends Fragment implements INavigationControlledFragment {
	
	protected WebView webView;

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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Overridable; the returned layout must contain R.id.webView for the lookup below.
		View contentView = createContentView(inflater, container);

		webView = (WebView) contentView.findViewById(R.id.webView);
		setupWebView();
		
		return contentView;
	}
	
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.generic_web_view, container, false);
	}

	protected void setupWebView()
	{
		webView.setWebViewClient(createWebClient());
	}

	/**
	 * Unlike the activity version, this client adds no viewport script, and setupWebView changes
	 * no settings.
	 */
	protected WebViewClient createWebClient()
	{
		return new GenericWebViewClient();
	}

	public INavigationGroup getNavigationController()
	{
		FragmentActivity activity = getActivity();
		// Returns null when the host activity isn't navigation-controlled.
		if( activity instanceof INavigationControlledActivity ){
			return ((INavigationControlledActivity)activity).getNavigationController();
		}
		return null;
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

	@Override
	public void setTitle(CharSequence title)
	{
		FragmentActivity activity = getActivity();
		// The title is dropped when the host activity isn't navigation-controlled.
		if( activity instanceof INavigationControlledActivity ){
			((INavigationControlledActivity)activity).setTitle(title);
		}
	}

	protected void navigateTo(String url)
	{
		// webView is assigned only in onCreateView, so this works only after the view is created.
		webView.loadUrl(url);
	}


}
