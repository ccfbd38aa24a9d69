/*
 * A navigation group for the news tab: it hands its label and RootNewsActivity, as the root
 * screen, to the base group and then titles itself.
 */
package com.rallanor.android.ihubmobile.activities.news;

import android.os.Bundle;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.activities.shared.BaseNavigationGroup;

public class NewsActivityGroup extends BaseNavigationGroup {

   @Override
   protected void onCreate(Bundle bundle) {
      
      super.onCreate(bundle, R.string.tab_label_news, RootNewsActivity.class);
      
      setTitle(R.string.tab_label_news);
   }
}
