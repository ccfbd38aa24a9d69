/*
 * Robolectric tests that drive the Favorites tab through AppDriver: each test starts the app,
 * signs in with a test account and selects the tab through favorites. Assertions read the joined
 * row or screen text, click rows and buttons by their label, and call list listeners directly
 * where a long press is needed. Changes that must reach the server are checked by polling the text
 * BoardsTest.post returns for the named request until it shows the change.
 */
package com.rallanor.android.ihubmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.rallanor.android.ihubmobile.activities.boards.MessageBoardActivity;
import com.rallanor.android.ihubmobile.activities.boards.UserProfileActivity;
import com.rallanor.android.ihubmobile.activities.favorites.MyStockPitchEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Favorites tab: favourite boards and people, My Stocks and its pitch. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FavoritesTest {

    /**
     * Switches the tab host to index 2 and returns what AppDriver.tabScreen reports there; screens
     * opened later inside the tab are fetched again through tabScreen, because the returned list
     * activity does not follow navigation.
     */
    static Activity favorites(AppDriver app) {
        app.container.getTabHost().setCurrentTab(2);
        return AppDriver.tabScreen(2);
    }

    @Test
    public void favoriteBoardsWithUnreadCountsOpenAndReset() {
        AppDriver app = new AppDriver().start().signIn("bob", "bobpass");
        Activity faves = favorites(app);
        // Waits for the board list to load before reading rows; the Apple row must show its name
        // and, on the next line, an unread count of 4.
        assertTrue(AppDriver.waitFor(() -> AppDriver.rowsText(faves).contains("Acme Mining (ACME)")));
        assertTrue(AppDriver.rowsText(faves).contains("Apple Inc. (AAPL)\n4"));
        app.click(faves, "Reset");
        // Only a zeroed entry followed by another entry matches, so at least one entry before the
        // last must have both its unread count and first unread id set to 0.
        assertTrue(AppDriver.waitFor(() -> BoardsTest.post("FavoriteBoards").contains("\"unreadPosts\": 0, \"firstUnreadPostId\": 0}, {")));
        assertTrue(AppDriver.clickRow(faves, "Acme Mining (ACME)"));
        assertTrue(AppDriver.tabScreen(2) instanceof MessageBoardActivity);
        // A default of 0 would mean the board screen was opened without the boardId extra.
        assertEquals(503, AppDriver.tabScreen(2).getIntent().getIntExtra("boardId", 0));
    }

    @Test
    public void favoritePeopleOpenTheirProfile() {
        AppDriver app = new AppDriver().start().signIn("bob", "bobpass");
        Activity faves = favorites(app);
        app.click(faves, "People");
        assertTrue(AppDriver.waitFor(() -> AppDriver.rowsText(faves).contains("alice")));
        assertTrue(AppDriver.clickRow(faves, "alice"));
        assertTrue(AppDriver.tabScreen(2) instanceof UserProfileActivity);
    }

    @Test
    public void myStocksEditThePitchAndRemove() {
        AppDriver app = new AppDriver().start().signIn("bob", "bobpass");
        Activity faves = favorites(app);
        app.click(faves, "My Stocks");
        assertTrue(AppDriver.waitFor(() -> AppDriver.rowsText(faves).contains("Long term hold.")));
        ListView list = faves.findViewById(android.R.id.list);
        // Long-presses the first row through its listener, which raises an alert of row actions;
        // item 0 opens the pitch editor and, further down, item 1 removes the stock.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The editor is started from tab 2 rather than shown inside it, so it is taken through
        // openStartedFromTab.
        Activity edit = app.openStartedFromTab(2);
        assertTrue(edit instanceof MyStockPitchEditActivity);
        app.type(edit, R.id.editTextPost, "Services keep growing.");
        // Leaving the app and coming back keeps the edit.
        app.pauseAndResumeTop();
        app.click(edit, "Save");
        // Saving must send the new pitch text in the MyStocks request.
        assertTrue(AppDriver.waitFor(() -> BoardsTest.post("MyStocks").contains("Services keep growing.")));

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // After removal the MyStocks request must no longer mention the Apple symbol.
        assertTrue(AppDriver.waitFor(() -> !BoardsTest.post("MyStocks").contains("AAPL")));
    }

    @Test
    public void emptyListsShowTheirCaptions() {
        // The second account has no favourite boards or stocks, so each list shows its empty
        // caption in the screen text instead of rows.
        AppDriver app = new AppDriver().start().signIn("alice", "alicepass");
        Activity faves = favorites(app);
        assertTrue(AppDriver.waitFor(() -> AppDriver.textOf(faves).contains("You have no favorite boards")));
        app.click(faves, "My Stocks");
        assertTrue(AppDriver.waitFor(() -> AppDriver.textOf(faves).contains("You have no stocks")));
    }
}
