package com.rallanor.android.ihubmobile.activities.boards;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.activities.LoggedInContainerActivity;
import com.rallanor.android.ihubmobile.activities.shared.GenericNavigationAwareWebViewFragment;
import com.rallanor.android.ihubmobile.client.iHubAPIClient;
import com.rallanor.android.ihubmobile.client.iHubUserAvatarCache;
import com.rallanor.android.ihubmobile.model.ihub.Alert;
import com.rallanor.android.ihubmobile.model.ihub.Mailbox;
import com.rallanor.android.ihubmobile.model.ihub.Message;
import com.rallanor.android.ihubmobile.utilities.RelativeDateFormatter;
import com.rallanor.android.ihubmobile.utilities.Tracker;
import com.rallanor.android.net.APIError;
import com.rallanor.android.ui.IApplication;
import com.rallanor.android.ui.Locator;

import java.util.Date;
import java.util.List;
import java.util.Stack;

/**
 * Fragment which will display a selected board message.
 */
public class MessageOrBoardPostFragment extends GenericNavigationAwareWebViewFragment implements iHubUserAvatarCache.CacheListener, iHubAPIClient.MailboxManagementResponseDelegate {

    private static final String LOGGING_TAG = "ihm-ui";

    // the URL loaded in the WebView
    private String currentUrl;

    // Data for the current message
    private Message message;

    // Values used for the navigation history
    private Stack<String> urlHistory;
    private Stack<Message> msgHistory;

    // Metadata which are used to identify the currently displayed post
    private String curUserName;
    private String curBoardName;
    private long curPostOrdinal;
    private Date  curPostDate;
    private int curUserId;
    private boolean curUserHasCustomIcon;
    private int curBoardId;
    private int curBoardCatId;

    private ImageView ivAvatar;
    private TextView tvUserName;
    private TextView tvBoardName;
    private TextView tvTime;

    // if we're navigating to the next/prev message, these are the IDs
    // needed for navigation
    private long prevMsgId;
    private long nextMsgId;

    final Handler notificationHandler = new Handler();

    final Runnable updateMessageInfoRunnable = new Runnable() {
        public void run() {
            updateMessageInfo();
        }
    };

    // this fragment can arrive here with a dataset representing a list of messages
    // from the user's mailbox, and this is symbolized by this string, which can be
    //      mailbox:privateMessages: for the private messages list
    //      mailbox:keptMessages: for the list of posts saved to keep
    //      mailbox:alerts: for the list of alerts
    //      mailbox:publicReplies: for the list of public replies

    private String messageSourceList;

    // and when navigating through the message history dataSet, this is the index
    // in the current messages dataSet
    private int messageSourceListIndex;


    private static final String MAILBOX_PRIVATE_MESSAGES = "mailbox:privateMessages";
    private static final String MAILBOX_KEPT_MESSAGES = "mailbox:keptMessages";
    private static final String MAILBOX_ALERTS = "mailbox:alerts";
    private static final String MAILBOX_PUBLIC_REPLIES = "mailbox:publicReplies";

    public MessageOrBoardPostFragment() {}

