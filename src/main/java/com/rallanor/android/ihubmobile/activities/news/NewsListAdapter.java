/*
 * Backs a news list whose articles are loaded on demand, either for one stock symbol or as top
 * news for a source. Requests go through iHubAPIClient and come back to articleResponseDelegate. A
 * reply is appended in symbol mode and replaces the list in source mode, and addArticles then
 * recomputes itemsCount through the AdManager so ad rows are interleaved. Rows past the loaded
 * articles are placeholder rows. Drawing one starts the next request unless the end was reached or
 * a request is already out. setAdManager must be called before replies arrive or rows are drawn,
 * because those paths call the AdManager directly.
 */
package com.rallanor.android.ihubmobile.activities.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.activities.shared.EmptyListExplanationView;
import com.rallanor.android.ihubmobile.client.iHubAPIClient;
import com.rallanor.android.ihubmobile.utilities.AdManager;
import com.rallanor.android.net.APIJSONRequest;
import com.rallanor.android.streamer.client.model.NewsArticle;
import com.google.android.gms.ads.AdView;

import java.util.Date;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsListAdapter extends BaseAdapter {

   private final LayoutInflater inflater;
   /**
    * Kept in reply order. The last element supplies the id used as the paging point for symbol
    * requests.
    */
   private final Vector<NewsArticle> articles = new Vector<NewsArticle>(10);
   private String stockSymbol = null;                   // If this is specified, we are providing results specific to a symbol.
   private String source = null;                        // If symbol is null, we are providing 'Top News' for a particular source.
   private String stockSymbolName = null;
   /**
    * Set while a request is out and cleared by the response delegate. getView checks it so that
    * redrawing the placeholder row does not send duplicate requests.
    */
   boolean requestSent = false;
   /**
    * Set once a reply is null, has no rows, or yields no parsable article. It removes the trailing
    * "more" row and stops further paging until reload.
    */
   boolean reachedEOF = false;
   /**
    * Stamped after each non-null reply. Null means the adapter was never loaded, which the
    * staleness checks treat as out of date.
    */
   private Date lastUpdated;
   private AdManager adManager;

   private int itemsCount = 1;                          // Starts with a single placeholder row while nothing is loaded.
   private final Context context;

   /**
    * Private, so adapters are made only through the two factory methods, which set either
    * stockSymbol or source.
    */
   private NewsListAdapter(Context context) {
      this.inflater = LayoutInflater.from(context);
      this.context = context;
   }

   public void setAdManager(AdManager adManager) {
      this.adManager = adManager;
   }

   public AdManager getAdManager() {
      return adManager;
   }

   /**
    * Used for source-mode replies, where each request fetches the whole list again rather than a
    * next page.
    */
   protected void replaceArticles(JSONObject result) {
      articles.clear();
      addArticles(result);
   }

   public static NewsListAdapter NewsAdapterForSymbol(String symbol, String symbolName, Context context) {
      NewsListAdapter newsListAdapter = new NewsListAdapter(context);
      newsListAdapter.stockSymbol = symbol;                 // Snag the symbol.

      // If the display name is unavailable fall back to the regular symbol.
      if (symbolName != null)
         newsListAdapter.stockSymbolName = symbolName;
      else
         newsListAdapter.stockSymbolName = symbol;

      return newsListAdapter;
   }

   public static NewsListAdapter TopNewsAdapterForSource(String source, Context context) {
      NewsListAdapter newsListAdapter = new NewsListAdapter(context);
      newsListAdapter.source = source;
      // The source doubles as the display name shown in the no-news caption.
      newsListAdapter.stockSymbolName = source;
      return newsListAdapter;
   }

   /**
    * Returns 0 when nothing is loaded. Otherwise it returns the last article's id, which is sent
    * as the paging point for the next symbol request.
    */
   private long getEarliestArticleId() {
      return articles.size() == 0 ? 0 : articles.lastElement().getArticleId();
   }

   /**
    * Returns paging to its initial state with one placeholder row and then fetches again. The view
    * is refreshed before the request so the old rows go away at once.
    */
   public void reload() {
      requestSent = false;
      reachedEOF = false;
      articles.clear();
      itemsCount = 1;
      notifyDataSetChanged();
      requestArticles();
   }

   /**
    * Symbol mode asks for 20 articles past the current paging point and keeps what is loaded.
    * Source mode clears the list and asks for 50, so only the placeholder shows until the reply
    * arrives.
    */
   protected void requestArticles() {
      requestSent = true;

      if (stockSymbol != null)
         iHubAPIClient.getInstance().requestNewsForSymbol(stockSymbol, getEarliestArticleId(), 20, articleResponseDelegate, context);
      else {
         articles.clear();
         itemsCount = 1;
         notifyDataSetChanged();
         iHubAPIClient.getInstance().requestTopNews(source, 50, articleResponseDelegate, context);
      }
   }

   protected void addArticles(JSONObject results) {

      int articlesAddedCount = 0;

      // A null reply ends paging but keeps what is loaded. With no articles, the single remaining
      // row becomes the no-news caption in getView.
      if (results == null) {
         itemsCount = articles.size() == 0 ? 1 : adManager.rowCountAdjustedForEmbeddedAds(articles.size());
         notifyDataSetChanged();
         reachedEOF = true;
         return;
      }

      // The expected shape is newsMain holding a rows array. A missing object or an empty array
      // marks the end.
      JSONObject newsRoot = results.optJSONObject("newsMain");

      if (newsRoot != null) {
         JSONArray newsRows = newsRoot.optJSONArray("rows");
         if (newsRows != null && newsRows.length() > 0) {
            for (int i = 0; i < newsRows.length(); i++) {
               NewsArticle article = null;

               // A row that fails to parse is logged and skipped, so one bad entry does not drop
               // the rest of the page.
               try {
                  article = new NewsArticle(newsRows.getJSONObject(i));
               } catch (JSONException e) {
                  e.printStackTrace();
               } catch (Exception e) {
                  e.printStackTrace();
               }

               if (article != null) {
                  articles.add(article);
                  articlesAddedCount++;
               }
            }

         } else {
            reachedEOF = true;
         }
      } else {
         reachedEOF = true;
      }

      // Also covers a page whose rows all failed to parse.
      if (articlesAddedCount == 0)
         reachedEOF = true;

      // Stamped even when nothing parsed, so the staleness checks still see the reply as fresh.
      lastUpdated = new Date();

      // Add 1 to the row count for the "more" row (unless this is a topic news source).
      itemsCount = adManager.rowCountAdjustedForEmbeddedAds(articles.size()) + (stockSymbol != null && !reachedEOF ? 1 : 0);

      notifyDataSetChanged();
   }

   /// ListAdapter.

   public int getCount() {
      return itemsCount;
   }

   /**
    * Maps a list row to an article index through the AdManager. Rows at or past the loaded
    * articles, such as the placeholder, give null.
    */
   public Object getItem(int location) {
      int item = adManager.itemIndexForRow(location);

      if (articles != null && item < articles.size())
         return articles.get(item);

      return null;
   }

   /**
    * Uses the same mapping as getItem. The placeholder row gets id 0.
    */
   public long getItemId(int location) {
      int item = adManager.itemIndexForRow(location);

      if (articles != null && item < articles.size())
         return articles.get(item).getArticleId();

      return 0;
   }

   @Override
   public boolean isEnabled(int position) {

      // Don't let ad rows get clicked.
      if (adManager.adUnitIndexForRow(position) != -1)
         return false;

      int item = adManager.itemIndexForRow(position);

      // If there are no valid articles, or the item selected is the last item...
      if (articles == null || articles.size() == 0 || item >= articles.size()) {
         return false;
      }
      return super.isEnabled(position);
   }

   /**
    * Produces one of three kinds of row: the AdManager's ad view, a NewsTableRow bound to an
    * article, or an adorner_row placeholder. The placeholder either shows the no-news caption or,
    * just by being drawn, asks for the next page.
    */
   public View getView(int location, View convertView, ViewGroup parent) {
      NewsTableRow row;
      View result = convertView;

      int adUnitIndex = adManager.adUnitIndexForRow(location);

      // If an ad row, get the ad units view.
      if (adUnitIndex != -1) {
         // A recycled AdView is handed back unchanged rather than fetching this unit's view.
         if (convertView instanceof AdView) {
            return convertView;
         }
         return adManager.getAdView(adUnitIndex);
      } else {
         location = adManager.itemIndexForRow(location);
      }

      if (location < articles.size()) {

         // The exact class check keeps recycled placeholder or ad views from being reused for
         // articles. In that case a fresh news_row is inflated.
         if (result == null || result.getClass() != NewsTableRow.class) {
            result = inflater.inflate(R.layout.news_row, parent, false);
            row = (NewsTableRow) result;

            // Don't give a symbol if we are focused on symbol.
            if (stockSymbol != null)
               row.setShowSymbol(false);
         } else {
            row = (NewsTableRow) result;
         }

         if (row != null)
            row.setArticle(articles.get(location));

      } else {

         if (reachedEOF && articles.size() == 0) {
            result = inflater.inflate(R.layout.adorner_row, parent, false);
            EmptyListExplanationView explanation = (EmptyListExplanationView) result;
            explanation.showCaption(String.format(inflater.getContext().getString(R.string.no_news_format), stockSymbolName));
         } else {
            result = inflater.inflate(R.layout.adorner_row, parent, false);
            // Drawing the placeholder is what loads the next page. requestSent keeps repeated
            // redraws from sending the request twice.
            if (!reachedEOF && !requestSent)
               requestArticles();
         }
      }

      if (result == null)
         result = new View(context);

      return result;
   }

   /**
    * An adapter that was never loaded counts as older than any date.
    */
   public Boolean isUpdatedEarlierThan(Date date) {
      if (lastUpdated == null)
         return true;

      return lastUpdated.before(date);
   }

   public Boolean isUpdateMoreThanSecondsAgo(int seconds) {
      // With 60, this is true when the last update was before now minus 60000 ms, or never
      // happened.
      return isUpdatedEarlierThan(new Date((new Date().getTime()) - seconds * 1000));
   }


   public Date getLastUpdated() {
      return lastUpdated;
   }

   /**
    * Chooses append or replace by mode, then clears requestSent so the placeholder row can trigger
    * the next page.
    */
   private final APIJSONRequest.SimpleResponseDelegate articleResponseDelegate = new APIJSONRequest.SimpleResponseDelegate() {

      /// SimpleResponseDelegate implementation.

      public void ProcessResponse(JSONObject response) {
         if (stockSymbol != null)
            addArticles(response);
         else
            replaceArticles(response);

         requestSent = false;
      }
   };

   /**
    * Called when ad placement changes. It recounts rows for the current articles with the same
    * rule as addArticles, without touching the data or the end flag.
    */
   public void notifyDataChangedWithRecountItems()
   {
      // Add 1 to the row count for the "more" row (unless this is a topic news source).
      itemsCount = adManager.rowCountAdjustedForEmbeddedAds(articles.size()) + (stockSymbol != null && !reachedEOF ? 1 : 0);

      notifyDataSetChanged();
   }
}
