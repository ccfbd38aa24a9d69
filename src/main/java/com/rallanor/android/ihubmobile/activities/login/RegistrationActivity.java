package com.rallanor.android.ihubmobile.activities.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.client.iHubAPIClient;
import com.rallanor.android.ihubmobile.utilities.Tracker;
import com.rallanor.android.ui.Locator;
import com.facebook.CallbackManager;

public class RegistrationActivity extends Activity {
    private static final String LOGGING_TAG = "ihm-ui";

    private ProgressDialog mSpinner;
    protected WebView webView;
    private Bundle metaTags;
    private SharedPreferences mPrefs;
    /**
     * Receives every activity result forwarded from onActivityResult.
     */
    CallbackManager callbackManager = CallbackManager.Factory.create();

    public String currentUrl;

    final Handler notificationHandler = new Handler();
    /**
     * Posted through notificationHandler so that onFinishedProcessingMetaTags runs on the thread
     * that created the handler, not on the thread that calls the JavaScript interface.
     */
    final Runnable finishedProcessingTagsRunnable = new Runnable() {

        public void run() {
            onFinishedProcessingMetaTags();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.register_view);
        webView = (WebView) findViewById(R.id.webView);

        // Must run before either page is loaded, so the client and the JavaScript interface are in
        // place for the first page.
        setupWebView();
        // Needs a "mode" extra; any value other than "forgotPassword", ignoring case, opens
        // registration, for example the "register" sent by StartupLoginActivity.
        if(getIntent().getExtras().getString("mode").equalsIgnoreCase("forgotPassword"))
            openForgotPassword();
        else
            openRegistrationPage();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    protected void cancel() {
        Tracker.onEvent("LoginView - WebPart - Finish");
        setResult(RESULT_CANCELED);
        finish();
    }

    protected void connectWithFacebook() {

    }

    /**
     * Only tablets get the width parameter; on a 1200 pixel wide screen, "/boards/m_reguser.aspx"
     * becomes "/boards/m_reguser.aspx?vpwidth=1200".
     */
    private String queryWithViewPortWidthParameter(String aUrl) {
        if (Locator.isTablet(this))
            // The web view is not laid out yet in onCreate; it fills the screen's width.
            aUrl = String.format("%s?vpwidth=%d", aUrl, getResources().getDisplayMetrics().widthPixels);
        return aUrl;
    }

    protected void openRegistrationPage() {
        String aUrl = queryWithViewPortWidthParameter("/boards/m_reguser.aspx");
        webView.loadUrl(iHubAPIClient.formatMobilePageUrl(aUrl));
        setTitle(getString(R.string.register));
        startSpinner();
    }

    protected void openForgotPassword() {
        String aUrl = queryWithViewPortWidthParameter("/boards/m_get_pword.aspx");

        webView.loadUrl(iHubAPIClient.formatMobilePageUrl(aUrl));
        setTitle(getString(R.string.forgot_password));
        startSpinner();
    }

    /**
     * Each call creates a new dialog in mSpinner; hideWaitCaption dismisses it and clears the
     * field.
     */
    private void startSpinner() {
        mSpinner = new ProgressDialog(this);

        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setMessage(getString(R.string.LoadingDotDotDot));
        mSpinner.show();
    }

    class RegistrationWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            hideWaitCaption();
            onPageFinishedLoading(view, url);
            super.onPageFinished(view, url);
        }

        /**
         * Ensure links specifying our app scheme, trigger the associated
         * activity.
         *
         * @param view Reference to the WebView.
         * @param url  The specified URL.
         * @return 'true' if URL has been handled, 'false' if browser to continue
         * processing.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri aUri = Uri.parse(url);
            // Whole URLs are compared, ignoring case, so only these three exact links are handled
            // here.
            if (url.equalsIgnoreCase("app://fblogin")) {
                // iHubMobileApi code has asked us to perform facebook login.
                connectWithFacebook();
                return true;
            } else if (url.equalsIgnoreCase("app://finish")) {
                // iHubMobileApi code has asked us to finish with the android view.
                cancel();
                return true;
            } else if (url.equalsIgnoreCase("app://login")) {
                // Login goes ahead only when the page last scanned set proceedWithLogin to "yes";
                // the result intent has the action "login" and carries every collected tag, from
                // which StartupLoginActivity reads userName and password.
                if (metaTags.containsKey("proceedWithLogin")) {
                    String value = metaTags.getString("proceedWithLogin");
                    if (value.equalsIgnoreCase("yes")) {
                        Tracker.onEvent("LoginView - WebPart - Login");
                        Intent intent = new Intent("login");
                        intent.putExtras(metaTags);
                        setResult(RESULT_OK, intent);
                        RegistrationActivity.this.finish();
                    } else {
                        cancel();
                        return true;
                    }
                } else {
                    cancel();
                    return true;
                }
            }
            // Returning false lets the WebView load any other link itself.
            return false;
        }
    }

    /**
     * Empty hook for subclasses, run once the script has passed on all the tags of the current
     * page.
     */
    protected void onFinishedProcessingMetaTags() {
    }

    protected void setupWebView() {
        webView.setWebViewClient(new RegistrationWebViewClient());

        WebSettings webSettings = webView.getSettings();
        // The meta-tag scan is a javascript: URL, so it needs JavaScript enabled.
        webSettings.setJavaScriptEnabled(true);
        Object javaScriptInterface = new Object() {

            @JavascriptInterface
            public void registerMetaTag(String name, String content) {
                RegistrationActivity.this.processMetaTag(name, content);
            }

            @JavascriptInterface
            public void onFinishedMetaTagRegistration() {
                notificationHandler.post(finishedProcessingTagsRunnable);
            }
        };
        // This name must match window.metaCollector in the script built by onPageFinishedLoading.
        webView.addJavascriptInterface(javaScriptInterface, "metaCollector");
    }

    public void onPageFinishedLoading(WebView view, String url) {
        // A fresh Bundle keeps tags from the previous page out of the result.
        metaTags = new Bundle();
        // The finishing call happens only inside the length check, so a page with no meta tags
        // never triggers onFinishedProcessingMetaTags.
        view.loadUrl("javascript:var metaTags = document.getElementsByTagName('meta'); "
                + "if (metaTags != null && metaTags.length > 0) {"
                + "var i; for (i=0;i<metaTags.length;i++) { window.metaCollector.registerMetaTag(metaTags[i].name, metaTags[i].content);\t} "
                + " window.metaCollector.onFinishedMetaTagRegistration(); };");
    }

    protected void processMetaTag(String name, String content) {
        metaTags.putString(name, content);
    }

    public void hideWaitCaption() {
        // The null check makes extra calls harmless, for example when several pages finish after a
        // single spinner was shown.
        if (mSpinner != null) {
            mSpinner.dismiss();
            mSpinner = null;
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        TextView captionText = (TextView) findViewById(R.id.navBarCaption);
        // Layouts without a navBarCaption view still get the window title.
        if (captionText != null)
            captionText.setText(title);
        super.setTitle(title);
    }
}
