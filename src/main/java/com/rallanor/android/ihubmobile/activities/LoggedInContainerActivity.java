/*
 * Hosts the app's six-tab main screen and acts as the app-wide navigation and session hub that
 * other screens call through IApplication. onCreate first shows the EULA screen (request code 1)
 * if it was never accepted, then the login screen (request code 2), and keeps any deep link found
 * in the launch intent. Only after a successful login does onActivityResult build the tabs, use
 * the saved deep-link values and register the network receiver. The lifecycle methods keep the
 * streamer connection, cookie syncing, broadcast receivers and the banner ad in step with the
 * activity. Each tab change reloads or hides the banner ad according to the tab's name.
 */
package com.rallanor.android.ihubmobile.activities;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.activities.boards.BoardsActivityGroup;
import com.rallanor.android.ihubmobile.activities.boards.MessageBoardActivity;
import com.rallanor.android.ihubmobile.activities.boards.UserProfileActivity;
import com.rallanor.android.ihubmobile.activities.eula.EULAActivity;
import com.rallanor.android.ihubmobile.activities.favorites.FavoritesActivityGroup;
import com.rallanor.android.ihubmobile.activities.login.StartupLoginActivity;
import com.rallanor.android.ihubmobile.activities.mailbox.MailboxActivityGroup;
import com.rallanor.android.ihubmobile.activities.news.NewsActivityGroup;
import com.rallanor.android.ihubmobile.activities.settings.RootSettingsActivity;
import com.rallanor.android.ihubmobile.activities.streamer.QuoteActivity;
import com.rallanor.android.ihubmobile.activities.streamer.StreamerActivityGroup;
import com.rallanor.android.ihubmobile.client.AdvertisingSettings;
import com.rallanor.android.ihubmobile.client.iHubAPIClient;
import com.rallanor.android.ihubmobile.client.iHubAccount;
import com.rallanor.android.ihubmobile.configuration.SharedConfig;
import com.rallanor.android.ihubmobile.controls.ConnectionStatusView;
import com.rallanor.android.ihubmobile.controls.SoftKeyboardStateAwareTabHost;
import com.rallanor.android.ihubmobile.utilities.AppRatingPrompt;
import com.rallanor.android.ihubmobile.utilities.NetworkChangeReceiver;
import com.rallanor.android.ihubmobile.utilities.Tracker;
import com.rallanor.android.streamer.client.StreamerConnection;
import com.rallanor.android.ui.IApplication;
import com.rallanor.android.ui.INavigationGroup;
import com.rallanor.android.ui.Locator;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Vector;

@SuppressWarnings("deprecation")
public class LoggedInContainerActivity extends TabActivity implements IApplication, StreamerConnection.StatusDelegate, TabHost.OnTabChangeListener
{
    /**
     * Set to true by checkPackage when the package has exactly two signatures; it stays false
     * otherwise, including when the package lookup throws.
     */
    private static boolean isProduction;

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private static final String TAG = "LoggedInContainerAct";

    /**
     * Stays null until createTabs runs after a successful login, which is why several methods
     * return early when it is null.
     */
    private SoftKeyboardStateAwareTabHost tabHost;

    /**
     * Looked up only after a successful login, so it is null before then.
     */
    public ConnectionStatusView connectionStatusView;

    /**
     * Tab index to show once the tabs exist. It is 0 (streamer) by default and 5 (settings) for a
     * store deep link, following the order in which createTabs adds the tabs.
     */
    private int activeTabId;

    private Intent rootSettingsIntent;

    /**
     * Set by onStartInternalModalActivity. onPause and onStop read it to skip the streamer pause
     * and the stop tracking, and onStop clears it at the end.
     */
    private boolean isStartingInternalModalActivity;

    /**
     * Set by onStopInternalModalActivity. onStart reads it to skip the resume event and then
     * clears it.
     */
    private boolean isStoppingInternalModalActivity;

    /**
     * Non-null only while a login started by performAutoLoginOrLogoutInternal is waiting.
     * handleLoginResult treats a non-null value as the sign that a login broadcast is expected.
     */
    private ProgressDialog progressDialog;

    /**
     * False until createTabs has added every tab, so neither updateAdVisibilityForTab overload
     * runs before tabViews is filled and the tab host exists.
     */
    private boolean isReadyForAds;

    /**
     * At most one banner view exists at a time. createAdViewForAdUnit replaces it, and
     * DfpAdListener attaches it to the tab bar container only after an ad has loaded.
     */
    private AdManagerAdView dfpBannerAdView;

    /**
     * Holds the composite ad id of the last banner created, not the plain unit id. Null makes the
     * next ad update create a new banner.
     */
    private String currentAdUnitId;

    /**
     * Deep-link values captured in onCreate before login. createTabs uses each one and then sets
     * it to an empty string.
     */
    private String quoteSymbolOnStart;

    private String userIdOnStart;

    private String boardIdOnStart;

    /**
     * Set by a store deep link and handed to the settings tab's intent when tab 5 is activated.
     */
    private boolean isStoreDeepLink;

    /**
     * The default handler that was in place when onStart installed handler. Null means this
     * instance has not installed its handler yet.
     */
    private Thread.UncaughtExceptionHandler exceptionHandler = null;

    private final Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler()
    {
        // exceptionHandler is compared with this handler object so that it never calls itself.
        @Override
        public void uncaughtException(final Thread thread, final Throwable ex)
        {
            // Suppress the app rating prompt after an unhandled exception
            AppRatingPrompt.inhibitDueToUnhandledException(LoggedInContainerActivity.this);

            // Pass control back to the original handler to behave as normal
            if (exceptionHandler != null && exceptionHandler != this)
            {
                exceptionHandler.uncaughtException(thread, ex);
            }
        }
    };

