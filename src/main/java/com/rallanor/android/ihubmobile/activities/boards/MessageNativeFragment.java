/*
 * Shows one board message in full and lets the user act on it. A post id and optional author
 * details come from the fragment arguments, or else from the host activity's intent extras. The
 * shared API client is asked for the full message, and when messageReceived fires it redraws the
 * header, the reply-to line, the HTML body, the media thumbnails and the replies list. The follow,
 * ignore and keep buttons send requests through the client, whose result callbacks update the
 * matching button or show an error dialog. Other handlers build intents and hand them to the
 * activity's navigation controller. The previous and next handlers get ids from the delegate and
 * reload with a slide animation chosen by the shared navigation field.
 */
package com.rallanor.android.ihubmobile.activities.boards;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.activities.LoggedInContainerActivity;
import com.rallanor.android.ihubmobile.client.AdvertisingSettings;
import com.rallanor.android.ihubmobile.client.iHubAPIClient;
import com.rallanor.android.ihubmobile.client.iHubUserAvatarCache;
import com.rallanor.android.ihubmobile.model.ihub.Favorites;
import com.rallanor.android.ihubmobile.model.ihub.Message;
import com.rallanor.android.ihubmobile.model.ihub.MessageFull;
import com.rallanor.android.ihubmobile.utilities.AdManager;
import com.rallanor.android.ihubmobile.utilities.IAdManagerDelegate;
import com.rallanor.android.ihubmobile.utilities.RelativeDateFormatter;
import com.rallanor.android.net.APIError;
import com.rallanor.android.ui.INavigationControlledActivity;
import com.rallanor.android.ui.INavigationGroup;
import com.rallanor.android.ui.Locator;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * Besides being a fragment, it is the listener for every client and avatar-cache callback it
 * starts, so all results come back to the methods below and change the fields and views held here.
 */
