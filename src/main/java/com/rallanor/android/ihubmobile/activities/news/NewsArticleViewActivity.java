/*
 * Shows one news article in a web view. It reads the article id, an optional stock symbol and a
 * title from the launching intent's extras, sets the screen title, and loads a portal URL built
 * from the id and symbol.
 */
package com.rallanor.android.ihubmobile.activities.news;

import android.os.Bundle;

import com.rallanor.android.ihubmobile.activities.shared.GenericNavigationAwareWebView;

import java.net.URLEncoder;

public class NewsArticleViewActivity extends GenericNavigationAwareWebView {

   private long articleId;
   private String stockSymbol;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      Bundle extras = getIntent().getExtras();
      articleId = extras.getLong("articleId");
      stockSymbol = extras.getString("feedSym");
      String title = extras.getString("title");

      setTitle(title);
      navigateToArticle();
   }
   
   @Override
   protected void setupWebView() {
      super.setupWebView();
   }

   private void navigateToArticle() {

      String url;

      // The symbol parameter is added only when the extras carried "feedSym". RootNewsActivity's
      // openArticleView sets only articleId and title, so that path loads the shorter URL.
      if (stockSymbol != null)
         url = String.format("https://portal.example/p.php?pid=ihm_newsArtView&article=%d&symbol=%s&hl=1", articleId, URLEncoder.encode(stockSymbol));
      else
         url = String.format("https://portal.example/p.php?pid=ihm_newsArtView&article=%d&hl=1", articleId);

      navigateTo(url);
   }
}
