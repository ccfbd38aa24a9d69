package com.rallanor.android.ihubmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rallanor.android.ihubmobile.activities.boards.MessageBoardActivity;
import com.rallanor.android.ihubmobile.activities.boards.UserProfileActivity;
import com.rallanor.android.ihubmobile.activities.login.StartupLoginActivity;
import com.rallanor.android.ihubmobile.activities.streamer.QuoteActivity;
import com.rallanor.android.ihubmobile.activities.streamer.StreamerActivity;
import com.rallanor.android.ihubmobile.client.iHubAPIClient;
import com.rallanor.android.ihubmobile.configuration.SharedConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

/** Start, EULA, sign-in, registration, deep links and logout, through the launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    /**
     * Acceptance is recorded by the key's presence, so its value is never read.
     */
    private static boolean eulaAccepted() {
        return SharedConfig.getPreferences(RuntimeEnvironment.getApplication()).contains("eula_version_accepted_1");
    }

    @Test
    public void eulaAcceptRecordsItAndOpensLogin() {
        AppDriver app = new AppDriver().start();
        // The first screen after start must be the EULA, compared by simple class name only.
        assertEquals("EULAActivity", app.top().getClass().getSimpleName());
        app.click(app.top(), "Accept");
        // Returning the finished EULA's result to the container makes it start the login screen.
        app.returnResult();
        assertTrue(eulaAccepted());
        assertEquals(StartupLoginActivity.class, app.openStarted().getClass());
    }

    @Test
    public void eulaRejectStaysAndBackPassesNothing() {
        AppDriver app = new AppDriver().start();
        // Declining keeps the EULA open and explains with a dialog.
        app.click(app.top(), "Decline");
        assertFalse(app.top().isFinishing());
        assertTrue(AppDriver.dialogText().contains("You must accept"));
        // Backing out finishes the EULA without acceptance, after which the container finishes and
        // nothing is stored.
        app.top().onBackPressed();
        app.returnResult();
        assertFalse(eulaAccepted());
        assertTrue(app.container.isFinishing());
    }

    @Test
    public void signInBuildsTabsOnQuotes() {
        AppDriver app = new AppDriver().start().signIn("bob", "bobpass");
        assertEquals(0, app.container.getTabHost().getCurrentTab());
        // Sign-in builds six tabs and selects the first, which holds the streamer screen.
        assertEquals(6, app.container.getTabHost().getTabWidget().getTabCount());
        assertTrue(AppDriver.tabScreen(0) instanceof StreamerActivity);
        assertEquals("1001", iHubAPIClient.getInstance().getiHubAccountInfo().getUserId());
    }

    @Test
    public void signInErrors() {
        AppDriver app = new AppDriver().start();
        app.click(app.top(), "Accept");
        app.returnResult();
        Activity login = app.openStarted();
        // An empty login name is rejected locally with a dialog, before any request is made.
        app.type(login, R.id.editTextUserId, "");
        app.click(login, "Sign in");
        assertTrue(AppDriver.dialogText().contains("Please enter your login name."));

        app.type(login, R.id.editTextUserId, "bob");
        app.type(login, R.id.editTextPassword, "wrong");
        app.click(login, "Sign in");
        // A wrong password is checked by the server, so the error dialog is polled for.
        assertTrue(AppDriver.waitFor(() -> AppDriver.dialogText().contains("Invalid login name or password.")));
        assertTrue(AppDriver.dialogText().contains("Login unsuccessful"));
        app.clickDialog("OK");
        // Dismissing the error clears the password field and leaves the login screen open.
        assertEquals("", ((android.widget.TextView) login.findViewById(R.id.editTextPassword)).getText().toString());
        assertFalse(login.isFinishing());
    }

    @Test
    public void rememberMeSignsInByItselfNextTime() {
        AppDriver app = new AppDriver().start();
        app.click(app.top(), "Accept");
        app.returnResult();
        Activity login = app.openStarted();
        app.click(login, "Remember me");
        app.signIn("bob", "bobpass");
        // A second driver that keeps the server's state launches the app afresh; with the login
        // remembered, the login screen signs in and finishes by itself.
        AppDriver next = new AppDriver();
        next.resetServer = false;
        next.start();
        Activity again = next.top();
        assertEquals(StartupLoginActivity.class, again.getClass());
        assertTrue(AppDriver.waitFor(again::isFinishing));
    }

    @Test
    public void failedAutomaticReloginIsReported() {
        AppDriver app = new AppDriver().start().signIn("bob", "bobpass");
        // Changing the stored password makes the automatic re-login fail; the server's error is
        // shown, and dismissing it ends the container.
        SharedConfig.getPreferences(app.container).edit().putString("loginPassword", "changed").commit();
        app.container.performAutoLoginOrLogout();
        assertTrue(AppDriver.waitFor(() -> AppDriver.dialogText().contains("Invalid login name or password.")));
        app.clickDialog("OK");
        assertTrue(app.container.isFinishing());
    }

    /** The registration page's answer, as its meta tags, handed back the way the page does. */
    @Test
    public void registerReturnsToLoginAndSignsIn() throws Exception {
        AppDriver app = new AppDriver().start();
        app.click(app.top(), "Accept");
        app.returnResult();
        Activity login = app.openStarted();
        app.click(login, "Register Free");
        Activity register = app.openStarted();
        WebView web = register.findViewById(R.id.webView);
        assertEquals("https://boards.markets.example/boards/m_reguser.aspx", shadowOf(web).getLastLoadedUrl());

        // Posts the registration form straight to the test server; the HTML answer carries its
        // result as meta tags.
        String page = post("https://boards.markets.example/boards/m_reguser.aspx", "userName=carol&password=carolpass");
        Matcher meta = Pattern.compile("<meta name=\"(\\w+)\" content=\"([^\"]*)\">").matcher(page);
        // processMetaTag is private, so it is opened by reflection and fed each meta name and
        // content pair after onPageFinishedLoading.
        java.lang.reflect.Method collect = register.getClass().getDeclaredMethod("processMetaTag", String.class, String.class);
        collect.setAccessible(true);
        register.getClass().getMethod("onPageFinishedLoading", WebView.class, String.class).invoke(register, web, "");
        while (meta.find()) collect.invoke(register, meta.group(1), meta.group(2));
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.shouldOverrideUrlLoading(web, "app://login");
        assertTrue(register.isFinishing());
        app.returnResult();
        assertTrue(AppDriver.waitFor(login::isFinishing));
        app.returnResult();
        assertEquals("carol", iHubAPIClient.getInstance().getiHubAccountInfo().getLoginName());
    }

    @Test
    public void forgotPasswordFinishCancels() {
        AppDriver app = new AppDriver().start();
        app.click(app.top(), "Accept");
        app.returnResult();
        Activity login = app.openStarted();
        app.click(login, "Forgot Password?");
        Activity forgot = app.openStarted();
        WebView web = forgot.findViewById(R.id.webView);
        assertEquals("https://boards.markets.example/boards/m_get_pword.aspx", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "app://finish");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(forgot).getResultCode());
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-mdpi")
    public void onATabletThePasswordPageGetsTheScreensWidth() {
        // On this 800dp-wide configuration the page URL must carry vpwidth=800, matching the
        // w800dp qualifier.
        AppDriver app = new AppDriver().start();
        app.click(app.top(), "Accept");
        app.returnResult();
        app.click(app.openStarted(), "Forgot Password?");
        WebView web = app.openStarted().findViewById(R.id.webView);
        assertEquals("https://boards.markets.example/boards/m_get_pword.aspx?vpwidth=800", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void deepLinksEndWhereTheCodeSendsThem() {
        AppDriver app = new AppDriver().start().signIn("bob", "bobpass");
        // A quote link must land on tab 0 in QuoteActivity, with the encoded %5E in the symbol
        // arriving as ^ in the feedSym extra.
        app.deliver(new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/p.php?pid=squote&symbol=N%5EAAPL")));
        AppDriver.idle();
        assertEquals(0, app.container.getTabHost().getCurrentTab());
        Activity quote = AppDriver.tabScreen(0);
        assertEquals(QuoteActivity.class, quote.getClass());
        assertEquals("N^AAPL", quote.getIntent().getStringExtra("feedSym"));

        // Profile and board links open in the Boards tab, where their taps work as they do there.
        app.deliver(new Intent(Intent.ACTION_VIEW, Uri.parse("https://forum.example/boards/profile?user=1002")));
        assertEquals(4, app.container.getTabHost().getCurrentTab());
        assertEquals(UserProfileActivity.class, AppDriver.tabScreen(4).getClass());
        // Opening a post from the profile shows that taps work inside the Boards tab.
        BoardsTest.openPost(AppDriver.tabScreen(4), "Welcome to the Apple board");

        app.deliver(new Intent(Intent.ACTION_VIEW, Uri.parse("https://forum.example/boards/board?board_id=503")));
        Activity board = AppDriver.tabScreen(4);
        assertEquals(MessageBoardActivity.class, board.getClass());
        assertEquals(503, board.getIntent().getIntExtra("boardId", 0));
        // A board link whose id is not a number is ignored.
        app.deliver(new Intent(Intent.ACTION_VIEW, Uri.parse("https://forum.example/boards/board?board_id=abc")));
        // The non-numeric link must leave the same board activity current.
        assertEquals(board, AppDriver.tabScreen(4));
        BoardsTest.openPost(board, "Drill results are out.");
        // Backing out of the opened post returns to the board, where New Post must still open the
        // composer.
        AppDriver.tabScreen(4).onBackPressed();
        app.click(board, "New Post");
        BoardsTest.openComposer(app);

        // The store link selects the Settings tab and starts an outside browser intent whose URL
        // carries the signed-in user id.
        app.deliver(new Intent(Intent.ACTION_VIEW, Uri.parse("ihubmobile://store")));
        AppDriver.idle();
        assertEquals(5, app.container.getTabHost().getCurrentTab());
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(browser);
        assertTrue(browser.getDataString().startsWith("https://portal.example/p.php?pid=smatrix&userId=1001"));

        // The login link logs out: the container finishes and the client no longer holds a valid
        // account.
        app.deliver(new Intent(Intent.ACTION_VIEW, Uri.parse("ihubmobile://login")));
        assertTrue(app.container.isFinishing());
        assertFalse(iHubAPIClient.getInstance().accountValid());
    }

    @Test
    public void logoutReturnsToLoginAndEndsTheSignIn() throws Exception {
        AppDriver app = new AppDriver().start().signIn("bob", "bobpass");
        // The user id and checksum are kept so the server can be asked afterwards whether this
        // session has ended.
        String user = iHubAPIClient.getInstance().getiHubAccountInfo().getUserId();
        String checksum = iHubAPIClient.getInstance().getiHubAccountInfo().getAccountCheckSum();
        // Visiting tabs 1 and 4 creates their screens, so the receiver check at the end covers
        // them.
        app.container.getTabHost().setCurrentTab(1);
        app.container.getTabHost().setCurrentTab(4);
        app.container.getTabHost().setCurrentTab(5);
        Activity settings = app.container.getLocalActivityManager().getCurrentActivity();
        app.click(settings, "Log out");
        assertTrue(app.container.isFinishing());
        // Logout starts the container's own class again as the next activity.
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(app.container.getClass().getName(), restart.getComponent().getClassName());
        // The server-side logout can finish after the screen closes, so MessageCheck is polled
        // until it reports expiry; a failed request counts as not yet.
        assertTrue(AppDriver.waitFor(() -> {
            try {
                return post("https://boards.markets.example/ws/mob.asmx/MessageCheck",
                        "{\"hubOrigID\":\"" + user + "\",\"checksum\":\"" + checksum + "\"}").contains("expired");
            } catch (Exception e) {
                return false;
            }
        }));
        // The stored password is removed, so no automatic sign-in follows on the next launch.
        assertNull(SharedConfig.getPreferences(app.container).getString("loginPassword", null));

        // The closed screens stop listening for broadcasts.
        app.controller.pause().stop().destroy();
        // Every receiver still registered after destroy is checked by its class name.
        for (org.robolectric.shadows.ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            String receiver = wrapper.broadcastReceiver.getClass().getName();
            assertFalse(receiver, receiver.contains("RootBoardsActivity") || receiver.contains("MailboxActivity"));
        }
    }

    /**
     * Writes the body to an HTTPS connection, which setDoOutput turns into a POST, and returns the
     * answer decoded as UTF-8; an error status makes the input stream throw, so callers get an
     * exception rather than an error page.
     */
    static String post(String url, String body) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
