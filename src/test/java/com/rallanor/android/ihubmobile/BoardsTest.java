/*
 * Signs in as bob or alice through AppDriver, switches the container to tab 4, and follows each
 * step as the current activity of that tab's navigation group, waiting for background requests to
 * fill the screens. openBoard and openPost walk from a report row to a board and then to one post,
 * and most tests start from them. Some tests also call the server directly, through post, mailbox
 * or raw StartTest.post calls that carry a user's id and checksum. These calls either set up data
 * before the app looks, or check what the server stored after the app acts.
 */
package com.rallanor.android.ihubmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.rallanor.android.ihubmobile.activities.boards.BoardsGroupListActivity;
import com.rallanor.android.ihubmobile.activities.boards.MessageBoardActivity;
import com.rallanor.android.ihubmobile.activities.boards.MessageNativeActivity;
import com.rallanor.android.ihubmobile.activities.boards.PostCompositionActivity;
import com.rallanor.android.ihubmobile.activities.boards.ReportAlertActivity;
import com.rallanor.android.ihubmobile.activities.boards.UserProfileActivity;
import com.rallanor.android.ihubmobile.client.iHubAPIClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Boards tab: browse, a board, a post, its author, keep, write, report and moderate. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BoardsTest {

    /**
     * The screen changes as clicks move deeper, so tests call this again after each step instead
     * of keeping an old activity.
     */
    static Activity screen(int tab) {
        return AppDriver.tabScreen(tab);
    }

    /** Signed in, on the Boards tab, inside the given board. */
    static Activity openBoard(AppDriver app, String report, String board) {
        // The report row is a list row on the Boards home screen and leads to a list of boards.
        app.container.getTabHost().setCurrentTab(4);
        assertTrue(AppDriver.clickRow(screen(4), report));
        // The board list loads in the background, so both the screen type and the board's row are
        // awaited before the click.
        assertTrue(AppDriver.waitFor(() -> screen(4) instanceof BoardsGroupListActivity
                && AppDriver.rowsText(screen(4)).contains(board)));
        assertTrue(AppDriver.clickRow(screen(4), board));
        Activity boardScreen = screen(4);
        assertTrue(boardScreen instanceof MessageBoardActivity);
        return boardScreen;
    }

    static Activity openPost(Activity boardScreen, String text) {
        // The board's posts arrive from the server after the screen opens, so the row is awaited
        // before it is clicked.
        assertTrue(AppDriver.waitFor(() -> AppDriver.rowsText(boardScreen).contains(text)));
        assertTrue(AppDriver.clickRow(boardScreen, text));
        Activity post = screen(4);
        assertTrue(post instanceof MessageNativeActivity);
        // The post screen also fills its text in the background, so the screen is returned only
        // once that text shows.
        assertTrue(AppDriver.waitFor(() -> AppDriver.textOf(post).contains(text)));
        return post;
    }

    @Test
    public void browseHotReportsAndCategories() {
        AppDriver app = new AppDriver().start().signIn("bob", "bobpass");
        Activity board = openBoard(app, "Most Read Boards", "Apple Inc. (AAPL)");
        assertEquals(501, board.getIntent().getIntExtra("boardId", 0));

        // Two backs leave the board and then the report's board list, returning to the home screen
        // that offers All Boards.
        screen(4).onBackPressed();
        screen(4).onBackPressed();
        app.click(screen(4), "All Boards");
        assertTrue(AppDriver.waitFor(() -> AppDriver.rowsText(screen(4)).contains("Stocks")));
        assertTrue(AppDriver.clickRow(screen(4), "Stocks"));
        assertTrue(AppDriver.clickRow(screen(4), "Mining"));
        assertTrue(AppDriver.waitFor(() -> AppDriver.rowsText(screen(4)).contains("Acme Mining (ACME)")));
    }

    @Test
    public void boardListsPostsNewestFirstWithItsQuoteAndFollows() {
        AppDriver app = new AppDriver().start().signIn("bob", "bobpass");
        Activity board = openBoard(app, "Most Read Boards", "Apple Inc. (AAPL)");
        // Waiting on the newest post ensures the list has loaded before its order is read.
        assertTrue(AppDriver.waitFor(() -> AppDriver.rowsText(board).contains("Chart attached.")));
        String rows = AppDriver.rowsText(board);
        // Newest first means "Chart attached." must come before "Earnings next week" in the row
        // texts.
        assertTrue(rows.indexOf("Chart attached.") < rows.indexOf("Earnings next week"));
        assertTrue(rows.contains("AAPL"));

        screen(4).onBackPressed();
        assertTrue(AppDriver.clickRow(screen(4), "Off Topic"));
        Activity offTopic = screen(4);
        offTopic.findViewById(R.id.followBoardButton).performClick();
        // The follow is checked twice: the client's favorites must come to hold board 504, and the
        // button's drawable must switch to the kept star.
        assertTrue(AppDriver.waitFor(() -> iHubAPIClient.getInstance().getFavorites().getFavoriteBoards() != null
                && iHubAPIClient.getInstance().getFavorites().getFavoriteBoards().stream().anyMatch(b -> b.getBoardId() == 504)));
        android.widget.ImageButton star = offTopic.findViewById(R.id.followBoardButton);
        assertTrue(AppDriver.waitFor(() -> shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.kept_message_star));
    }

    @Test
    public void readAPostItsRepliesAndStepThrough() {
        AppDriver app = new AppDriver().start().signIn("bob", "bobpass");
        Activity post = openPost(openBoard(app, "Most Read Boards", "Apple Inc. (AAPL)"), "Earnings next week");
        String text = AppDriver.textOf(post);
        assertTrue(text.contains("bob"));
        // The post shows its author, the reply count label, and its one reply as a row.
        assertTrue(text.contains("View Replies (1)"));
        assertTrue(AppDriver.rowsText(post).contains("I think services will carry the quarter."));
        // The next button steps to the following message, whose text must then show.
        app.clickImage(post, R.drawable.ic_btn_next);
        assertTrue(AppDriver.waitFor(() -> AppDriver.textOf(post).contains("I think services")));
    }

    @Test
    public void aFreeAccountsShortBoardShowsEveryPostBesideItsAd() {
        AppDriver app = new AppDriver().start().signIn("alice", "alicepass");
        Activity board = openBoard(app, "Most Read Boards", "Acme Mining (ACME)");
        assertTrue(AppDriver.waitFor(() -> AppDriver.rowsText(board).contains("Good numbers on the second hole.")));
        // Each text is followed by a newline, so "\nAd\n" matches a view whose whole text is Ad,
        // not the word inside a post.
        assertTrue(AppDriver.rowsText(board).contains("\nAd\n"));
        assertTrue(AppDriver.rowsText(board).contains("Drill results are out."));
    }

    @Test
    public void aFreeAccountsPostShowsOneAdAfterItIsShownAgain() {
        AppDriver app = new AppDriver().start().signIn("alice", "alicepass");
        Activity post = openPost(openBoard(app, "Most Read Boards", "Acme Mining (ACME)"), "Drill results are out.");
        // Stopping and restarting the container shows the post screen again; the count then proves
        // no second ad view was added.
        app.controller.pause().stop().restart().resume();
        AppDriver.idle();
        assertEquals(1, ((android.view.ViewGroup) post.findViewById(R.id.adLinearLayout)).getChildCount());
    }

    @Test
    public void authorProfileFollowAndIgnore() {
        AppDriver app = new AppDriver().start().signIn("bob", "bobpass");
        Activity post = openPost(openBoard(app, "Most Read Boards", "Apple Inc. (AAPL)"), "I think services");
        app.click(post, "alice");
        Activity profile = screen(4);
        assertTrue(profile instanceof UserProfileActivity);
        assertTrue(AppDriver.waitFor(() -> AppDriver.rowsText(profile).contains("Welcome to the Apple board")));
        app.click(profile, "Follow");
        assertTrue(AppDriver.waitFor(() -> AppDriver.textOf(profile).contains("Unfollow")));
        app.click(profile, "Unfollow");
        // "Unfollow" contains "Follow", so the text check alone would pass at once. The
        // favorite-user check on 1002, alice's id in the later tests, is what proves the unfollow
        // went through.
        assertTrue(AppDriver.waitFor(() -> AppDriver.textOf(profile).contains("Follow")
                && !iHubAPIClient.getInstance().isFavoriteUser(1002)));
        app.click(profile, "Ignore");
        assertTrue(AppDriver.waitFor(() -> AppDriver.textOf(profile).contains("Unignore")));
    }

    @Test
    public void keepAPost() throws Exception {
        AppDriver app = new AppDriver().start().signIn("bob", "bobpass");
        Activity post = openPost(openBoard(app, "Most Read Boards", "Apple Inc. (AAPL)"), "Chart attached.");
        post.findViewById(R.id.keepMessageButton).performClick();
        // Keeping is checked on the server's own mailbox answer, not only on the screen.
        assertTrue(AppDriver.waitFor(() -> mailbox("keptMessages").contains("Chart attached.")));
        android.widget.ImageButton star = post.findViewById(R.id.keepMessageButton);
        assertTrue(AppDriver.waitFor(() -> shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.kept_message_star));
        star.performClick();
        assertTrue(AppDriver.waitFor(() -> !mailbox("keptMessages").contains("Chart attached.")));
    }

    /** What the server answers the signed-in user for a method. */
    static String post(String method) {
        // The body holds only the signed-in user's id and checksum; any failure, including having
        // no account, yields an empty string.
        try {
            String user = iHubAPIClient.getInstance().getiHubAccountInfo().getUserId();
            return StartTest.post("https://boards.markets.example/ws/mob.asmx/" + method,
                    "{\"hubOrigID\":" + user + ",\"checksum\":\"" + iHubAPIClient.getInstance().getiHubAccountInfo().getAccountCheckSum() + "\"}");
        } catch (Exception e) {
            return "";
        }
    }

    static String mailbox(String section) {
        try {
            String all = post("MailBox");
            // Cuts from the section's quoted key up to the next ]. For "keptMessages":["a","b"] it
            // returns "keptMessages":["a","b". If the section is missing, start is -1 and
            // substring throws, which the catch turns into an empty string.
            int start = all.indexOf("\"" + section + "\"");
            int end = all.indexOf("]", start);
            return all.substring(start, end);
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void writeANewPostAndAReply() {
        AppDriver app = new AppDriver().start().signIn("bob", "bobpass");
        Activity board = openBoard(app, "Most Read Boards", "Apple Inc. (AAPL)");
        app.click(board, "New Post");
        Activity compose = openComposer(app);
        assertTrue(!compose.findViewById(R.id.buttonSubmit).isEnabled());
        app.type(compose, R.id.editTextPost, "Buying more today.");
        app.click(compose, "Send");
        // The composer sends in the background and finishes afterwards, so its result is handed
        // back only once it is finishing.
        assertTrue(AppDriver.waitFor(compose::isFinishing));
        app.returnResult();
        // returnResult delivers the result to the Boards tab's group, after which the board must
        // list the new post.
        assertTrue(AppDriver.waitFor(() -> AppDriver.rowsText(board).contains("Buying more today.")));
    }

    @Test
    public void aSentPostClosesTheComposerWhenItsSoundCannotPlay() {
        AppDriver app = new AppDriver().start().signIn("bob", "bobpass");
        app.click(openBoard(app, "Most Read Boards", "Apple Inc. (AAPL)"), "New Post");
        Activity compose = openComposer(app);
        // A null media info makes the send sound unplayable, unlike the 200 ms of silence
        // AppDriver sets up.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        app.type(compose, R.id.editTextPost, "No sound here.");
        app.click(compose, "Send");
        assertTrue(AppDriver.waitFor(compose::isFinishing));
    }

    static Activity openComposer(AppDriver app) {
        // The composer is started for a result through the Boards tab's navigation group, so it is
        // opened from there.
        Activity compose = app.openStartedFromTab(4);
        assertTrue(compose instanceof PostCompositionActivity);
        // The wait's result is not asserted. For a refused writer the editor can stay disabled
        // while a dialog shows, and the helper still returns once the wait runs out.
        AppDriver.waitFor(() -> compose.findViewById(R.id.editTextPost).isEnabled());
        return compose;
    }

    @Test
    public void refusedWriterGetsTheCodesDialog() {
        AppDriver app = new AppDriver().start().signIn("alice", "alicepass");
        Activity board = openBoard(app, "Most Read Boards", "Apple Inc. (AAPL)");
        app.click(board, "New Post");
        Activity compose = openComposer(app);
        // Either refusal dialog passes: an upgrade offer or a can-not-send notice.
        assertTrue(AppDriver.waitFor(() -> AppDriver.dialogText().contains("Upgrade")
                || AppDriver.dialogText().contains("can not send")));
    }

    @Test
    public void reportAndModerate() {
        AppDriver app = new AppDriver().start().signIn("bob", "bobpass");
        Activity post = openPost(openBoard(app, "Most Read Boards", "Apple Inc. (AAPL)"), "I think services");
        app.click(post, "Report");
        Activity report = app.openStartedFromTab(4);
        assertTrue(report instanceof ReportAlertActivity);
        // For bob the reasons list must offer the Admin - Delete row; a plain reason is then
        // picked and sent through Moderate.
        assertTrue(AppDriver.waitFor(() -> AppDriver.rowsText(report).contains("Admin - Delete")));
        assertTrue(AppDriver.clickRow(report, "Off-Topic"));
        app.click(report, "Moderate");
        assertTrue(AppDriver.waitFor(() -> AppDriver.dialogText().contains("sent")));
    }

    @Test
    public void reportNeedsATextThenIsSent() {
        AppDriver app = new AppDriver().start().signIn("alice", "alicepass");
        Activity post = openPost(openBoard(app, "Most Read Boards", "Apple Inc. (AAPL)"), "Chart attached.");
        app.click(post, "Report");
        Activity report = app.openStartedFromTab(4);
        assertTrue(AppDriver.clickRow(report, "Spam"));
        app.click(report, "Report Violation");
        // Sending with no explanation sets this error on the text field instead of sending.
        assertEquals("Please enter the message", String.valueOf(((android.widget.EditText) report.findViewById(R.id.explainEditText)).getError()));
        app.type(report, R.id.explainEditText, "Advertising.");
        app.click(report, "Report Violation");
        assertTrue(AppDriver.waitFor(() -> AppDriver.dialogText().contains("sent")));
    }

    @Test
    public void mediaThumbnailOpensFullView() {
        AppDriver app = new AppDriver().start().signIn("bob", "bobpass");
        Activity post = openPost(openBoard(app, "Most Read Boards", "Apple Inc. (AAPL)"), "Chart attached.");
        android.widget.LinearLayout media = post.findViewById(R.id.mediaLinearLayout);
        // Thumbnails are added and shown as their images load, so the first one is awaited before
        // the tap.
        assertTrue(AppDriver.waitFor(() -> media.getChildCount() > 0 && media.getChildAt(0).getVisibility() == android.view.View.VISIBLE));
        media.getChildAt(0).performClick();
        assertEquals(android.view.View.VISIBLE, post.findViewById(R.id.fullMediaFrameLayout).getVisibility());
        app.click(post, "Close");
        assertEquals(android.view.View.GONE, post.findViewById(R.id.fullMediaFrameLayout).getVisibility());
    }

    @Test
    public void keepingPastTheFreeLimitOffersTheUpgrade() throws Exception {
        AppDriver app = new AppDriver().start().signIn("alice", "alicepass");
        // Builds alice's id 1002 and her current checksum into the fields for direct server calls.
        String auth = "\"hubOrigID\":1002,\"checksum\":\"" + iHubAPIClient.getInstance().getiHubAccountInfo().getAccountCheckSum() + "\"";
        // Five keeps made directly on the server make the in-app keep the sixth, which must be
        // refused with the premium offer.
        for (int post = 1; post <= 5; post++)
            StartTest.post("https://boards.markets.example/ws/mob.asmx/KeepPost", "{" + auth + ",\"opCode\":\"add\",\"postId\":" + post + "}");
        Activity post = openPost(openBoard(app, "Most Read Boards", "Off Topic"), "Say hello here.");
        post.findViewById(R.id.keepMessageButton).performClick();
        assertTrue(AppDriver.waitFor(() -> AppDriver.dialogText().contains("Premium Feature")));
        assertTrue(AppDriver.dialogText().contains("Upgrade"));
    }

    @Test
    public void privateReplyReachesTheAuthorsMailbox() throws Exception {
        AppDriver app = new AppDriver().start().signIn("bob", "bobpass");
        Activity post = openPost(openBoard(app, "Most Read Boards", "Apple Inc. (AAPL)"), "I think services");
        app.click(post, "Private Reply");
        Activity compose = openComposer(app);
        assertEquals(true, compose.getIntent().getBooleanExtra("isPrivate", false));
        app.type(compose, R.id.editTextPost, "Agreed, services it is.");
        app.click(compose, "Send");
        assertTrue(AppDriver.waitFor(compose::isFinishing));
        // A fresh server login as alice gives her checksum, so her mailbox can be read while the
        // app stays signed in as bob.
        String login = StartTest.post("https://boards.markets.example/ws/mob.asmx/MobileLogin", "{\"userName\":\"alice\",\"password\":\"alicepass\"}");
        // Keeps only the digits of the checkSum value, e.g. "checkSum": "12345" becomes 12345; the
        // pattern needs the space after the colon.
        String checksum = login.replaceAll(".*\"checkSum\": \"(\\d+)\".*", "$1");
        String mail = StartTest.post("https://boards.markets.example/ws/mob.asmx/MailBox", "{\"hubOrigID\":1002,\"checksum\":\"" + checksum + "\"}");
        assertTrue(mail.contains("Agreed, services it is."));
    }

    @Test
    public void aLongBoardPagesBackToItsFirstPost() throws Exception {
        AppDriver app = new AppDriver().start().signIn("bob", "bobpass");
        String auth = "\"hubOrigID\":1001,\"checksum\":\"" + iHubAPIClient.getInstance().getiHubAccountInfo().getAccountCheckSum() + "\"";
        // Thirty posts go to board 502, which the assertions expect to appear under Microsoft
        // (MSFT).
        for (int i = 1; i <= 30; i++)
            StartTest.post("https://boards.markets.example/ws/mob.asmx/PostMessage2",
                    "{" + auth + ",\"postType\":\"public\",\"boardId\":502,\"recipientId\":0,\"replyMsgId\":0,\"text\":\"Post number " + i + "\",\"irpd\":\"false\"}");
        Activity board = openBoard(app, "Most Read Boards", "Microsoft (MSFT)");
        assertTrue(AppDriver.waitFor(() -> AppDriver.rowsText(board).contains("Post number 30")));
        // The trailing newline keeps Post number 10 to 19 from matching; right after opening, the
        // oldest post is not yet listed.
        assertTrue(!AppDriver.rowsText(board).contains("Post number 1\n"));
        // Waiting again lets the board load further posts until the first one appears.
        assertTrue(AppDriver.waitFor(() -> AppDriver.rowsText(board).contains("Post number 1\n")));
    }
}
