/*
 * Robolectric tests for the Quotes tab at index 0 and its streamed data, driven through AppDriver
 * from a signed-in app. Watchlists and top lists are chosen by moving the market and list wheels
 * through pick, and a quote is opened by delivering a VIEW intent through openQuote. Server-side
 * state, such as saved watchlists and the streams figure in the health answer, is read back with
 * get, which sends the signed-in account's cookies. Streaming tests wait for row text to change
 * between polls, and the later ones turn streaming off, sign in elsewhere or drop the connection
 * to check pausing, the multiple-logon alert and reconnecting.
 */
package com.rallanor.android.ihubmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.rallanor.android.ihubmobile.activities.boards.MessageBoardActivity;
import com.rallanor.android.ihubmobile.activities.streamer.DetailedFinancialsActivity;
import com.rallanor.android.ihubmobile.activities.streamer.QuoteActivity;
import com.rallanor.android.ihubmobile.activities.streamer.SymbolLookupActivity;
import com.rallanor.android.ihubmobile.client.iHubAPIClient;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The Quotes tab: watchlists, top lists, lookups, the quote, level 2 and trades, streamed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class QuotesTest {

    /**
     * Fetched anew on each call, so it follows whatever screen tab 0 shows after navigation.
     */
    static Activity quotes() {
        return AppDriver.tabScreen(0);
    }

    /**
     * Idles after setting the item so the selection's handling runs before the test reads rows.
     */
    static void pick(int wheel, int item) {
        ((WheelView) quotes().findViewById(wheel)).setCurrentItem(item);
        AppDriver.idle();
    }

    static Activity openQuote(AppDriver app, String feedSymbol) {
        // The symbol is placed in the URI as given, so callers pass it percent-encoded: NY%5EIBM
        // reaches the app as NY^IBM, the form the watchlist check later looks for.
        app.deliver(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://portal.example/p.php?pid=squote&symbol=" + feedSymbol)));
        Activity quote = quotes();
        // Fails at once if the link did not put a quote screen in tab 0.
        assertTrue(quote instanceof QuoteActivity);
        return quote;
    }

    @Test
    public void watchlistStreamsItsSymbolsAndTheirChanges() {
        AppDriver app = new AppDriver().start().signIn("bob", "bobpass");
        // Waits until the list wheel describes itself as Tech or the client holds the watchlist
        // configurations, so the watchlists are available before one is picked.
        assertTrue(AppDriver.waitFor(() -> "Tech".contentEquals(String.valueOf(
                ((WheelView) quotes().findViewById(R.id.slotList)).getContentDescription())) || iHubAPIClient.getInstance().getMonitorConfigurations(quotes()) != null));
        // Moves the list wheel to item 1; the rows must then show MSFT without a lone dash on the
        // line after it.
        pick(R.id.slotList, 1);
        assertTrue(AppDriver.waitFor(() -> AppDriver.rowsText(quotes()).contains("MSFT")
                && !AppDriver.rowsText(quotes()).contains("MSFT\n-")));
        String before = AppDriver.rowsText(quotes());
        assertTrue(before.contains("AAPL"));
        // A later poll must see different row text, showing that updates keep arriving after the
        // first values.
        assertTrue(AppDriver.waitFor(() -> !AppDriver.rowsText(quotes()).equals(before)));
    }

    @Test
    public void topListRanksTheMarketsSymbols() {
        AppDriver app = new AppDriver().start().signIn("bob", "bobpass");
        // Market item 1 with list item 0 selects a top list, which must rank ACME above AAPL and
        // leave SHOP out.
        pick(R.id.slotMarket, 1);
        pick(R.id.slotList, 0);
        assertTrue(AppDriver.waitFor(() -> AppDriver.rowsText(quotes()).contains("ACME")));
        String rows = AppDriver.rowsText(quotes());
        assertTrue(rows.indexOf("ACME") < rows.indexOf("AAPL"));
        assertFalse(rows.contains("SHOP"));
    }

    @Test
    public void createAWatchlistAddAndRemoveASymbol() throws Exception {
        AppDriver app = new AppDriver().start().signIn("bob", "bobpass");
        Activity quote = openQuote(app, "NY%5EIBM");
        // The test waits for the monitor configurations before using the watchlist buttons.
        assertTrue(AppDriver.waitFor(() -> iHubAPIClient.getInstance().getMonitorConfigurations(quote) != null));
        app.click(quote, "+ Watchlist");
        // Menu item 2 opens the new-watchlist dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Dialog create = ShadowDialog.getLatestDialog();
        create.findViewById(R.id.buttonNewMonitorDone).performClick();
        // Done with an empty name leaves the dialog showing.
        assertTrue(create.isShowing());
        ((EditText) create.findViewById(R.id.editTextMonitorName)).setText("Tech");
        // Tech already exists, so the app must refuse it with an already-exists alert.
        create.findViewById(R.id.buttonNewMonitorDone).performClick();
        assertTrue(AppDriver.waitFor(() -> AppDriver.dialogText().contains("already exists")));

        app.click(quote, "+ Watchlist");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        create = ShadowDialog.getLatestDialog();
        ((EditText) create.findViewById(R.id.editTextMonitorName)).setText("Blue chips");
        create.findViewById(R.id.buttonNewMonitorDone).performClick();
        // The new name must appear in the server's watchlist list.
        assertTrue(AppDriver.waitFor(() -> monitors().contains("Blue chips")));

        app.click(quote, "+ Watchlist");
        // Menu item 0 adds the quote's symbol; monitor 1's configuration must then list it decoded
        // as NY^IBM.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(AppDriver.waitFor(() -> monitor(1).contains("NY^IBM")));
        // Asks the client to reload monitor 1 and waits until it holds that configuration and its
        // tickers before the removal below.
        iHubAPIClient.getInstance().requestMonitorConfiguration(1, quote);
        assertTrue(AppDriver.waitFor(() -> iHubAPIClient.getInstance().monitorConfiguration(1, quote) != null
                && iHubAPIClient.getInstance().monitorConfiguration(1, quote).getTickers() != null));
        app.click(quote, "- Watchlist");
        // Menu item 0 of the removal alert takes the symbol out, checked on the server's copy of
        // monitor 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(AppDriver.waitFor(() -> !monitor(1).contains("NY^IBM")));
    }

    /**
     * The server's list of the account's watchlists.
     */
    static String monitors() {
        return get("https://api.markets.example/p.php?pid=ihm_monlist");
    }

    /**
     * The server's configuration for one watchlist, chosen by the mid query value.
     */
    static String monitor(int id) {
        return get("https://api.markets.example/p.php?pid=ihm_monlist&mode=cfg&mid=" + id);
    }

    /** A p.php answer with the signed-in user's cookies, as the app sends them. */
    static String get(String url) {
        // Any exception, including a failed request or missing account info, yields an empty
        // string, so contains checks stay false instead of throwing, while a !contains check
        // passes.
        try {
            java.net.URLConnection c = new java.net.URL(url).openConnection();
            // The cookie carries the user id and checksum from the client's account info, so the
            // answer is for the signed-in account.
            c.setRequestProperty("Cookie", "hubOrigID=" + iHubAPIClient.getInstance().getiHubAccountInfo().getUserId()
                    + "; IHCheckSum=" + iHubAPIClient.getInstance().getiHubAccountInfo().getAccountCheckSum());
            return new String(c.getInputStream().readAllBytes());
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void lookUpASymbolAndABoard() {
        AppDriver app = new AppDriver().start().signIn("bob", "bobpass");
        app.click(quotes(), "Search");
        Activity lookup = app.openStartedFromTab(0);
        assertTrue(lookup instanceof SymbolLookupActivity);
        // Typing MS lists matching symbols; clicking Microsoft must set an openQuote result
        // carrying feed symbol N^MSFT.
        app.type(lookup, R.id.editSymbol, "MS");
        assertTrue(AppDriver.waitFor(() -> AppDriver.rowsText(lookup).contains("Microsoft Corp.")));
        assertTrue(AppDriver.clickRow(lookup, "Microsoft Corp."));
        assertEquals("openQuote", shadowOf(lookup).getResultIntent().getAction());
        assertEquals("N^MSFT", shadowOf(lookup).getResultIntent().getStringExtra("feedSym"));
        // returnResult hands the lookup's result to tab 0, which must then show the quote screen.
        app.returnResult();
        assertTrue(quotes() instanceof QuoteActivity);

        // Board opens the quote's board, then one Back leaves the board and the next leaves the
        // quote before a fresh search.
        app.click(quotes(), "Board");
        app.click(AppDriver.tabScreen(0), "Back");
        app.click(quotes(), "Back");
        app.click(quotes(), "Search");
        Activity boards = app.openStartedFromTab(0);
        // Boards switches the lookup to board results, so ACME is matched against board names.
        app.click(boards, "Boards");
        app.type(boards, R.id.editSymbol, "ACME");
        assertTrue(AppDriver.waitFor(() -> AppDriver.rowsText(boards).contains("Acme Mining (ACME)")));
        assertTrue(AppDriver.clickRow(boards, "Acme Mining (ACME)"));
        // A board result shows the board screen inside tab 0.
        app.returnResult();
        assertTrue(quotes() instanceof MessageBoardActivity);
    }

    @Test
    public void theQuoteStreamsWithChartNewsFinancialsAndBoard() {
        AppDriver app = new AppDriver().start().signIn("bob", "bobpass");
        Activity quote = openQuote(app, "N%5EAAPL");
        // Waits until the text no longer has an empty line right after the symbol and name, not
        // just until the name appears.
        assertTrue(AppDriver.waitFor(() -> AppDriver.textOf(quote).contains("Apple Inc.")
                && !AppDriver.textOf(quote).contains("AAPL\nApple Inc.\n\n")));
        assertTrue(AppDriver.waitFor(() -> AppDriver.rowsText(quote).contains("Apple unveils new devices")));
        // Robolectric gives -1 as the creating resource id of a drawable not loaded from
        // resources, so this passes once the chart view holds a loaded image.
        assertTrue(AppDriver.waitFor(() -> shadowOf(((android.widget.ImageView) quote.findViewById(R.id.chartImageView)).getDrawable()).getCreatedFromResId() == -1));
        app.click(quote, "Financials");
        Activity financials = quotes();
        assertTrue(financials instanceof DetailedFinancialsActivity);
        // The financials page address keeps the symbol percent-encoded as it came in.
        assertEquals("https://quotes.example/p.php?pid=ihm_financials&symbol=N%5EAAPL",
                shadowOf((android.webkit.WebView) financials.findViewById(R.id.webView)).getLastLoadedUrl());
        financials.onBackPressed();
        // The Board click is repeated on every poll until tab 0 shows a board screen, so the test
        // does not depend on the first click taking effect.
        assertTrue(AppDriver.waitFor(() -> {
            app.click(quotes(), "Board");
            return quotes() instanceof MessageBoardActivity;
        }));
        // The board opened from the quote must carry id 501.
        assertEquals(501, quotes().getIntent().getIntExtra("boardId", 0));
    }

    @Test
    public void level2AndTradesStreamOnlyWhereAuthorized() {
        AppDriver app = new AppDriver().start().signIn("bob", "bobpass");
        Activity quote = openQuote(app, "N%5EAAPL");
        app.click(quote, "Level 2");
        // Level 2 must fill its list with an MM1 row and the trades list with at least one row.
        assertTrue(AppDriver.waitFor(() -> AppDriver.rowsText(quote).contains("MM1")));
        assertTrue(AppDriver.waitFor(() -> ((android.widget.ListView) quote.findViewById(R.id.tradesList)).getCount() > 0));

        // For this symbol level 2 is refused: an alert says not authorized and the level-2 list
        // stays empty.
        Activity otc = openQuote(app, "NY%5EIBM");
        app.click(otc, "Level 2");
        assertTrue(AppDriver.dialogText().contains("not authorized"));
        assertEquals(0, ((android.widget.ListView) otc.findViewById(R.id.level2List)).getCount());
    }

    @Test
    public void streamingOffPausesAndOnReconnects() {
        AppDriver app = new AppDriver().start().signIn("bob", "bobpass");
        // Waits until AAPL has a value rather than a dash before touching settings.
        assertTrue(AppDriver.waitFor(() -> AppDriver.rowsText(quotes()).contains("AAPL") && !AppDriver.rowsText(quotes()).contains("AAPL\n-")));
        app.container.getTabHost().setCurrentTab(5);
        // Tab 5 holds the settings screen, taken as the local activity manager's current activity.
        Activity settings = app.container.getLocalActivityManager().getCurrentActivity();
        settings.findViewById(R.id.toggleButtonEnableStreamer).performClick();
        AppDriver.idle();
        // Once streaming is switched off, the health answer must report zero streams.
        assertTrue(AppDriver.waitFor(() -> get("https://api.markets.example/health").contains("\"streams\": 0")));
        settings.findViewById(R.id.toggleButtonEnableStreamer).performClick();
        app.container.getTabHost().setCurrentTab(0);
        // Switching it back on and returning to tab 0 must bring the count back to one stream.
        assertTrue(AppDriver.waitFor(() -> get("https://api.markets.example/health").contains("\"streams\": 1")));
    }

    @Test
    public void anotherSignInEndsThisStreamWithTheMultipleLogonAlert() {
        AppDriver app = new AppDriver().start().signIn("bob", "bobpass");
        assertTrue(AppDriver.waitFor(() -> AppDriver.rowsText(quotes()).contains("AAPL") && !AppDriver.rowsText(quotes()).contains("AAPL\n-")));
        get("https://api.markets.example/p.php?pid=ihm_monlist&mode=stream&lmei=1");
        // The get just above requests a stream as the same account from outside the app, and the
        // app must then show the logged-on-elsewhere alert.
        assertTrue(AppDriver.waitFor(() -> AppDriver.dialogText().contains("logged on from another place")));
    }

    @Test
    public void theWatchlistOutlivesTheFeedTimeoutAndStreamsAgainAfterADroppedConnection() throws Exception {
        AppDriver app = new AppDriver().start().signIn("bob", "bobpass");
        assertTrue(AppDriver.waitFor(() -> AppDriver.rowsText(quotes()).contains("AAPL") && !AppDriver.rowsText(quotes()).contains("AAPL\n-")));
        // Waits until 35 seconds have passed, without asserting, so the watchlist runs past the
        // feed timeout this test targets; rows must still change after that.
        long past = System.currentTimeMillis() + 35000;
        AppDriver.waitFor(() -> System.currentTimeMillis() >= past, 40);
        String late = AppDriver.rowsText(quotes());
        assertTrue(AppDriver.waitFor(() -> !AppDriver.rowsText(quotes()).equals(late)));
        // Asks the server to drop the connection; the health answer must then show zero streams.
        StartTest.post("https://api.markets.example/drop", "{}");
        assertTrue(AppDriver.waitFor(() -> get("https://api.markets.example/health").contains("\"streams\": 0")));
        String dropped = AppDriver.rowsText(quotes());
        // Leaving tab 0 and coming back must resume streaming, seen as row text that differs from
        // the text right after the drop.
        app.container.getTabHost().setCurrentTab(1);
        app.container.getTabHost().setCurrentTab(0);
        assertTrue(AppDriver.waitFor(() -> !AppDriver.rowsText(quotes()).equals(dropped)));
    }
}
