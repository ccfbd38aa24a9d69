/*
 * Root screen of the news tab. A segmented switcher picks one of four top-news sources, and each
 * source has its own lazily created NewsListAdapter; all of them share one AdManager. Tapping an
 * article either pushes NewsArticleViewActivity or, on layouts that include an article web view,
 * loads the article in place. A login-result broadcast, registered only while the screen is
 * resumed, drops the shown adapter and rebuilds it, and ad events recount the active adapter's
 * rows. Results from child screens can open a quote or a message board.
 */
package com.rallanor.android.ihubmobile.activities.news;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.activities.boards.MessageBoardActivity;
import com.rallanor.android.ihubmobile.activities.shared.BaseNavigationControlledListActivity;
import com.rallanor.android.ihubmobile.activities.streamer.SymbolLookupActivity;
import com.rallanor.android.ihubmobile.client.AdvertisingSettings;
import com.rallanor.android.ihubmobile.client.iHubAPIClient;
import com.rallanor.android.ihubmobile.configuration.SharedConfig;
import com.rallanor.android.ihubmobile.utilities.AdManager;
import com.rallanor.android.ihubmobile.utilities.IAdManagerDelegate;
import com.rallanor.android.ihubmobile.utilities.Tracker;
import com.rallanor.android.streamer.client.model.NewsArticle;
import com.rallanor.android.ui.INavigationGroup;
import com.rallanor.android.ui.Locator;
import com.rallanor.android.ui.SegmentedRadioGroup;

import java.net.URLEncoder;

public class RootNewsActivity extends BaseNavigationControlledListActivity implements RadioGroup.OnCheckedChangeListener {
   
   private String[] newsSourceIds;
   
   /**
    * One slot per segment, indexed by activeSource. Slots fill on first selection, and the shown
    * one is cleared after a successful login.
    */
   private final NewsListAdapter[] newsAdapters = new NewsListAdapter[4];
   /**
    * Index of the shown source, or -1 while none is attached. -1 forces onCheckedChanged to treat
    * any selection as a change.
    */
   private int activeSource = 0;
   private WebView articleWebView;
   private boolean isTablet;
   private SegmentedRadioGroup segmentSwitcher;
   private BroadcastReceiver broadcastReceiver;
   private IntentFilter loginResultIntentFilter;
   private AdManager adManager;

   public void openSymbolLookup(View view) {
      Intent symbolLookupIntent = new Intent(this, SymbolLookupActivity.class);
      this.getNavigationController().startActivity(symbolLookupIntent, "symbolLookup", false);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.newsroot);

      this.articleWebView = (WebView)findViewById(R.id.articleWebView);
      this.newsSourceIds = getResources().getStringArray(R.array.news_src_ids);
      
      this.segmentSwitcher = (SegmentedRadioGroup) findViewById(R.id.newsPageSwitcher);
      segmentSwitcher.setOnCheckedChangeListener(this);

      // Tablet mode is detected from the layout: only a layout that contains an articleWebView
      // counts as tablet.
      isTablet = articleWebView != null;

      // Must follow the isTablet check, because the ad sizes depend on it. It must also precede
      // the first onCheckedChanged, which hands adManager to the new adapter.
      setupAdManager();

      getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
      getListView().setOnItemClickListener(onItemClickListener);

      broadcastReceiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, final Intent intent) {
            handleLoginResult(context, intent);
         }
      };

      loginResultIntentFilter = new IntentFilter();
      loginResultIntentFilter.addAction(SharedConfig.packageIntentAction(this, "LOGIN_RESULT"));

      // Reset to -1 so the call below sees a change and attaches the first adapter, even though
      // top stories maps to index 0.
      activeSource = -1;
      onCheckedChanged(segmentSwitcher, R.id.topStoriesPage);
   }

   private void setupAdManager() {
      AdvertisingSettings advertisingSettings = iHubAPIClient.getInstance().getAdSettings();

      int minHeight = 0;
      // Tablets ask for a banner at least 320 wide. Phones get no minimum width.
      int minWidth = isTablet ? 320 : 0;
      int screenSize = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);

      // Non-tablet layouts on large or bigger screens get no minimum banner height.
      if (!isTablet && screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
         minHeight = 0;
      } else {
         minHeight = 50;
      }

      // Both ad events recount the active list so that ad rows appear or disappear. getAdUnitId
      // selects this screen's network and unit from the ad settings.
      adManager = new AdManager(this, advertisingSettings.getNetworkIdForView(getAdUnitId()), advertisingSettings.getAdUnitIdForView(getAdUnitId()), minWidth, minHeight, new IAdManagerDelegate() {
         @Override
         public void refreshAds() {
            refreshTable();
         }

         @Override
         public void onAdFailedToLoad() {
            refreshTable();
         }
      });
   }

   private void refreshTable() {
      newsAdapters[activeSource].notifyDataChangedWithRecountItems();
   }

   /**
    * Only a successful login matters. The adapter for the shown source is discarded and
    * activeSource is set to -1, so onCheckedChanged builds a fresh adapter. That adapter has no
    * lastUpdated, so it requests news at once. Other sources keep their adapters.
    */
   protected void handleLoginResult(Context context, Intent targetIntent) {
      if (targetIntent != null && targetIntent.getExtras() != null) {

         boolean success = targetIntent.getExtras().getBoolean("loginSuccessful", false);

         if (success) {

            if (activeSource >= 0) {
               newsAdapters[activeSource] = null;
               activeSource = -1;
               onCheckedChanged(segmentSwitcher, segmentSwitcher.getCheckedRadioButtonId());
            }
         }
      }
   }

   private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

         // The adapter disables placeholder and ad rows, so a click reaching here is on an article
         // row.
         NewsArticle article = (NewsArticle) newsAdapters[activeSource].getItem(position);

         // If we don't have a web view, open a new activity for the story text.
         if (articleWebView == null) {
            openArticleView(parent, article);
            // The selection is cleared because the article opens on its own screen.
            getListView().clearChoices();
         }
         else
         {
            // On tablets the tapped row stays checked to mark which article the side pane shows.
            getListView().setItemChecked(position, true);

            String navTarget;
            // Passes the pane's measured width as vpwidth along with the article id and encoded
            // symbol.
            navTarget = String.format("https://portal.example/p.php?pid=ihm_newsArtView&article=%d&symbol=%s&vpwidth=%d&hl=1", article.getArticleId(), URLEncoder.encode(article.getStockSymbol()), articleWebView.getMeasuredWidth());
            articleWebView.loadUrl(navTarget);
         }
      }

      // Passes no symbol, so NewsArticleViewActivity loads its URL without one.
      void openArticleView(AdapterView<?> parent, NewsArticle article) {
         Intent intent = new Intent(parent.getContext(), NewsArticleViewActivity.class);
         intent.putExtra("articleId", article.getArticleId());
         intent.putExtra("title", article.getHeadline());

         getNavigationController().push(intent, "articleView");
      }
   };

   public void onReload(View sender) {
      newsAdapters[activeSource].reload();
   }

   @Override
   public void onPause() {
      super.onPause();
      // Paired with the registration in onResume, so login results are received only while the
      // screen is in front.
      unregisterReceiver(broadcastReceiver);
   }

   @Override
   protected void onResume() {
      super.onResume();
      registerReceiver(broadcastReceiver, loginResultIntentFilter);
      // Banner sizes are recomputed on each resume because the screen width may have changed
      // meanwhile.
      updateAdBanners(getResources().getConfiguration().screenWidthDp);

      Tracker.onEvent("News - View");
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {

      INavigationGroup nav = getNavigationController();

      if (nav != null && data != null) {
         // The result's action names what the child screen asked to open: a quote for the symbol,
         // or a message board pushed with the same extras.
         if (data.getAction().equals("openQuote")) {
            data.putExtra("page", "news");
            Locator.getApplication().openQuoteForSymbol(data);
            nav.clearResult();
         } else if (data.getAction().equalsIgnoreCase("openBoard")) {
            Intent intent = new Intent(this, MessageBoardActivity.class);
            intent.putExtras(data);
            getNavigationController().push(intent, "board");
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Maps segment ids to source indexes 0 to 3. An unknown id leaves activeSource unchanged and so
    * does nothing. A newly selected source gets an adapter on first use, and any adapter not
    * updated in the last 60 seconds is refetched before it is attached.
    */
   public void onCheckedChanged(RadioGroup group, int checkedId) {
      int previousSource = activeSource;

      switch (checkedId) {
         case R.id.topStoriesPage:
            activeSource = 0;
            break;

         case R.id.bigCapPage:
            activeSource = 1;
            break;

         case R.id.smallCapPage:
            activeSource = 2;
            break;

         case R.id.crypto:
            activeSource = 3;
            break;

      }

      if (activeSource != previousSource) {
         
         if (newsAdapters[activeSource] == null) {
            newsAdapters[activeSource] = NewsListAdapter.TopNewsAdapterForSource(newsSourceIds[activeSource], this);
            newsAdapters[activeSource].setAdManager(adManager);
         }

         NewsListAdapter adapter = newsAdapters[activeSource];

         // If the last update was more than x seconds ago request an update.
         if (adapter.isUpdateMoreThanSecondsAgo(60))
            adapter.requestArticles();

         setListAdapter(adapter);
      }
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      updateAdBanners(newConfig.screenWidthDp);
   }

   /**
    * Tablets size banners to the article-list pane. Phones always pass 0.
    */
   private void updateAdBanners(int screenWidthDp) {

      if (isTablet) {
         // Width is always 1/4 of screen width
         screenWidthDp = (int) ((screenWidthDp - 4) * 0.25);
         // For example, 1280 dp becomes (1280 - 4) * 0.25 = 319 before it is passed on.
         adManager.updateBannersForDeviceOrientation(screenWidthDp);
      } else {
         adManager.updateBannersForDeviceOrientation(0);
      }
   }
   
   /**
    * Key used to pick this screen's ad network and unit from the ad settings. Subclasses can
    * override it.
    */
   protected String getAdUnitId() {
      return "news";
   }
}
