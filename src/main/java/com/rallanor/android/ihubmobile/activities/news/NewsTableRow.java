/*
 * A list row layout that shows one article's headline, display symbol and relative time.
 * onFinishInflate binds the three text views from the inflated children, so setArticle works only
 * on rows inflated from a layout. The adapter turns the symbol off for symbol-specific lists.
 */
package com.rallanor.android.ihubmobile.activities.news;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.utilities.RelativeDateFormatter;
import com.rallanor.android.streamer.client.model.NewsArticle;

public class NewsTableRow extends LinearLayout {

   private TextView tvBlurb;
   private TextView tvSymbol;
   private TextView tvTime;
   private boolean showSymbol = true;

   public NewsTableRow(Context context) {
      super(context);
   }

   public NewsTableRow(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public void setArticle(NewsArticle article) {
      tvBlurb.setText(article.getHeadline());
      // With showSymbol off, the symbol text is cleared rather than left over when a row is
      // rebound.
      tvSymbol.setText(showSymbol ? article.getStockDisplaySymbol() : null);
      tvTime.setText(RelativeDateFormatter.format(article.getDate()));
   }

   protected void onFinishInflate() {
      super.onFinishInflate();
      tvBlurb = (TextView) findViewById(R.id.textViewBlurb);
      tvSymbol = (TextView) findViewById(R.id.textViewSymbol);
      tvTime = (TextView) findViewById(R.id.textViewDate);
   }

   /**
    * Takes effect at the next setArticle call.
    */
   public void setShowSymbol(boolean value) {
      showSymbol = value;

   }
}