    @Override
    protected View createContentView( LayoutInflater inflater, ViewGroup container ) {
        return inflater.inflate(R.layout.message_view_fragment, container, false);
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View result = super.onCreateView( inflater, container, savedInstanceState );

        // Initialise the history
        urlHistory = new Stack<>();
        msgHistory = new Stack<>();

        // Update the cookies on the manager
        com.rallanor.android.ihubmobile.client.iHubAPIClient.getInstance().setMobileSiteCookiesInManager( CookieManager.getInstance() );

        // Get the views for the user and board name display
        tvUserName = (TextView) result.findViewById( R.id.textViewUserName );
        tvBoardName = (TextView) result.findViewById( R.id.textViewBoardName );
        tvTime = (TextView) result.findViewById( R.id.textViewPostDate );
        ivAvatar = (ImageView) result.findViewById( R.id.imageAvatar );

        // enable javascript execution and enable collection of meta tags from the header
        // so we'll have an idea of the data we're currently looking at
        webView.getSettings().setJavaScriptEnabled(true);

        webView.addJavascriptInterface(
                new Object()
                {
                    @JavascriptInterface
                    public void registerMetaTag(String tagName, String tagContent)
                    {
                        processMetaTag(tagName, tagContent);
                    }

                    @JavascriptInterface
                    public void onFinishedMetaTagRegistration()
                    {
                       // force updating of the metadata shown/available in the fragment
                       notificationHandler.post(updateMessageInfoRunnable);
                    }
                }, "metaCollector"
        );

        return result;
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated(savedInstanceState);

        // we might have been navigated to by arguments passed on fragment, or by intent
        // arguments, so we'll need to fetch a reference to the source of the data and
        // then the Bundle object which has the extras contained in the intent
        Bundle args = getArguments();

        if (args == null) {
            // When started by an intent rather than with fragment arguments, the intent extras
            // carry the same keys.
            args = getActivity().getIntent().getExtras();
        }

        // set the navigation list to null - we don't have any list to start with
        messageSourceList = null;
        // The fields are cleared before openMessage fills whichever of them the bundle supplies.
        resetMessageInfo();

        // check if the bundle contains keys pointing to a post Id or an alert Id
        // if it does, then we'll proceed with loading them
        if (args != null && (args.containsKey("postId") || args.containsKey("alertId"))) {
            openMessage(args);
        }

        // Register the context menu
        getActivity().registerForContextMenu(getView());
    }
    /**
     * Open a message described by the given bundle
     * @param args bundle holding the post or alert id and optional message details
     */
    public void openMessage(Bundle args) {

        // Initialise the message; an alert's extras carry its id as postId too, so alertId
        // is looked at first.
        if (args.containsKey("alertId")) {

            // message is an alert instead
            long alertId = args.getLong("alertId");

            message = new Alert(alertId);
        }
        else if (args.containsKey("postId")) {
            long postId = args.getLong("postId");

            // Is this a private post?
            boolean isPrivate = args.getBoolean("isPrivate", false);

            // Set the post model object
            message = new Message( postId, isPrivate);
        }

        // if we have a list of posts in a list to navigate, then keep a copy
        // of the list and the index where we started navigating

        if (args != null && args.containsKey("sourceList")) {
            messageSourceList = args.getString("sourceList");
            messageSourceListIndex = args.getInt("sourceListIndex");

            // if we're navigating the user's mailbox/notifications, then we'll
            // clear any notification currently posted there
            checkClearMailboxNotification( );
        }

        // the user for the post being shown
        if (args.containsKey("userId")) {
            curUserId = args.getInt("userId");
        }

        if (args.containsKey("userName")) {
            curUserName = args.getString("userName");
        }

        // We can start off by loading the data if we have been given it
        if (args.containsKey("boardName")) {
            curBoardName = args.getString("boardName");
        }

        if (args.containsKey("postDate")) {
            // postDate in the bundle is already in milliseconds, unlike the timeStamp meta tag.
            curPostDate = new Date(args.getLong("postDate"));
        }

        if (args.containsKey("userHasCustomIcon")) {
            curUserHasCustomIcon = args.getBoolean("userHasCustomIcon");
        }

        updateMessageInfo();

        // Load page content
        currentUrl = iHubAPIClient.formatMessageBoardPostUrl( message );
        webView.loadUrl( currentUrl );
    }

