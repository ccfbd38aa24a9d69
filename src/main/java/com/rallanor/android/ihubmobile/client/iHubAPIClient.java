/*
 * Singleton client for a message-board and market-data web service: it logs the user in, keeps
 * account state, and fetches monitors, top lists, lookups, news, mailbox, favorites and board
 * posts. Each call builds an APIJSONRequest with an anonymous delegate, and the result reaches the
 * caller either through one of the callback interfaces below or through a broadcast Intent whose
 * action comes from SharedConfig.packageIntentAction. Login must succeed first, because the
 * streamer session, cookies and most web-service parameters come from iHubAccountInfo. Requests
 * that need a streamer session are queued in deferredStreamerRequests, and a session request is
 * started; once a valid session response arrives, the queue is replayed. Parsed monitors, top
 * lists and lookup results stay in instance fields, and some raw responses are also written to
 * LocalResourceCache files for the next run.
 */
package com.rallanor.android.ihubmobile.client;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.activities.LoggedInContainerActivity;
import com.rallanor.android.ihubmobile.configuration.SharedConfig;
import com.rallanor.android.ihubmobile.model.ihub.Alert;
import com.rallanor.android.ihubmobile.model.ihub.FavoriteMessageBoard;
import com.rallanor.android.ihubmobile.model.ihub.FavoriteStock;
import com.rallanor.android.ihubmobile.model.ihub.FavoriteUser;
import com.rallanor.android.ihubmobile.model.ihub.Favorites;
import com.rallanor.android.ihubmobile.model.ihub.Favorites.FavoritesKind;
import com.rallanor.android.ihubmobile.model.ihub.LinkedMessageBoardPost;
import com.rallanor.android.ihubmobile.model.ihub.Mailbox;
import com.rallanor.android.ihubmobile.model.ihub.Message;
import com.rallanor.android.ihubmobile.model.ihub.MessageBoard;
import com.rallanor.android.ihubmobile.model.ihub.MessageBoardCategory;
import com.rallanor.android.ihubmobile.model.ihub.MessageBoardCategoryGroup;
import com.rallanor.android.ihubmobile.model.ihub.MessageBoardPost;
import com.rallanor.android.ihubmobile.model.ihub.MessageBoardRef;
import com.rallanor.android.ihubmobile.model.ihub.MessageFull;
import com.rallanor.android.ihubmobile.model.ihub.iHubUser;
import com.rallanor.android.net.APIError;
import com.rallanor.android.net.APIJSONRequest;
import com.rallanor.android.net.APIJSONResult;
import com.rallanor.android.net.APIRequest;
import com.rallanor.android.streamer.client.MonitorConfiguration;
import com.rallanor.android.streamer.client.StreamerConnection;
import com.rallanor.android.streamer.client.model.Exchange;
import com.rallanor.android.streamer.client.model.Level1Quote;
import com.rallanor.android.streamer.client.model.Symbol;
import com.rallanor.android.streamer.client.model.TopList;
import com.rallanor.android.ui.IApplication;
import com.rallanor.android.ui.Locator;
import com.rallanor.android.utils.LocalResourceCache;
import com.google.common.base.Strings;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class iHubAPIClient {

    private static final String LOGGING_TAG = "ihm-api";
    private static final String RALLANORHost = "api.markets.example";
    /**
     * Upper bounds used by getChartURL: a requested chart larger than these is scaled down before
     * the URL is built.
     */
    private static final int maxStaticChartsWidth = 1024;
    private static final int maxStaticChartsHeight = 768;
    /**
     * markets and marketIds are parallel arrays, filled by loadTopLists: index i holds a market's
     * display name and its server id. They stay null until the first login response is processed,
     * so the static accessors below fail before then.
     */
    private static String[] markets = null;
    private static String[] marketIds = null;
    /**
     * The leading dot lets the streamer cookies set in setStreamerCookies match every subdomain of
     * the service.
     */
    private static final String RALLANORCookieURL = ".markets.example";
    private static final String MONITOR_LIST_CACHE_FILENAME = "monitors.json";

    /**
     * The callback interfaces below each receive the parsed result plus whatever
     * APIJSONResult.getResponseError returns for the response; callers check that Error rather
     * than the list alone, since lists may be null for both an empty and a failed result.
     */
    public interface FavoritePeopleResponseDelegate {
        void favoritePeopleReceived(List<FavoriteUser> users, Error error);
    }

    public interface FavoriteBoardsResponseDelegate {
        void favoriteBoardsReceived(List<FavoriteMessageBoard> boards, Error error);
    }

    public interface MyStocksResponseDelegate {
        void myStocksReceived(List<FavoriteStock> stocks, Error error);
    }

    /**
     * objectId is the id the caller passed in, not the "all" value that
     * performFavoriteManagementOperation may send to the server instead of -1.
     */
    public interface FavoritesManagementResponseDelegate {
        void manageFavoritesResult(
                FavoritesKind kind, String opCode, Object objectId, Error error);
    }

    public interface IgnoreListManagementResponseDelegate {
        void ignoreListManagementResult(String opCode, int userId, Error error);
    }

    /**
     * board can be a placeholder built only from the requested board id when the response carries
     * no board object.
     */
    public interface BoardPostsResponseDelegate {
        void boardPostsReceived(MessageBoard board, List<MessageBoardPost> posts, Error error);
    }

    public interface UserPostsResponseDelegate {
        void userPostsReceived(iHubUser user, List<MessageBoardPost> posts, Error error);
    }

    public interface BoardGroupResponseDelegate {
        void boardsReceived(List<MessageBoard> boards, String groupName, int boardCount, Error error);
    }

    public interface BoardSingleMessageResponseDelegate {
        void messageReceived(MessageFull message, Error error);
    }

    public interface BoardMessageReportTOSResponseDelegate {
        void reportTOSSent(Error error);
    }

    public interface BoardMessageModerateResponseDelegate {
        void moderateSent(Error error);
    }

    public interface BoardMessageModerateOptionsResponseDelegate {
        void moderateOptionsReceived(JSONArray reasons, Error error);
    }

    /**
     * canPost is false both when the server says no and when no response arrived, so the Error
     * argument tells the two apart.
     */
    public interface PostSubmissionDelegate {
        void canSendPostResultReceived(Boolean canPost, Error error);
    }

    /**
     * postId is -1 when no response arrived and 0 when the response lacks a msgId.
     */
    public interface PostsSubmissionResultDelegate
    {
        void postSubmitted(long postId, Error error);
    }

    /**
     * Receives the section name ("kept" for keep requests), the operation code, the post id and
     * the error from the server reply.
     */
    public interface MailboxManagementResponseDelegate {
        void onMailboxManageResult(String query, String kind, long l, Error error);
    }

    /**
     * Keyed by monitor id, so values come out in ascending id order and list positions in
     * getMonitorOrdinalForId follow that order. Null means not loaded or cleared by logout or
     * clearMonitorConfigurations; readers treat null as a cue to start a reload. createMonitorMap
     * replaces the whole map instead of editing it.
     */
    private TreeMap<Integer, MonitorConfiguration> monitorConfigurations;

    /**
     * Requests waiting for a streamer session; null when nothing is queued. Filled by
     * requestStreamerSessionDeferRequest and drained by executeDeferredStreamerRequests, both
     * synchronized on this client.
     */
    private List<APIRequest> deferredStreamerRequests = null;

    /**
     * Two levels: lookup kind ("symbol", "board", "user", "post") to query string to result array.
     * In this class only the symbol and board entries are filled, from the lookup responses; it
     * lives in memory only, so entries last as long as the singleton.
     */
    private final Map<String, Map<String, JSONArray>> lookupResults;

    /**
     * The board search now in flight; lookupBoard cancels it before starting another, and
     * processBoardLookupResponse clears it when a reply arrives.
     */
    private APIJSONRequest lookupBoardRequest;

    private final iHubAccount iHubAccountInfo;

    /**
     * Top lists keyed "market_tid_session", where market and tid are the UI indexes, not the
     * server codes. Created lazily by processTopListResponse.
     */
    private Map<String, TopList> cachedTopLists;

    private AdvertisingSettings adSettings;

    /**
     * Set by startLoggingIn and cleared after the login response has been handled, so a second
     * login call made meanwhile is dropped.
     */
    private boolean isLoginInProgress;

    // Token used for FCM notifications
    private String deviceToken;

    /**
     * Pre-creates the four inner lookup maps so the getCached*LookupResults methods always find a
     * map for their kind.
     */
    private iHubAPIClient() {
        this.iHubAccountInfo = new iHubAccount();
        this.adSettings = new AdvertisingSettings();
        this.lookupResults = new HashMap<>();
        this.lookupResults.put("symbol", new HashMap<String, JSONArray>());
        this.lookupResults.put("board", new HashMap<String, JSONArray>());
        this.lookupResults.put("user", new HashMap<String, JSONArray>());
        this.lookupResults.put("post", new HashMap<String, JSONArray>());

        // Sets a static root URL on APIRequest as a side effect of creating the singleton, so it
        // is in place once getInstance has run.
        APIRequest.setSecureRootAPIURL("https://boards.markets.example/ws/mob.asmx/");
    }

    /**
     * Holder idiom: the JVM initializes SingletonHolder, and so creates the client, on the first
     * getInstance call, and class initialization makes that creation happen once even with several
     * threads.
     */
    private static class SingletonHolder {
        public static final iHubAPIClient INSTANCE = new iHubAPIClient();
    }

    public static iHubAPIClient getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Requires both the account object and its own validity check; streamer and mailbox calls use
     * this as their guard.
     */
    public boolean accountValid() {
        return this.iHubAccountInfo != null && this.iHubAccountInfo.isAccountValid();
    }

    /**
     * Starts an asynchronous login. The MobileLogin request is created first, but parameters are
     * built and the request sent only inside the Firebase token callback, so the device token is
     * always resolved before sending. The outcome is reported by processLoginResponse as a
     * LOGIN_RESULT broadcast, not by a return value. A call made while another login is still
     * running returns without doing anything.
     */
    public void login(final String userName, final String password, final PackageInfo packageInfo, final Context context) {

        // Test-and-set on isLoginInProgress; the flag is cleared in the response delegate after
        // processing.
        if (!startLoggingIn()) return;

        // setup MobileLogin request...
        APIJSONRequest loginRequest = new APIJSONRequest(new APIJSONRequest.ResponseDelegate() {
            @Override
            public void ProcessResponse(APIRequest request, JSONObject response) {
                // Processing runs before the flag is cleared, so a login started by a LOGIN_RESULT
                // receiver is not rejected as a duplicate only if the broadcast is handled after
                // this delegate returns.
                iHubAPIClient.this.processLoginResponse(request, response);
                finishedLoggingIn();
            }
        }, "MobileLogin", true, context);

        // The package name is sent as the application id so the server can tell which app is
        // logging in.
        final String appId = packageInfo.applicationInfo.packageName;

        // Get deviceToken from FirebaseMessaging
        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(task -> {
                // On success the fresh token is stored in both the deviceToken field and the
                // preferences, so logout can later send the same token.
                if (task.isSuccessful() && task.getResult() != null) {
                    String newToken = task.getResult();
                    setFCMTokenId(newToken, context);
                    Log.i("FCM", "Device token received from getInstanceId");
                } else {
                    // On failure the token last saved in preferences is used; getCachedFCMTokenId
                    // fills deviceToken, which is "" when nothing was ever saved.
                    Log.w("FCM", "getInstanceId failed", task.getException());
                    getCachedFCMTokenId(context);
                    Log.i("FCM", "Device token taken from cache");
                }

                // Continue with the login request once we have the token
                String deviceType = String.format("%s/%s/%s", "Android", Build.VERSION.RELEASE, Build.MODEL);
                // Parameters are read inside the listener, so deviceToken reflects the result of
                // the token lookup just above; the device type has the form
                // "Android/<release>/<model>".
                APIRequest.Parameter[] parms = { new APIRequest.Parameter("appId", appId), new APIRequest.Parameter("userName",
                        userName), new APIRequest.Parameter("password", password),
                        new APIRequest.Parameter("appVersion", packageInfo.versionName),
                        new APIRequest.Parameter("locale", "en_US"), // TODO: pick current
                        // locale's tag?
                        new APIRequest.Parameter("deviceToken", deviceToken),
                        new APIRequest.Parameter("deviceType", deviceType) };

                // processLoginResponse reads the user name back from this context parameter, since
                // the login response is not relied on to echo it.
                loginRequest.setContextParameter("userName", userName);
                loginRequest.executeWithParams(parms);
            });
    }

    /**
     * Synchronized so two threads cannot both see false and both start a login; returns false when
     * a login is already running.
     */
    private synchronized boolean startLoggingIn() {

        if (isLoginInProgress) return false;

        isLoginInProgress = true;
        return true;
    }

    private synchronized void finishedLoggingIn() {
        isLoginInProgress = false;
    }

    /**
     * On a valid response it loads the account from the JSON, refreshes market lists and ad
     * settings, then broadcasts LOGIN_RESULT with loginSuccessful true. Otherwise it broadcasts
     * LOGIN_RESULT with loginSuccessful false and the Error (a Throwable, so it can travel as a
     * Serializable extra).
     */
    private void processLoginResponse(APIRequest request, JSONObject response) {
        if (APIJSONResult.isValidResponse(response)) {

            this.iHubAccountInfo.loadFromObject(response, request.getStringContextParameter("userName"));

            // handle top lists response (and reload stock markets list)
            JSONArray toplists = response.optJSONArray("toplists");
            // Markets are reloaded when the server sent top lists, or when none were ever loaded
            // so the resource arrays act as the fallback; with no list sent and markets already
            // known, the existing arrays are kept.
            if (toplists != null || marketIds == null)
                loadTopLists(toplists, request.getContext());

            // Load advertising settings
            JSONObject adSettingsObj = response.optJSONObject("ads");
            // The ads object may be null when the response has no "ads" key; it is passed on
            // unchanged.
            this.adSettings.loadSettings(adSettingsObj);

            // Report successful login
            Context context = request.getContext();
            // Broadcast through the request's context; receivers registered for the
            // package-qualified LOGIN_RESULT action get the result.
            String intentAction = SharedConfig.packageIntentAction(context, "LOGIN_RESULT");
            Intent i = new Intent(intentAction);

            i.putExtra("loginSuccessful", true);
            context.sendBroadcast(i);

        } else {
            // Report login failure
            Error error = APIJSONResult.getResponseError(request, response);

            Context context = request.getContext();
            String intentAction = SharedConfig.packageIntentAction(context, "LOGIN_RESULT");
            Intent i = new Intent(intentAction);

            i.putExtra("loginSuccessful", false);
            i.putExtra("error", error);
            context.sendBroadcast(i);
        }
    }

    /**
     * Without server lists, names and ids come from the bundled string arrays. With them, both
     * arrays are resized to the server count and filled by position; a missing id or name becomes
     * "?", and an entry that is not a JSON object leaves null at its index.
     */
    private void loadTopLists(JSONArray toplists, Context context) {
        if (toplists == null) {
            markets = context.getResources().getStringArray(R.array.markets);
            marketIds = context.getResources().getStringArray(R.array.markets_ids);
        } else {
            markets = new String[toplists.length()];
            marketIds = new String[toplists.length()];

            for (int i = 0; i < toplists.length(); i++) {
                JSONObject list = null;
                try {
                    list = toplists.getJSONObject(i);
                } catch (JSONException e) {
                }

                if (list == null)
                    continue;

                marketIds[i] = list.optString("id", "?");
                markets[i] = list.optString("name", "?");
            }
        }
    }

    /**
     * Resolves this app's PackageInfo for the overload below; with a null context or an unknown
     * package it passes null, and the logout request then carries a null appId.
     */
    public void logout(final Context context) {
        PackageInfo packageInfo = null;
        if (context != null) {
            try {
                packageInfo = context.getPackageManager().
                        getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        logout(packageInfo, context);
    }

    /**
     * Logs out locally at once and tells the server afterwards without waiting for its answer,
     * since the response delegate is empty. The request and its parameters are built first because
     * the steps below clear the token and account data they need.
     */
    public void logout(PackageInfo packageInfo, final Context context) {
        String appId = (packageInfo != null) ? packageInfo.applicationInfo.packageName : null;
        // Read before setFCMTokenId(null) below clears the token, so the server is told which
        // device token to drop.
        String deviceRegistrationIdGcm = getCachedFCMTokenId(context);

        APIJSONRequest logoutRequest = new APIJSONRequest(new APIJSONRequest.ResponseDelegate() {
            @Override
            public void ProcessResponse(APIRequest request, JSONObject response) {
            }
        }, "MobileLogout", true, context);

        APIRequest.Parameter[] parms = { new APIRequest.Parameter("appId", appId),
                new APIRequest.Parameter("deviceToken", deviceRegistrationIdGcm) };

        // Teardown order: streamer first, then authorizations, token, stored password, cookies and
        // account data, and finally the cached monitor map so the next user loads their own.
        StreamerConnection.getInstance().logout();
        this.iHubAccountInfo.resetAuthorizations();
        setFCMTokenId(null, context);
        resetAutologin(context);
        clearAllCookies();
        this.iHubAccountInfo.reset(context);
        this.monitorConfigurations = null;

        logoutRequest.executeWithParams(parms);
    }

    /**
     * Both stores must be emptied: the WebView CookieManager for web pages and APIRequest's store
     * for API calls.
     */
    private void clearAllCookies() {
        CookieManager.getInstance().removeAllCookie();

        // Clean up cookies in this app's cookie store too...
        APIRequest.cookieStore().removeAll();
    }

    /**
     * Only the saved password is removed, so the login name stays filled in; commit writes
     * synchronously, so the removal is on disk before logout goes on.
     */
    private void resetAutologin(Context context) {
        SharedPreferences.Editor pwdEditor = SharedConfig.getPreferences(context).edit();
        pwdEditor.remove("loginPassword");
        pwdEditor.commit();
    }

    /**
     * Only APIError values can carry recovery options; any other Error, or null, returns false.
     */
    private boolean errorCanBeResolvedByLoggingIn(Error error) {
        return (error instanceof APIError)
                ? ((APIError) error).hasRecoveryOption("login")
                : false;
    }

    /**
     * Used by news callbacks: when the response is invalid and its error offers a "login"
     * recovery, the application is asked to log in again or log out. Valid responses pass through
     * untouched.
     */
    protected void checkResponseReloginIfNecessary(APIRequest request, JSONObject response) {
        if (!APIJSONResult.isValidResponse(response)) {
            Error error = APIJSONResult.getResponseError(request, response);
            if (errorCanBeResolvedByLoggingIn(error)) {
                performAutoLoginOrLogOut();
            }
        }
    }

    /**
     * The decision between automatic re-login and logout belongs to the application object
     * returned by Locator.
     */
    private void performAutoLoginOrLogOut() {
        IApplication application = Locator.getApplication();
        application.performAutoLoginOrLogout();
    }

    /**
     * Asks the streamer endpoint for session parameters; it does nothing without a valid account,
     * because the request is authenticated only by the account cookies set here. The reply goes to
     * processStreamerSessionResponse, which also releases deferred requests.
     */
    public void requestStreamerSession(Context context) {
        if (this.accountValid() == false)
            return;
        setStreamerCookies();

        // If URL construction fails the error is only printed and the request is built with a null
        // URL.
        URL url = null;
        try {
            url = new URL(String.format("https://%s/%s", RALLANORHost,
                    "p.php?pid=ihm_monlist&mode=stream&lmei=1"));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        APIJSONRequest streamerSessionRequest =
                new APIJSONRequest(new APIJSONRequest.ResponseDelegate() {
                    @Override
                    public void ProcessResponse(APIRequest request, JSONObject response) {
                        processStreamerSessionResponse(request, response);
                    }
                }, url, false, context);

        streamerSessionRequest.execute();
    }

    /**
     * A session is only taken from a non-null valid response; on any failure the deferred requests
     * stay queued for the next successful session. The session name is "ih_" plus the user id, for
     * example user 4521 gives "ih_4521".
     */
    protected void processStreamerSessionResponse(APIRequest request, JSONObject response) {
        if (response != null && APIJSONResult.isValidResponse(response)) {
            final String sessionName = String.format("ih_%s", iHubAccountInfo.getUserId());
            // Session parameters are set on the connection before the deferred requests run, since
            // those requests need the session.
            StreamerConnection.getInstance().setSessionParameters(response, sessionName);

            setStreamerAuthorizations(response);

            executeDeferredStreamerRequests();
        }
    }

    /**
     * Authorizations are replaced only when the response has an "auths" object; a missing or
     * non-object value leaves the current authorizations as they are.
     */
    protected void setStreamerAuthorizations(JSONObject response) {
        JSONObject authsObj = null;
        try {
            authsObj = response.getJSONObject("auths");
        } catch (JSONException e) {
        }
        if (authsObj != null) {
            this.iHubAccountInfo.setAuthorizations(authsObj);
        }
    }

    /**
     * Takes the queue and sets the field to null before executing, so any request deferred again
     * while this loop runs goes into a new list instead of the one being iterated. Synchronized
     * with requestStreamerSessionDeferRequest so a request cannot be added to the list being
     * drained.
     */
    private synchronized void executeDeferredStreamerRequests() {
        if (deferredStreamerRequests == null || deferredStreamerRequests.size() == 0)
            return;
        List<APIRequest> requests = deferredStreamerRequests;
        deferredStreamerRequests = null;
        for (APIRequest req : requests) {
            req.execute();
        }
    }

    /**
     * Rebuilds the API cookie store so it holds exactly the two account cookies, hubOrigID and
     * IHCheckSum; anything stored from earlier responses is discarded.
     */
    private void setStreamerCookies() {
        // Clear all previous cookies
        APIRequest.cookieStore().removeAll();

        // The hubOrigID and IHCheckSum cookies need to be set

        HttpCookie userIdCookie = new HttpCookie("hubOrigID", iHubAccountInfo.getUserId());
        // Version 0 selects the original Netscape cookie format; the null URI makes the store
        // match these cookies by their domain and path alone.
        userIdCookie.setDomain(RALLANORCookieURL);
        userIdCookie.setPath("/");
        userIdCookie.setVersion(0);
        APIRequest.cookieStore().add(null, userIdCookie);

        HttpCookie checkSumCookie = new HttpCookie("IHCheckSum", iHubAccountInfo.getAccountCheckSum());
        checkSumCookie.setDomain(RALLANORCookieURL);
        checkSumCookie.setPath("/");
        checkSumCookie.setVersion(0);
        APIRequest.cookieStore().add(null, checkSumCookie);
    }

    public iHubAccount getiHubAccountInfo() {
        return this.iHubAccountInfo;
    }

    /**
     * Parses cached or raw text into monitors. Null or empty text gives null; a top-level "d"
     * wrapper is unwrapped; malformed JSON throws JSONException to the caller.
     */
    private Vector<MonitorConfiguration> loadMonitorList(String rawJSONData) throws Exception {
        JSONObject jsonList = null;
        if (rawJSONData != null && rawJSONData.length() != 0) {
            JSONTokener tokens = new JSONTokener(rawJSONData);

            try {
                JSONObject monConf = new JSONObject(tokens);

                if (monConf.has("d")) {
                    monConf = monConf.getJSONObject("d");
                }

                jsonList = monConf;
            } catch (JSONException e) {
                throw e;
            }
        }

        if (jsonList == null)
            return null;

        return loadMonitorList(jsonList);
    }

    /**
     * Throws the response's Error when the JSON is not a valid response, and returns null when
     * there is no "lst" array. Otherwise each object in "lst" becomes a MonitorConfiguration, in
     * array order, and non-object entries are skipped, so the result can be shorter than the array
     * or empty.
     */
    protected Vector<MonitorConfiguration> loadMonitorList(JSONObject jsonList) throws Exception {

        // Test for and capture some error conditions
        if (APIJSONResult.isValidResponse(jsonList) == false)
            throw APIJSONResult.getResponseError(jsonList);

        if (jsonList.has("lst") == false)
            return null;

        JSONArray monListArray = null;
        try {
            monListArray = jsonList.getJSONArray("lst");
        } catch (JSONException je) {
        }

        if (monListArray == null)
            return null;

        Vector<MonitorConfiguration> result = new Vector<>(monListArray.length());
        for (int i = 0; i < monListArray.length(); i++) {
            JSONObject monConf = null;
            try {
                monConf = monListArray.getJSONObject(i);
            } catch (JSONException e) {
            }
            if (monConf != null)
                result.add(new MonitorConfiguration(monConf));
        }
        return result;
    }

    /**
     * Restores monitors from the file processMonitorListResponse writes, used when nothing is in
     * memory. A missing file or one that fails to parse leaves monitorConfigurations as it was.
     */
    private void loadCachedMonitorList() {
        LocalResourceCache cache = LocalResourceCache.getInstance();
        String cachedMonitorListData = cache.loadStringResource("MonitorList.json");
        if (cachedMonitorListData == null)
            return;
        Vector<MonitorConfiguration> monitors = null;
        try {
            monitors = loadMonitorList(cachedMonitorListData);
        } catch (Exception e) {
        }
        if (monitors != null)
            setupMonitorMappings(monitors);
    }

    /**
     * Sends the monitor-list request only with a valid streamer session and silently does nothing
     * otherwise; callers that must not lose the request defer it instead.
     */
    private void requestMonitorListInternal(Context context) {
        if (haveValidStreamerSession() == false)
            return;

        APIJSONRequest req = createMonitorListRequest(context);

        req.execute();
    }

    /**
     * Each send, deferral or retry builds a fresh request, because one already executed or queued
     * is not reused.
     */
    protected APIJSONRequest createMonitorListRequest(Context context) {
        URL url = null;
        try {
            url = new URL(String.format("https://%s/%s", RALLANORHost, "p.php?pid=ihm_monlist"));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        APIJSONRequest req =
                new APIJSONRequest(new APIJSONRequest.ResponseDelegate() {
                    @Override
                    public void ProcessResponse(APIRequest request, JSONObject response) {
                        processMonitorListResponse(request, response);
                    }
                }, url, false, context);
        return req;
    }

    private boolean haveValidStreamerSession() {
        return StreamerConnection.getInstance().isSessionValid();
    }

    /**
     * With forceReload true the disk cache is skipped and the list is always fetched: directly
     * when a streamer session exists, otherwise by queuing the request and starting a session that
     * will replay it. The MONITOR_LIST_UPDATED broadcast reports the result.
     */
    public void requestMonitorListForceReload(Boolean forceReload, Context context) {
        Date expires = Calendar.getInstance().getTime(); // Not expired up to this millisecond...
        if (forceReload || expires == null || expires.compareTo(Calendar.getInstance().getTime()) < 0) {

            // Monitors have never been loaded or they're expired... Check what's on disk unless
            // forceReload is set
            if (expires != null && monitorConfigurations == null && !forceReload)
                loadCachedMonitorList();

            // Without a session the request is queued and a session requested;
            // processStreamerSessionResponse then replays it.
            if (haveValidStreamerSession()) {
                requestMonitorListInternal(context);
            } else {
                APIJSONRequest req = createMonitorListRequest(context);
                requestStreamerSessionDeferRequest(req);
            }
        } else { // expires is in the future...
            // Branch taken without forceReload: it only restores the disk cache when memory is
            // empty and sends no request.
            if (monitorConfigurations == null || monitorConfigurations.size() == 0)
                loadCachedMonitorList();
        }
    }

    /**
     * Each call queues the request and also starts its own session request, so several deferrals
     * in a row cause several session requests; the first valid session reply drains the whole
     * queue and later ones find it empty. The context of the deferred request is reused for the
     * session request.
     */
    private synchronized void requestStreamerSessionDeferRequest(APIRequest request) {
        if (deferredStreamerRequests == null)
            deferredStreamerRequests = new Vector<>();

        deferredStreamerRequests.add(request);
        requestStreamerSession(request.getContext());
    }

    /**
     * Returns null while no list is loaded and starts a forced reload at the same time, so callers
     * must handle null and wait for the MONITOR_LIST_UPDATED broadcast. Otherwise returns a new
     * Vector in ascending id order; the MonitorConfiguration objects in it are the ones in the
     * map.
     */
    public List<MonitorConfiguration> getMonitorConfigurations(Context context) {

        if (monitorConfigurations == null) {
            requestMonitorList(context);
            return null;
        }

        return new Vector<>(monitorConfigurations.values());
    }

    /**
     * Returns the position of the monitor in the id-ordered list, or -1 when it is absent or
     * nothing is loaded yet (which also starts a reload). Example: ids 3, 7 and 9 with monitorId 7
     * give 1.
     */
    public int getMonitorOrdinalForId(int monitorId, Context context) {
        int monIndex = -1;
        List<MonitorConfiguration> monitors = this.getMonitorConfigurations(context);
        int count = (monitors == null) ? 0 : monitors.size();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                if (monitorId == monitors.get(i).getId()) {
                    monIndex = i;
                    break;
                }
            }
        }

        return monIndex;
    }

    /**
     * Leaves the map null so the next getMonitorConfigurations or monitorConfiguration call
     * reloads it from the server.
     */
    public void clearMonitorConfigurations() {
        monitorConfigurations = null;
    }

    /**
     * Always forces a server fetch; the cache-only path of requestMonitorListForceReload is
     * reached only with forceReload false.
     */
    public void requestMonitorList (Context context) {
        requestMonitorListForceReload (true, context);
    }

    public Favorites getFavorites() {
        return iHubAccountInfo.getFavorites();
    }

    /**
     * Handles the monitor-list reply. A "notLoggedIn" error invalidates the streamer session and
     * queues a fresh request behind a new session, ending here. Any other error is broadcast as a
     * failure. A parsed non-empty list is cached to disk, inherits tickers from monitors already
     * loaded with the same id, and replaces the map; a final MONITOR_LIST_UPDATED broadcast
     * carries the success flag.
     */
    protected void processMonitorListResponse(APIRequest request, JSONObject response) {

        // Test for and capture some error conditions
        Error error = APIJSONResult.getResponseError(request, response);
        if (error != null) {
            // checkSessionStatus returns false only for the "notLoggedIn" message, and in that
            // case has already invalidated the session and all monitor configurations.
            if (checkSessionStatus(error) == false) {
                requestStreamerSessionDeferRequest(createMonitorListRequest(request.getContext()));
                return;
            } else {
                String intentAction = SharedConfig.packageIntentAction(request.getContext().getApplicationContext(), "MONITOR_LIST_UPDATED");
                Intent i = new Intent(intentAction);

                i.putExtra("success", false);
                i.putExtra("error", error);
                request.getContext().getApplicationContext().sendBroadcast(i);
            }
        }

        Vector<MonitorConfiguration> monitors = null;
        try {
            monitors = loadMonitorList(response);
        } catch (Exception e) {
            // Report the failure to listeners
            String intentAction = SharedConfig.packageIntentAction(request.getContext().getApplicationContext(), "MONITOR_LIST_UPDATED");
            Intent i = new Intent(intentAction);

            i.putExtra("success", false);
            i.putExtra("error", e);
            request.getContext().getApplicationContext().sendBroadcast(i);
        }

        // An empty list counts as failure, so it is neither cached nor allowed to replace the
        // monitors already in memory.
        Boolean success = (monitors != null && monitors.size() > 0);

        // Successful... Cache response locally
        if (success) {
            // Written under the name loadCachedMonitorList reads, so the next start can show
            // monitors before the network answers.
            LocalResourceCache.getInstance().cacheToFile(response.toString(), "MonitorList.json");

            // New configurations carry no tickers yet; copying from the old object with the same
            // id keeps ticker data a screen may already be showing. Monitors with new ids start
            // empty.
            if (monitorConfigurations != null && monitorConfigurations.size() > 0) {
                // Check if any monitor configurations are already loaded and copy to new ones...
                int count = monitors.size();
                for (int i = 0; i < count; i++) {
                    MonitorConfiguration mc = monitors.get (i);
                    MonitorConfiguration existing = monitorConfigurations.get(mc.getId());
                    if (existing != null) mc.copyTickersFrom(existing);
                }
            }

            createMonitorMap(monitors);
        }

        String intentAction = SharedConfig.packageIntentAction(request.getContext().getApplicationContext(), "MONITOR_LIST_UPDATED");
        Intent i = new Intent(intentAction);

        i.putExtra("success", success);
        request.getContext().getApplicationContext().sendBroadcast(i);
    }

    /**
     * Builds the map aside and swaps it in with one assignment, so readers see either the old or
     * the complete new map. If two monitors share an id, the later one in the list wins.
     */
    private synchronized void createMonitorMap(Vector<MonitorConfiguration> monitors) {
        TreeMap<Integer, MonitorConfiguration> newMap = new TreeMap<>();
        for (MonitorConfiguration monitor : monitors) {
            newMap.put(monitor.getId(), monitor);
        }
        monitorConfigurations = newMap;
    }

    /**
     * Removes one monitor, so monitorConfiguration returns null for it until the next list load.
     */
    public void invalidateMonitor(int monitorId) {
        if (monitorConfigurations != null)
            monitorConfigurations.remove(monitorId);
    }

    /**
     * Fetches one monitor's tickers; without a streamer session the request waits in the deferred
     * queue. The result comes as a MONITOR_CONFIG_UPDATED broadcast.
     */
    public void requestMonitorConfiguration(Integer monitorId, Context context) {
        APIJSONRequest req = createMonitorConfigurationRequest(monitorId, context);
        if (haveValidStreamerSession() == false) {
            this.requestStreamerSessionDeferRequest(req);
            return;
        }
        req.execute();
    }

    /**
     * The monitor id is kept as a context parameter because the response handler needs it to find
     * the configuration and to retry; a malformed URL leaves url null without a log.
     */
    private APIJSONRequest createMonitorConfigurationRequest(Integer monitorId, Context context) {
        URL url = null;
        try {
            url = new URL(String.format("https://%s/p.php?pid=ihm_monlist&mode=cfg&mid=%s",
                    RALLANORHost, monitorId.toString()));
        } catch (MalformedURLException e) {
        }
        APIJSONRequest req =
                new APIJSONRequest(new APIJSONRequest.ResponseDelegate() {
                    @Override
                    public void ProcessResponse(APIRequest request, JSONObject response) {
                        processMonitorConfigurationResponse(request, response);
                    }
                }, url, false, context);
        req.setContextParameter("monitorId", monitorId);
        return req;
    }

    /**
     * On a "notLoggedIn" error the same request is queued again behind a new streamer session.
     * Success requires a valid response and a monitor with this id already in the map; its tickers
     * are then set from the response. The error broadcast carries no monitorId extra, only success
     * false and the error, so receivers read the id only from the non-error broadcast.
     */
    private void processMonitorConfigurationResponse(APIRequest request, JSONObject response) {
        final int monitorId = request.getIntContextParameter("monitorId");

        Boolean success = false;
        Error error = APIJSONResult.getResponseError(request, response);
        if (error != null) {
            if (error.getMessage().equals("notLoggedIn")) {
                requestStreamerSessionDeferRequest(createMonitorConfigurationRequest(monitorId, request.getContext()));
                return;
            } else {
                String intentAction = SharedConfig.packageIntentAction(request.getContext().getApplicationContext(), "MONITOR_CONFIG_UPDATED");
                Intent i = new Intent(intentAction);

                i.putExtra("success", false);
                i.putExtra("error", error);
                request.getContext().getApplicationContext().sendBroadcast(i);
            }
        } else {
            if (APIJSONResult.isValidResponse(response)) {
                MonitorConfiguration monitorConfig = monitorConfiguration(monitorId, request.getContext());
                if (monitorConfig != null) {
                    monitorConfig.setTickers(response);
                    success = true;
                }
            }

            String intentAction = SharedConfig.packageIntentAction(request.getContext().getApplicationContext(), "MONITOR_CONFIG_UPDATED");
            Intent i = new Intent(intentAction);

            i.putExtra("monitorId", monitorId);
            i.putExtra("success", success);
            request.getContext().getApplicationContext().sendBroadcast(i);
        }
    }

    /**
     * Synchronized with createMonitorMap. Returns null both when the id is unknown and when no
     * list is loaded; in the second case it also starts a forced list reload.
     */
    public synchronized MonitorConfiguration monitorConfiguration(int monitorId, Context context) {
        if (monitorConfigurations == null) {
            requestMonitorList(context);
            return null;
        }

        if ( monitorConfigurations.containsKey(monitorId) )
            return monitorConfigurations.get(monitorId);

        return null;
    }

    /**
     * Slot 0 always holds the localized "my stocks" label and monitors follow in id order, so
     * monitor i of getMonitorConfigurations is name i + 1. Example: two monitors give three names;
     * none loaded gives just the label.
     */
    public String[] getMonitorNames(Context context) {
        List<MonitorConfiguration> list = this.getMonitorConfigurations(context);
        int count = (list == null) ? 0 : list.size();
        String[] result = new String[count + 1];
        result[0] = context.getString(R.string.my_stocks);
        for (int i = 0; i < count; i++) {
            result[i + 1] = list.get(i).getName();
        }
        return result;
    }

    /**
     * An empty or null symbol returns without calling the delegate. The raw response JSON goes to
     * the delegate unchecked, and no "result" attribute is required in it.
     */
    public void requestSymbolStaticData(final String symbol, final APIJSONRequest.SimpleResponseDelegate delegate, Context context) {
        if (symbol == null || symbol.length() == 0)
            return;

        URL url = null;

        try {
            // The one-argument URLEncoder.encode uses the platform default charset.
            url = new URL(String.format("https://%s/p.php?pid=quoteIhm&symbol=%s",
                    RALLANORHost, URLEncoder.encode(symbol)));
        } catch (MalformedURLException e) {
        }

        APIJSONRequest request =
                new APIJSONRequest(new APIJSONRequest.ResponseDelegate() {
                    @Override
                    public void ProcessResponse(APIRequest request, JSONObject response) {
                        delegate.ProcessResponse(response);
                    }
                }, url, false, context);
        request.setContextParameter("symbol", symbol);
        request.doNotExpectResultAttribute();
        request.execute();
    }

    /**
     * Sends at once when a streamer session exists; otherwise builds the request now and queues it
     * for replay after a new session.
     */
    private void requestTopList(Map<String, String> parms, Context context) {

        if (haveValidStreamerSession() == false) {
            // Defer request until session is available
            APIRequest request = createTopListRequest(parms, context);
            requestStreamerSessionDeferRequest(request);
        } else {
            requestTopListInternal(parms, context);
        }
    }

    private void requestTopListInternal(final Map<String, String> parms, Context context) {
        APIRequest request = createTopListRequest(parms, context);
        request.execute();
    }

    /**
     * parms holds strings: "market" and "tid" are UI indexes turned into server codes here,
     * "limit" is passed through, and "session" is appended only when non-empty. Example: tid "2"
     * maps to kind 4 and session "pre" adds "&session=pre". A missing or non-numeric market or tid
     * throws NumberFormatException. The whole map is stored as context parameters so the response
     * handler can rebuild the cache key from the same indexes.
     */
    private APIRequest createTopListRequest(final Map<String, String> parms, Context context) {
        APIJSONRequest request = null;

        final String market = iHubAPIClient.getTopListMarketCode(Integer.parseInt(parms.get("market")));
        final String kind = Integer.toString(topListKindCode(Integer.parseInt(parms.get("tid"))));
        final String reqSession = parms.get("session");
        String session = Strings.isNullOrEmpty(reqSession) ? "" : "&session=" + reqSession;

        URL reqURL = null;
        try {
            reqURL = new URL(
                    String.format("https://%s/p.php?pid=ihm_toplist&market=%s&tid=%s&limit=%s%s",
                    RALLANORHost, market, kind, parms.get("limit"), session));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        request = new APIJSONRequest(new APIJSONRequest.ResponseDelegate() {
            @Override
            public void ProcessResponse(APIRequest request, JSONObject response) {
                processTopListResponse(request, response);
            }
        }, reqURL, false, context);
        request.setContextParameters(parms);
        request.doNotExpectResultAttribute();
        return request;
    }

    /**
     * On an error reply, an error that a new login can resolve triggers performAutoLoginOrLogOut,
     * and nothing is cached. A valid reply needs "tl" with a "rows" array; each row object becomes
     * a Level1Quote, which is cached as a TopList dated now, and a TOP_LIST_UPDATED_ACTION
     * broadcast tells listeners which market, list and session arrived.
     */
    protected void processTopListResponse(APIRequest request, JSONObject response) {
        if (response == null ||
                APIJSONResult.isValidResponse(response, false) == false) {
            Error errorObj = APIJSONResult.getResponseError(request, response);
            if (errorCanBeResolvedByLoggingIn(errorObj))
                performAutoLoginOrLogOut();
            return;
        }

        JSONObject tl = response.optJSONObject("tl");
        if (tl == null) return;

        JSONArray quotesInfo = tl.optJSONArray("rows");
        if (quotesInfo == null) return;

        Vector<Symbol> quotes = new Vector<>(quotesInfo.length());
        for (int i = 0; i < quotesInfo.length(); i++) {
            JSONObject quoteInfo = null;
            try {
                quoteInfo = quotesInfo.getJSONObject(i);
            } catch (JSONException e) {
                continue;
            }

            String feedSymbol = quoteInfo.optString("symFeed");

            if (feedSymbol == null)
                continue;

            String streamSymbol = quoteInfo.optString("symStream");
            Level1Quote quote = new Level1Quote(feedSymbol, streamSymbol);
            quote.setDisplaySymbol(quoteInfo.optString("symTick"));
            quote.setName(quoteInfo.optString("name"));

            // Every field set from a top-list row is tagged with this same source value,
            // Integer.MIN_VALUE.
            final int fSource = Integer.MIN_VALUE;

            // Fill the quote fields from the top list row
            quote.setQuoteFieldValue(3, quoteInfo.optString("priCha"), fSource);
            quote.setQuoteFieldValue(4, quoteInfo.optString("priChaPc"), fSource);
            quote.setQuoteFieldValue(5, quoteInfo.optString("priCur"), fSource);
            quote.setQuoteFieldValue(12, quoteInfo.optString("vol"), fSource);
            quote.setQuoteFieldValue(10, quoteInfo.optString("priLow"), fSource);
            quote.setQuoteFieldValue(9, quoteInfo.optString("priHigh"), fSource);
            quote.setQuoteFieldValue(14, quoteInfo.optString("lastTradeSize"), fSource);
            quote.setQuoteFieldValue(34, quoteInfo.optString("trds"), fSource);
            quote.setQuoteFieldValue(43, quoteInfo.optString("newsCountAll"), fSource);

            quotes.add(quote);
        }

        if (cachedTopLists == null)
            cachedTopLists = new HashMap<>();

        // The third part of the cache key is the session the server reports, so a lookup by
        // requestTopListForMarket or cachedTopList hits only when the name it uses ("regular" when
        // the request had none) matches this value.
        String symSession = tl.optString("symbolSession");
        boolean streaming = tl.optBoolean("streaming");
        TopList topList = new TopList(quotes, new Date(), streaming);
        String cacheKey = String.format(Locale.ENGLISH, "%s_%s_%s",
                request.getStringContextParameter("market"),
                request.getStringContextParameter("tid"),
                symSession);
        cachedTopLists.put(cacheKey, topList);

        String intentAction = SharedConfig.packageIntentAction(request.getContext().getApplicationContext(), "TOP_LIST_UPDATED_ACTION");
        Intent i = new Intent(intentAction);

        // market and tid are read back as the UI indexes stored by createTopListRequest, not as
        // server codes.
        i.putExtra("tid", request.getIntContextParameter("tid"));
        i.putExtra("market", request.getIntContextParameter("market"));
        i.putExtra("requestedSession", tl.optString("requestedSession"));
        i.putExtra("streaming", streaming);
        i.putExtra("symbolSession", symSession);

        request.getContext().getApplicationContext().sendBroadcast(i);
    }

    /**
     * Returns the cached list when forceUpdate is false and the list is under 30 seconds old.
     * Otherwise it sends a request and returns null, even if an older cached list exists; the
     * caller waits for TOP_LIST_UPDATED_ACTION and then reads cachedTopList. Example key: market
     * 2, tid 5, null session gives "2_5_regular".
     */
    public TopList requestTopListForMarket(int marketId, int tid, String session, int limit,
            Context context, boolean forceUpdate) {
        String cacheKey = String.format(Locale.ENGLISH, "%d_%d_%s", marketId, tid,
                session != null ? session : "regular");

        TopList cachedList = null;

        if (forceUpdate == false && cachedTopLists != null && cachedTopLists.containsKey(cacheKey)) {
            cachedList = cachedTopLists.get(cacheKey);

            // Quick return if the cached list is less than 30 seconds old
            Date wakeUpTime = new Date(new Date().getTime() - 30 * 1000);
            if (cachedList != null && cachedList.getGenDate().after(wakeUpTime))
                return cachedList;
        }

        Map<String, String> parms = new HashMap<>();
        parms.put("tid", Integer.toString(tid));
        parms.put("market", Integer.toString(marketId));
        parms.put("limit", Integer.toString(limit));
        // A null session is stored as null, and createTopListRequest then leaves the session
        // parameter out.
        parms.put("session", session);
        requestTopList(parms, context);

        return null;
    }

    /**
     * Builds a static chart URL, capping one dimension and shrinking the other by the same
     * percentage. Width 1280 and height 800: excess width is 256 / 12.8 = 20%, so height drops by
     * 20% to 640 and width becomes 1024. Width 600 and height 960: excess height is 20%, so width
     * becomes 480 and height 768. The width test comes first, and only one dimension is capped per
     * call.
     */
    public String getChartURL(String symbol, int range, int dpc, Boolean includeVolume, double width, double height, boolean asHeaderImage, float fontScaling) {

        int cvolume = includeVolume ? 1 : 0;
        // Keep the natural size if it fits, otherwise reduce dimensions
        if (width - maxStaticChartsWidth > 0) {
            // Modify height by percentage change in width...
            double excessWidthPercent = (width - maxStaticChartsWidth) / (width / 100);
            // and so reduce height by correctPercentage of one hundredth of height
            double heightFactor = height / 100 * excessWidthPercent;
            // Subtracting the percentage keeps the aspect ratio, since width shrinks by the same
            // 20% in the first example.
            height = height - heightFactor;
            width = maxStaticChartsWidth;
        } else if (height - maxStaticChartsHeight > 0) {
            // Modify width by percentage change in height...
            double excessHeightPercent = (height - maxStaticChartsHeight) / (height / 100);
            // and so reduce width by correctPercentage of one hundredth of width
            double widthFactor = width / 100 * excessHeightPercent;
            width = width - widthFactor;
            height = maxStaticChartsHeight;
        }

        // Volume occupies just over a third of the chart area at the bottom
        if (cvolume > 0) height -= height * 0.382;

        final String urlPattern =
                "https://%s/p.php?pid=staticchart&s=%s&p=%d&t=39&showctype=1&vol=%d&height=%d&width=%d%s%s%s";
        // dm is added only for dpc above 1 and font_size only for scaling above 1.0, as ceil(8 *
        // scale): 1.5 gives 12 and 1.3 gives 11 (10.4 rounded up).
        return String
                .format(urlPattern, RALLANORHost, URLEncoder.encode(symbol), range, cvolume,
                        Math.round(height), Math.round(width),
                        (dpc > 1) ? String.format("&dm=%d", dpc) : "",
                        asHeaderImage ? "&afterhours=1" : "",
                        (fontScaling > 1.0f) ? String.format("&font_size=%d", (int) Math.ceil(8 * fontScaling)) : "");
    }

    /**
     * A positive priorToTimestamp adds a priorTo parameter to page back through older items; 0 or
     * less asks for the newest. Before the delegate sees the response,
     * checkResponseReloginIfNecessary may start a re-login; an empty symbol returns without
     * calling the delegate.
     */
    public void requestNewsForSymbol(String symbol, long priorToTimestamp, int newsCount, final APIJSONRequest.SimpleResponseDelegate delegate, Context context) {
        if (symbol == null || symbol.length() == 0)
            return;
        URL url = null;
        try {
            if (priorToTimestamp > 0) {
                url = new URL(String.format(
                        "https://%s/p.php?pid=ihm_newsMain&priorTo=%d&pageSize=%d&sym=%s", RALLANORHost,
                        priorToTimestamp, newsCount, URLEncoder.encode(symbol)));
            } else {
                url = new URL(String.format(
                        "https://%s/p.php?pid=ihm_newsMain&pageSize=%d&sym=%s", RALLANORHost,
                        newsCount, URLEncoder.encode(symbol)));
            }
        } catch (MalformedURLException e) {
        }

        APIJSONRequest request =
                new APIJSONRequest(new APIJSONRequest.ResponseDelegate() {
                    @Override
                    public void ProcessResponse(APIRequest request, JSONObject response) {
                        checkResponseReloginIfNecessary(request, response);
                        delegate.ProcessResponse(response);
                    }
                }, url, false, context);
        request.setContextParameter("symbol", symbol);
        request.execute();
    }

    /**
     * The source string goes into the mode parameter; as with symbol news, a relogin check runs
     * before the delegate gets the raw response.
     */
    public void requestTopNews(String source, int itemCount, final APIJSONRequest.SimpleResponseDelegate delegate, Context context) {
        URL url = null;
        try {
            url = new URL(String.format("https://%s/p.php?pid=ihm_newsMain&mode=%s&limit=%d",
                    RALLANORHost, URLEncoder.encode(source), itemCount));
        } catch (MalformedURLException e) {
        }

        APIJSONRequest request =
                new APIJSONRequest(new APIJSONRequest.ResponseDelegate() {
                    @Override
                    public void ProcessResponse(APIRequest request, JSONObject response) {
                        checkResponseReloginIfNecessary(request, response);
                        delegate.ProcessResponse(response);
                    }
                }, url, false, context);
        request.setContextParameter("source", source);
        request.execute();
    }

    /**
     * Indexes the static marketIds array, so it throws when markets are not loaded yet or the
     * index is out of range.
     */
    public static String getTopListMarketCode(int market) {
        return marketIds[market];
    }

    public static String getTopListMarketName(int market) {
        return markets[market];
    }

    /**
     * Maps the UI's list positions 0 to 8 onto the server's top-list codes; for example position 4
     * gives 8 and position 5 gives 0. Any other position gives -1, which is still sent as tid=-1.
     */
    private static int topListKindCode(int kindIndex) {
        switch (kindIndex) {
            case 0: return 1;
            case 1: return 3;
            case 2: return 4;
            case 3: return 5;
            case 4: return 8;
            case 5: return 0;
            case 6: return 2;
            case 7: return 6;
            case 8: return 7;
            default: return -1;
        }
    }

    /**
     * Returns the quotes of a cached list regardless of its age, or null when nothing is cached
     * under that key; a null session is looked up as "regular".
     */
    public Vector<Symbol> cachedTopList(int market, int kind, String session) {
        if (session == null) session = "regular";
        String cacheKey = String.format(Locale.ENGLISH, "%d_%d_%s", market, kind, session);

        TopList cachedList = null;
        if (cachedTopLists != null && cachedTopLists.containsKey(cacheKey)) {
            cachedList = this.cachedTopLists.get(cacheKey);
            return cachedList.getQuotes();
        }
        return null;
    }

    public static void init(Context context) {
    }

    /**
     * Returns the static array itself, not a copy, and null before loadTopLists has run.
     */
    public static String[] getMarketNames() {
        return markets;
    }

    /**
     * The file name joins a prefix chosen by the global auto-suggest setting with the URL-encoded
     * query, so symbol lookups made under the two settings never share a cache file; "A B" encodes
     * as "A+B".
     */
    private String formatSymbolLookupCacheFilenameForQuery(Context context, String query) {
        String cachePrefix = SharedConfig.isUsingGlobalAutoSuggest(context) ? "SymLookupUS_" : "SymLookupGLOBAL_";
        return String.format("%s%s", cachePrefix, URLEncoder.encode(query));
    }

    /**
     * Board search files share one prefix regardless of the auto-suggest setting.
     */
    private String formatBoardLookupCacheFilenameForQuery(Context context, String query) {
        String cachePrefix = "BrdLookup_";
        return String.format("%s%s", cachePrefix, URLEncoder.encode(query));
    }

    /**
     * Decodes cached bytes as UTF-8 JSON, unwraps a top-level "d" object when present, and returns
     * its "results" array. Empty data, bad JSON or a missing array give null.
     */
    private JSONArray getSymbolLookupResultsFromData(byte[] cachedData) {
        if (cachedData == null || cachedData.length == 0)
            return null;

        String cachedJSON;
        try {
            cachedJSON = new String(cachedData, "UTF8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }

        JSONTokener tokens = new JSONTokener(cachedJSON);

        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(tokens);

            if (jsonObj.has("d"))
                jsonObj = jsonObj.getJSONObject("d");
        } catch (JSONException e) {
            jsonObj = null;
        }

        if (jsonObj == null)
            return null;

        JSONArray results = jsonObj.optJSONArray("results");
        return results;
    }

    /**
     * Answers from the in-memory cache when it can. Otherwise queries of one or two characters may
     * be answered from a disk file younger than 24 hours (86400000 ms; the absolute difference
     * also accepts files dated up to a day ahead). Any other case sends a request and returns
     * null, and the caller waits for SYMBOL_LOOKUP_RESULTS_RECEIVED and then reads
     * getCachedSymbolLookupResults. A null query returns null at once.
     */
    public JSONArray lookupSymbol(Context context, String query) {
        if (query == null)
            return null;

        JSONArray results = getCachedSymbolLookupResults(query);
        if (results != null)
            return results;

        String encodedQuery = URLEncoder.encode(query);
        if (encodedQuery == null)
            return null;

        if (query.length() <= 2) {
            String cachedLookupDataFilename = formatSymbolLookupCacheFilenameForQuery(context, query);
            if (cachedLookupDataFilename != null) {
                Date dateOfLastUpdate = LocalResourceCache.getInstance().getFileModificationDate(cachedLookupDataFilename);
                if (dateOfLastUpdate != null && Math.abs(dateOfLastUpdate.getTime() - new Date().getTime()) < 86400000) {
                    byte[] dataInCache = LocalResourceCache.getInstance().loadDataResource(cachedLookupDataFilename);
                    results = getSymbolLookupResultsFromData (dataInCache);
                    return results;
                }
            }
        }

        boolean useGlobalSuggest = SharedConfig.isUsingGlobalAutoSuggest(context);
        // The auto-suggest setting picks which of two hosts serves the search.
        String urlString = String.format(useGlobalSuggest ? "https://uk.markets.example/p.php?pid=ss&s=%s" : "https://www.markets.example/p.php?pid=ss&s=%s", encodedQuery);
        URL reqURL = null;
        try {
            reqURL = new URL(urlString);
        } catch (MalformedURLException e) {
            return null;
        }

        APIJSONRequest lookupRequest =
                new APIJSONRequest(new APIJSONRequest.ResponseDelegate() {
                    @Override
                    public void ProcessResponse(APIRequest request, JSONObject response) {
                        processSymbolLookupResponse(request, response);
                    }
                }, reqURL, false, context);
        lookupRequest.doNotExpectResultAttribute();
        // For lookup, the query is important
        lookupRequest.setContextParameter("query", query);
        // The raw bytes of every answered query go to disk, though only queries of up to two
        // characters are ever read back from there.
        lookupRequest.setCacheDelegate (
                new APIJSONRequest.CacheDelegate(){
                    @Override
                    public void ProcessResponse(APIRequest request, byte[] rawData) {
                        cacheSymbolLookupResults(context, request, rawData);
                    }
                });
        lookupRequest.execute();
        return null;
    }

    /**
     * Any board search in flight is cancelled first, even when the new query turns out empty, so
     * results of a superseded query do not reach listeners. For page 1 or lower, memory and then,
     * for queries up to six characters, a disk file younger than a day can answer. Otherwise a
     * paged search request is sent and null returned; results arrive via
     * BOARD_LOOKUP_RESULTS_RECEIVED.
     */
    public JSONArray lookupBoard (Context context, final String query, int maxRecords, final int page) {

        if (lookupBoardRequest != null) {
            lookupBoardRequest.cancel(true);
            lookupBoardRequest = null;
        }

        if (query == null || query.isEmpty())
            return null;

        if (page <= 1) {
            JSONArray results = getCachedBoardLookupResults(query);
            if (results != null) return results;
        }

        String encodedQuery = URLEncoder.encode(query);
        if (encodedQuery == null)
            return null;

        // Cached board searches only exist for the first page
        if (page <= 1 && query.length() <= 6) {
            String cachedLookupDataFilename = formatBoardLookupCacheFilenameForQuery(context, query);
            if (cachedLookupDataFilename != null) {
                Date dateOfLastUpdate = LocalResourceCache.getInstance().getFileModificationDate(cachedLookupDataFilename);
                if (dateOfLastUpdate != null && Math.abs(dateOfLastUpdate.getTime() - new Date().getTime()) < 86400000) {
                    byte[] dataInCache = LocalResourceCache.getInstance().loadDataResource(cachedLookupDataFilename);
                    JSONArray results = getSymbolLookupResultsFromData (dataInCache);
                    if (results != null)
                        return results;
                }
            }
        }

        URL reqURL = null;
        try {
            reqURL = new URL("https://boards.markets.example/ws/mob.asmx/SearchBoard");
        } catch (MalformedURLException e) {
            return null;
        }

        lookupBoardRequest =
                new APIJSONRequest(new APIJSONRequest.ResponseDelegate() {
                                       @Override
                                       public void ProcessResponse(APIRequest request, JSONObject response) {
                                           processBoardLookupResponse(request, response);
                                       }
                                   }, reqURL, true, context
                );

        lookupBoardRequest.doNotExpectResultAttribute();

        lookupBoardRequest.setContextParameter("query", query);
        // pageNumber is read back by processBoardLookupResponse, which caches in memory only for
        // page 1 or lower.
        lookupBoardRequest.setContextParameter("pageNumber", page);
        lookupBoardRequest.setCacheDelegate(
                new APIJSONRequest.CacheDelegate() {
                    @Override
                    public void ProcessResponse(APIRequest request, byte[] rawData) {
                        // Only page 1 is written to disk, because the disk cache is read only for
                        // the first page.
                        if (page == 1)
                            cacheBoardLookupResults(context, request, rawData);
                    }
                });

        APIRequest.Parameter[] parms = {
                new APIRequest.Parameter("searchstr", query),
                new APIRequest.Parameter("pagenum", page),
                new APIRequest.Parameter("pagesize", maxRecords)
        };

        lookupBoardRequest.executeWithParams(parms);
        return null;
    }

    /**
     * Upper-cases with the default locale, for example "abc" becomes "ABC"; a null query throws
     * NullPointerException.
     */
    public static String normalizeLookupQuery(String query) {
        String value = query.toUpperCase();
        if (value == null)
            value = query;
        return value;
    }

    /**
     * Reuses the query from the request context, so the file name matches the one lookupSymbol
     * later checks for the same query and setting.
     */
    protected void cacheSymbolLookupResults(Context context, APIRequest request, byte[] rawData) {
        String query = request.getStringContextParameter("query");
        LocalResourceCache.getInstance().cacheToFile(rawData, formatSymbolLookupCacheFilenameForQuery(context, query));
    }

    private void cacheBoardLookupResults(Context context, APIRequest request, byte[] rawData) {
        String query = request.getStringContextParameter("query");
        LocalResourceCache.getInstance().cacheToFile(rawData, formatBoardLookupCacheFilenameForQuery(context, query));
    }

    /**
     * Valid responses that carry a "results" array are stored under the raw query and announced
     * with SYMBOL_LOOKUP_RESULTS_RECEIVED, whose "query" extra lets a receiver ignore answers to
     * older keystrokes. Anything else produces no broadcast.
     */
    protected void processSymbolLookupResponse(APIRequest request, JSONObject response) {
        if (APIJSONResult.isValidResponse(response, false) == false)
            return;

        JSONArray results = response.optJSONArray("results");
        String query = request.getStringContextParameter("query");

        if (results != null) {
            Map<String, JSONArray> cachedResults =
                    lookupResults.get("symbol");
            if (cachedResults == null)
                cachedResults = new HashMap<>();

            cachedResults.put(query, results);

            lookupResults.put("symbol", cachedResults);

            String intentAction = SharedConfig.packageIntentAction(request.getContext(), "SYMBOL_LOOKUP_RESULTS_RECEIVED");
            Intent i = new Intent(intentAction);

            i.putExtra("query", query);

            request.getContext().getApplicationContext().sendBroadcast(i);
        }
    }

    /**
     * Always broadcasts BOARD_LOOKUP_RESULTS_RECEIVED and clears lookupBoardRequest; the "query"
     * extra is present only for a valid response, which is how receivers can tell failure apart.
     * Only the first page's "InfoList" is kept in memory.
     */
    private void processBoardLookupResponse(APIRequest request, JSONObject response) {
        String intentAction = SharedConfig.packageIntentAction(request.getContext(), "BOARD_LOOKUP_RESULTS_RECEIVED");
        Intent i = new Intent(intentAction);
        if (APIJSONResult.isValidResponse(response, false)) {
            JSONArray results = response.optJSONArray("InfoList");
            String query = request.getStringContextParameter("query");
            if (request.getIntContextParameter("pageNumber") <= 1 && results != null) {
                Map<String, JSONArray> cachedResults = lookupResults.get("board");
                if (cachedResults == null)
                    cachedResults = new HashMap<>();

                cachedResults.put(query, results);
                lookupResults.put("board", cachedResults);
            }
            i.putExtra("query", query);
        }
        lookupBoardRequest = null;
        request.getContext().getApplicationContext().sendBroadcast(i);
    }

    /**
     * The four lookups return null for unknown queries; results are stored by the exact,
     * unnormalized query.
     */
    public JSONArray getCachedSymbolLookupResults(String query) {
        Map<String, JSONArray> cached = lookupResults.get("symbol");
        return cached != null && cached.containsKey(query) ? cached.get(query) : null;
    }

    public JSONArray getCachedBoardLookupResults(String query) {
        Map<String, JSONArray> cached = lookupResults.get("board");
        return cached != null && cached.containsKey(query) ? cached.get(query) : null;
    }

    public JSONArray getCachedUserLookupResults(String query) {
        Map<String, JSONArray> cached = lookupResults.get("user");
        return cached != null && cached.containsKey(query) ? cached.get(query) : null;
    }

    public JSONArray getCachedPostLookupResults(String query) {
        Map<String, JSONArray> cached = lookupResults.get("post");
        return cached != null && cached.containsKey(query) ? cached.get(query) : null;
    }

    /**
     * Fetches unread counts with the account credentials; without a valid account nothing is sent.
     */
    public void requestMessagesCount(Context context) {
        if (!accountValid()) return;
        URL url = APIRequest.mobileWebServiceMethodUrl("MessageCheck");

        APIJSONRequest requestMessageCheck =
                new APIJSONRequest(new APIJSONRequest.ResponseDelegate() {
                    @Override
                    public void ProcessResponse(APIRequest request, JSONObject response) {
                        processMessagesCount(response, APIJSONResult.getResponseError(request, response));
                    }
                }, url, true, context);
        APIRequest.Parameter[] params = {
                new APIRequest.Parameter("hubOrigID", iHubAccountInfo.getUserId()),
                new APIRequest.Parameter("checksum", iHubAccountInfo.getAccountCheckSum())
        };
        requestMessageCheck.executeWithParams(params);
    }

    /**
     * Counts are read from a nested "messages" object when present, or else from the top level of
     * the response; errors and invalid responses leave the counts unchanged and send no
     * notification.
     */
    protected void processMessagesCount(JSONObject response, Error responseError) {
        if (responseError != null || !APIJSONResult.isValidResponse(response))
            return;
        JSONObject messages = response.optJSONObject("messages");
        if (messages != null) iHubAccountInfo.setMessagesCounts(messages);
        else iHubAccountInfo.setMessagesCounts(response);

        notifyMailboxCountsChanged();
    }

    /**
     * Casts the application object to LoggedInContainerActivity, so it requires that
     * implementation behind Locator; a null application is skipped.
     */
    private void notifyMailboxCountsChanged() {
        IApplication application = Locator.getApplication();
        if (application != null)
            ((LoggedInContainerActivity) application).onMailboxUnreadCountsChanged();
    }

    /**
     * section "all" with newSince 0 asks for the whole mailbox; the reply replaces the local one
     * in processMailboxResponse.
     */
    public void requestMailBox(Context context) {
        URL url = APIRequest.mobileWebServiceMethodUrl("MailBox");

        APIJSONRequest requestMailBox =
                new APIJSONRequest(new APIJSONRequest.ResponseDelegate() {
                    @Override
                    public void ProcessResponse(APIRequest request, JSONObject response) {
                        processMailboxResponse(request, response, APIJSONResult.getResponseError(request, response));
                    }
                }, url, true, context);
        APIRequest.Parameter[] params = {
                new APIRequest.Parameter("section", "all"),
                new APIRequest.Parameter("newSince", "0"),
                new APIRequest.Parameter("hubOrigID", iHubAccountInfo.getUserId()),
                new APIRequest.Parameter("checksum", iHubAccountInfo.getAccountCheckSum())
        };
        requestMailBox.executeWithParams(params);
    }

    /**
     * Keeps one iHubUser per user id within a response: the first JSON object seen for an id
     * builds the user, and later objects reuse that instance even when their fields differ. An id
     * of -1 returns null.
     */
    private iHubUser getCachedOrAddUser(Map<Long, iHubUser> users, JSONObject jsonObject,
            long cacheIdentifier) {
        iHubUser result = null;
        if (cacheIdentifier == -1) return result; // Can't cache
        result = users.get(cacheIdentifier);
        if (result == null) {
            result = new iHubUser(jsonObject);
            users.put(cacheIdentifier, result);
        }
        return result;
    }

    /**
     * Same sharing for boards, keyed by board id; -1 returns null.
     */
    private MessageBoardRef getCachedOrAddBoard(Map<Integer, MessageBoardRef> boards,
            final JSONObject object,
            int cacheIdentifier) {
        MessageBoardRef result = null;
        if (cacheIdentifier == -1) return result; // Can't cache
        result = boards.get(cacheIdentifier);
        if (result == null) {
            result = new MessageBoardRef(object);
            boards.put(cacheIdentifier, result);
        }
        return result;
    }

    /**
     * On failure it broadcasts MAILBOX_UPDATE_RECEIVED with the error message as a String extra,
     * falling back to "Server error" when no Error can be derived. On success it builds a new
     * Mailbox from four optional arrays, replaces the account's mailbox, and broadcasts
     * MAILBOX_UPDATE_RECEIVED with no extras.
     */
    protected void processMailboxResponse(APIRequest request, JSONObject response, Error error) {
        if (error != null || !APIJSONResult.isValidResponse(response)) {
            if (error == null) error = APIJSONResult.getResponseError(response);
            if (error == null) error = new Error("Server error");
            String intentAction = SharedConfig.packageIntentAction(request.getContext().getApplicationContext(), "MAILBOX_UPDATE_RECEIVED");
            Intent i = new Intent(intentAction);

            i.putExtra("error", error.getMessage());
            request.getContext().getApplicationContext().sendBroadcast(i);
            return;
        }

        Mailbox freshMailbox = new Mailbox();
        // seenUsers spans all four sections, so an author who appears in alerts and in messages is
        // one shared iHubUser object.
        Map<Long, iHubUser> seenUsers = new HashMap<>();
        JSONArray alerts = response.optJSONArray("alerts");
        if (alerts != null && alerts.length() > 0) { // Some users may have no alerts
            for (int i = 0; i < alerts.length(); i++) {
                JSONObject alert = alerts.optJSONObject(i);
                if (alert != null) {
                    // Entries without a userId get a null author rather than a shared user object.
                    long cachedUserId = alert.optLong("userId", -1);
                    iHubUser user =
                            cachedUserId != -1 ? getCachedOrAddUser(seenUsers, alert, cachedUserId) : null;
                    Alert mailAlert = new Alert(alert, user);
                    freshMailbox.getAlerts().add(mailAlert);
                }
            }
        }
        JSONArray privateMessages = response.optJSONArray("privateMessages");
        if (privateMessages != null && privateMessages.length() > 0) { // User may have no new PMs
            for (int i = 0; i < privateMessages.length(); i++) {
                JSONObject privateMessage = privateMessages.optJSONObject(i);
                if (privateMessage != null) {
                    long cachedUserId = privateMessage.optLong("userId", -1);
                    iHubUser user = cachedUserId != -1 ?
                            getCachedOrAddUser(seenUsers, privateMessage, cachedUserId) :
                            null;
                    Message mailPM = new Message(privateMessage, user, true);
                    freshMailbox.getPrivateMessages().add(mailPM);
                }
            }
        }
        // Board refs are shared only between the kept and public sections, the two built through
        // allocBoardPostsForKnownBoards with this map.
        Map<Integer, MessageBoardRef> seenBoards = new HashMap<>();
        JSONArray keptMessages = response.optJSONArray("keptMessages");
        if (keptMessages != null && keptMessages.length() > 0) { // User may have no kept msgs
            List<MessageBoardPost> parsedMessages =
                    allocBoardPostsForKnownBoards(seenBoards, seenUsers, keptMessages);
            if (parsedMessages != null)
                freshMailbox.getKeptMessages().addAll(parsedMessages);
        }
        JSONArray publicMessages = response.optJSONArray("publicMessages");
        if (publicMessages != null && publicMessages.length() > 0) { // User may have no public replies
            List<MessageBoardPost> parsedMessages =
                    allocBoardPostsForKnownBoards(seenBoards, seenUsers, publicMessages);
            if (parsedMessages != null)
                freshMailbox.getPublicReplies().addAll(parsedMessages);
        }

        // The whole mailbox is swapped in one call, so sections missing from this reply become
        // empty rather than keeping older items.
        iHubAccountInfo.updateMailbox(freshMailbox);

        String intentAction = SharedConfig.packageIntentAction(request.getContext().getApplicationContext(), "MAILBOX_UPDATE_RECEIVED");
        Intent i = new Intent(intentAction);
        request.getContext().getApplicationContext().sendBroadcast(i);
    }

    /**
     * Without a board map every post gets a null board reference.
     */
    private List<MessageBoardPost> allocBoardPosts(Map<Long, iHubUser> seenUsers,
            JSONArray messages) {
        return allocBoardPostsForKnownBoards(null, seenUsers, messages);
    }

    /**
     * Turns each object in messages into a LinkedMessageBoardPost, skipping non-objects, and
     * reuses users and boards already seen in this response. The board id is read from "boardId"
     * and then "boardID", since either spelling may appear; with a null boardRefs no board is
     * attached.
     */
    private List<MessageBoardPost> allocBoardPostsForKnownBoards(
            Map<Integer, MessageBoardRef> boardRefs, Map<Long, iHubUser> seenUsers,
            JSONArray messages) {
        List<MessageBoardPost> posts = new ArrayList<>(messages.length());
        for (int i = 0; i < messages.length(); i++) {
            JSONObject msg = messages.optJSONObject(i);
            if (msg != null) {
                long cachedUserId = msg.optLong("userId", -1);
                iHubUser user =
                        cachedUserId != -1 ? getCachedOrAddUser(seenUsers, msg, cachedUserId) : null;
                MessageBoardRef thisBoard = null;
                if (boardRefs != null) {
                    int boardId = msg.optInt("boardId", -1);
                    if (boardId == -1) boardId = msg.optInt("boardID", -1);
                    if (boardId != -1) thisBoard = getCachedOrAddBoard(boardRefs, msg, boardId);
                }
                LinkedMessageBoardPost post = new LinkedMessageBoardPost(msg, user, thisBoard);
                posts.add(post);
            }
        }
        return posts;
    }

    /**
     * Every post gets the same user, since these are one profile's posts; boards are shared by id
     * as in allocBoardPostsForKnownBoards.
     */
    private List<MessageBoardPost> allocUserPostsForKnownBoards(
            Map<Integer, MessageBoardRef> boardRefs, iHubUser user, final JSONArray messages) {
        List<MessageBoardPost> posts = new ArrayList<>(messages.length());
        for (int i = 0; i < messages.length(); i++) {
            JSONObject msg = messages.optJSONObject(i);
            if (msg != null) {
                MessageBoardRef thisBoard = null;
                if (boardRefs != null) {
                    int boardId = msg.optInt("boardId", -1);
                    if (boardId == -1) boardId = msg.optInt("boardID", -1);
                    if (boardId != -1) thisBoard = getCachedOrAddBoard(boardRefs, msg, boardId);
                }
                LinkedMessageBoardPost post = new LinkedMessageBoardPost(msg, user, thisBoard);
                posts.add(post);
            }
        }
        return posts;
    }

    /**
     * Puts the account id and checksum cookies into the given WebView CookieManager so pages
     * loaded there see the same session as the API calls; the Domain attribute lets them cover the
     * service's subdomains.
     */
    public void setMobileSiteCookiesInManager(CookieManager cookieManager) {
        cookieManager.setCookie("https://bords.markets.example",
                "iHubUserID=" + iHubAccountInfo.getUserId() + " ; Domain=.markets.example");
        cookieManager.setCookie("https://bords.markets.example",
                "hubOrigID=" + iHubAccountInfo.getUserId() + " ; Domain=.markets.example");
        cookieManager.setCookie("https://bords.markets.example",
                "IHCheckSum=" + iHubAccountInfo.getAccountCheckSum() + " ; Domain=.markets.example");
    }

    /**
     * The parsed list is stored in the account favorites even when it is null, which clears any
     * favorite boards kept locally when the response is missing or empty. A null delegate is
     * allowed; the favorites counts listener is notified after every reply.
     */
    public void requestFavoriteBoards(final FavoriteBoardsResponseDelegate delegate, Context context) {
        URL url = APIRequest.mobileWebServiceMethodUrl("FavoriteBoards");
        APIRequest.Parameter[] params = {
                new APIRequest.Parameter("hubOrigID", iHubAccountInfo.getUserId()),
                new APIRequest.Parameter("checksum", iHubAccountInfo.getAccountCheckSum())
        };

        APIJSONRequest requestFavoriteBoards =
                new APIJSONRequest(new APIJSONRequest.ResponseDelegate() {
                    @Override
                    public void ProcessResponse(APIRequest request, JSONObject response) {
                        List<FavoriteMessageBoard> boards = null;
                        if (response != null)
                            boards = allocProcessFavoriteBoards(response);
                        iHubAccountInfo.getFavorites().setFavoriteBoards(boards);
                        if (delegate != null)
                            delegate.favoriteBoardsReceived(boards,
                                    APIJSONResult.getResponseError(request, response));
                        notifyFavoriteCountsChanged();
                    }
                }, url, true, context);
        requestFavoriteBoards.executeWithParams(params);
    }

    /**
     * Same flow as favorite boards: the list replaces the stored favorite users, even with null,
     * then the optional delegate and the counts listener are called.
     */
    public void requestFavoritePeople(final FavoritePeopleResponseDelegate delegate, Context context) {
        URL url = APIRequest.mobileWebServiceMethodUrl("FavoritePeople");
        APIRequest.Parameter[] params = {
                new APIRequest.Parameter("hubOrigID", iHubAccountInfo.getUserId()),
                new APIRequest.Parameter("checksum", iHubAccountInfo.getAccountCheckSum())
        };

        APIJSONRequest favoritePeopleRequest =
                new APIJSONRequest(new APIJSONRequest.ResponseDelegate() {
                    @Override
                    public void ProcessResponse(APIRequest request, JSONObject response) {
                        List<FavoriteUser> favoritePeople = null;
                        if (response != null)
                            favoritePeople = allocProcessFavoritePeople(response);
                        iHubAccountInfo.getFavorites().setFavoriteUsers(favoritePeople);
                        if (delegate != null)
                            delegate.favoritePeopleReceived(favoritePeople,
                                    APIJSONResult.getResponseError(request, response));
                        notifyFavoriteCountsChanged();
                    }
                }, url, true, context);
        favoritePeopleRequest.executeWithParams(params);
    }

    /**
     * Throws NumberFormatException when the stored user id is not numeric, for example before any
     * login.
     */
    public void requestUsersMyStocks(MyStocksResponseDelegate delegate, Context context) {
        requestUsersMyStocks(Integer.parseInt(iHubAccountInfo.getUserId()), delegate, context);
    }

    /**
     * Only the logged-in user's own list is stored in favorites; asking for another user's stocks
     * leaves the local favorites untouched and only reaches the delegate.
     */
    public void requestUsersMyStocks(final int userId, final MyStocksResponseDelegate delegate,
            Context context) {
        URL url = APIRequest.mobileWebServiceMethodUrl("MyStocks");
        APIRequest.Parameter[] params = {
                new APIRequest.Parameter("hubOrigID", userId),
                new APIRequest.Parameter("sort", "ticker")
        };

        APIJSONRequest requestUsersMyStocks =
                new APIJSONRequest(new APIJSONRequest.ResponseDelegate() {
                    @Override
                    public void ProcessResponse(APIRequest request, JSONObject response) {
                        List<FavoriteStock> myStocks = null;
                        if (response != null)
                            myStocks = allocProcessMyStocks(response);
                        if (userId == Integer.parseInt(iHubAccountInfo.getUserId()))
                            iHubAccountInfo.getFavorites().setFavoriteStocks(myStocks);
                        if (delegate != null)
                            delegate.myStocksReceived(myStocks,
                                    APIJSONResult.getResponseError(request, response));
                    }
                }, url, true, context);
        requestUsersMyStocks.executeWithParams(params);
    }

    /**
     * Returns null for a missing or empty "rows" array, otherwise the rows with a non-empty
     * ticker.
     */
    private List<FavoriteStock> allocProcessMyStocks(final JSONObject response) {
        List<FavoriteStock> stocks = null;
        JSONArray stocksArr = response.optJSONArray("rows");
        if (stocksArr != null && stocksArr.length() > 0) {
            stocks = new ArrayList<>(stocksArr.length());
            for (int i = 0; i < stocksArr.length(); i++) {
                JSONObject stockObj;
                try {
                    stockObj = stocksArr.getJSONObject(i);
                    if (stockObj == null) continue;
                } catch (JSONException je) {
                    continue;
                }
                String ticker = stockObj.optString("ticker");
                // Skip entries without a ticker
                if (ticker == null || ticker.equals("")) continue;
                stocks.add(new FavoriteStock(stockObj));
            }
        }
        return stocks;
    }

    /**
     * Returns null when "people" is missing or empty; entries that are not objects are skipped.
     */
    private List<FavoriteUser> allocProcessFavoritePeople(final JSONObject response) {
        List<FavoriteUser> favoritePeople = null;
        JSONArray peopleArray = response.optJSONArray("people");
        if (peopleArray != null && peopleArray.length() > 0) {
            favoritePeople = new ArrayList<>(peopleArray.length());
            for (int i = 0; i < peopleArray.length(); i++) {
                JSONObject personObj;
                try {
                    personObj = peopleArray.getJSONObject(i);
                } catch (JSONException je) {
                    continue;
                }
                favoritePeople.add(new FavoriteUser(personObj));
            }
        }
        return favoritePeople;
    }

    /**
     * Entries that are not objects, or that FavoriteMessageBoard rejects with a JSONException, are
     * skipped; an empty or missing array gives null.
     */
    private List<FavoriteMessageBoard> allocProcessFavoriteBoards(final JSONObject response) {
        List<FavoriteMessageBoard> boards = null;
        JSONArray existingBoardsArr = response.optJSONArray("boards");
        if (existingBoardsArr != null && existingBoardsArr.length() > 0) {
            boards = new ArrayList<>(existingBoardsArr.length());
            for (int i = 0; i < existingBoardsArr.length(); i++) {
                FavoriteMessageBoard favoriteBoard;
                try {
                    JSONObject boardObj = existingBoardsArr.getJSONObject(i);
                    favoriteBoard = new FavoriteMessageBoard(boardObj);
                } catch (JSONException je) {
                    continue;
                }
                boards.add(favoriteBoard);
            }
        }
        return boards;
    }

    /**
     * Gives the server's type name for the three favorite kinds and null for any other, which
     * makes performFavoriteManagementOperation return without sending.
     */
    private String favoriteKindAPIName(FavoritesKind kind) {
        String kindName = null;
        switch (kind) {
            case FAVORITE_PEOPLE:
                kindName = "people";
                break;
            case FAVORITE_STOCKS:
                kindName = "stocks";
                break;
            case FAVORITE_BOARDS:
                kindName = "boards";
                break;
            default:
                break;
        }
        return kindName;
    }

    /**
     * Sends ManageFavorites for one item, or for all items when the id's text is "-1" (for example
     * Integer -1 or the string "-1"). When the reply arrives, favorites are reloaded from the
     * server and the optional delegate gets the original id and the reply's error. opParm is sent
     * as "comment".
     */
    private void performFavoriteManagementOperation(final FavoritesKind kind,
            final String op, final Object id,
            final String opParm,
            final FavoritesManagementResponseDelegate delegate,
            Context context) {
        String kindName = favoriteKindAPIName(kind);
        if (kindName == null) return;
        Object objectId = (id.toString().equals("-1")) ? "all" : id;
        URL url = APIRequest.mobileWebServiceMethodUrl("ManageFavorites");
        APIRequest.Parameter[] params = {
                new APIRequest.Parameter("type", kindName),
                new APIRequest.Parameter("op", op),
                new APIRequest.Parameter("id", objectId),
                new APIRequest.Parameter("comment", opParm), // opParm usage is API specific
                new APIRequest.Parameter("hubOrigID", iHubAccountInfo.getUserId()),
                new APIRequest.Parameter("checksum", iHubAccountInfo.getAccountCheckSum())
        };

        APIJSONRequest manageFavorites =
                new APIJSONRequest(new APIJSONRequest.ResponseDelegate() {
                    @Override
                    public void ProcessResponse(APIRequest request, JSONObject response) {
                        if (op != null) {
                            // The reload makes server state win over any optimistic local change
                            // made by the callers.
                            requestFavorites(kind, context); // reload everything regardless of kind/id
                            if (delegate != null) {
                                Error error = APIJSONResult.getResponseError(request, response);
                                delegate.manageFavoritesResult(kind, op, id, error);
                            }
                        }
                    }
                }, url, true, context);
        manageFavorites.executeWithParams(params);
    }

    /**
     * Without break statements the cases fall through: FAVORITE_PEOPLE reloads people, boards and
     * stocks; FAVORITE_BOARDS reloads boards and stocks; FAVORITE_STOCKS reloads only stocks.
     * Delegates are null here, so results land only in the account favorites.
     */
    protected void requestFavorites(final FavoritesKind kind, Context context) {
        switch (kind) {
            case FAVORITE_PEOPLE:
                requestFavoritePeople(null, context); // all people win!
            case FAVORITE_BOARDS:
                requestFavoriteBoards(null, context); // all boards win!
            case FAVORITE_STOCKS:
                int userId = Integer.parseInt(iHubAccountInfo.getUserId());
                requestUsersMyStocks(userId, null, context); // all stocks win !!
                break;
            default:
                break;
        }
    }

    public void addFavorite(FavoritesKind kind, Object o, final Context context) {
        addFavorite(kind, o, null, null, context);
    }

    public void addFavorite(FavoritesKind kind, Object o,
            FavoritesManagementResponseDelegate delegate,
            final Context context) {
        addFavorite(kind, o, null, delegate, context);
    }

    public void addFavorite(FavoritesKind kind, Object o, final String opParm,
            final Context context) {
        addFavorite(kind, o, opParm, null, context);
    }

    /**
     * MessageBoard and iHubUser objects are added to local favorites at once and replaced by their
     * numeric id for the request; any other object, such as a ticker string, is sent as given with
     * no local change until the reload after the reply.
     */
    public void addFavorite(FavoritesKind kind, Object o, final String opParm,
            final FavoritesManagementResponseDelegate delegate,
            final Context context) {
        String op = "add";
        Object objectId = o;
        if (o instanceof MessageBoard) {
            objectId = ((MessageBoard) o).getBoardId();
            getFavorites().addFavorite(o);
        } else if (o instanceof iHubUser) {
            objectId = ((iHubUser) o).getUserId();
            getFavorites().addFavorite(o);
        }
        performFavoriteManagementOperation(kind, op, objectId, opParm, delegate, context);
    }

    public void resetFavorite(FavoritesKind kind, Object id, final Context context) {
        resetFavorite(kind, id, null, context);
    }

    /**
     * The local reset is applied right after the request is sent, without waiting for the reply;
     * the reload triggered by the reply then brings local state in line with the server.
     */
    public void resetFavorite(FavoritesKind kind, Object id,
            final FavoritesManagementResponseDelegate delegate,
            final Context context) {
        String op = "reset";
        performFavoriteManagementOperation(kind, op, id, null, delegate, context);
        iHubAccountInfo.getFavorites().resetFavorites(kind, id);
        notifyFavoriteCountsChanged();
    }

    public void removeFavorite(FavoritesKind kind, Object id, final Context context) {
        removeFavorite(kind, id, null, context);
    }

    /**
     * Same optimistic order as reset: the request is sent, the item is dropped locally, listeners
     * are told at once, and the reload after the reply restores server state.
     */
    public void removeFavorite(FavoritesKind kind, Object id,
            final FavoritesManagementResponseDelegate delegate,
            final Context context) {
        String op = "remove";
        performFavoriteManagementOperation(kind, op, id, null, delegate, context);
        iHubAccountInfo.getFavorites().removeFavorite(kind, id);
        notifyFavoriteCountsChanged();
    }

    public boolean isFavoriteUser(iHubUser user) {
        return iHubAccountInfo.getFavorites().isFavoriteUser(user);
    }

    public boolean isFavoriteUser(int userId) {
        return iHubAccountInfo.getFavorites().isFavoriteUser(userId);
    }

    public boolean isFavoriteBoard(MessageBoardRef board) {
        return iHubAccountInfo.getFavorites().isFavoriteBoard(board);
    }

    public boolean isFavoriteBoard(int boardId) {
        return iHubAccountInfo.getFavorites().isFavoriteBoard(boardId);
    }

    /**
     * Same cast requirement as notifyMailboxCountsChanged.
     */
    private void notifyFavoriteCountsChanged() {
        IApplication application = Locator.getApplication();
        if (application != null)
            ((LoggedInContainerActivity) application).onFavoritesUnreadCountsChanged();
    }

    public void removeFavoriteStock(String tickerSymbol, Context context) {
        removeFavorite(FavoritesKind.FAVORITE_STOCKS, tickerSymbol, context);
    }

    /**
     * Sends an ignore-list operation for one user; nothing is sent without a valid account, and
     * the delegate is optional. opCode is passed to the server unchanged.
     */
    public void manageUserIgnoreList(final int removeUserId,
            final String opCode,
            final IgnoreListManagementResponseDelegate delegate,
            Context context) {
        if (!accountValid()) return;
        URL url = APIRequest.mobileWebServiceMethodUrl("ManageIgnoredUsers");
        APIRequest.Parameter[] params = {
                new APIRequest.Parameter("opCode", opCode),
                new APIRequest.Parameter("ignoreUserId", removeUserId),
                new APIRequest.Parameter("hubOrigID", iHubAccountInfo.getUserId()),
                new APIRequest.Parameter("checksum", iHubAccountInfo.getAccountCheckSum())
        };

        APIJSONRequest manageIgnoredUsersRequest =
                new APIJSONRequest(new APIJSONRequest.ResponseDelegate() {
                    @Override
                    public void ProcessResponse(APIRequest request, JSONObject response) {
                        if (delegate != null) {
                            Error error = APIJSONResult.getResponseError(request, response);
                            delegate.ignoreListManagementResult(opCode, removeUserId, error);
                        }
                    }
                }, url, true, context);
        manageIgnoredUsersRequest.executeWithParams(params);
    }

    /**
     * Alerts are tested first, so they get the alert URL even though they are passed as Message;
     * other messages pick the private or public reader by isPrivate.
     */
    public static String formatMessageBoardPostUrl(Message postData) {
        if (postData instanceof Alert) {
            return formatAlertUrl(postData.getPostId());
        }
        return (postData.isPrivate())
                ? formatPrivateMessageUrl(postData.getPostId())
                : formatPublicMessageBoardPostUrl(postData.getPostId());
    }

    public static String formatPublicMessageBoardPostUrl(long messageId) {
        return String.format("https://boards.markets.example/boards/m_read_msg.aspx?message_id=%d&re=1", messageId);
    }

    public static String formatPrivateMessageUrl(long messageId) {
        return String.format("https://boards.markets.example/boards/m_read_pmsg.aspx?message_id=%d&re=1", messageId);
    }

    /**
     * The relative URL is appended as given, so it must begin with "/".
     */
    public static String formatMobilePageUrl(String relativePageUrl) {
        return String.format("%s%s", "https://boards.markets.example", relativePageUrl);
    }

    public static String formatAlertUrl(long alertId) {
        return String.format("https://boards.markets.example/boards/m_viewalert.aspx?id=%d", alertId);
    }

    /**
     * Asks for page 1 from the newest post: startId and haveLastId are 0, post text is truncated
     * at 200 and board info is included. boardId is saved in the request context so a placeholder
     * board can be built when the reply has none.
     */
    public void requestTopPostsForBoard(int boardId, int maxTopPosts, boolean omitStickies,
            final BoardPostsResponseDelegate delegate,
            Context context) {
        URL url = APIRequest.mobileWebServiceMethodUrl("GetBoardMessages");
        APIRequest.Parameter[] params = {
                new APIRequest.Parameter("boardId", boardId),
                new APIRequest.Parameter("userId", iHubAccountInfo.getUserId()),
                new APIRequest.Parameter("truncate", 200),
                new APIRequest.Parameter("boardInfo", true),
                new APIRequest.Parameter("omitStickies", !omitStickies),
                new APIRequest.Parameter("startId", 0),
                new APIRequest.Parameter("pageSize", maxTopPosts),
                new APIRequest.Parameter("haveLastId", 0),
                new APIRequest.Parameter("pageNum", 1)
        };
        APIJSONRequest.ResponseDelegate requestDelegate = new APIJSONRequest.ResponseDelegate() {
            @Override
            public void ProcessResponse(APIRequest request, JSONObject response) {
                processBoardPostsNotifyDelegate(request, response, delegate);
            }
        };
        APIJSONRequest boardPostsRequest = new APIJSONRequest(requestDelegate, url, true, context);
        boardPostsRequest.setContextParameter("boardId", boardId);
        boardPostsRequest.executeWithParams(params);
    }

    /**
     * The paging values are sent as given; includeBoardInfo controls whether the reply carries the
     * board object that processBoardPostsNotifyDelegate prefers.
     */
    public void requestPostsFromBoard(int boardId, int pageNum, int pageSize,
            long haveLastId, long startId, boolean omitStickies,
            boolean includeBoardInfo,
            final BoardPostsResponseDelegate delegate, Context context) {
        URL url = APIRequest.mobileWebServiceMethodUrl("GetBoardMessages");
        APIRequest.Parameter[] params = {
                new APIRequest.Parameter("boardId", boardId),
                new APIRequest.Parameter("userId", iHubAccountInfo.getUserId()),
                new APIRequest.Parameter("truncate", 200),
                new APIRequest.Parameter("boardInfo", includeBoardInfo),
                new APIRequest.Parameter("omitStickies", !omitStickies),
                new APIRequest.Parameter("startId", startId),
                new APIRequest.Parameter("pageSize", pageSize),
                new APIRequest.Parameter("haveLastId", haveLastId),
                new APIRequest.Parameter("pageNum", pageNum)
        };
        APIJSONRequest.ResponseDelegate requestDelegate = new APIJSONRequest.ResponseDelegate() {
            @Override
            public void ProcessResponse(APIRequest request, JSONObject response) {
                processBoardPostsNotifyDelegate(request, response, delegate);
            }
        };
        APIJSONRequest boardPostsRequest = new APIJSONRequest(requestDelegate, url, true, context);
        boardPostsRequest.setContextParameter("boardId", boardId);
        boardPostsRequest.executeWithParams(params);
    }

    /**
     * The board comes from the "board" object when present, or else a placeholder is built from
     * the requested id; a board object MessageBoard rejects leaves board null. Posts come from
     * "messages" with users shared within the reply and no board references. The delegate is
     * always called and must not be null.
     */
    protected void processBoardPostsNotifyDelegate(APIRequest request, JSONObject response,
            final BoardPostsResponseDelegate delegate) {
        MessageBoard board = null;
        List<MessageBoardPost> posts = null;
        if (response != null) {
            if (response.has("board") && !response.isNull("board")) {
                try {
                    board = new MessageBoard(response.optJSONObject("board"));
                } catch (JSONException je) {
                }
            } else {
                board = new MessageBoard(request.getIntContextParameter("boardId"), null);
            }
            Map<Long, iHubUser> seenUsers = new HashMap<>();
            JSONArray rawPosts = response.optJSONArray("messages");
            if (rawPosts != null)
                posts = allocBoardPosts(seenUsers, rawPosts);
        }
        delegate.boardPostsReceived(board, posts,
                APIJSONResult.getResponseError(request, response));
    }

    /**
     * Profile posts for page 1 with user info included; the user id is also saved so a placeholder
     * user can be built when the reply has no userInfo.
     */
    public void requestTopUserPosts(final int userId, int maxPosts, final UserPostsResponseDelegate delegate,
            Context context) {
        URL url = APIRequest.mobileWebServiceMethodUrl("ProfilePosts");
        APIRequest.Parameter[] params = {
                new APIRequest.Parameter("userId", userId),
                new APIRequest.Parameter("truncate", 200),
                new APIRequest.Parameter("userInfo", true),
                new APIRequest.Parameter("startId", 0),
                new APIRequest.Parameter("pageSize", maxPosts),
                new APIRequest.Parameter("haveLastId", 0),
                new APIRequest.Parameter("pageNum", 1)
        };
        APIJSONRequest.ResponseDelegate requestDelegate = new APIJSONRequest.ResponseDelegate() {
            @Override
            public void ProcessResponse(APIRequest request, JSONObject response) {
                processUserPostsNotifyDelegate(request, response, delegate);
            }
        };
        APIJSONRequest userPostsRequest = new APIJSONRequest(requestDelegate, url, true, context);
        userPostsRequest.setContextParameter("userId", userId);
        userPostsRequest.executeWithParams(params);
    }

    /**
     * General paged form of requestTopUserPosts; the same response handler builds the user and
     * posts.
     */
    public void requestPostsFromUser(int targetUserId, int pageNum, int pageSize,
            long haveLastId, long startId, boolean includeUserInfo,
            final UserPostsResponseDelegate delegate, Context context) {
        URL url = APIRequest.mobileWebServiceMethodUrl("ProfilePosts");
        APIRequest.Parameter[] params = {
                new APIRequest.Parameter("userId", targetUserId),
                new APIRequest.Parameter("truncate", 200),
                new APIRequest.Parameter("userInfo", includeUserInfo),
                new APIRequest.Parameter("startId", startId),
                new APIRequest.Parameter("pageSize", pageSize),
                new APIRequest.Parameter("haveLastId", haveLastId),
                new APIRequest.Parameter("pageNum", pageNum)
        };
        APIJSONRequest.ResponseDelegate requestDelegate = new APIJSONRequest.ResponseDelegate() {
            @Override
            public void ProcessResponse(APIRequest request, JSONObject response) {
                processUserPostsNotifyDelegate(request, response, delegate);
            }
        };
        APIJSONRequest userPostsRequest = new APIJSONRequest(requestDelegate, url, true, context);
        userPostsRequest.setContextParameter("userId", targetUserId);
        userPostsRequest.executeWithParams(params);
    }

    /**
     * The user comes from "userInfo" or, when absent or null, a placeholder built from the
     * requested id; every post in "posts" gets that one user, and boards are shared by id within
     * the reply. The delegate is always called.
     */
    protected void processUserPostsNotifyDelegate(APIRequest request, JSONObject response,
            final UserPostsResponseDelegate delegate) {
        iHubUser user = null;
        List<MessageBoardPost> posts = null;
        if (response != null) {
            if (response.has("userInfo") && !response.isNull("userInfo")) {
                user = new iHubUser(response.optJSONObject("userInfo"));
            } else {
                user = new iHubUser(request.getIntContextParameter("userId"), null);
            }
            JSONArray rawPosts = response.optJSONArray("posts");
            if (rawPosts != null) {
                Map<Integer, MessageBoardRef> seenBoards = new HashMap<>();
                posts = allocUserPostsForKnownBoards(seenBoards, user, rawPosts);
            }
        }
        delegate.userPostsReceived(user, posts,
                APIJSONResult.getResponseError(request, response));
    }

    /**
     * The symbol is sent as a web-service parameter and the raw reply handed to the delegate
     * without validation.
     */
    public void requestSymbolInfo(String symbol,
            final APIJSONRequest.SimpleResponseDelegate delegate, Context context) {
        URL url = APIRequest.mobileWebServiceMethodUrl("StockBoardInfo");
        APIRequest.Parameter[] params = {
                new APIRequest.Parameter("symbol", symbol)
        };
        APIJSONRequest.ResponseDelegate requestDelegate = new APIJSONRequest.ResponseDelegate() {
            @Override
            public void ProcessResponse(APIRequest request, JSONObject response) {
                delegate.ProcessResponse(response);
            }
        };
        APIJSONRequest r = new APIJSONRequest(requestDelegate, url, true, context);
        r.setContextParameter("symbol", symbol);
        r.executeWithParams(params);
    }

    /**
     * Returns whatever categories are on disk at once, even if stale, and returns null only when
     * nothing was ever cached. When the file is missing or older than two days (172800000 ms) a
     * download starts too: its raw bytes are written to the cache file and
     * BOARD_CATEGORIES_UPDATED_ACTION is broadcast, after which listeners call
     * loadCachedBoardCategories.
     */
    public List<MessageBoardCategoryGroup> requestBoardCategories(Context context) {
        Date dateOfLastUpdate =
                LocalResourceCache.getInstance().getFileModificationDate("BoardCategories.json");

        if (dateOfLastUpdate == null || Math.abs(
                dateOfLastUpdate.getTime() - new Date().getTime()) > 172800000) { // 2 days in milliseconds
            // Cached file is too old (or doesn't exist) refresh from server then load from disk after download...
            URL url = APIRequest.mobileWebServiceMethodUrl("GetBoardCategories");
            APIJSONRequest.ResponseDelegate requestDelegate = new APIJSONRequest.ResponseDelegate() {
                @Override
                public void ProcessResponse(APIRequest request, JSONObject rawJson) {
                    String intentAction = SharedConfig.packageIntentAction(request.getContext().getApplicationContext(), "BOARD_CATEGORIES_UPDATED_ACTION");
                    Intent i = new Intent(intentAction);
                    request.getContext().getApplicationContext().sendBroadcast(i);
                }
            };
            APIJSONRequest r = new APIJSONRequest(requestDelegate, url, true, context);
            r.setCacheDelegate(
                    new APIJSONRequest.CacheDelegate() {
                        @Override
                        public void ProcessResponse(APIRequest request, byte[] rawData) {
                            LocalResourceCache.getInstance()
                                    .cacheToFile(rawData, "BoardCategories.json");
                        }
                    });
            r.execute();
        }

        if (dateOfLastUpdate != null) // We have data
            return this.loadCachedBoardCategories();

        return null; // Nothing cached
    }

    /**
     * Parses the cached text, unwrapping a top-level "d" object; null, empty or malformed text
     * gives null.
     */
    private List<MessageBoardCategoryGroup> allocBoardCategoriesInGroupsFromData(String json) {
        if (json == null || json.length() == 0)
            return null;

        JSONTokener tokens = new JSONTokener(json);

        JSONObject boardCats = null;
        try {
            boardCats = new JSONObject(tokens);
            if (boardCats.has("d"))
                boardCats = boardCats.getJSONObject("d");
        } catch (JSONException e) {
            return null;
        }

        return allocBoardCategoriesInGroupsFromData(boardCats);
    }

    /**
     * Builds one group per entry in "groups", passing optJSONObject's result, which is null for
     * non-object entries. A missing array gives null.
     */
    private List<MessageBoardCategoryGroup> allocBoardCategoriesInGroupsFromData(JSONObject rawData) {
        JSONArray groups = rawData.optJSONArray("groups");
        if (groups != null) {
            List<MessageBoardCategoryGroup> groupList = new ArrayList<>(groups.length());
            for (int i = 0; i < groups.length(); i++) {
                groupList.add(new MessageBoardCategoryGroup(groups.optJSONObject(i)));
            }
            return groupList;
        }
        return null;
    }

    /**
     * Reads only the disk file and never contacts the server; requestBoardCategories is the method
     * that refreshes it.
     */
    public List<MessageBoardCategoryGroup> loadCachedBoardCategories() {
        String rawCachedData = LocalResourceCache.getInstance()
                .loadStringResource("BoardCategories.json");
        return allocBoardCategoriesInGroupsFromData(rawCachedData);
    }

    /**
     * One page of boards in a category; the handler also reads the category's name and total board
     * count from the same reply.
     */
    public void requestBoardsInCategory(int categoryId, int currentPage, int maxResultsPerPage,
            final BoardGroupResponseDelegate delegate,
            Context context) {
        URL url = APIRequest.mobileWebServiceMethodUrl("BoardsInCategory");
        APIRequest.Parameter[] params = {
                new APIRequest.Parameter("catId", categoryId),
                new APIRequest.Parameter("page", currentPage),
                new APIRequest.Parameter("pageSize", maxResultsPerPage)
        };
        APIJSONRequest.ResponseDelegate requestDelegate = new APIJSONRequest.ResponseDelegate() {
            @Override
            public void ProcessResponse(APIRequest request, JSONObject response) {
                processBoardsInCategoryResponse(request, response, delegate);
            }
        };
        APIJSONRequest r = new APIJSONRequest(requestDelegate, url, true, context);
        r.executeWithParams(params);
    }

    /**
     * With no reply the delegate gets nulls, a count of 0 and the error. Otherwise each object in
     * "boards" that MessageBoard accepts is kept, and the category name and board count are read
     * from the top level of the same reply.
     */
    protected void processBoardsInCategoryResponse(APIRequest request, JSONObject rawJson,
            final BoardGroupResponseDelegate delegate) {
        if (rawJson == null) {
            delegate.boardsReceived(null, null, 0,
                    APIJSONResult.getResponseError(request, rawJson));
            return;
        }
        JSONArray boards = rawJson.optJSONArray("boards");
        if (boards != null) {
            List<MessageBoard> boardList = new ArrayList<>(boards.length());
            for (int i = 0; i < boards.length(); i++) {
                MessageBoard boardData;
                try {
                    boardData = new MessageBoard(boards.optJSONObject(i));
                } catch (JSONException je) {
                    continue;
                }
                boardList.add(boardData);
            }
            MessageBoardCategory cat = new MessageBoardCategory(rawJson);
            delegate.boardsReceived(boardList, cat.getName(), cat.getBoardCount(),
                    APIJSONResult.getResponseError(request, rawJson));
        }
    }

    /**
     * listName is used directly as the web-service method name, so it must name an existing
     * board-list method.
     */
    public void requestBoardsTopList(String listName, final BoardGroupResponseDelegate delegate,
            Context context) {
        URL url = APIRequest.mobileWebServiceMethodUrl(listName);
        APIJSONRequest.ResponseDelegate requestDelegate = new APIJSONRequest.ResponseDelegate() {
            @Override
            public void ProcessResponse(APIRequest request, JSONObject rawJson) {
                processHotBoardsResponse(request, rawJson, delegate);
            }
        };
        APIJSONRequest r = new APIJSONRequest(requestDelegate, url, true, context);
        r.execute();
    }

    /**
     * Boards come from "rows"; the reported count is the full row count, including any rows
     * MessageBoard rejected, and the title comes from "reportTitle".
     */
    protected void processHotBoardsResponse(APIRequest request, JSONObject rawJson,
            final BoardGroupResponseDelegate delegate) {
        if (rawJson != null) {
            JSONArray boards = rawJson.optJSONArray("rows");
            if (boards != null) {
                List<MessageBoard> boardList = new ArrayList<>(boards.length());
                for (int i = 0; i < boards.length(); i++) {
                    MessageBoard boardData;
                    try {
                        boardData = new MessageBoard(boards.optJSONObject(i));
                    } catch (JSONException je) {
                        continue;
                    }
                    boardList.add(boardData);
                }
                delegate.boardsReceived(boardList, rawJson.optString("reportTitle"), boards.length(),
                        APIJSONResult.getResponseError(request, rawJson));
            }
        } else {
            delegate.boardsReceived(null, null, 0, APIJSONResult.getResponseError(request, rawJson));
        }
    }

    /**
     * Fetches one message by id; isLoggedInCurrently is forwarded as IsLoggedOn, and the stored
     * user id is sent alongside.
     */
    public void requestSingleMessage(long messageId, Boolean isLoggedInCurrently,
            final BoardSingleMessageResponseDelegate delegate,
            Context context) {
        URL url = APIRequest.mobileWebServiceMethodUrl("GetSingleBBMessage");
        APIRequest.Parameter[] params = {
                new APIRequest.Parameter("message_id", messageId),
                new APIRequest.Parameter("IsLoggedOn", isLoggedInCurrently),
                new APIRequest.Parameter("user_id", iHubAccountInfo.getUserId())
        };
        APIJSONRequest.ResponseDelegate requestDelegate = new APIJSONRequest.ResponseDelegate() {
            @Override
            public void ProcessResponse(APIRequest request, JSONObject rawJson) {
                processBoardsSingleMessageResponse(request, rawJson, delegate);
            }
        };
        APIJSONRequest r = new APIJSONRequest(requestDelegate, url, true, context);
        r.executeWithParams(params);
    }

    /**
     * A reply whose "result" is "fail" (in any letter case) becomes an Error carrying the server's
     * "error" text. A NullPointerException while building MessageFull turns into a generic error,
     * so the delegate always gets either a message or an Error.
     */
    protected void processBoardsSingleMessageResponse(APIRequest request, JSONObject rawJson, final BoardSingleMessageResponseDelegate delegate) {
        MessageFull message = null;
        Error err;
        if (rawJson == null) {
            err = APIJSONResult.getResponseError(request, rawJson);
        } else {
            if (rawJson.optString("result").equalsIgnoreCase ("fail")) {
                err = new Error(rawJson.optString("error"));
            } else {
                try {
                    message = new MessageFull(rawJson);
                    err = null;
                } catch (NullPointerException e) {
                    err = new Error("Error occured");
                }
            }
        }
        delegate.messageReceived(message, err);
    }

    /**
     * Sends a terms-of-service report with reason id and free text; the delegate is called with
     * the reply's error and must not be null.
     */
    public void reportTOS(long messageId, int reasonId, String message,
            final BoardMessageReportTOSResponseDelegate delegate,
            Context context) {
        URL url = APIRequest.mobileWebServiceMethodUrl("SubmitTOS");
        APIRequest.Parameter[] params = {
                new APIRequest.Parameter("msg_id", messageId),
                new APIRequest.Parameter("tos_reason", reasonId),
                new APIRequest.Parameter("tos_text", message),
                new APIRequest.Parameter("checksum", iHubAccountInfo.getAccountCheckSum()),
                new APIRequest.Parameter("hubOrigID", iHubAccountInfo.getUserId())
        };
        APIJSONRequest.ResponseDelegate requestDelegate = new APIJSONRequest.ResponseDelegate() {
            @Override
            public void ProcessResponse(APIRequest request, JSONObject rawJson) {
                Error err = APIJSONResult.getResponseError(request, rawJson);
                delegate.reportTOSSent(err);
            }
        };
        APIJSONRequest r = new APIJSONRequest(requestDelegate, url, true, context);
        r.executeWithParams(params);
    }

    /**
     * Sends a moderation action with the chosen reason id; the reply's error goes to the required
     * delegate.
     */
    public void moderateMessage(long messageId, int reasonId,
            final BoardMessageModerateResponseDelegate delegate,
            Context context) {
        URL url = APIRequest.mobileWebServiceMethodUrl("ModMessage");
        APIRequest.Parameter[] params = {
                new APIRequest.Parameter("msg_id", messageId),
                new APIRequest.Parameter("mod_reason", reasonId),
                new APIRequest.Parameter("checksum", iHubAccountInfo.getAccountCheckSum()),
                new APIRequest.Parameter("hubOrigID", iHubAccountInfo.getUserId())
        };
        APIJSONRequest.ResponseDelegate requestDelegate = new APIJSONRequest.ResponseDelegate() {
            @Override
            public void ProcessResponse(APIRequest request, JSONObject rawJson) {
                Error err = APIJSONResult.getResponseError(request, rawJson);
                delegate.moderateSent(err);
            }
        };
        APIJSONRequest r = new APIJSONRequest(requestDelegate, url, true, context);
        r.executeWithParams(params);
    }

    /**
     * Reasons come from "AllowedReasons" and are null when there is no reply or no such array; the
     * delegate always gets the error as well.
     */
    public void getModerateMessageOptions(long messageId,
            final BoardMessageModerateOptionsResponseDelegate delegate,
            Context context) {
        URL url = APIRequest.mobileWebServiceMethodUrl("ModOptions");
        APIRequest.Parameter[] params = {
                new APIRequest.Parameter("msg_id", messageId),
                new APIRequest.Parameter("checksum", iHubAccountInfo.getAccountCheckSum()),
                new APIRequest.Parameter("hubOrigID", iHubAccountInfo.getUserId())
        };
        APIJSONRequest.ResponseDelegate requestDelegate = new APIJSONRequest.ResponseDelegate() {
            @Override
            public void ProcessResponse(APIRequest request, JSONObject rawJson) {
                Error err = APIJSONResult.getResponseError(request, rawJson);
                JSONArray reasons = (rawJson != null) ? rawJson.optJSONArray("AllowedReasons") : null;
                delegate.moderateOptionsReceived(reasons, err);
            }
        };
        APIJSONRequest r = new APIJSONRequest(requestDelegate, url, true, context);
        r.executeWithParams(params);
    }

    /**
     * Checks whether the user may post before the text is sent. CanPost is read with optBoolean,
     * so a missing key counts as not allowed.
     */
    public void canSendPost(int userId, int boardId, Boolean isPrivate, long replyToMsgId,
            final PostSubmissionDelegate delegate,
            Context context) {
        URL url = APIRequest.mobileWebServiceMethodUrl("WriteAuthorization");
        APIRequest.Parameter[] params = {
                new APIRequest.Parameter("hubOrigId", iHubAccountInfo.getUserId()),
                new APIRequest.Parameter("checksum", iHubAccountInfo.getAccountCheckSum()),
                new APIRequest.Parameter("recipientId", userId),
                new APIRequest.Parameter("boardId", boardId),
                new APIRequest.Parameter("postType", isPrivate ? "private" : "public"),
                new APIRequest.Parameter("replyMsgId", replyToMsgId)
        };
        APIJSONRequest.ResponseDelegate requestDelegate = new APIJSONRequest.ResponseDelegate() {
            @Override
            public void ProcessResponse(APIRequest request, JSONObject rawJson) {
                Boolean canPost = false;
                if (rawJson != null)
                    canPost = rawJson.optBoolean("CanPost");
                delegate.canSendPostResultReceived(canPost,
                        APIJSONResult.getResponseError(request, rawJson));
            }
        };
        APIJSONRequest r = new APIJSONRequest(requestDelegate, url, true, context);
        r.executeWithParams(params);
    }

    /**
     * Posts a public or private message; generateTitle is sent as the literal string "true" or
     * "false" under irpd. The new post id reaches the delegate together with any error.
     */
    public void postMessage(final String text, final boolean isPrivate,
                            final int boardId, final int userId, final long replyId,
                            boolean generateTitle,
                            final PostsSubmissionResultDelegate delegate, Context context) {

        URL url = APIRequest.mobileWebServiceMethodUrl("PostMessage2");
        APIRequest.Parameter[] params = {
                new APIRequest.Parameter("hubOrigID", iHubAccountInfo.getUserId()),
                new APIRequest.Parameter("checksum", iHubAccountInfo.getAccountCheckSum()),
                new APIRequest.Parameter("postType", isPrivate ? "private" : "public"),
                new APIRequest.Parameter("boardId", boardId),
                new APIRequest.Parameter("recipientId", userId),
                new APIRequest.Parameter("replyMsgId", replyId),
                new APIRequest.Parameter("text", text),
                new APIRequest.Parameter("irpd", generateTitle ? "true" : "false")
        };
        APIJSONRequest.ResponseDelegate requestDelegate = new APIJSONRequest.ResponseDelegate() {
            @Override
            public void ProcessResponse(APIRequest request, JSONObject rawJson) {
                long postId = (rawJson == null) ? -1 : rawJson.optLong("msgId");
                delegate.postSubmitted(postId, APIJSONResult.getResponseError(request, rawJson));
            }
        };
        APIJSONRequest r = new APIJSONRequest(requestDelegate, url, true, context);
        r.executeWithParams(params);
    }

    /**
     * Same as the full form with generateTitle set to false.
     */
    public void postMessage(final String text, final boolean isPrivate,
                            final int boardId, final int userId, final long replyId,
                            final PostsSubmissionResultDelegate delegate, Context context) {
        postMessage(text, isPrivate, boardId, userId, replyId, false, delegate, context);
    }

    /**
     * Keeps the in-memory token and the saved preference in step; null removes the saved value,
     * and apply writes it in the background.
     */
    public synchronized void setFCMTokenId(String tokenId, Context context) {
        deviceToken = tokenId;
        SharedPreferences.Editor editor = SharedConfig.getPreferences(context).edit();
        if (tokenId == null)
            editor.remove("deviceRegistrationIdGcm");
        else
            editor.putString("deviceRegistrationIdGcm", tokenId);
        editor.apply();
    }

    /**
     * Loads the saved token only while the field is null; with nothing saved it becomes "", which
     * is then kept, so preferences are not read again until setFCMTokenId sets null.
     */
    public synchronized String getCachedFCMTokenId(Context context) {
        if (deviceToken == null)
            deviceToken = SharedConfig.getPreferences(context).getString("deviceRegistrationIdGcm", "");
        return deviceToken;
    }

    /**
     * Adds a public post to the kept section; the delegate sees section "kept" and op "add".
     */
    public void keepPublicMessage(long postId,
            final MailboxManagementResponseDelegate delegate,
            Context context) {
        sendKeepPostRequest(postId, "add", delegate, context);
    }

    public void removeFromKeptPublicMessage(long postId,
            final MailboxManagementResponseDelegate delegate,
            Context context) {
        sendKeepPostRequest(postId, "remove", delegate, context);
    }

    /**
     * The delegate is called without a null check, so callers of the two keep methods must pass
     * one.
     */
    private void sendKeepPostRequest(final long postId, final String keepOp,
            final MailboxManagementResponseDelegate delegate, Context context) {
        URL url = APIRequest.mobileWebServiceMethodUrl("KeepPost");
        APIRequest.Parameter[] params = new APIRequest.Parameter[]{
                new APIRequest.Parameter("hubOrigID", iHubAccountInfo.getUserId()),
                new APIRequest.Parameter("checksum", iHubAccountInfo.getAccountCheckSum()),
                new APIRequest.Parameter("opCode", keepOp),
                new APIRequest.Parameter("postId", postId),
        };
        APIJSONRequest.ResponseDelegate keepPostDelegate = new APIJSONRequest.ResponseDelegate() {
            @Override
            public void ProcessResponse(APIRequest request, JSONObject response) {
                Error error = APIJSONResult.getResponseError(request, response);
                delegate.onMailboxManageResult("kept", keepOp, postId, error);
            }
        };
        new APIJSONRequest(keepPostDelegate, url, true, context).executeWithParams(params);
    }

    /**
     * Sends a mailbox change for one section; unlike the keep request, a null delegate is allowed
     * and just skips the callback.
     */
    public void sendMailboxManagementRequestForSection(final String section, final long postId,
            final String opCode,
            final MailboxManagementResponseDelegate delegate, Context context) {
        URL url = APIRequest.mobileWebServiceMethodUrl("ManageMailbox");
        APIRequest.Parameter[] params = new APIRequest.Parameter[]{
                new APIRequest.Parameter("hubOrigID", iHubAccountInfo.getUserId()),
                new APIRequest.Parameter("checksum", iHubAccountInfo.getAccountCheckSum()),
                new APIRequest.Parameter("opCode", opCode),
                new APIRequest.Parameter("section", section),
                new APIRequest.Parameter("postId", postId),
        };
        APIJSONRequest.ResponseDelegate manageMailboxDelegate = new APIJSONRequest.ResponseDelegate() {
            @Override
            public void ProcessResponse(APIRequest request, JSONObject response) {
                if (delegate == null) return;
                Error error = APIJSONResult.getResponseError(request, response);
                delegate.onMailboxManageResult(section, opCode, postId, error);
            }
        };
        new APIJSONRequest(manageMailboxDelegate, url, true, context).executeWithParams(params);
    }

    /**
     * Maps the section to its server name, removes the message locally, then asks the server.
     * Private and public removals also decrease the local unread count, never below zero, and
     * notify listeners; alerts and kept messages change no count. A section with no server name
     * causes no local removal and no request.
     */
    public void removeMailboxMessage(long postId, Mailbox.Section section,
            final MailboxManagementResponseDelegate delegate,
            Context context) {
        String opCode = "remove";
        String apiSection = null;
        boolean doNotUpdateUnreadCount = false;
        switch (section) {
            case ALERTS:
                apiSection = "alerts";
                doNotUpdateUnreadCount = true;
                break;
            case PRIVATE_MESSAGES:
                // Decrease the unread count locally while the server processes the removal
                if (iHubAccountInfo.getMailboxPrivateMessagesCount() > 0)
                    iHubAccountInfo.updateMailboxPrivateMessagesCountAdd(-1);
                apiSection = "private";
                break;
            case PUBLIC_REPLIES:
                if (iHubAccountInfo.getMailboxPublicRepliesCount() > 0)
                    iHubAccountInfo.updateMailboxPublicRepliesCountAdd(-1);
                apiSection = "public";
                break;
            case KEPT_PUBLIC_MESSAGES:
                apiSection = "kept";
                doNotUpdateUnreadCount = true;
                break;
            default:
                doNotUpdateUnreadCount = true;
                break;
        }
        // Remove locally, then ask the server to remove it
        if (apiSection != null) {
            iHubAccountInfo.getMailbox().removeMessage(postId, section);
            sendMailboxManagementRequestForSection(apiSection, postId, opCode, delegate, context);
        }
        if (!doNotUpdateUnreadCount) notifyMailboxCountsChanged();
    }

    /**
     * Sends the removal without waiting for or checking a reply, then invalidates the local
     * monitor so its tickers are fetched again. When no monitor list is loaded, the
     * monitorConfiguration call also starts a list reload.
     */
    public void removeSymbolsFromMonitor(String symbol, int monitorId, Context context) {
        URL url = null;
        try {
            url = new URL(String.format("https://%s/p.php?pid=ihm_monlist&mode=rem&mid=%d&sym=%s", RALLANORHost, monitorId, URLEncoder.encode(symbol)));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        new APIJSONRequest(url, false, context).execute();

        MonitorConfiguration monitorConfig = monitorConfiguration(monitorId, context);
        if (monitorConfig != null)
            monitorConfig.invalidate();
    }

    /**
     * Same as removal: fire-and-forget add, then invalidate the local monitor;
     * monitorConfiguration runs twice here, with the same reload side effect when no list is
     * loaded.
     */
    public void addSymbolToMonitor(String symbol, int monitorId, Context context) {
        URL url = null;
        try {
            url = new URL(String.format("https://%s/p.php?pid=ihm_monlist&mode=add&mid=%d&sym=%s", RALLANORHost, monitorId, URLEncoder.encode(symbol)));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        new APIJSONRequest(url, false, context).execute();

        if (monitorConfiguration(monitorId, context) != null)
            monitorConfiguration(monitorId, context).invalidate();
    }

    /**
     * On success the monitor list is reloaded and the delegate is not called; listeners learn of
     * the new monitor through MONITOR_LIST_UPDATED. Only failures reach the delegate.
     */
    public void createNewMonitor(String name, String symbol, final APIJSONRequest.SimpleResponseDelegate delegate, final Context context) {
        URL url = null;
        try {
            url = new URL(String.format("https://%s/p.php?pid=ihm_monlist&mode=new&sym=%s&name=%s", RALLANORHost, URLEncoder.encode(symbol), URLEncoder.encode(name)));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        new APIJSONRequest(new APIJSONRequest.ResponseDelegate() {
            @Override
            public void ProcessResponse(APIRequest request, JSONObject response) {
                if (APIJSONResult.isValidResponse(response)) {
                    requestMonitorList (context);
                } else {
                    delegate.ProcessResponse(response);
                }
            }
        }, url, false, context).execute();
    }

    public int getMailboxUnreadCount() {
        return iHubAccountInfo.getMailboxUnreadCount();
    }

    /**
     * A negative delay means the account has no setting for the quote's market, and 1200 is used
     * then.
     */
    public int getDelayForQuote(Level1Quote singleQuote) {
        int delay = iHubAccountInfo.getQuoteDelayForExchange (singleQuote.getMarket());
        if (delay < 0) return 1200;
        return delay;
    }

    /**
     * Returns the largest delay among the quotes; any market without a delay returns 1200 at once.
     * Example: delays 0 and 900 give 900; an empty list gives 0.
     */
    public int getMaximumDelayForQuotes(List<Level1Quote> quotes) {
        int maximumDelay = 0;

        for (Level1Quote q : quotes) {
            int d = iHubAccountInfo.getQuoteDelayForExchange (q.getMarket());
            if (d < 0) {
                Log.d (LOGGING_TAG, "Returning default delay for unknown market because of " + q.getFeedSymbol());
                return 1200;
            }
            if (d > maximumDelay) maximumDelay = d;
        }

        return maximumDelay;
    }

    /**
     * Collects each market whose delay is not zero, replaces known prefixes with exchange names,
     * and joins them with ", ". The order follows the HashSet and is unspecified; null means every
     * quote is real-time or the list is empty.
     */
    public String getExchangeNamesWithDelayedQuotesFromList(List<Level1Quote> quotes) {
        Set<String> exchanges = new HashSet<>();
        for (Level1Quote q : quotes) {
            if (iHubAccountInfo.getQuoteDelayForExchange(q.getMarket())==0) continue;
            if (exchanges.contains(q.getMarket())) continue;
            exchanges.add(q.getMarket());
        }
        // Now replace exchanges that are in a known list
        StringBuilder exches = new StringBuilder();
        for (String x : exchanges) {
            Exchange exch = Exchange.forSymbolPrefix(x);
            String exchname = (exch!=null) ? exch.getName() : x;
            if (exches.length() > 0) exches.append(", ");
            exches.append(exchname);
        }

        if (exches.length() > 0) return exches.toString();
        return null;
    }

    /**
     * Clears the connection's error and session, then forces a monitor-list reload; without a
     * session that reload is deferred behind a new session request, which is what reconnects the
     * streamer.
     */
    public void reconnectToStreamer(Context context) {
        StreamerConnection connection = StreamerConnection.getInstance();
        connection.resetError();
        connection.invalidateSession();
        requestMonitorList(context);
    }

    /**
     * Returns false only for the "notLoggedIn" message, after invalidating the session; any other
     * error or null gives true.
     */
    private boolean checkSessionStatus(Error error) {
        if (error != null && error.getMessage().equals("notLoggedIn")) {
            invalidateSession();
            return false;
        }
        return true;
    }

    /**
     * Disconnects and drops the streamer session, then marks every loaded monitor invalid so its
     * tickers are fetched again under the next session.
     */
    public synchronized void invalidateSession() {
        StreamerConnection.getInstance().disconnect();
        StreamerConnection.getInstance().invalidateSession();
        invalidateMonitorConfigurations();
    }

    /**
     * Keeps the map and its monitors, and only calls invalidate on each; nothing happens when no
     * list is loaded.
     */
    protected void invalidateMonitorConfigurations() {
        if (monitorConfigurations != null)
            for (MonitorConfiguration config : monitorConfigurations.values()) {
                config.invalidate();
            }
    }

    public AdvertisingSettings getAdSettings() {
        return adSettings;
    }

    /**
     * Disk-cache path into the same map swap used for server replies.
     */
    private void setupMonitorMappings (Vector<MonitorConfiguration> monitors) {
        createMonitorMap(monitors);
    }

}
