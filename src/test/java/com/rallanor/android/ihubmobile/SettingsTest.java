/*
 * Drives the app on a Robolectric host through AppDriver to check the Settings tab and the
 * background jobs: account and About text, the global ticker lookup, legal and support links, push
 * notifications and their opt-out, token renewal, the connectivity and slow-link banners, tab-bar
 * ads, the rating prompt and automatic re-login. Each test builds its own AppDriver and signs in,
 * then reaches screens through the container's TabHost, where index 5 is Settings and the shown
 * activity comes from the LocalActivityManager. Started intents are read back from the application
 * shadow, and asynchronous outcomes are polled with AppDriver.waitFor rather than asserted at
 * once.
 */
package com.rallanor.android.ihubmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.facebook.network.connectionclass.ConnectionClassManager;
import com.google.android.gms.ads.BaseAdView;
import com.google.firebase.messaging.RemoteMessage;
import com.rallanor.android.ihubmobile.activities.boards.PostCompositionActivity;
import com.rallanor.android.ihubmobile.activities.settings.CreditsAndCopyrightsActivity;
import com.rallanor.android.ihubmobile.client.iHubAPIClient;
import com.rallanor.android.ihubmobile.utilities.AppRatingPrompt;
import com.rallanor.android.ihubmobile.utilities.iHubFcmListenerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