    protected void checkClearMailboxNotification( ) {
        // if we're navigating the user's mailbox/notifications, then we'll
        // clear any notification currently posted there

        if (messageSourceList != null
                && messageSourceList.equals(MAILBOX_PRIVATE_MESSAGES)
                && messageSourceListIndex == 0) {
            IApplication application = Locator.getApplication();

            if (application != null) {
                ((LoggedInContainerActivity)application).clearNewMessageNotification();
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        webView.requestFocus();
        webView.requestFocusFromTouch();

        Tracker.onEvent("PostView - View");
    }

    @Override
    public void onPageFinishedLoading( WebView view, String url ) {
        // find all meta data in the HTML and communicate it to the label
        view.loadUrl("javascript:" +
                "var metaTags = document.getElementsByTagName('meta');" +
                " if (metaTags != null && metaTags.length > 0) {" +
                "    var i; for (i=0;i<metaTags.length;i++) { "+
                "        window.metaCollector.registerMetaTag(metaTags[i].name, metaTags[i].content);"+
                "    }" +
                "    window.metaCollector.onFinishedMetaTagRegistration(); " +
                " };");

    }

    public static void setImageButtonEnabled(Context context, boolean enabled, ImageButton item, Drawable originalIcon) {
        item.setEnabled(enabled);
        // The drawable is mutated so that the grey filter applies only to this instance and not to
        // other users of the same resource.
        Drawable d = originalIcon.mutate();
        if(enabled) {
            d.setColorFilter(null);
        }
        else {
            d.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        }
        item.setImageDrawable(d);
    }

    private void updateMessageInfo( ) {

        // The posted runnable or a meta tag callback can arrive after the view is destroyed.
        // Without this check the text views below would be updated on a view that is gone.
        if ( getView() == null )
            return;

        // Display the user name
        tvUserName.setText(curUserName);

        // Display the board name
        tvBoardName.setText(curBoardName);

        if (curPostDate != null) {
            tvTime.setText(RelativeDateFormatter.format(curPostDate));
        }
        else {
            tvTime.setText(null);
        }

        // fetch an avatar from an avatar service if we know a user Id and the user has set an avatar
        if (curUserId != 0 && curUserHasCustomIcon) {
            Bitmap bm = iHubUserAvatarCache.getInstance().getUserAvatar(curUserId, this);

            // update the avatar Image View if the avatar has been found in the cache
            if (bm != null) {
                ivAvatar.setImageBitmap(bm);
            }
        }

        // show a delete button if we have a source list with messages and if we haven't
        // navigated to a new message from the current message

        getView().findViewById(R.id.imageButtonDelete).setVisibility(
                (messageSourceList != null && urlHistory.size() == 0)  ? View.VISIBLE : View.INVISIBLE
        );

        // Show the additional navigator
        getView().findViewById( R.id.imageButtonHistoryBack ).setVisibility(
                (urlHistory.size() > 0) ? View.VISIBLE : View.INVISIBLE
        );

        setImageButtonEnabled(getContext(), canShowAdjacentPost(-1), (ImageButton) getView().findViewById(R.id.imageButtonPrev), getResources().getDrawable(R.drawable.ic_btn_prev));
        setImageButtonEnabled(getContext(), canShowAdjacentPost(1), (ImageButton) getView().findViewById(R.id.imageButtonNext), getResources().getDrawable(R.drawable.ic_btn_next));

        View vReply = getView().findViewById(R.id.publicReply);
        if ( vReply != null ) {
            View vPrivateReply = getView().findViewById(R.id.privateReply);
            View vKeep = getView().findViewById(R.id.keep);

            // Alerts cannot be replied to or kept. Private messages can only get a private reply.
            if (messageSourceList != null && messageSourceList.equals(MAILBOX_ALERTS)) {
                vReply.setVisibility(View.INVISIBLE);
                vPrivateReply.setVisibility(View.INVISIBLE);
                vKeep.setVisibility(View.INVISIBLE);
            }
            else if (messageSourceList != null && messageSourceList.equals(MAILBOX_PRIVATE_MESSAGES)) {
                vReply.setVisibility(View.INVISIBLE);
                vPrivateReply.setVisibility(View.VISIBLE);
                vKeep.setVisibility(View.INVISIBLE);
            }
            else {
                vReply.setVisibility(View.VISIBLE);
                vPrivateReply.setVisibility(View.VISIBLE);
                vKeep.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean canShowAdjacentPost(int directionIncrement) {

        if (messageSourceList == null) {
            // With no source list, direction -1 depends on nextMsgId and direction +1 depends on
            // prevMsgId. Any other direction, including 0, returns true. These pairings match
            // onGoToPrevMessage and onGoToNextMessage, which load nextMsgId and prevMsgId
            // respectively.
            return (directionIncrement < 0) ? (nextMsgId != 0) : !(directionIncrement > 0 && prevMsgId == 0);
        }

        // The index must stay within 0..size-1 after the step. For example, index 0 with direction
        // -1 gives -1, which is rejected here.
        if (messageSourceListIndex + directionIncrement < 0)
            return false;

        List<? extends Message> srcList = getSourceList();

        // For example, index 2 in a list of size 3 with direction +1 gives 3, which is not less
        // than 3, so the result is false. Direction 0 only checks that the current index still
        // exists in the list.
        return srcList != null && (messageSourceListIndex + directionIncrement < srcList.size());
    }

    private List<? extends Message> getSourceList() {
        if (messageSourceList == null)
            return null;

        iHubAPIClient apiClient = iHubAPIClient.getInstance();
        Mailbox mailbox = apiClient.getiHubAccountInfo().getMailbox();

        if (mailbox == null) {
            return null;
        }

        if (messageSourceList.equals(MAILBOX_PRIVATE_MESSAGES)) {
            return mailbox.getPrivateMessages();
        }
        else if (messageSourceList.equals(MAILBOX_KEPT_MESSAGES)) {
            return mailbox.getKeptMessages();
        }
        else if (messageSourceList.equals(MAILBOX_ALERTS)) {
            return mailbox.getAlerts();
        }
        else if (messageSourceList.equals(MAILBOX_PUBLIC_REPLIES)) {
            return mailbox.getPublicReplies();
        }

        return null;
    }

    public void openContextMenu(View v) {
        getActivity().openContextMenu(getView());
    }

    @Override
    protected WebViewClient createWebClient() {
        return new MessageViewWebClient();
    }

    // Web client which can translate board url's to this native app
    class MessageViewWebClient extends WebViewClient {
        public MessageViewWebClient() {

        }


        @Override
        public void onPageFinished( WebView view, String url ) {
            hideWaitCaption();

            // Perform page finished loading events
            onPageFinishedLoading( view, url );
            super.onPageFinished( view, url );

        }

        @Override
        public boolean shouldOverrideUrlLoading( WebView view, String url ) {
            // Have a look at the URL, is it for Investor Hub?
            Uri uri = Uri.parse( url );
            String host = uri.getHost();

            // URLs without a host are left to the WebView.
            if ( host == null )
                return false;

            // Is this internal?
            if ( host.equalsIgnoreCase( "localhost" ) ) {
                return false;
            }

            // Check for current url!
            if ( uri.toString().startsWith( currentUrl ) ) {
                return false;
            }

            // Will we handle this URL internally?
            if ( host.equalsIgnoreCase( "investorshub.rallanor.com" ) ) {
                // Try and translate it to a native URL
                String path = uri.getPath();
                String translatedUrl = null;
                Message msg = null;

                if ( path.startsWith( "/boards/read_msg" ) ||
                        path.startsWith( "/boards/m_read_msg" ) ) {
                    // Now get the message ID for this message ( .message_id )
                    String messageId = uri.getQueryParameter( "message_id" );
                    // Dots are stripped from the id before parsing, so "12.345" parses as 12345.
                    // If the id is missing or parsing fails, postId stays 0, no translation
                    // happens, and the URL falls through to the application or an external browser.
                    long postId = 0;
                    try {
                        postId = Long.parseLong( messageId.replace( ".", "" ) );
                    } catch ( Exception ex ) { }

                    // Is this a public message?
                    if ( postId != 0 ) {

                        msg = new Message( postId );
                        translatedUrl = iHubAPIClient.formatPublicMessageBoardPostUrl( postId );
                    }
                } else if ( path.startsWith( "/boards/read_pmsg" ) ||
                        path.startsWith( "/boards/m_read_pmsg" ) ) {
                    // Now get the message ID for this message ( .message_id )
                    String messageId = uri.getQueryParameter( "message_id" );
                    long postId = 0;
                    try {
                        postId = Long.parseLong( messageId.replace( ".", "" ) );
                    } catch ( Exception ex ) { }

                    // This is a private message
                    if ( postId != 0 ) {
                        msg = new Message( postId, true );
                        translatedUrl = iHubAPIClient.formatPrivateMessageUrl( postId );
                    }
                } else if (path.startsWith( "/boards/viewalert" ) ||
                        path.startsWith( "/boards/m_viewalert")  ) {
                    // this is an alert

                    // Now get the alert ID ( .id )
                    String alertParam = uri.getQueryParameter("id");

                    long alertId = 0;
                    try {
                        // A missing or non-numeric id throws inside parseLong and is swallowed.
                        // alertId then stays 0 and the link is not handled in this fragment.
                        alertId = Long.parseLong(alertParam);
                    } catch ( Exception ex ) { }

                    if ( alertId != 0 ) {
                        msg = new Alert(alertId);
                        translatedUrl = iHubAPIClient.formatAlertUrl(alertId);
                    }
                }

                if ( translatedUrl != null ) {
                    // Navigate on within this fragment

                    // Update the history
                    urlHistory.push(currentUrl);
                    msgHistory.push(message);

                    // The metadata is cleared before switching, so the old author and board are
                    // never shown against the new page. The meta tags of the new page fill them in
                    // again once it finishes loading.
                    resetMessageInfo();

                    currentUrl = translatedUrl;
                    message = msg;

                    // Now refresh our data
                    updateMessageInfo();

                    Log.d(LOGGING_TAG, "Translated URL to " + currentUrl);

                    // Now load the URL
                    webView.loadUrl( currentUrl );
                    // Returning true stops the WebView's own load, because the translated URL is
                    // loaded explicitly on the line above.
                    return true;
                }
            }

            // Ok, now get the native callback
            IApplication application = Locator.getApplication();

            // No app fragment?
            if ( application == null )
                return true;

            // Now handle and if we didn't already, then try and
            // open an external browser
            if ( !application.handleUrlNavigation( uri ) ) {
                // Open an external browser
                Intent launchIntent = new Intent( Intent.ACTION_VIEW, uri );
                view.getContext().startActivity( launchIntent );
            }
            return true;
        }
    }

    private void resetMessageInfo() {
        curUserName = null;
        curBoardName = null;
        curUserId = 0;
        curBoardId = 0;
        curUserHasCustomIcon = false;
        curPostOrdinal = 0;
        nextMsgId = 0;
        prevMsgId = 0;
        curPostDate = null;
        updateMessageInfo();
    }

    protected void processMetaTag(String tagName, String tagContent) {
        // Numeric tags are parsed without a guard, so non-numeric content throws
        // NumberFormatException back through the JavaScript bridge. Unknown tag names are ignored.
        if (tagName.equalsIgnoreCase("userId")) {
            curUserId = Integer.parseInt(tagContent);
        }
        else if (tagName.equalsIgnoreCase("userName")) {
            curUserName = tagContent;
        }
        else if (tagName.equalsIgnoreCase("userCustomIcon")) {
            // Only the value "YES", in any case, marks a custom icon. A null value counts as no
            // icon.
            curUserHasCustomIcon = (tagContent != null && tagContent.equalsIgnoreCase("YES"));
        }
        else if (tagName.equalsIgnoreCase("boardId")) {
            curBoardId = Integer.parseInt(tagContent);
        }
        else if (tagName.equalsIgnoreCase("boardCatId")) {
            curBoardCatId = Integer.parseInt(tagContent);
        }
        else if (tagName.equalsIgnoreCase("boardName")) {
            curBoardName = tagContent;
        }
        else if (tagName.equalsIgnoreCase("postOrdinal")) {
            curPostOrdinal = Long.parseLong(tagContent);
        }
        else if (tagName.equalsIgnoreCase("timeStamp")) {
            // The timeStamp meta tag is in seconds and Date takes milliseconds. For example,
            // 1700000000 becomes 1700000000000 ms. The multiplication is done in long arithmetic
            // because Long.parseLong returns a long.
            curPostDate = new Date(1000 * Long.parseLong(tagContent));
        }
        else if (tagName.equalsIgnoreCase("prevMsgId")) {
            prevMsgId = Long.parseLong(tagContent);
        }
        else if (tagName.equalsIgnoreCase("nextMsgId")) {
            nextMsgId = Long.parseLong(tagContent);
        }
    }

    @Override
    public void avatarReceived(int userId, Bitmap avatar) {
        if (avatar != null) {
            ivAvatar.setImageBitmap(avatar);
        }
        else {
            // A null avatar from the cache falls back to the default profile icon.
            ivAvatar.setImageResource(R.drawable.default_ih_profile_icon);
        }
    }

    /**
     * This must only be called while a source list is set. An unrecognised list name throws.
     */
    private Mailbox.Section mailboxSectionForSourceList( ) {
        if ( messageSourceList.equals(MAILBOX_PRIVATE_MESSAGES)) {
            return Mailbox.Section.PRIVATE_MESSAGES;
        }
        else if ( messageSourceList.equals(MAILBOX_KEPT_MESSAGES)) {
            return Mailbox.Section.KEPT_PUBLIC_MESSAGES;
        }
        else if ( messageSourceList.equals(MAILBOX_ALERTS)) {
            return Mailbox.Section.ALERTS;
        }
        else if ( messageSourceList.equals(MAILBOX_PUBLIC_REPLIES)) {
            return Mailbox.Section.PUBLIC_REPLIES;
        }
        else {
            throw new IndexOutOfBoundsException("Unknown mailbox section/source list");
        }

    }

    // Event handlers for view manipulation
    public void onAvatarClicked(View button) {
        if (curUserId == 0) {
            return; // can't do navigation on this event, no user id known
        }

        // open a user information/profile view
        Intent i = new Intent(getActivity(), UserProfileActivity.class);

        i.putExtra("userId", curUserId);
        i.putExtra("userName", curUserName);
        i.putExtra("hasCustomIcon", curUserHasCustomIcon);
        getNavigationController().push(i, "profileView");
    }

    public void onGoToPrevMessage( View button ) {
        // Go to the post after this
        if (messageSourceList == null || urlHistory.size() > 0) {
            long msgId = nextMsgId;
            boolean isPrivate = message.isPrivate();

            resetMessageInfo();

            // Load new post
            message = new Message( msgId, isPrivate );
        } else {
            // read prev message from source list at new index
            List<? extends Message> srcList = getSourceList();

            messageSourceListIndex--;
            // The new index is written back into the intent extras, so that a fragment rebuilt
            // from the intent resumes at the same entry.
            getActivity().getIntent().putExtra("sourceListIndex", messageSourceListIndex);

            resetMessageInfo();
            message = srcList.get(messageSourceListIndex);
        }

        updateMessageInfo();
        checkClearMailboxNotification();

        // Load page content
        currentUrl = iHubAPIClient.formatMessageBoardPostUrl( message );
        webView.loadUrl( currentUrl );
    }

    public void onGoToNextMessage( View button ) {
        // Go to the post before this?
        if (messageSourceList == null || urlHistory.size() > 0) {
            long msgId = prevMsgId;
            boolean isPrivate = message.isPrivate();

            resetMessageInfo();

            // Load new post
            message = new Message(msgId, isPrivate);
        } else {
            // read next message from source list at new index
            List<? extends Message> srcList = getSourceList();

            messageSourceListIndex++;
            // The caller must have checked canShowAdjacentPost(1) first. Otherwise get throws for
            // an index past the end.
            getActivity().getIntent().putExtra("sourceListIndex", messageSourceListIndex);

            resetMessageInfo();
            message = srcList.get(messageSourceListIndex);
        }

        updateMessageInfo();
        checkClearMailboxNotification();

        // Load page content
        currentUrl = iHubAPIClient.formatMessageBoardPostUrl( message );
        webView.loadUrl( currentUrl );
    }

    public void onGoBack( View button ) {

        resetMessageInfo();

        // Take the old URL and message from the stack
        currentUrl = urlHistory.pop();
        message = msgHistory.pop();

        updateMessageInfo();

        // Tell the WebView to open the page
        webView.loadUrl( currentUrl );
    }

    public void onDeleteMessage( View button ) {
        iHubAPIClient.getInstance().removeMailboxMessage( message.getPostId(), mailboxSectionForSourceList(), this, getActivity() );

        // we can proceed with hiding the message in the list and showing a different one
        List<? extends Message> srcList = getSourceList();

        // if the source list is unavailable or empty, there is nothing else to show

        if (srcList == null || srcList.size() == 0) {
            return;
        }

        int indexDelta = 0;

        // if we can show a different post, then prefer to show a next post, rather than
        // a previous post

        if (!canShowAdjacentPost(0)) {
            // Direction 0 asks whether the current index still points into the list. If the list
            // no longer has an entry there, the code steps back one. For example, if the list held
            // 3 entries and index 2 was shown, and it now holds 2, the index moves to 1.
            indexDelta = -1;

            // if we can't show a previous message either, then we'll have to leave

            if (!canShowAdjacentPost(-1)) {
                // There is neither a current nor a previous entry to show, so the deleted message
                // stays on screen.
                return;
            }

        }

        // Load new post determined earlier
        resetMessageInfo();
        // indexDelta is 0 when an entry still exists at the current index, so that entry is loaded
        // in place of the one removed.
        messageSourceListIndex += indexDelta;
        message = srcList.get(messageSourceListIndex);

        updateMessageInfo();
        checkClearMailboxNotification();

        // Load page content
        currentUrl = iHubAPIClient.formatMessageBoardPostUrl( message );
        webView.loadUrl( currentUrl );
    }

    @Override
    public void onMailboxManageResult(String action, String mbxSection, long messageId, Error error) {

        Toast t = null;

        if ( action == "kept" ) {
            boolean useDefault = true;

            // if we are unable to reach the DB, we'll see if we have to redirect the user to purchase an account
            // or show the standard error dialog
            if ( error != null && getNavigationController() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getNavigationController().getContext());
                String[] recoveryOptions = null;

                if (error instanceof APIError) {
                    APIError apiError = (APIError) error;
                    recoveryOptions = apiError.getRecoveryOptions();

                    if (recoveryOptions != null && recoveryOptions.length > 0) {
                        if (recoveryOptions[0].equalsIgnoreCase("upgrade")) {
                            // the user is not allowed to use that functionality, redirect to a subscription management view
                            useDefault = false;
                            builder.setTitle(R.string.premium_feature);

                            String errMsg = error.getMessage();
                            // An empty message, or the literal text "null", falls back to the
                            // built-in explanation.
                            boolean useCustomMsg = (errMsg != null && errMsg.length() > 0 && !errMsg.equalsIgnoreCase("null"));
                            builder.setMessage( useCustomMsg ? errMsg : getString(R.string.keep_posts_limitation_explanation));

                            builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ((LoggedInContainerActivity) Locator.getApplication()).navigateToPremiumBoardsSubscriptionManagement( getNavigationController().getContext() );
                                }
                            });
                        }
                    }
                }
                if ( useDefault ) {
                    builder.setTitle(R.string.error);
                    builder.setMessage( error.getLocalizedMessage() );
                }

                // Every dialog gets an OK button that just dismisses it, whether or not an upgrade
                // button was added.
                builder.setNeutralButton(R.string.ok, null);
                builder.show( );
            }
            else {
                if ( getNavigationController() != null && mbxSection == "add") {
                    // Ok, can we add this message to the kept posts?
					t = Toast.makeText(getNavigationController().getContext(), R.string.message_kept, Toast.LENGTH_LONG);
                }
            }
        }
        if ( t != null ) {
            t.show();
        }
    }

    /**
     * Returns 0 when no message is loaded.
     */
    public long getDisplayedMessageId() {
        if ( message != null ) {
            return message.getPostId();
        }
        return 0;
    }

    public Message getMessage() {
        return message;
    }

    public void keepCurrentPost( ) {
        if ( message == null )
            return;

        // Alerts cannot be kept, so the request is sent only for posts.
        if (!isCurrentMessageAnAlert()) {
            // This is a public message
            iHubAPIClient.getInstance().keepPublicMessage( getDisplayedMessageId(), this, getActivity() );
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle the selection
        switch ( item.getItemId() ) {
            case R.id.publicReply:
                onNewReply( null );
                return true;
            case R.id.privateReply:
                onPrivateReply( null );
                return true;
            case R.id.keep:
                keepCurrentPost( );
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private boolean isCurrentMessageAnAlert( ) {
        if ( message == null )
            return false;

        return (message instanceof Alert);
    }


    public void onNewReply( View button ) {
        if ( message == null)
            return;

        // Load the activity with correct arguments
        Intent composeIntent = new Intent( getActivity(), PostCompositionActivity.class );
        composeIntent.putExtra( "toUserId", curUserId );
        composeIntent.putExtra( "toUserName", curUserName );
        composeIntent.putExtra( "rePostId", message.getPostId() );
        composeIntent.putExtra( "boardId", curBoardId );
        composeIntent.putExtra( "boardName", curBoardName );
        composeIntent.putExtra("isPrivate", false);

        // Not a private message
        getNavigationController().startActivity( composeIntent, "composeView" );
    }

    public void onPrivateReply( View button ) {
        if ( message == null)
            return;

        // Load the activity with correct arguments
        Intent composeIntent = new Intent( getActivity(), PostCompositionActivity.class );

        composeIntent.putExtra( "toUserId", curUserId );
        composeIntent.putExtra( "toUserName", curUserName );
        composeIntent.putExtra( "boardId", curBoardId );
        composeIntent.putExtra( "rePostId", message.getPostId() );
        composeIntent.putExtra( "isPrivate", true );
        composeIntent.putExtra( "replyMessage", message.getText() );

        getNavigationController().startActivity( composeIntent, "composeView" );
    }

    public void onKeep( View button ) {
        keepCurrentPost( );
    }

}