public class MessageNativeFragment extends Fragment implements
        iHubAPIClient.MailboxManagementResponseDelegate,
        iHubAPIClient.IgnoreListManagementResponseDelegate,
        iHubAPIClient.FavoritesManagementResponseDelegate,
        iHubAPIClient.BoardSingleMessageResponseDelegate,
        iHubUserAvatarCache.CacheListener {

    private TextView userNameTextView;
    private ImageView userIconImageView;
    private Button followButton;
    private ProgressBar progressBar;
    private TextView messageTimeTextView;
    private ImageButton keepMessageButton;
    private TextView errorTextView;
    private MessageNativeRepliesAdapter repliesAdapter;
    /**
     * Null until the first response; each response replaces it, including with null when the
     * request failed or there was no id.
     */
    private MessageFull message;
    /**
     * The error from the last response; any non-null value makes updateUI show the error text
     * instead of the message.
     */
    private Error error;
    private Button ignoreButton;
    private RelativeLayout replyToRelativeLayout;
    private Button reUserNameButton;
    private Button rePostNumberButton;
    private Button viewRepliesButton;
    private LinearLayout repliesLinearLayout;
    private ListView repliesListView;
    private TextView messageTextView;
    private ImageView paperclipImageView;
    private HorizontalScrollView mediaScrollView;
    private LinearLayout mediaLinearLayout;
    private ScrollView mainScrollView;
    /**
     * A value of zero or less means there is no post to fetch, and requestData then reports an
     * empty response locally.
     */
    private long messageId;
    /**
     * Set through setDelegate; the previous and next handlers and the thumbnail click listener
     * call it directly, so it must be set before those can fire.
     */
    private Delegate delegate = null;
    /**
     * Decides whether the author's avatar is fetched from the cache or the default icon is shown;
     * it is true unless the arguments say otherwise.
     */
    private boolean authorHasCustomIcon;
    private int authorId;
    private String authorName;
    private Date messageDate;
    /**
     * True from the moment a request is sent until messageReceived runs; the delayed spinner and
     * the error check in updateUI both read it.
     */
    private boolean isLoading;
    LinearLayout adLayout;
    private AdManager adManager;
    /**
     * 0 after openMessage, -1 after going to the previous message and 1 after going to the next;
     * messageReceived reads it to pick the slide-in animation.
     */
    private int navigation;
    /**
     * Both animations are loaded on first use and reused for later transitions.
     */
    private Animation animLeft;
    private Animation animRight;

    /**
     * Subclasses may inflate another layout, but it must hold every id looked up in onCreateView,
     * since several of those views are used without null checks, userIconImageView among them.
     */
    protected View createContentView(LayoutInflater inflater,  ViewGroup container) {
        return inflater.inflate(R.layout.message_native_fragment, container, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every view reference is bound here, so openMessage, which sets the avatar image
        // directly, can only run after this method.
        View view = createContentView(inflater, container);
        userNameTextView = view.findViewById(R.id.userNameTextView);
        userIconImageView = view.findViewById(R.id.userIconImageView);
        // Clips the avatar image to the view's outline, so the shape of its background also shapes
        // the picture.
        userIconImageView.setClipToOutline(true);
        followButton = view.findViewById(R.id.followButton);
        progressBar = view.findViewById(R.id.progressBar);
        messageTimeTextView = view.findViewById(R.id.messageTimeTextView);
        keepMessageButton = view.findViewById(R.id.keepMessageButton);
        errorTextView = view.findViewById(R.id.errorTextView);
        ignoreButton = view.findViewById(R.id.ignoreButton);
        replyToRelativeLayout = view.findViewById(R.id.replyToRelativeLayout);
        reUserNameButton = view.findViewById(R.id.reUserNameButton);
        rePostNumberButton = view.findViewById(R.id.rePostNumberButton);
        viewRepliesButton = view.findViewById(R.id.viewRepliesButton);
        repliesLinearLayout = view.findViewById(R.id.repliesLinearLayout);
        repliesListView = view.findViewById(R.id.repliesListView);
        messageTextView = view.findViewById(R.id.messageTextView);
        paperclipImageView = view.findViewById(R.id.paperclipImageView);
        mediaScrollView = view.findViewById(R.id.mediaScrollView);
        mediaLinearLayout = view.findViewById(R.id.mediaLinearLayout);
        mainScrollView = view.findViewById(R.id.scrollView);
        adLayout = view.findViewById(R.id.adLinearLayout);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The ad is set up again on every start, so it reloads each time the fragment becomes
        // visible.
        setupAd();
    }

    /**
     * Stores a flag in the app's private preference file saying the user has swiped between
     * messages; apply writes it without blocking, and once set the flag stays true.
     */
    private void userSwiped() {
        if (getContext() != null) {
            SharedPreferences sharedPref = getContext()
                    .getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("iHubMessageSwiped", true);
            editor.apply();
        }
    }

    private AdManagerAdView adView;

    /**
     * The ad area is hidden first and shown only when the configured network is "dfp" (case
     * ignored); the failure callback hides it again, so a failed load leaves no empty box.
     */
    private void setupAd() {
        AdvertisingSettings advertisingSettings = iHubAPIClient.getInstance().getAdSettings();
        adLayout.setVisibility(View.GONE);
        if (advertisingSettings.getAdNetwork() != null &&
                advertisingSettings.getAdNetwork().equalsIgnoreCase("dfp")) {
            adLayout.setVisibility(View.VISIBLE);
            adManager = new AdManager(getActivity(),
                    advertisingSettings.getAdNetwork(),
                    advertisingSettings.getAdUnitIdForSingleView("message"),
                    AdSize.MEDIUM_RECTANGLE.getWidth(), AdSize.MEDIUM_RECTANGLE.getHeight(), new IAdManagerDelegate() {
                        @Override
                        public void onAdFailedToLoad() {
                            adLayout.setVisibility(View.GONE);
                        }

                        @Override
                        public void refreshAds() {
                        }
                    });
            if (adView != null) {
                // The ad view of an earlier start is replaced, not piled up.
                adLayout.removeView(adView);
                adView.destroy();
            }
            adView = new AdManagerAdView(getContext());
            adView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
            // The ad view takes the first unit id the AdManager holds for the "message" single
            // view.
            adView.setAdUnitId(adManager.getUnitId(0));
            adView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            adLayout.addView(adView);
            AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Arguments take priority; intent extras are the fallback when the fragment is used as the
        // whole content of its activity.
        Bundle args = this.getArguments();
        if (args == null) {
            args = getActivity().getIntent().getExtras();
        }
        if (args == null) {
            return;
        }
        // If only "alertId" is present, getLong("postId") in openMessage returns 0, so requestData
        // takes its no-id branch and the error text is shown.
        if (args.containsKey("postId") || args.containsKey("alertId")) {
            openMessage(args);
        }
    }

    /**
     * Loads a new message from a bundle. The author fields are overwritten only for keys that are
     * present, so values from an earlier message stay when keys are missing.
     */
    public void openMessage(Bundle args) {
        // Resetting to 0 means the response for a message opened this way plays no slide
        // animation.
        navigation = 0;
        messageId = args.getLong("postId");
        if (args.containsKey("userId")) {
            authorId = args.getInt("userId");
        }
        if (args.containsKey("userName")) {
            authorName = args.getString("userName");
        }
        if (args.containsKey("postDate")) {
            messageDate = new Date(args.getLong("postDate", 0));
        }
        if (args.containsKey("userHasCustomIcon")) {
            authorHasCustomIcon = args.getBoolean("userHasCustomIcon");
        } else {
            authorHasCustomIcon = true; //the default
        }
        // The cache is asked only for a positive author id with a custom icon; for example, args
        // with userId 0 or userHasCustomIcon false show the default icon at once.
        if (authorHasCustomIcon && authorId > 0) {
            requestIcon();
        } else {
            userIconImageView.setImageResource(R.drawable.default_ih_profile_icon);
        }
        // Empties the previous message's media list so the updateUI call below does not rebuild
        // its thumbnails and start their downloads again.
        if (message != null && message.getMedia().size() > 0) {
            message.setMedia(new ArrayList<>());
        }
        // updateUI right after the request draws the header from the bundle while loading. With no
        // id, requestData has already called messageReceived, which runs updateUI too, so it then
        // runs twice.
        requestData();
        updateUI();
    }

    public MessageFull getMessage() {
        return message;
    }

    public long getDisplayedMessageId() {
        return messageId;
    }

    /**
     * Returns null when the host activity does not implement INavigationControlledActivity; the
     * handlers that push intents call the result directly and so rely on a host that does.
     */
    public INavigationGroup getNavigationController() {
        FragmentActivity activity = getActivity();
        if (activity instanceof INavigationControlledActivity) {
            return ((INavigationControlledActivity) activity).getNavigationController();
        }
        return null;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * The progress bar is null-checked because these helpers can run from callbacks before the
     * views are bound.
     */
    private void startLoading() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void stopLoading() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * A cached bitmap is shown at once. Otherwise this fragment is handed to the cache as its
     * listener, and the current image stays until avatarReceived runs.
     */
    private void requestIcon() {
        Bitmap userIcon = iHubUserAvatarCache.getInstance().getUserAvatar(authorId, this);
        if (userIcon != null) {
            userIconImageView.setImageBitmap(userIcon);
        }
    }

    /**
     * Sends the request and arms a spinner that shows only if the response has not arrived after
     * 2000 ms, so quick responses never flash it.
     */
    private void requestData() {
        if (messageId > 0) {
            isLoading = true;
            iHubAPIClient.getInstance().requestSingleMessage(messageId, true, this, getContext());
            // A Handler built with no arguments posts to the calling thread's looper, here the
            // main thread, so the runnable may touch views.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isLoading) {
                        startLoading();
                    }
                }
            }, 2000);
        } else {
            // With no id, an empty response is delivered locally so the screen goes through the
            // same path as a failed request.
            messageReceived(null, null);
        }
    }

    /**
     * Redraws the screen from the current fields. It returns early when the fragment has no
     * context, and after the header when there is no message to show.
     */
    private void updateUI() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        if (authorName != null && userNameTextView != null) {
            userNameTextView.setText(authorName);
        }
        if (messageDate != null && messageTimeTextView != null) {
            messageTimeTextView.setText(RelativeDateFormatter.format(messageDate));
        }
        if (followButton != null) {
            if (iHubAPIClient.getInstance().isFavoriteUser(authorId)) {
                followButton.setText(R.string.unfollow);
                followButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.user_unfollow, 0, 0);
            } else {
                followButton.setText(R.string.follow);
                followButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.user_follow, 0, 0);
            }
        }
        errorTextView.setVisibility(View.GONE);
        // The error appears when loading has ended with no message, or when any error was
        // recorded. While the first request is still pending, with message null and isLoading
        // true, it returns quietly after the header.
        if ((message == null && !isLoading) || error != null) {
            if (errorTextView != null) {
                errorTextView.setVisibility(View.VISIBLE);
                errorTextView.setText(error == null ? "Error occurred" : error.getLocalizedMessage());
            }
            return;
        } else if (message == null) {
            return;
        }
        updateIgnoreUserButton();
        updateKeepMessageButton();
        if (replyToRelativeLayout != null) {
            // A reply status of zero or less means the message answers no earlier post, so the
            // reply-to line is hidden.
            if (message.getReplyStatus() <= 0) {
                replyToRelativeLayout.setVisibility(View.GONE);
            } else {
                if (reUserNameButton != null) {
                    reUserNameButton.setText(message.getReplyToAuthorName());
                }
                if (rePostNumberButton != null) {
                    // For reply-to message number 42 this reads "(Post #42)"; the underline flag
                    // is added to whatever paint flags the button already has.
                    rePostNumberButton.setText(String.format("(Post #%d)",
                            message.getReplyToMessageNumber()));
                    rePostNumberButton.setPaintFlags(
                            rePostNumberButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                }
                // The button's position is reset to the right of the user name every time, because
                // the layout listener below may have moved it down a row for an earlier message.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.reUserNameButton);
                rePostNumberButton.setLayoutParams(layoutParams);
                replyToRelativeLayout.setVisibility(View.VISIBLE);
                // The listener waits until the button has a Layout, compares its text with the
                // button's full text, and then removes itself, so the check runs once per
                // updateUI.
                final ViewTreeObserver vto = rePostNumberButton.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Layout l = rePostNumberButton.getLayout();
                        if (l != null) {
                            // the post number got truncated, so move it below the user name
                            if (!rePostNumberButton.getText().toString()
                                    .equalsIgnoreCase(l.getText().toString()))
                            {
                                // The new position puts the post number on a second row, below the
                                // user name and after reTextView.
                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.reTextView);
                                layoutParams.addRule(RelativeLayout.BELOW, R.id.reUserNameButton);
                                rePostNumberButton.setLayoutParams(layoutParams);
                            }
                            vto.removeOnGlobalLayoutListener(this);
                        }
                    }
                });
            }
        }
        if (messageTextView != null) {
            // The message body is HTML, rendered here as styled text.
            messageTextView.setText(Html.fromHtml(message.getText()));
        }
        if (mediaScrollView != null) {
            // With no media, both the thumbnail strip and the paperclip marker are hidden.
            if (message.getMedia().size() == 0) {
                mediaScrollView.setVisibility(View.GONE);
                paperclipImageView.setVisibility(View.GONE);
            } else {
                mediaScrollView.setVisibility(View.VISIBLE);
                paperclipImageView.setVisibility(View.VISIBLE);
                // Earlier thumbnails and their progress bars are cleared before the current list
                // is added.
                mediaLinearLayout.removeAllViewsInLayout();
                float density = getResources().getDisplayMetrics().density;
                for (int i = 0; i < message.getMedia().size(); i++) {
                    final String urlString = message.getMedia().get(i);
                    if (urlString != null) {
                        // Null entries in the media list are skipped entirely and get neither a
                        // thumbnail nor a progress bar.
                        ImageView image = new ImageView(context);
                        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        // The sizes are in dp converted to pixels; at density 2.0 each thumbnail
                        // is 80 by 80 px with 8 px margins.
                        int dp40InPixels = (int) (40 * density);
                        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                                dp40InPixels, dp40InPixels);
                        int paddingInPixels = (int) (4 * density);
                        imageParams.setMargins(paddingInPixels, paddingInPixels, paddingInPixels, paddingInPixels);
                        image.setLayoutParams(imageParams);
                        // The image starts hidden while a progress bar with the same layout params
                        // holds its slot; DownloadImageTask hides the bar and reveals the image
                        // when it finishes.
                        image.setVisibility(View.GONE);
                        mediaLinearLayout.addView(image);
                        ProgressBar progressBar = new ProgressBar(context);
                        progressBar.setLayoutParams(imageParams);
                        mediaLinearLayout.addView(progressBar);
                        // Each thumbnail runs its own download task, so the images fill in
                        // independently and in any order.
                        new DownloadImageTask(image, progressBar).execute(urlString);
                        image.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The tapped thumbnail view and its URL are passed to the
                                // delegate, which handles the full-size view.
                                delegate.onOpenFullMedia((ImageView) view, urlString);
                            }
                        });
                    }
                }
            }
        }

        // With a reply count of zero or less, the View Replies button and the replies section are
        // both hidden.
        if (message.getRepliesCount() <= 0) {
            if (viewRepliesButton != null) {
                viewRepliesButton.setVisibility(View.GONE);
            }
            if (repliesLinearLayout != null) {
                repliesLinearLayout.setVisibility(View.GONE);
            }
        } else {
            if (viewRepliesButton != null) {
                viewRepliesButton.setVisibility(View.VISIBLE);
                viewRepliesButton.setText(String.format("View Replies (%d)", message.getRepliesCount()));
            }
            if (repliesLinearLayout != null) {
                repliesLinearLayout.setVisibility(View.VISIBLE);
            }
            // A fresh adapter is built on every updateUI from the message's current replies.
            repliesAdapter = new MessageNativeRepliesAdapter(message.getReplies(), context);
            if (repliesListView != null) {
                final float scale = getResources().getDisplayMetrics().density;
                // room for four reply rows and three separators
                int height = (int)((54 * scale + 0.5f) * 4 + (8 * scale + 0.5f) * 3);
                // The list gets a fixed height because it sits inside the main scroll view; at
                // density 2.0 it is (int)((108.5) * 4 + (16.5) * 3) = (int)483.5 = 483 px.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, height );
                repliesListView.setLayoutParams(params);
                repliesListView.setAdapter(repliesAdapter);
                repliesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The position is checked against the reported reply count before the
                        // replies list is indexed.
                        if (position < message.getRepliesCount()) {
                            onReplyMessageClick(message.getReplies().get(position), position);
                        }
                    }
                });
            }
        }
        // Asks the main scroll view to bring the message text into view after the content has been
        // rebuilt.
        mainScrollView.requestChildFocus(messageTextView, messageTextView);
    }

    /**
     * Both button helpers read flags from the message, so they run only once a message has been
     * received.
     */
    private void updateIgnoreUserButton() {
        if (ignoreButton != null) {
            if (message.getUserIgnored()) {
                ignoreButton.setText(R.string.unignore);
                ignoreButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.user_unignore, 0, 0);
            } else {
                ignoreButton.setText(R.string.ignore);
                ignoreButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.user_ignore, 0, 0);
            }
        }
    }

    private void updateKeepMessageButton() {
        if (keepMessageButton != null) {
            if (message.getKept()) {
                keepMessageButton.setImageResource(R.drawable.kept_message_star);
            } else {
                keepMessageButton.setImageResource(R.drawable.not_kept_message_star);
            }
        }
    }

    /**
     * Uses the author fields from the bundle or the last response, so it also works before the
     * message has loaded.
     */
    public void onUser(View view) {
        Intent userIntent = new Intent(getContext(), UserProfileActivity.class);
        userIntent.putExtra("userId", authorId);
        userIntent.putExtra("userName", authorName);
        userIntent.putExtra("hasCustomIcon", authorHasCustomIcon);
        getNavigationController().push(userIntent, "profileView");
    }

    /**
     * The choice between add and remove follows the client's current favorites; the result comes
     * back through manageFavoritesResult, which updates the button.
     */
    public void onFollowUser(View view) {
        if (iHubAPIClient.getInstance().isFavoriteUser(authorId)) {
            iHubAPIClient.getInstance().removeFavorite(Favorites.FavoritesKind.FAVORITE_PEOPLE, authorId, this, getActivity());
        } else {
            iHubAPIClient.getInstance().addFavorite(Favorites.FavoritesKind.FAVORITE_PEOPLE, authorId, this, getActivity());
        }
    }

    /**
     * The "add" and "remove" strings sent here are the actions that ignoreListManagementResult
     * later compares against.
     */
    public void onIgnore(View view) {
        if (message == null) {
            return;
        }
        if (message.getUserIgnored()) {
            iHubAPIClient.getInstance().manageUserIgnoreList(authorId, "remove", this, getActivity());
        } else {
            iHubAPIClient.getInstance().manageUserIgnoreList(authorId, "add", this, getActivity());
        }
    }

    /**
     * Compose screens are started through the navigation controller's startActivity, while profile
     * and message screens are pushed.
     */
    public void onPrivateMessage(View view) {
        if (message == null) {
            return;
        }
        Intent intent = new Intent(getContext(), PostCompositionActivity.class);
        intent.putExtra("toUserId", authorId);
        intent.putExtra("toUserName", authorName);
        intent.putExtra("isPrivate", true);
        getNavigationController().startActivity(intent, "composeView");
    }

    /**
     * Opens the profile of the author this message replies to; hasCustomIcon is always passed as
     * true here.
     */
    public void onReUser(View view) {
        if (message == null) {
            return;
        }
        Intent userIntent = new Intent(getContext(), UserProfileActivity.class);
        userIntent.putExtra("userId", message.getReplyToAuthorId());
        userIntent.putExtra("userName", message.getReplyToAuthorName());
        userIntent.putExtra("hasCustomIcon", true);
        getNavigationController().push(userIntent, "profileView");
    }

    /**
     * Opens the replied-to post in a new message screen with its board, number and author, so that
     * screen can show its header before its own fetch completes.
     */
    public void onReMessage(View view) {
        if (message == null) {
            return;
        }
        Intent msgIntent = new Intent(getContext(), MessageNativeActivity.class);
        msgIntent.putExtra("postId", message.getReplyToMessageId());
        msgIntent.putExtra("postNumber", message.getReplyToMessageNumber());
        msgIntent.putExtra("userId", message.getReplyToAuthorId());
        msgIntent.putExtra("boardName", message.getBoardName());
        msgIntent.putExtra("boardId", message.getBoardId());
        msgIntent.putExtra("userName", message.getReplyToAuthorName());
        getNavigationController().push(msgIntent, "postView");
    }

    /**
     * The result comes back through onMailboxManageResult, which redraws the star only when the
     * reported kind is "kept".
     */
    public void onKeepMessage(View view) {
        if (message == null) {
            return;
        }
        if (message.getKept()) {
            iHubAPIClient.getInstance().removeFromKeptPublicMessage(message.getPostId(), this, getContext());
        } else {
            iHubAPIClient.getInstance().keepPublicMessage(message.getPostId(), this, getContext());
        }
    }

    /**
     * Scrolls the main view down to the replies section's y offset within its parent.
     */
    public void onViewReplies(View view) {
        if (repliesLinearLayout == null) {
            return;
        }
        int yCoordinate = (int)repliesLinearLayout.getY();
        mainScrollView.scrollTo(0, yCoordinate);
    }

    /**
     * The parameter shadows the field, so this.message is the open message, which supplies the
     * board and the list of sibling replies. Private replies are ignored.
     */
    public void onReplyMessageClick(Message message, int position) {
        if (message == null) {
            return;
        }
        if (message.isPrivate()) {
            return;
        }
        Intent msgIntent = new Intent(getContext(), MessageNativeActivity.class);
        msgIntent.putExtra("boardId", this.message.getBoardId());
        msgIntent.putExtra("postId", message.getPostId());
        msgIntent.putExtra("isPrivate", message.isPrivate());
        msgIntent.putExtra("userId", message.getUserId());
        msgIntent.putExtra("userName", message.getUserName());
        msgIntent.putExtra("boardName", this.message.getBoardName());
        // The date goes as epoch milliseconds, which openMessage turns back into a Date under the
        // same "postDate" key.
        msgIntent.putExtra("postDate", message.getDate().getTime());
        msgIntent.putExtra("userHasCustomIcon", message.getUserHasCustomIcon());
        ArrayList<Message> replies = this.message.getReplies();
        if (replies != null) {
            // The ids of all replies are sent in list order together with the tapped index; for
            // replies 11, 12 and 13, a tap on the second sends {11, 12, 13} and currentindex 1.
            long messageIds[] = new long[replies.size()];
            int i = 0;
            for (Message reply : replies) {
                messageIds[i++] = reply.getPostId();
            }
            msgIntent.putExtra("messageIterator", messageIds);
            msgIntent.putExtra("currentindex", position);
        }
        getNavigationController().push(msgIntent, "msgView");
    }

    /**
     * A public reply carries the post id as rePostId together with the board, so the new post is
     * tied to this message.
     */
    public void onPublicReply(View view) {
        if (message == null) {
            return;
        }
        Intent intent = new Intent(getContext(), PostCompositionActivity.class);
        intent.putExtra("toUserId", authorId);
        intent.putExtra("toUserName", authorName);
        intent.putExtra("rePostId", message.getPostId());
        intent.putExtra("boardId", message.getBoardId());
        intent.putExtra("boardName", message.getBoardName());
        intent.putExtra("isPrivate", false);
        getNavigationController().startActivity(intent, "composeView");
    }

    /**
     * Unlike the public reply, the private reply also sends the original text as replyMessage and
     * leaves out the board name.
     */
    public void onPrivateReply(View view) {
        if (message == null) {
            return;
        }
        Intent intent = new Intent(getContext(), PostCompositionActivity.class);
        intent.putExtra("toUserId", authorId);
        intent.putExtra("toUserName", authorName);
        intent.putExtra("boardId", message.getBoardId());
        intent.putExtra("rePostId", message.getPostId());
        intent.putExtra("isPrivate", true);
        intent.putExtra("replyMessage", message.getText());
        getNavigationController().startActivity(intent, "composeView");
    }

    /**
     * The tapped view is expected exactly two levels below a MessageNativeReplyRow, that is view,
     * then a ViewGroup, then the row; any other nesting returns without doing anything.
     */
    public void onUserFromReplies(View view) {
        ViewParent viewParent = view.getParent();
        if (viewParent == null) {
            return;
        } else if (!(viewParent instanceof ViewGroup)) {
            return;
        }
        viewParent = ((ViewGroup)viewParent).getParent();
        if (viewParent == null) {
            return;
        } else if (!(viewParent instanceof MessageNativeReplyRow)) {
            return;
        }
        MessageNativeReplyRow row = (MessageNativeReplyRow)viewParent;
        Intent userIntent = new Intent(getContext(), UserProfileActivity.class);
        userIntent.putExtra("userId", row.getReplyMessage().getUserId());
        userIntent.putExtra("userName", row.getReplyMessage().getUserName());
        userIntent.putExtra("hasCustomIcon", row.getReplyMessage().getUserHasCustomIcon());
        getNavigationController().push(userIntent, "profileView");
    }

    /**
     * The delegate supplies the neighbouring id, and a value of zero or less means there is none.
     * The custom-icon flag is reset to true so a change of author fetches the new avatar. The
     * screen keeps its content until the response arrives.
     */
    public void onGoToPrevMessage(View view) {
        long prevId = delegate.getPrevId();
        if (prevId <= 0) {
            return;
        }
        messageId = prevId;
        authorHasCustomIcon = true;
        navigation = -1;
        requestData();
    }

    /**
     * The mirror of onGoToPrevMessage: navigation 1 makes the response slide in with the
     * right-hand animation.
     */
    public void onGoToNextMessage(View view) {
        long nextId = delegate.getNextId();
        if (nextId <= 0) {
            return;
        }
        messageId = nextId;
        authorHasCustomIcon = true;
        navigation = 1;
        requestData();
    }

    @Override
    public void messageReceived(MessageFull message, Error responseError) {
        isLoading = false;
        this.message = message;
        if (message != null && responseError == null) {
            if (delegate != null) {
                delegate.onMessageReceived(message);
            }
            authorName = message.getAuthorName();
            // The avatar is requested again only when the author changes, so moving between posts
            // by one author keeps the current image.
            if (authorId != message.getAuthorId()) {
                authorId = message.getAuthorId();
                if (authorHasCustomIcon) {
                    requestIcon();
                }
            }
            messageDate = message.getDate();
        }
        error = responseError;
        updateUI();
        // isLoading is cleared first, so a delayed spinner runnable still pending finds it false
        // and never shows.
        stopLoading();
        // navigation keeps its value until the next openMessage or previous/next call, so it
        // decides the animation for each response until then.
        if (navigation == -1) {
            mainScrollView.clearAnimation();
            if (animLeft == null) {
                animLeft = AnimationUtils.loadAnimation(getContext(), R.anim.view_transition_in_left);
            }
            mainScrollView.startAnimation(animLeft);
        } else if (navigation == 1) {
            mainScrollView.clearAnimation();
            if (animRight == null) {
                animRight = AnimationUtils.loadAnimation(getContext(), R.anim.view_transition_in_right);
            }
            mainScrollView.startAnimation(animRight);
        }
    }

    @Override
    public void avatarReceived(int userId, Bitmap bitmap) {
        if (bitmap != null) {
            userIconImageView.setImageBitmap(bitmap);
        } else {
            userIconImageView.setImageResource(R.drawable.default_ih_profile_icon);
        }
    }

    @Override
    public void onMailboxManageResult(String kind, String action, long ident, Error responseError) {
        if (responseError != null) {
            parseError(responseError);
            return;
        }
        if (kind.equalsIgnoreCase("kept")) {
            if (action.equalsIgnoreCase("add")) {
                message.setKept(true);
            } else if (action.equalsIgnoreCase("remove")) {
                message.setKept(false);
            }
            updateKeepMessageButton();
        }
    }

    @Override
    public void ignoreListManagementResult(String action, int userId, Error responseError) {
        if (responseError != null) {
            parseError(responseError);
            return;
        }
        if (action.equalsIgnoreCase("add")) {
            message.setUserIgnored(true);
        } else if (action.equalsIgnoreCase("remove")) {
            message.setUserIgnored(false);
        }
        updateIgnoreUserButton();
    }

    @Override
    public void manageFavoritesResult(Favorites.FavoritesKind kind, String action, Object favoritedItems,
                                      Error responseError) {
        if (responseError != null) {
            parseError(responseError);
            return;
        }
        if (kind == Favorites.FavoritesKind.FAVORITE_PEOPLE) {
            if (action.equalsIgnoreCase("add")) {
                followButton.setText(R.string.unfollow);
                followButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.user_unfollow, 0, 0);
            } else {
                followButton.setText(R.string.follow);
                followButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.user_follow, 0, 0);
            }
        }
    }

    /**
     * A recovery dialog from parseRecoveryOptions is used when there is one, and otherwise a plain
     * error dialog; both get an OK button that only dismisses.
     */
    private void parseError(Error error) {
        AlertDialog.Builder builder = parseRecoveryOptions(error);
        if (builder == null) {
            builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.error);
            builder.setMessage(error.getLocalizedMessage());
        }
        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.show();
    }

    /**
     * Builds a dialog only for an APIError whose first recovery option is "upgrade" (case
     * ignored); every other error returns null.
     */
    private AlertDialog.Builder parseRecoveryOptions(Error err) {
        if (err instanceof APIError) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getNavigationController().getContext());
            APIError apiError = (APIError)err;
            String[] options = apiError.getRecoveryOptions();
            if (options != null && options.length  > 0) {
                if (options[0].equalsIgnoreCase("upgrade")) {
                    builder.setTitle(R.string.premium_feature);
                    String message = err.getMessage();
                    // A missing or empty message, or the literal text "null", is replaced with the
                    // generic error string.
                    if (message == null || message.length() == 0 || message.equalsIgnoreCase("null")) {
                        message = getString(R.string.error);
                    }
                    builder.setMessage(message);
                    builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The context may stay null when there is no navigation controller; it
                            // is passed to the premium management screen as it is.
                            INavigationGroup nav = getNavigationController();
                            Context context = null;
                            if (nav != null) {
                                context = nav.getContext();
                            }
                            ((LoggedInContainerActivity) Locator.getApplication())
                                    .navigateToPremiumBoardsSubscriptionManagement(context);
                        }
                    });
                    return builder;
                }
            }
        }
        return null;
    }

    /**
     * Implemented by the host: getPrevId and getNextId return zero or less when there is no
     * neighbouring message.
     */
    public interface Delegate {
        void onMessageReceived(MessageFull message);
        void onOpenFullMedia(ImageView imageView, String imageUrl);
        long getPrevId();
        long getNextId();
    }

    /**
     * Downloads one thumbnail off the main thread. The class is static, so it holds only the image
     * and progress views it was given and not the fragment.
     */
    public static class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView imageView;
        ProgressBar progressBar;

        public DownloadImageTask(ImageView imageView, ProgressBar progressBar) {
            this.imageView = imageView;
            this.progressBar = progressBar;
        }

        protected Bitmap doInBackground(String... urls) {
            String urlString = urls[0];
            if (!urlString.startsWith("http")) {
                urlString = "https://" + urlString;
            }
            Bitmap bitmap = null;
            try {
                InputStream in = new URL(urlString).openStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        /**
         * Runs on the main thread: it removes the spinner, shows either the placeholder or the
         * picture, and makes the image visible in both cases.
         */
        protected void onPostExecute(Bitmap result) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (result == null) {
                imageView.setImageResource(R.drawable.chart_unavail_placeholder);
            } else {
                imageView.setImageBitmap(result);
            }
            imageView.setVisibility(View.VISIBLE);
        }
    }
}