    private NetworkChangeReceiver networkChangeReceiver;

    /**
     * Forwards login-result broadcasts to handleLoginResult. It is registered in onStart and
     * unregistered in onStop.
     */
    BroadcastReceiver broadcastReceiver;

    IntentFilter loginResultIntentFilter;

    // Tab indicator views in tab order; each view's tag is the tab name
    Vector<View> tabViews = new Vector<>();


    /**
     * The stored screen density is read later by setupTab to hide labels and by setupTabHost to
     * size the tab bar.
     */
    private void initLocator()
    {
        Locator.init(this);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Locator.displayDensity = metrics.density;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // These must be called before anything else is initialised.
        initLocator();
        iHubAPIClient.init(this);
        checkPackage(this);
        checkPlayServices();

        // The streaming_enabled preference defaults to true, so clients are disconnected on load
        // only when the user has turned streaming off.
        StreamerConnection.getInstance().setStatusDelegate(this);
        StreamerConnection.getInstance().setAutoDisconnectClientsOnLoad(!SharedConfig.getPreferences(this).getBoolean("streaming_enabled", true));

        // Clear any stored cookies so that all requests start a new session

        CookieSyncManager cookieSync = CookieSyncManager.createInstance(this);
        // Cookies are accepted, then all are removed, with a sync after each step so the cleared
        // store is written out before any request.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieSync.sync();

        cookieManager.removeAllCookie();
        cookieSync.sync();

        // Configure app rating prompt
        AppRatingPrompt.init(7, 7, getString(R.string.app_name), getString(R.string.like_app_rate_it));

        // Configure login broadcast receiver
        broadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                handleLoginResult(context, intent);
            }
        };
        // The action comes from SharedConfig.packageIntentAction, so it has to match the action
        // used by whoever sends the login result.
        loginResultIntentFilter = new IntentFilter();
        loginResultIntentFilter.addAction(SharedConfig.packageIntentAction(this, "LOGIN_RESULT"));

        // A missing key means the EULA was never accepted. Its result comes back as request code
        // 1, and onActivityResult then starts the login.
        if (!SharedConfig.getPreferences(this).contains("eula_version_accepted_1"))
        {
            startActivityForResult(new Intent(LoggedInContainerActivity.this, EULAActivity.class), 1);
        }
        else
        {
            // Tab 0 is the streamer tab, the first one added in createTabs.
            activeTabId = 0;

            // DEEP LINK HANDLING
            Uri intentUri = getIntent().getData();

            if (intentUri != null)
            {
                // The authority is lowercased, so the host matches without regard to case. Each
                // case here only stores values; they are acted on in createTabs after login.
                String encodedAuthority = intentUri.getEncodedAuthority().toLowerCase();

                switch (encodedAuthority)
                {
                    // Deep link to open a stock quote
                    case "portal.example":

                        List<String> pathSegments = intentUri.getPathSegments();

                        // The quote link needs exactly one path segment equal to p.php and a pid
                        // of squote. For example, a link with path /p.php?pid=squote&symbol=ABC
                        // stores ABC.
                        if (pathSegments.size() == 1 && pathSegments.get(0) != null &&
                                pathSegments.get(0).equalsIgnoreCase("p.php"))
                        {
                            String pidValue = intentUri.getQueryParameter("pid");

                            if (pidValue != null && pidValue.equalsIgnoreCase("squote"))
                            {
                                quoteSymbolOnStart = intentUri.getQueryParameter("symbol");
                            }
                        }

                        break;

                    // Deep link to open a user profile or a board
                    case "forum.example":
                        pathSegments = intentUri.getPathSegments();

                        // For example, the path /boards/board?board_id=123 stores "123" in
                        // boardIdOnStart. The second segment is compared case-sensitively, unlike
                        // the first.
                        if (pathSegments.size() > 1 && pathSegments.get(0).equalsIgnoreCase("boards"))
                        {
                            switch (pathSegments.get(1))
                            {
                                case "profile":
                                    userIdOnStart = intentUri.getQueryParameter("user");
                                    break;
                                case "board":
                                    boardIdOnStart = intentUri.getQueryParameter("board_id");
                                    break;
                            }
                        }

                        break;

                    case "store":
                        // Deep link to the store on the settings tab
                        isStoreDeepLink = true;
                        // Index 5 is the settings tab.
                        activeTabId = 5;

                        break;

                    case "login":
                        // Reset the stored account so the login screen appears
                        iHubAPIClient.getInstance().getiHubAccountInfo().reset(LoggedInContainerActivity.this);
                        break;
                }
            }

            // Its result arrives in onActivityResult as request code 2. In the EULA branch, the
            // same login screen is started only after the EULA is accepted.
            startActivityForResult(new Intent(LoggedInContainerActivity.this, StartupLoginActivity.class), 2);
        }
    }

    /**
     * Returns true only when Play services is available. A recoverable error shows the platform's
     * resolution dialog, while any other error shows a toast and finishes the activity; both
     * return false.
     */
    private boolean checkPlayServices()
    {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS)
        {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
            {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            else
            {
                Log.i(TAG, "This device is not supported.");
                Toast.makeText(this, "This device is not supported\nPlease install Google Play Services.", Toast.LENGTH_SHORT).show();
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Logs a Base64 SHA digest of each signing certificate and sets isProduction from the number
     * of signatures. If the package lookup or the digest fails, the exception is ignored and
     * isProduction is left unchanged.
     */
    private static void checkPackage(final Context context)
    {

        try
        {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(
                            context.getApplicationContext().getPackageName(),
                            PackageManager.GET_SIGNATURES).signatures;
            for (Signature signature : signatures)
            {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d(TAG,"App Signature KeyHash:" +
                        Base64.encodeToString(md.digest(), Base64.DEFAULT).trim());
            }

            // Two signatures mark a production build
            if (signatures.length == 2)
            {
                isProduction = true;
            }
        }
        catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException ignored)
        {
        }
    }

    /**
     * Create a view for a tab (icon/label)
     */
    private static View createTabView(final Context context, String tab)
    {
        // The tag set here is the tab name, which updateAdVisibilityForTab(int) reads to turn a
        // tab index into a name for the ad settings.
        View view = LayoutInflater.from(context).inflate(R.layout.main_tab_bg, null);
        view.setTag(tab);

        return view;
    }

    /**
     * Initialize tab with custom view of icon/label.
     */
    private void setupTab(Intent content,
                          String tag,
                          int icon,
                          int text)
    {
        View tabView = createTabView(tabHost.getContext(), tag);
        tabViews.add(tabView);

        // Tell the tab content which tab index it belongs to
        content.putExtra("tabId", tabHost.getTabWidget().getTabCount());

        ((ImageView) tabView.findViewById(R.id.tab_image)).setImageResource(icon);

        TextView tabLabel = (TextView) tabView.findViewById(R.id.tab_label);
        tabLabel.setText(text);

        // Hide labels on low density phones
        if (Locator.displayDensity <= 1.0f && !Locator.isTablet(this))
        {
            tabLabel.setVisibility(View.GONE);
        }

        // The tag also serves as the tab spec id, so onTabChanged receives the same name the ad
        // settings are keyed by.
        TabHost.TabSpec spec = tabHost.newTabSpec(tag).setIndicator(tabView).setContent(content);

        tabHost.addTab(spec);
    }

    private void setupTabHost()
    {
        // The cast works only if the main layout's tab host is a SoftKeyboardStateAwareTabHost.
        tabHost = (SoftKeyboardStateAwareTabHost) getTabHost();

        tabHost.setup();
        Locator.setTabHost(tabHost, findViewById(R.id.tabBarContainer));

        tabHost.setOnTabChangedListener(this);

        tabHost.setListener(new SoftKeyboardStateAwareTabHost.Listener()
        {
            @Override
            public void onSoftKeyboardShown(boolean isShowing)
            {
                // The tab bar is hidden while the soft keyboard is showing and shown again when it
                // closes.
                tabHost.getTabWidget().setVisibility(isShowing ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onTabSecondClick(int tabId)
            {
                // Tapping the current tab again returns that tab's navigation group to its root
                // screen, if the tab has a group.
                INavigationGroup activeGroup = Locator.getNavigationGroupForTab(tabId);
                if (activeGroup != null)
                {
                    activeGroup.popToRoot(false);
                }
            }
        });

        // Set the tab bar height to 48dp
        View view = findViewById(android.R.id.tabs);
        // Converts 48dp to pixels with truncation. For example, a density of 1.5 gives 72 px and
        // 1.33 gives 63 px.
        int height = (int) (48 * Locator.displayDensity);
        // The layout params class must match the parent's layout type, so the parent is checked
        // before setting the height.
        if (view.getParent() instanceof FrameLayout)
        {
            view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height));
        }
        else
        {
            view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        }
    }

    /**
     * Tears down any existing banner, then builds and starts loading a new one only for the dfp
     * network. It returns the new view, or null for any other network id.
     */
    private View createAdViewForAdUnit(String adNetworkId, String adUnitId)
    {
        LinearLayout layout = findViewById(R.id.tabBarContainer);

        // The old banner is always removed and destroyed first, so a network other than dfp leaves
        // no banner at all.
        if (dfpBannerAdView != null)
        {
            layout.removeView(dfpBannerAdView);
            dfpBannerAdView.destroy();
            dfpBannerAdView = null;
        }

        if (adNetworkId.compareToIgnoreCase("dfp") == 0)
        {
            // Create a new ad view.
            dfpBannerAdView = new AdManagerAdView(this);
            dfpBannerAdView.setAdUnitId(adUnitId);
            dfpBannerAdView.setAdSizes(AdSize.SMART_BANNER);
            dfpBannerAdView.setAdListener(new DfpAdListener());

            // Create the ad request.
            AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();

            // Start loading the ad in the background.
            dfpBannerAdView.loadAd(adRequest);

            // The view is not added to the layout here; DfpAdListener.onAdLoaded adds it once an
            // ad arrives.
            return dfpBannerAdView;
        }

        return null;
    }

    private void createTabs()
    {
        setContentView(R.layout.main);

        setupTabHost();

        // The order of these calls fixes the tab indices: streamer 0, mailbox 1, favorites 2, news
        // 3, boards 4, settings 5.
        Intent streamerIntent = new Intent().setClass(this, StreamerActivityGroup.class);
        setupTab(streamerIntent, "streamer", R.drawable.ic_tab_streamer, R.string.tab_label_streamer);

        Intent mailboxIntent = new Intent().setClass(this, MailboxActivityGroup.class);
        setupTab(mailboxIntent, "mailbox", R.drawable.ic_tab_mailbox, R.string.tab_label_mailbox);

        Intent favoritesIntent = new Intent().setClass(this, FavoritesActivityGroup.class);
        setupTab(favoritesIntent, "favorites", R.drawable.ic_tab_favorites, R.string.tab_label_favorites);

        Intent newsIntent = new Intent().setClass(this, NewsActivityGroup.class);
        setupTab(newsIntent, "news", R.drawable.ic_tab_news, R.string.tab_label_news);

        Intent boardsIntent = new Intent().setClass(this, BoardsActivityGroup.class);
        setupTab(boardsIntent, "boards", R.drawable.ic_tab_boards, R.string.tab_label_boards);

        rootSettingsIntent = new Intent().setClass(this, RootSettingsActivity.class);
        setupTab(rootSettingsIntent, "settings", R.drawable.ic_tab_settings, R.string.tab_label_settings);

        // Set only after every tab exists, so the ad update inside activateRequestedTab can index
        // tabViews.
        isReadyForAds = true;

        activateRequestedTab(activeTabId);

        // Each open method ignores null or empty ids. Resetting to "" means a missing deep link
        // does nothing and a used one is not opened again.
        openQuoteForSymbol(quoteSymbolOnStart, "", "");
        quoteSymbolOnStart = "";

        // OPEN PROFILE FROM DEEP LINK
        openUserProfile(userIdOnStart);
        userIdOnStart = "";

        // OPEN BOARD FROM DEEP LINK
        openBoard(boardIdOnStart);
        boardIdOnStart = "";
    }

    /**
     * Uses the activity's own launch intent for the "open" extra check.
     */
    protected void activateRequestedTab(int requestedTabIndex)
    {
        activateRequestedTab(requestedTabIndex, getIntent());
    }

    /**
     * An "open" extra takes precedence: "mailbox" selects tab 1 and any other value selects tab 0.
     * Otherwise a non-negative index is selected, and -1 does nothing. Each selection updates the
     * ad before switching tabs.
     */
    protected void activateRequestedTab(int requestedTabIndex, Intent intent)
    {
        // Tabs are not set up yet
        if (tabHost == null)
        {
            return;
        }

        Bundle extras = intent.getExtras();
        if (extras != null && extras.containsKey("open"))
        {
            // Only the activity's launch intent has the extra removed, even when a different
            // intent was passed in.
            int result = extras.getString("open").equals("mailbox") ? 1 : 0;
            // Clearing this will ensure we don't return here when using back button
            getIntent().removeExtra("open");
            updateAdVisibilityForTab(result);
            tabHost.setCurrentTab(result);
        }
        else if (requestedTabIndex >= 0)
        {
            // Pass the store deep link flag on to the settings tab
            if (requestedTabIndex == 5)
            {
                // rootSettingsIntent is the settings tab's content intent. The flag is cleared
                // right after so the store is requested only once.
                rootSettingsIntent.putExtra("store", isStoreDeepLink);
                isStoreDeepLink = false;
            }

            updateAdVisibilityForTab(requestedTabIndex);
            tabHost.setCurrentTab(requestedTabIndex);
        }
    }

    /**
     * Maps a tab index to its tab name through the tag on the matching view in tabViews. An index
     * of -1, or a call before the tabs exist, is ignored.
     */
    protected void updateAdVisibilityForTab(int tabIndex)
    {
        if (tabIndex == -1 || !isReadyForAds)
        {
            return;
        }

        View view = tabViews.get(tabIndex);

        String viewTag = view.getTag().toString();

        updateAdVisibilityForTab(viewTag);
    }

    /**
     * Display ads associated with the current tab (view) name
     *
     * @param viewName tab name
     */
    protected void updateAdVisibilityForTab(String viewName)
    {
        if (!isReadyForAds)
        {
            return;
        }

        AdvertisingSettings adSettings = iHubAPIClient.getInstance().getAdSettings();
        // The composite id identifies the ad placement for this tab name. An empty or null id
        // means the tab shows no ad.
        String compositeAdId = adSettings.getCompositeAdIdForView(viewName);

        // Never show ads on settings screen
        if (viewName.equalsIgnoreCase("settings"))
        {
            compositeAdId = null;
        }

        if (compositeAdId != null && compositeAdId.length() > 0)
        {
            // The banner is rebuilt only when the composite id changes. Switching between two tabs
            // that share an id keeps the current ad.
            if (currentAdUnitId == null || !compositeAdId.equalsIgnoreCase(currentAdUnitId))
            {
                String adNetworkId = adSettings.getNetworkIdForView(viewName);
                String adUnitId = adSettings.getAdUnitIdForView(viewName);
                createAdViewForAdUnit(adNetworkId, adUnitId);

                currentAdUnitId = compositeAdId;
            }
        }
        else
        {
            // Clearing the id ensures the next tab that has ads builds a fresh banner rather than
            // reusing the hidden one.
            currentAdUnitId = null;
            hideBannerAd();
        }

        tabHost.getTabContentView().requestFocus();
    }

    /**
     * Only hides the view. The next ad update with a different composite id creates a new, visible
     * banner.
     */
    protected void hideBannerAd()
    {
        if (dfpBannerAdView != null)
        {
            dfpBannerAdView.setVisibility(View.GONE);
        }
    }

    /**
     * Handles deep links that arrive while the activity is running, acting on them at once instead
     * of storing them the way onCreate does. An intent without data only gets the "open" extra
     * handling.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        Uri intentUri = intent.getData();
        if(intentUri == null)
        {
            activateRequestedTab(-1, intent);
            return;
        }
        String encodedAuthority = intentUri.getEncodedAuthority();
        List<String> pathSegments = intentUri.getPathSegments();

        // Unlike onCreate, this switch also handles a streamer link (tab 0) and logs out directly
        // for a login link. Unknown authorities are ignored.
        switch (encodedAuthority.toLowerCase())
        {
            // Deep link to open a stock quote
            case "portal.example":
                if (pathSegments.size() == 1 && pathSegments.get(0) != null &&
                        pathSegments.get(0).equalsIgnoreCase("p.php"))
                {
                    String pidValue = intentUri.getQueryParameter("pid");

                    if (pidValue != null && pidValue.equalsIgnoreCase("squote"))
                    {
                        String symbol = intentUri.getQueryParameter("symbol");

                        if (symbol != null)
                        {
                            openQuoteForSymbol(symbol, "", "");
                        }
                    }
                }
                break;

            // Deep link to open a user profile or a board
            case "forum.example":
                // Breaking here, instead of returning, lets the board and profile handling after
                // the switch run.
                break;

            case "streamer":
                activateRequestedTab(0, intent);

                return;

            case "store":
                // Deep link to the store on the settings tab
                isStoreDeepLink = true;

                activateRequestedTab(5, intent);
                return;

            case "login":
                logout();
                return;

            default:
                return;
        }

        // Reached only from the two cases that break. Quote links have a single path segment, so
        // they never pass this size check.
        if (pathSegments.size() > 1 && pathSegments.get(0).equalsIgnoreCase("boards"))
        {
            switch (pathSegments.get(1))
            {
                case "board":
                    openBoard(intentUri.getQueryParameter("board_id"));
                    break;

                case "profile":
                    openUserProfile(intentUri.getQueryParameter("user"));
                    break;
            }
        }
    }

    /**
     * Shows the number of favorites with unread posts as a badge on tab 2, or passes null when the
     * count is zero.
     */
    public void onFavoritesUnreadCountsChanged()
    {
        // Tabs are not set up yet
        if (tabHost == null)
        {
            return;
        }

        int totalUnreadCount = iHubAPIClient.getInstance().getFavorites().getFavoritesWithUnreadPostsCount();

        // For example, a count of 3 becomes the badge text "3".
        setTabBadge(2, totalUnreadCount > 0 ? String.format("%d", totalUnreadCount) : null);
    }

    @Override
    public void onMailboxUnreadCountsChanged()
    {
        // Tabs are not set up yet
        if (tabHost == null)
        {
            return;
        }

        int unreadCount = iHubAPIClient.getInstance().getMailboxUnreadCount();

        setTabBadge(1, unreadCount > 0 ? String.format("%d", unreadCount) : null);
    }

    /**
     * Badge indices follow the tab order from createTabs.
     */
    private void setTabBadge(int tabIndex, String value)
    {
        tabHost.setTabBadge(tabIndex, value);
    }

    /**
     * Request code 1 is the EULA screen and 2 is the login screen. A successful login is the only
     * path that builds the tabs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Handle result of launching the eula activity
        if (requestCode == 1)
        {
            // Only the accept button's result (1) records acceptance; Back closes the app.
            if (resultCode != 1)
            {
                finish();
                return;
            }
            SharedPreferences preferences = getSharedPreferences("com.rallanor.ihubmobile.pref", MODE_PRIVATE);
            SharedPreferences.Editor edit = preferences.edit();
            // Record when the first EULA version was accepted
            edit.putLong("eula_version_accepted_1", System.currentTimeMillis());
            // commit writes the acceptance time synchronously, before the login screen starts, so
            // a restart of the activity skips the EULA.
            Intent intent = new Intent(LoggedInContainerActivity.this, StartupLoginActivity.class);
            edit.commit();
            startActivityForResult(intent, 2);
        }
        else if (requestCode == 2) // handle result of launching the login activity
        {
            if (resultCode == RESULT_OK)
            {
                Bundle extras = data.getExtras();
                // A missing "updated" extra counts as a fresh login, so the account is saved, with
                // the password only when "remember" is set.
                boolean reLoggedIn = extras.getBoolean("updated", true);

                // Pick up details from the login dialogue
                iHubAccount accountInfo = iHubAPIClient.getInstance().getiHubAccountInfo();
                if (reLoggedIn)
                {
                    if (extras.getBoolean("remember", false))
                    {
                        accountInfo.saveWithPassword(this, extras.getString("password"));
                    }
                    else
                    {
                        accountInfo.save(this);
                    }
                }

                // Tabs are built first because both badge updates return early while tabHost is
                // null.
                createTabs();
                onFavoritesUnreadCountsChanged();
                onMailboxUnreadCountsChanged();

                String announcement = accountInfo.getAnnounce();
                // The announcement is skipped when it is empty or the literal text "null", as well
                // as when it is null.
                if (announcement != null && announcement.length() > 0 && !announcement.equalsIgnoreCase("null"))
                {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.ihub_mobile_announcement_title)
                            .setMessage(announcement)
                            .setNeutralButton(R.string.ok, null)
                            .show();

                    // Count the launch without prompting
                    AppRatingPrompt.app_launched(this, false);
                }
                else
                {
                    // Count app launch; prompt for a rating only if the account requests it
                    boolean doPrompt = accountInfo.isRatingRequested(true);
                    AppRatingPrompt.app_launched(this, doPrompt);
                }

                connectionStatusView = (ConnectionStatusView) findViewById(R.id.connectionStatusView);
                // The receiver is created only after a successful login, so onStart before that
                // passes null to registerReceiver, and the null checks in onResume and onPause
                // skip it; it is registered here for this first start.
                networkChangeReceiver = new NetworkChangeReceiver();
                registerReceiver(networkChangeReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
            }
            else
            {
                finish();
            }
        }

        // Called for every request code, including after finish.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Installs the crash handler once per instance, registers the login and network receivers, and
     * tracks a resume unless an internal modal screen just closed.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Register for crash/exception handling
        if (exceptionHandler == null)
        {
            // Keep the original handler so it can still be called
            exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

            // Set the master handler context to us
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }

        Locator.setApplication(this);

        // Returning from an internal modal activity is not tracked as a resume
        if (!isStoppingInternalModalActivity)
        {
            Tracker.onEvent("Application - Resumed");
        }
        isStoppingInternalModalActivity = false;

        // Paired with the unregister calls in onStop.
        registerReceiver(broadcastReceiver, loginResultIntentFilter);
        registerReceiver(networkChangeReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    /**
     * Tracks the resume, adjusts phone layouts to the display rotation, handles any pending "open"
     * extra, and restarts streaming, cookie syncing, the banner and the network receiver.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        Tracker.onEvent("Application - Resumed");

        // Log Facebook app event when activating app
        AppEventsLogger.activateApp(this);

        // Adjust the controls to the current screen rotation
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Rotations 0 and 180 count as portrait and 90 and 270 as landscape. Tablets skip this
        // step.
        int deviceOrientation = windowManager.getDefaultDisplay().getRotation();

        if (!Locator.isTablet(this))
        {
            // Upright and upside-down count as portrait, the rest as landscape
            int orientation = Configuration.ORIENTATION_LANDSCAPE;
            switch (deviceOrientation)
            {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    orientation = Configuration.ORIENTATION_PORTRAIT;
                    break;
            }

            adjustControlsForOrientation(orientation);
        }

        // With -1, only an "open" extra in the launch intent can change the tab here.
        activateRequestedTab(-1);

        // Restart streaming now that the app has resumed
        StreamerConnection.getInstance().resume();

        // Creates the cookie sync manager again if getInstance returns null, so sync and startSync
        // have an instance to work on.
        CookieSyncManager cookieMgr = CookieSyncManager.getInstance();

        if (cookieMgr == null)
        {
            cookieMgr = CookieSyncManager.createInstance(this);
        }

        cookieMgr.sync();
        cookieMgr.startSync();

        if (dfpBannerAdView != null)
            dfpBannerAdView.resume();

        if(networkChangeReceiver != null)
        {
            networkChangeReceiver.runAfterDelay();
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        Tracker.onEvent("Application - Restarted");
    }

    /**
     * The streamer pause and the cookie sync stop run on a new background thread, off the main
     * thread.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Log Facebook app event when deactivating app
        AppEventsLogger.deactivateApp(this);

        // Never pause (i.e. disconnect streamer) for internally managed modal screens
        if (!isStartingInternalModalActivity)
        {
            // Pause app should trigger disconnect from streamer
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    StreamerConnection.getInstance().pause();

                    // Stop cookie syncing
                    CookieSyncManager cookieMgr = CookieSyncManager.getInstance();

                    if (cookieMgr != null)
                    {
                        cookieMgr.stopSync();
                    }
                }
            }).start();
        }

        if (dfpBannerAdView != null)
        {
            dfpBannerAdView.pause();
        }

        if (networkChangeReceiver != null)
        {
            networkChangeReceiver.stop();
        }
    }

    /**
     * Releases the banner before the activity is destroyed.
     */
    @Override
    public void onDestroy()
    {
        if (dfpBannerAdView != null)
        {
            dfpBannerAdView.destroy();
        }

        super.onDestroy();
    }


    @Override
    public void onStop()
    {
        super.onStop();
        // Both receivers that onStart registers are unregistered.
        unregisterReceiver(broadcastReceiver);
        if (networkChangeReceiver != null)
        {
            unregisterReceiver(networkChangeReceiver);
        }

        // Starting an internal modal activity is not tracked as a stop
        if (!isStartingInternalModalActivity)
        {
            Tracker.onEvent("Application - Stopped");

            // Clears the application registered with Locator in onStart, except when the stop is
            // caused by an internal modal screen.
            Locator.setApplication(null);
        }

        // Cleared after use so that only the stop directly following onStartInternalModalActivity
        // is exempt.
        isStartingInternalModalActivity = false;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if (Locator.isTablet(this))
        {
            return;
        }

        adjustControlsForOrientation(newConfig.orientation);
    }

    @Override
    public void onTabChanged(String tabId)
    {
        updateAdVisibilityForTab(tabId);
    }

    /**
     * Landscape sets the fullscreen flag and portrait clears it through the mask, while any other
     * orientation leaves the window unchanged. The current tab's ad is then rebuilt, if the tabs
     * exist.
     */
    protected void adjustControlsForOrientation(int orientation)
    {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else if (orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            getWindow().setFlags(0,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        if (tabHost != null)
        {
            // Reload the ad for the current tab
            currentAdUnitId = null;
            updateAdVisibilityForTab(tabHost.getCurrentTab());
        }
    }

    /**
     * Packs the symbols and name into an intent and passes it to the Intent overload. A null or
     * empty feed symbol does nothing.
     */
    @Override
    public void openQuoteForSymbol(final String feedSymbol,
                                   final String dispSymbol,
                                   final String name)
    {
        if (feedSymbol == null || feedSymbol.isEmpty())
        {
            return;
        }

        // The action string only carries the extras; the other overload copies the extras into a
        // QuoteActivity intent.
        Intent intent = new Intent("openQuote");
        Bundle extras = new Bundle();
        extras.putString("dispSym", dispSymbol);
        extras.putString("feedSym", feedSymbol);
        extras.putString("name", name);
        intent.putExtras(extras);

        openQuoteForSymbol(intent);
    }

    /**
     * Switches to the streamer tab, returns its group to the root and pushes the quote screen.
     * tabHost and the streamer group must already exist.
     */
    @Override
    public void openQuoteForSymbol(final Intent intent)
    {
        // Go to stream tab and show quote
        tabHost.setCurrentTab(0);

        INavigationGroup streamerGroup = Locator.getStreamerActivityGroup();
        streamerGroup.popToRoot(false);
        Intent quoteIntent = new Intent(this, QuoteActivity.class);
        quoteIntent.putExtras(intent);
        streamerGroup.push(quoteIntent, "quote");
    }

    @Override
    public boolean handleUrlNavigation(Uri url)
    {
        url.getHost();
        return false;
    }

    @Override
    public void openUpgradeLandingPage(String referrer)
    {
    }

    /**
     * The placeholders in this template are filled in by translateURLTemplate inside
     * openUrlInBrowser.
     */
    public void navigateToDataServiceAuthorizationsManagement(Context context)
    {
        String urlString =
                "https://portal.example/p.php?pid=smatrix&userId=$USERID$&checksum=$IHCHECK$&mob=1";

        openUrlInBrowser(urlString, getSafeContext(context));
    }

    public void navigateToPremiumBoardsSubscriptionManagement(Context context)
    {
        String urlString =
                "https://forum.example/boards/mobupgrade.aspx?userId=$USERID$&checksum=$IHCHECK$";

        openUrlInBrowser(urlString, getSafeContext(context));

        Tracker.onEvent("SubscriptionStore - Open");
    }

    /**
     * Replaces $USERID$ with the account's user id and $IHCHECK$ with its checksum. For example,
     * userId=$USERID$ with user id 42 becomes userId=42.
     */
    protected Uri translateURLTemplate(String urlString)
    {
        if (urlString.contains("$USERID$"))
        {
            String currentUserId = iHubAPIClient.getInstance().getiHubAccountInfo().getUserId();
            urlString = urlString.replace("$USERID$", currentUserId);
        }

        if (urlString.contains("$IHCHECK$"))
        {
            String checkSum = iHubAPIClient.getInstance().getiHubAccountInfo().getAccountCheckSum();
            urlString = urlString.replace("$IHCHECK$", checkSum);
        }

        return Uri.parse(urlString);
    }

    /**
     * The MIME type is looked up from the template string before its placeholders are replaced.
     * FLAG_ACTIVITY_NEW_TASK lets the intent start from a context that is not an activity.
     */
    private void openUrlInBrowser(String urlString, Context context)
    {
        Context safeContext = getSafeContext(context);

        Uri uri = translateURLTemplate(urlString);

        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String mimeType = mime.getMimeTypeFromExtension(urlString);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        safeContext.startActivity(intent);
    }

    /**
     * Codes 0 and 6 show the multiple-logon message, and code 6 also invalidates the API session
     * first. Negative codes show the generic connect error, and other positive codes are ignored.
     */
    @Override
    public void onCriticalStreamerError(int errcode, final Error error)
    {
        switch (errcode)
        {
            case 0:
            case 6:
                if (errcode == 6)
                {
                    iHubAPIClient.getInstance().invalidateSession();
                }
                // Posted through tabHost with a 50 ms delay, so the dialog is shown from the main
                // thread.
                tabHost.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showStreamerMultipleLogonError();
                    }
                }, 50);

                break;

            default:
                if (errcode < 0)
                {
                    tabHost.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showStreamerError(error);
                        }
                    }, 50);
                }
        }
    }

    /**
     * Shown only while the streamer tab is current, using the context of the tab host's first
     * child view.
     */
    protected void showStreamerError(Error error)
    {
        if (tabHost.getCurrentTab() == 0)
        {
            new AlertDialog.Builder(tabHost.getChildAt(0).getContext())
                    .setTitle(R.string.streamer_alert)
                    .setMessage(R.string.streamer_connect_error)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    /**
     * Like showStreamerError, it shows only on tab 0, with its own message.
     */
    protected void showStreamerMultipleLogonError()
    {
        if (tabHost.getCurrentTab() == 0)
        {
            new AlertDialog.Builder(tabHost.getChildAt(0).getContext())
                    .setTitle(R.string.streamer_alert)
                    .setMessage(R.string.streamer_disconnected_error_6_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    /**
     * Offers an upgrade button that calls openUpgradeLandingPage with "timeout", next to a dismiss
     * button.
     */
    protected void showTimeoutError()
    {
        if (tabHost.getCurrentTab() == 0)
        {
            String message = getString(R.string.streamer_disconnected_error_0_message);

            new AlertDialog.Builder(tabHost.getChildAt(0).getContext())
                    .setTitle(R.string.streamer_alert)
                    .setMessage(message)
                    .setNegativeButton(android.R.string.ok, null)
                    .setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            openUpgradeLandingPage("timeout");
                        }
                    })
                    .show();
        }
    }

    protected void reconnectStreamer()
    {
        iHubAPIClient api = iHubAPIClient.getInstance();
        api.reconnectToStreamer(this);
    }

    /**
     * Auto-disconnect on load is the opposite of the new setting. Turning streaming off pauses the
     * connection, and turning it on reconnects.
     */
    @Override
    public void enableStreaming(boolean enablestreaming)
    {
        StreamerConnection.getInstance().setAutoDisconnectClientsOnLoad(!enablestreaming);

        if (!enablestreaming)
        {
            StreamerConnection.getInstance().pause();
        }
        else
        {
            // Streaming was switched on, so reconnect to the streamer
            iHubAPIClient.getInstance().reconnectToStreamer(this);
        }
    }

    /**
     * Behaves the same as logout: it ends the API session and restarts this activity.
     */
    public void presentLoginScreen()
    {
        Tracker.onEvent("Application - Logout");
        iHubAPIClient.getInstance().logout(getApplicationContext());

        // Refresh ui
        finish();
        startActivity(new Intent(getApplicationContext(), LoggedInContainerActivity.class));
    }

    /**
     * finish followed by startActivity creates a new instance. Its onCreate goes to the login
     * screen, because the EULA acceptance is already stored.
     */
    @Override
    public void logout()
    {
        Tracker.onEvent("Application - Logout");
        iHubAPIClient.getInstance().logout(getApplicationContext());

        // Refresh ui
        finish();
        startActivity(new Intent(getApplicationContext(), LoggedInContainerActivity.class));
    }

    @Override
    public void clearNewMessageNotification()
    {
        NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Cancels notification id 1, the id this class treats as the new-message notification.
        mgr.cancel(1);
    }

    /**
     * Does nothing before the tabs exist. Otherwise it runs the work 50 ms later through the tab
     * host's message queue.
     */
    @Override
    public void performAutoLoginOrLogout()
    {
        // Always run auto login on main thread
        if (tabHost == null)
        {
            return;
        }

        tabHost.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                performAutoLoginOrLogoutInternal();
            }
        }, 50);
    }

    /**
     * Logs in again with the stored credentials, or logs out when no password is stored. The login
     * result comes back through the LOGIN_RESULT broadcast to handleLoginResult.
     */
    protected void performAutoLoginOrLogoutInternal()
    {
        String username = SharedConfig.getPreferences(this).getString("loginName", null);
        String password = SharedConfig.getPreferences(this).getString("loginPassword", null);

        if (password != null)
        {
            // A lookup failure leaves appInfo null, and login is still called with it.
            PackageInfo appInfo = null;
            try
            {
                appInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // Cannot get application info.
            }

            // Close any progress dialog that is still showing
            dismissProgressDialogIfActive();

            // The dialog must be set before login starts, because handleLoginResult ignores
            // results that arrive while progressDialog is null.
            progressDialog = ProgressDialog.show(this, getString(R.string.logging_in), getString(R.string.PleaseWait));
            iHubAPIClient.getInstance().login(username, password, appInfo, getApplicationContext());
        }
        else
        {
            // logout ensures that the app is refreshed
            logout();
        }
    }

    protected void dismissProgressDialogIfActive()
    {
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Handles only results for a login started by performAutoLoginOrLogoutInternal. Success just
     * closes the dialog, and failure passes the serialized error to onLoginError.
     */
    protected void handleLoginResult(Context context, Intent intent)
    {
        if (progressDialog == null)
        {
            return;
        }

        progressDialog.dismiss();
        progressDialog = null;

        Bundle extras = intent.getExtras();

        boolean loginSuccessful = extras.getBoolean("loginSuccessful", false);
        if (!loginSuccessful)
        {
            onLoginError((Error) extras.getSerializable("error"));
        }
    }

    /**
     * Opens the profile screen on the boards tab. A null or empty id does nothing.
     */
    private void openUserProfile(String userId)
    {
        if (userId == null || userId.isEmpty())
        {
            return;
        }

        Intent intent = new Intent(this, UserProfileActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("userName", "");
        intent.putExtra("hasCustomIcon", false);

        pushOnBoardsTab(intent, "profileView");
    }

    private void openBoard(String boardId)
    {
        if (boardId == null || boardId.isEmpty())
        {
            return;
        }

        // For example, board_id "123" becomes the int extra 123.
        Intent intent = new Intent(this, MessageBoardActivity.class);
        // A board_id that is not numeric is ignored, like a missing one.
        try
        {
            intent.putExtra("boardId", Integer.parseInt(boardId));
        }
        catch (NumberFormatException e)
        {
            return;
        }
        intent.putExtra("boardName", "");
        intent.putExtra("feedSym", "");
        intent.putExtra("dispSym", "");

        pushOnBoardsTab(intent, "board");
    }

    // Go to the boards tab (4) and show the screen there, as the boards tab opens it
    private void pushOnBoardsTab(Intent intent, String title)
    {
        tabHost.setCurrentTab(4);

        INavigationGroup boardsGroup = Locator.getNavigationGroupForTab(4);
        boardsGroup.popToRoot(false);
        boardsGroup.push(intent, title);
    }

    // Show why the login failed, then log out
    @Override
    public void onLoginError(Error error)
    {
        // Always make sure the progress dialog goes away
        dismissProgressDialogIfActive();

        // Dismissing with OK logs out, which restarts the activity at the login screen.
        new AlertDialog.Builder(this)
                .setTitle(R.string.login_unsuccessful)
                .setMessage(error.getLocalizedMessage())
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        logout();
                    }
                }).show();
    }

    @Override
    public void onStartInternalModalActivity()
    {
        // This is called so that we can differentiate app start/stop event logging from that triggered by
        // the starting of an internal modal activity
        isStartingInternalModalActivity = true;
    }

    @Override
    public void onStopInternalModalActivity()
    {
        // This is called so that we can differentiate app start/stop event logging from that triggered by
        // the stopping of an internal modal activity
        isStoppingInternalModalActivity = true;
    }

    /**
     * Falls back to this activity when the caller passes a null context.
     */
    protected Context getSafeContext(Context context)
    {
        return context != null ? context : this;
    }

    /**
     * Keeps the banner out of the layout until an ad has loaded, and removes and destroys it if
     * loading fails after it was attached.
     */
    private final class DfpAdListener extends AdListener
    {
        @Override
        public void onAdFailedToLoad(LoadAdError adError)
        {
            super.onAdFailedToLoad(adError);

            // A failure before the view was ever attached leaves it detached and the field
            // unchanged.
            if (dfpBannerAdView.getParent() != null)
            {
                LinearLayout layout = findViewById(R.id.tabBarContainer);
                layout.removeView(dfpBannerAdView);
                dfpBannerAdView.destroy();
                dfpBannerAdView = null;
            }
        }

        @Override
        public void onAdLoaded()
        {
            // Inserted at index 0 of the tab bar container, and only once, because an attached
            // view already has a parent.
            if (dfpBannerAdView.getParent() == null)
            {
                LinearLayout layout = findViewById(R.id.tabBarContainer);
                layout.addView(dfpBannerAdView, 0);
            }
        }
    }
}
