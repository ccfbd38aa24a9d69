/*
 * Robolectric tests for the Mailbox tab at index 1, driven through AppDriver after signing in. The
 * mailbox helper waits until the section list shows its Private Messages row, so every test starts
 * from a loaded list. Opened items are checked by activity type and by the URL last loaded into
 * their WebView, read through url, while the tab's badge is read through badge. Deleting is
 * checked both in the MailBox request text from BoardsTest.post and in the badge count, which must
 * drop by one.
 */
package com.rallanor.android.ihubmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.TextView;

import com.rallanor.android.ihubmobile.activities.boards.MessageNativeActivity;
import com.rallanor.android.ihubmobile.activities.boards.MessageOrBoardPostActivity;
import com.rallanor.android.ihubmobile.activities.boards.PostCompositionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Mailbox tab: sections and badge, private messages, alerts, replies and deleting. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MailboxTest {

    static Activity mailbox(AppDriver app) {
        app.container.getTabHost().setCurrentTab(1);
        Activity box = AppDriver.tabScreen(1);
        assertTrue(AppDriver.waitFor(() -> AppDriver.rowsText(box).contains("Private Messages")));
        return box;
    }

    /**
     * Looks up the badge view inside the tab indicator at the given index; a badge that is not
     * visible yields an empty string, so a hidden count compares equal to "".
     */
    static String badge(AppDriver app, int tab) {
        TextView badge = app.container.getTabHost().getTabWidget().getChildTabViewAt(tab).findViewById(R.id.badge);
        return badge.getVisibility() == android.view.View.VISIBLE ? badge.getText().toString() : "";
    }

    static String url(Activity screen) {
        WebView web = screen.findViewById(R.id.webView);
        // Robolectric's WebView shadow records the last URL passed to the view without rendering
        // it, so the check is on the address, not the page.
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void sectionsCountsBadgeAndReload() {
        AppDriver app = new AppDriver().start().signIn("bob", "bobpass");
        Activity box = mailbox(app);
        String rows = AppDriver.rowsText(box);
        // Section rows carry their counts in parentheses, and the mailbox badge must show 5 for
        // this account.
        assertTrue(rows.contains("Alerts (1)"));
        assertTrue(rows.contains("Replies to Me (2)"));
        assertEquals("5", badge(app, 1));
        app.click(box, "Reload");
        // Passes once the reload image button is visible after the click.
        assertTrue(AppDriver.waitFor(() -> box.findViewById(R.id.imageButtonReload).getVisibility() == android.view.View.VISIBLE));
    }

    @Test
    public void privateMessageStepsThroughItsSectionAndReplies() {
        AppDriver app = new AppDriver().start().signIn("bob", "bobpass");
        Activity box = mailbox(app);
        // The message opens inside tab 1, so the new screen is read with tabScreen(1).
        assertTrue(AppDriver.clickRow(box, "Welcome to the boards."));
        Activity message = AppDriver.tabScreen(1);
        assertTrue(message instanceof MessageOrBoardPostActivity);
        assertTrue(url(message).startsWith("https://boards.markets.example/boards/m_read_pmsg.aspx?message_id="));
        // Kept so the two override calls below can be shown to leave the loaded page unchanged
        // before next is pressed.
        String first = url(message);
        // Message links without their id are left to the web view.
        WebView web = message.findViewById(R.id.webView);
        // Both addresses end at the page name with no query, so after both calls the last loaded
        // URL must still be the first message's.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://investorshub.rallanor.com/boards/read_msg.aspx");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://investorshub.rallanor.com/boards/read_pmsg.aspx");
        assertEquals(first, url(message));
        // The next arrow loads another message of the section, so the URL must now differ from the
        // first one.
        app.clickImage(message, R.drawable.ic_btn_next);
        assertFalse(first.equals(url(message)));
        app.click(message, "Private Reply");
        // Private Reply starts the composition screen from tab 1 instead of showing it inside the
        // tab.
        assertTrue(app.openStartedFromTab(1) instanceof PostCompositionActivity);
    }

    @Test
    public void alertOpensTheAlertView() {
        AppDriver app = new AppDriver().start().signIn("bob", "bobpass");
        Activity box = mailbox(app);
        // An alert row opens a web view on the alert page rather than a message page.
        assertTrue(AppDriver.clickRow(box, "New post on Acme Mining"));
        Activity alert = AppDriver.tabScreen(1);
        assertTrue(alert instanceof MessageOrBoardPostActivity);
        assertTrue(url(alert).startsWith("https://boards.markets.example/boards/m_viewalert.aspx?id="));
    }

    @Test
    public void publicReplyOpensThePostWithPreviousAndNext() {
        AppDriver app = new AppDriver().start().signIn("bob", "bobpass");
        Activity box = mailbox(app);
        assertTrue(AppDriver.clickRow(box, "Good numbers"));
        Activity post = AppDriver.tabScreen(1);
        // A public reply opens the native post screen, whose text is read directly, and next must
        // replace it with the following post's text.
        assertTrue(post instanceof MessageNativeActivity);
        assertTrue(AppDriver.waitFor(() -> AppDriver.textOf(post).contains("Good numbers on the second hole.")));
        app.clickImage(post, R.drawable.ic_btn_next);
        assertTrue(AppDriver.waitFor(() -> AppDriver.textOf(post).contains("I think services will carry the quarter.")));
    }

    @Test
    public void deleteRemovesTheItemAndTheBadgeFollows() {
        AppDriver app = new AppDriver().start().signIn("bob", "bobpass");
        Activity box = mailbox(app);
        assertTrue(AppDriver.clickRow(box, "Welcome to the boards."));
        Activity message = AppDriver.tabScreen(1);
        // Remove deletes the open message; afterwards the MailBox request must no longer list it
        // and the badge must go from 5 to 4.
        app.click(message, "Remove");
        assertTrue(AppDriver.waitFor(() -> !BoardsTest.post("MailBox").contains("Welcome to the boards.")));
        assertEquals("4", badge(app, 1));
    }
}