/** The Settings tab and the background jobs: push, network banner, ads, rating prompt, re-login. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest {

    /**
     * Selects tab 5 and returns whatever activity the tab host now holds for it, so calling it
     * again after another tab was shown hands back the current Settings screen.
     */
    static Activity settings(AppDriver app) {
        app.container.getTabHost().setCurrentTab(5);
        return app.container.getLocalActivityManager().getCurrentActivity();
    }

    /**
     * Pops the next intent the application started, or null if none is left; each call consumes
     * one, so each click below is paired with exactly one read.
     */
    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void accountPageShowsTheServersAnswers() {
        AppDriver app = new AppDriver().start().signIn("bob", "bobpass");
        // Blocks until the streamer connection reports a valid session; the result is not
        // asserted, so running out of time does not fail the test here.
        AppDriver.waitFor(() -> com.rallanor.android.streamer.client.StreamerConnection.getInstance().isSessionValid());
        Activity settings = settings(app);
        // Delivers window focus to the Settings screen directly before its text is read.
        settings.onWindowFocusChanged(true);
        // Switching to Quotes and then selecting Settings again through settings() re-shows the
        // screen before its text is taken.
        app.container.getTabHost().setCurrentTab(0);
        settings = settings(app);
        String text = AppDriver.textOf(settings);
        // The page text doubles as the failure message, so a missing value shows what the page did
        // contain.
        assertTrue(text, text.contains("ih_1001"));
        assertTrue(text.contains("Enabled"));
        // About expands inside the same activity, which is why its text is read from the same
        // settings instance rather than from a newly started screen.
        app.click(settings, "About");
        text = AppDriver.textOf(settings);
        assertTrue(text.contains("Version 1.53.4723"));
        assertTrue(text.contains("bob"));
        assertTrue(text.contains("Never"));
    }

    @Test
    public void globalTickerLookupGoesToTheGlobalHost() {
        AppDriver app = new AppDriver().start().signIn("bob", "bobpass");
        Activity settings = settings(app);
        // The OFF toggle switches global auto-suggest on, and SharedConfig reads that setting back
        // from the activity's context.
        app.click(settings, "OFF");
        assertTrue(com.rallanor.android.ihubmobile.configuration.SharedConfig.isUsingGlobalAutoSuggest(settings));
        app.container.getTabHost().setCurrentTab(0);
        // Search on the Quotes screen starts the lookup from tab 0, and openStartedFromTab brings
        // that activity up.
        app.click(QuotesTest.quotes(), "Search");
        Activity lookup = app.openStartedFromTab(0);
        app.type(lookup, R.id.editSymbol, "SHOP");
        // Typing a symbol fires an asynchronous suggestion request, so the rows are polled until
        // the expected company name shows up.
        assertTrue(AppDriver.waitFor(() -> AppDriver.rowsText(lookup).contains("Shopify Inc.")));
    }

    @Test
    public void legalPagesSupportAndUpgrade() {
        AppDriver app = new AppDriver().start().signIn("bob", "bobpass");
        Activity settings = settings(app);
        // The legal entries sit under About, so About must be opened first.
        app.click(settings, "About");
        app.click(settings, "Legal");
        // Each local page is a CreditsAndCopyrightsActivity whose WebView loads a bundled asset;
        // it is finished and its result returned before the next click, so the next openStarted
        // gets the next screen.
        Activity legal = app.openStarted();
        assertTrue(legal instanceof CreditsAndCopyrightsActivity);
        assertEquals("file:///android_asset/html/EULA.html", shadowOf((WebView) legal.findViewById(R.id.webView)).getLastLoadedUrl());
        legal.finish();
        app.returnResult();
        app.click(settings, "Credits and copyrights");
        Activity credits = app.openStarted();
        assertEquals("file:///android_asset/html/Legal.html", shadowOf((WebView) credits.findViewById(R.id.webView)).getLastLoadedUrl());
        credits.finish();
        app.returnResult();

        // Outside links are not opened as app screens; they are checked only by the data URI of
        // the started intent.
        app.click(settings, "FAQ");
        assertTrue(nextStarted().getDataString().contains("FAQ:Mobile_App_Android"));
        app.click(settings, "Privacy policy");
        assertTrue(nextStarted().getDataString().endsWith("/boards/privacy.aspx"));
        app.click(settings, "support@mail.example");
        // The subject carries the signed-in login name, with spaces encoded as %20.
        assertEquals("mailto:support@mail.example?subject=Problem%20report%20from%20bob", nextStarted().getDataString());
        app.click(settings, "Message IH Admin");
        Intent pm = nextStarted();
        // Messaging the admin opens the app's own composer, addressed by an int extra; a missing
        // extra reads as 0 and fails the equality.
        assertEquals(PostCompositionActivity.class.getName(), pm.getComponent().getClassName());
        assertEquals(111041, pm.getIntExtra("toUserId", 0));
    }

    @Test
    public void pushShowsTheNotificationWhichOpensTheMailbox() {
        AppDriver app = new AppDriver().start().signIn("bob", "bobpass");
        // Creates and attaches the FCM listener service directly, so a push can be fed to it
        // without a real message.
        iHubFcmListenerService service = Robolectric.setupService(iHubFcmListenerService.class);
        Map<String, String> data = new HashMap<>();
        data.put("message", "alice sent you a private message");
        data.put("unreadCount", "3");
        // The payload carries only message and unreadCount; the notification is expected under id
        // 1.
        service.onMessageReceived(new RemoteMessage(data));
        NotificationManager notifications = (NotificationManager) app.container.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getNotification(1);
        assertNotNull(shown);
        assertEquals("alice sent you a private message", shadowOf(shown).getContentText());
        // Delivering the notification's saved content intent to the container stands in for a tap,
        // and it must select tab 1.
        app.deliver(shadowOf(shown.contentIntent).getSavedIntent());
        assertEquals(1, app.container.getTabHost().getCurrentTab());

        // Clearing shown notifications first lets the null check below prove that no new one was
        // posted.
        notifications.cancelAll();
        // Clicking the push toggle turns notifications off, so the same message must now post
        // nothing.
        settings(app).findViewById(R.id.ToggleButtonEnablePushNotifications).performClick();
        service.onMessageReceived(new RemoteMessage(data));
        assertNull(shadowOf(notifications).getNotification(1));
    }

    @Test
    public void newTokenWhileSignedInSignsInAgain() {
        AppDriver app = new AppDriver().start();
        // Accepting the EULA and ticking Remember me stores the password that an unattended
        // re-login needs.
        app.click(app.top(), "Accept");
        app.returnResult();
        app.click(app.openStarted(), "Remember me");
        app.signIn("bob", "bobpass");
        // The account checksum changes with each sign-in, so a different value later shows that a
        // new sign-in took place.
        String before = iHubAPIClient.getInstance().getiHubAccountInfo().getAccountCheckSum();
        Robolectric.setupService(iHubFcmListenerService.class).onNewToken("another-token");
        assertTrue(AppDriver.waitFor(() -> !before.equals(iHubAPIClient.getInstance().getiHubAccountInfo().getAccountCheckSum())));
    }

    @Test
    public void noInternetBannerShowsAndHides() {
        AppDriver app = new AppDriver().start().signIn("bob", "bobpass");
        ConnectivityManager cm = (ConnectivityManager) app.container.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so that it can be restored after the simulated outage.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network plus the connectivity broadcast must make the container show its
        // banner once the looper has run.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.container.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        AppDriver.idle();
        assertTrue(AppDriver.textOf(app.container).contains("No internet connection"));
        // Restoring the saved network and broadcasting again must remove the banner.
        shadowOf(cm).setActiveNetworkInfo(network);
        app.container.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        AppDriver.idle();
        assertTrue(!AppDriver.textOf(app.container).contains("No internet connection"));
    }

    @Test
    public void slowInternetBannerAfterThreePoorSamplesOfTheProbeAndHidesWhenFast() {
        AppDriver app = new AppDriver().start().signIn("bob", "bobpass");
        // The host has no per-app traffic counters (/proc/net/xt_qtaguid) for the sampler to read,
        // so its reading of a slow link is given here: 80 kbit/s.
        ConnectionClassManager.getInstance().addBandwidth(10000, 1000);
        // Leaving the app before polling's delayed start keeps it from starting.
        app.controller.pause().resume().pause();
        // While the container is paused the banner must not appear within the shorter wait of 25.
        assertFalse(AppDriver.waitFor(() -> AppDriver.textOf(app.container).contains("Slow internet connection"), 25));
        // Android resumes the container when the sign-in screen closes; polling starts from there.
        app.controller.resume();
        // Once resumed, polling runs and needs repeated poor samples, so a longer wait of 40 is
        // allowed.
        assertTrue(AppDriver.waitFor(() -> AppDriver.textOf(app.container).contains("Slow internet connection"), 40));
        // Resetting the bandwidth manager drops the slow reading, so polling must clear the
        // banner.
        ConnectionClassManager.getInstance().reset();
        assertTrue(AppDriver.waitFor(() -> !AppDriver.textOf(app.container).contains("Slow internet connection")));
    }

    @Test
    public void tabBarAdShowsForFreeAccountsOnlyButNeverOnSettings() {
        AppDriver app = new AppDriver().start().signIn("alice", "alicepass");
        LinearLayout bar = app.container.findViewById(R.id.tabBarContainer);
        app.container.getTabHost().setCurrentTab(3);
        // The ad view is added to the tab bar asynchronously, so its arrival as the bar's first
        // child is polled.
        assertTrue(AppDriver.waitFor(() -> bar.getChildAt(0) instanceof BaseAdView));
        assertEquals(android.view.View.VISIBLE, bar.getChildAt(0).getVisibility());
        app.container.getTabHost().setCurrentTab(5);
        // On Settings the first child must either not be an ad or not be visible; either one
        // passes.
        assertTrue(!(bar.getChildAt(0) instanceof BaseAdView) || bar.getChildAt(0).getVisibility() != android.view.View.VISIBLE);

        // A premium account signed in next in the same process gets none of the free one's ads.
        app.controller.pause().stop().destroy();
        // Logging out the shared client singleton lets a second driver sign in as another account
        // within the same process.
        iHubAPIClient.getInstance().logout(app.container);
        AppDriver premium = new AppDriver().start().signIn("bob", "bobpass");
        premium.container.getTabHost().setCurrentTab(3);
        // A condition that is never true just waits out the full short period, giving any pending
        // ad load time to land before the check.
        AppDriver.waitFor(() -> false, 1);
        assertFalse(((LinearLayout) premium.container.findViewById(R.id.tabBarContainer)).getChildAt(0) instanceof BaseAdView);
    }

    /**
     * Writes the prompt's counters as six launches and a first launch eight days back: 8 × 24 ×
     * 3600 × 1000 = 691,200,000 ms before now, with 8L keeping the product long.
     */
    static void usedForAWeek(Context context) {
        context.getSharedPreferences("app_rating_test1", 0).edit()
                .putLong("launch_count148", 6)
                .putLong("date_firstlaunch148", System.currentTimeMillis() - 8L * 24 * 3600 * 1000).commit();
    }

    @Test
    public void ratingPromptAfterAWeekOfUse() {
        // The counters are written before the app starts, so the check made at sign-in already
        // sees them.
        usedForAWeek(RuntimeEnvironment.getApplication());
        new AppDriver().start().signIn("alice", "alicepass");
        assertTrue(AppDriver.dialogText().contains("If you like this app"));
        AppDriver.clickDialog("No, thanks");
    }

    @Test
    public void aCrashInhibitsTheRatingPrompt() {
        usedForAWeek(RuntimeEnvironment.getApplication());
        // Marking an unhandled exception before start must suppress the prompt even though the
        // usage counters qualify.
        AppRatingPrompt.inhibitDueToUnhandledException(RuntimeEnvironment.getApplication());
        new AppDriver().start().signIn("alice", "alicepass");
        assertTrue(!AppDriver.dialogText().contains("If you like this app"));
    }

    @Test
    public void loginRecoveryAnswerSignsInAgainOrLogsOut() throws Exception {
        AppDriver app = new AppDriver().start();
        app.click(app.top(), "Accept");
        app.returnResult();
        app.click(app.openStarted(), "Remember me");
        app.signIn("bob", "bobpass");
        // Saved so that a changed checksum later proves the app signed in again by itself.
        String checksum = iHubAPIClient.getInstance().getiHubAccountInfo().getAccountCheckSum();
        // Ends this device's session on the server, using the token Firebase holds, without
        // telling the app.
        StartTest.post("https://boards.markets.example/ws/mob.asmx/MobileLogout",
                "{\"deviceToken\":\"" + com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken().getResult() + "\"}");
        // Opening tab 3 sends a request that finds the session gone and sets off the recovery
        // sign-in.
        app.container.getTabHost().setCurrentTab(3);
        assertTrue(AppDriver.waitFor(() -> !checksum.equals(iHubAPIClient.getInstance().getiHubAccountInfo().getAccountCheckSum())));
        // The sign-in renews the cookies that the news request carries: one re-login, then the news.
        assertTrue(AppDriver.waitFor(() -> AppDriver.rowsText(AppDriver.tabScreen(3)).contains("Microsoft cloud revenue grows")));

        // With no stored password the recovery cannot sign in, so after a second server logout the
        // reload must end with the container finishing.
        com.rallanor.android.ihubmobile.configuration.SharedConfig.getPreferences(app.container).edit().remove("loginPassword").commit();
        StartTest.post("https://boards.markets.example/ws/mob.asmx/MobileLogout",
                "{\"deviceToken\":\"" + com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken().getResult() + "\"}");
        app.click(AppDriver.tabScreen(3), "Reload");
        assertTrue(AppDriver.waitFor(app.container::isFinishing));
    }
}
