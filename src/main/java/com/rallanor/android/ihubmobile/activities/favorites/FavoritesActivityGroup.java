/*
 * Hosts the Favorites tab, starting its navigation stack at RootFavoritesActivity under the
 * favorites tab label.
 */
package com.rallanor.android.ihubmobile.activities.favorites;

import android.os.Bundle;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.activities.shared.BaseNavigationGroup;

public class FavoritesActivityGroup extends BaseNavigationGroup 
{
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      
        super.onCreate(savedInstanceState, R.string.tab_label_favorites, 
        		RootFavoritesActivity.class);
      setTitle(R.string.tab_label_favorites);
   }
}
