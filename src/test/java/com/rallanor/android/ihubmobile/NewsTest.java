/*
 * Robolectric tests for the News tab at index 3, each starting from a signed-in app. They check
 * that each news source lists its own headlines in order and reloads, that an article row opens a
 * web page whose address and served body are verified, and that results handed back by the symbol
 * lookup route either to a board inside this tab or to a quote in tab 0.
 */
package com.rallanor.android.ihubmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.rallanor.android.ihubmobile.activities.boards.MessageBoardActivity;
import com.rallanor.android.ihubmobile.activities.news.NewsArticleViewActivity;
import com.rallanor.android.ihubmobile.activities.streamer.QuoteActivity;
import com.rallanor.android.ihubmobile.activities.streamer.SymbolLookupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The News tab: top news by source, an article, and the lookup's results. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NewsTest {

    static Activity news(AppDriver app) {
        app.container.getTabHost().setCurrentTab(3);
        return AppDriver.tabScreen(3);
    }

    @Test
    public void eachSourceListsItsNewsAndReloads() {
        AppDriver app = new AppDriver().start().signIn("bob", "bobpass");
        Activity news = news(app);
        assertTrue(AppDriver.waitFor(() -> AppDriver.rowsText(news).contains("Microsoft cloud revenue grows")));
        String top = AppDriver.rowsText(news);
        // Top news must list the Microsoft headline above the Apple one; a missing Apple headline
        // gives indexOf -1 and fails the check.
        assertTrue(top.indexOf("Microsoft cloud") < top.indexOf("Apple unveils"));
        app.click(news, "Small Cap");
        assertTrue(AppDriver.waitFor(() -> AppDriver.rowsText(news).contains("Acme Mining reports drill results")));
        // Switching to the Small Cap source replaces the list, so the top-news headline must be
        // gone.
        assertTrue(!AppDriver.rowsText(news).contains("Microsoft cloud"));
        app.click(news, "Reload");
        // Reloading keeps the selected source, so the small-cap headline must come back.
        assertTrue(AppDriver.waitFor(() -> AppDriver.rowsText(news).contains("Acme Mining reports drill results")));
    }

    @Test
    public void anArticleOpensItsPage() throws Exception {
        AppDriver app = new AppDriver().start().signIn("bob", "bobpass");
        Activity news = news(app);
        assertTrue(AppDriver.waitFor(() -> AppDriver.rowsText(news).contains("Apple unveils new devices")));
        assertTrue(AppDriver.clickRow(news, "Apple unveils new devices"));
        Activity article = AppDriver.tabScreen(3);
        assertTrue(article instanceof NewsArticleViewActivity);
        // The cast picks the WebView overload of shadowOf, which gives the last loaded address.
        String url = shadowOf((WebView) article.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url.startsWith("https://portal.example/p.php?pid=ihm_newsArtView&article=701"));
        // The shadow WebView does not fetch pages, so the test opens the loaded URL itself and
        // checks the body for the article text.
        java.net.URLConnection page = new java.net.URL(url).openConnection();
        assertTrue(new String(page.getInputStream().readAllBytes()).contains("Apple showed its new line-up."));
    }

    @Test
    public void lookupResultsOpenTheQuoteOrTheBoard() {
        AppDriver app = new AppDriver().start().signIn("bob", "bobpass");
        Activity news = news(app);
        app.click(news, "Search");
        Activity lookup = app.openStartedFromTab(3);
        assertTrue(lookup instanceof SymbolLookupActivity);
        // Plays the lookup's part by setting an openBoard result with a board id and name and
        // finishing it; returnResult hands it to the tab, which must open the board screen with id
        // 503.
        lookup.setResult(Activity.RESULT_OK, new Intent("openBoard").putExtra("boardId", 503).putExtra("boardName", "Acme Mining (ACME)"));
        lookup.finish();
        app.returnResult();
        assertTrue(AppDriver.tabScreen(3) instanceof MessageBoardActivity);
        assertEquals(503, AppDriver.tabScreen(3).getIntent().getIntExtra("boardId", 0));

        // The second search starts from the board screen now on top of tab 3.
        app.click(AppDriver.tabScreen(3), "Search");
        Activity again = app.openStartedFromTab(3);
        // An openQuote result instead switches the tab host to index 0 and shows the quote screen
        // there.
        again.setResult(Activity.RESULT_OK, new Intent("openQuote").putExtra("feedSym", "N^MSFT").putExtra("dispSym", "MSFT").putExtra("name", "Microsoft Corp."));
        again.finish();
        app.returnResult();
        assertEquals(0, app.container.getTabHost().getCurrentTab());
        assertTrue(AppDriver.tabScreen(0) instanceof QuoteActivity);
    }
}
