/*
 * Shows the boards of one category or one hot list, chosen by the extras of the launching intent,
 * and opens a tapped board in a new view. onCreate reads the extras, sets the title, and builds a
 * BoardsGroupListAdapter that fetches and pages the boards. The adapter gets an AdManager, whose
 * delegate makes the list redraw when ads refresh or fail to load. On resume and on configuration
 * change, the banners are updated for the current orientation. A tapped board is pushed onto the
 * navigation controller as a MessageBoardActivity.
 */
package com.rallanor.android.ihubmobile.activities.boards;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.activities.shared.BaseNavigationControlledListActivity;
import com.rallanor.android.ihubmobile.client.AdvertisingSettings;
import com.rallanor.android.ihubmobile.client.iHubAPIClient;
import com.rallanor.android.ihubmobile.model.ihub.MessageBoard;
import com.rallanor.android.ihubmobile.utilities.AdManager;
import com.rallanor.android.ihubmobile.utilities.IAdManagerDelegate;

/**
 *  Take care of loading and showing selected board category
 *  consists of board list view
 */
 
public class BoardsGroupListActivity extends BaseNavigationControlledListActivity {
    /** 
     * variables, shared among current activity and inner classes
     */
    private int groupId;
    
    /**
     * Holds the category id, or the hot list id when isHotList is true.
     */
    private String groupName;
    
    private BoardsGroupListAdapter listAdapter;
	private boolean isHotList;
    
    /* Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      overridePendingTransition(R.anim.view_transition_in_left, R.anim.view_transition_out_right);
      
      setContentView(R.layout.boards_group);
      
      Bundle extras = getIntent().getExtras();

      int hotListId;

      // A default of -1 means the extra is absent; any other value, including 0, switches the
      // screen to hot list mode.
      hotListId = extras.getInt("hotListId", -1);
      isHotList = hotListId != -1;

      if (!isHotList) {
          groupId = extras.getInt("catId");
          groupName = extras.getString("catName");
      } else {
          groupId = hotListId;
          groupName = extras.getString("hotListName");
      }
      
      this.setTitle(groupName);
      
      // The adapter needs the mode and id to decide which request to send for its boards.
      listAdapter = new BoardsGroupListAdapter(isHotList, groupId, this);
      
      // add ad support
      listAdapter.setAdManager(setupAdManager());

      // The ad manager must be set before the list is attached, because the adapter's getView asks
      // it for the ad or board row at each position.
      setListAdapter(listAdapter);
      
      getListView().setOnItemClickListener(onItemClickListener);
    }
    
    @Override
    protected void onResume() {
      super.onResume();
      // keep the loaded banner in line with the current orientation
      listAdapter.getAdManager().updateBannersForDeviceOrientation(0);
    }
    
    public void onBack(View v) {
      onBackPressed();
    }
    
    private AdManager setupAdManager() {
      AdvertisingSettings adSettings = iHubAPIClient.getInstance().getAdSettings();
      
      // Both large and extra-large layouts count as large, since the size constants rise with
      // screen size.
      boolean isLarge = (getResources().getConfiguration().screenLayout &
              Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
      
      // Both callbacks redraw the list, so rows are rebuilt when ads arrive or fail.
      IAdManagerDelegate adManagerDelegate = new IAdManagerDelegate() {    
        @Override
        public void refreshAds() {
          listAdapter.notifyDataSetChanged();
        }
        
        @Override
        public void onAdFailedToLoad() {
          listAdapter.notifyDataSetChanged();
        }
      };
      
      // The "boards" key selects the network and ad unit from the shared ad settings; the fourth
      // argument is 0 on large screens and 50 otherwise.
      AdManager adManager = new AdManager(this, adSettings.getNetworkIdForView(getAdUnitId()),
              adSettings.getAdUnitIdForView(getAdUnitId()),
              0, isLarge ? 0 : 50, adManagerDelegate);
      return adManager;
    }
    
    private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> a, View view, int i, long l) {
        // Ad rows and the loading row are disabled by the adapter's isEnabled, so in practice only
        // board rows reach this handler.
        if (i >= listAdapter.getCount()) {
            return;
        }
        MessageBoard board = (MessageBoard) listAdapter.getItem(i);
        openMessageBoard(board);
      }
    };
    
    private void openMessageBoard(MessageBoard boardHolder) {
      // MessageBoardActivity reads the board by these extra keys.
      Intent intent = new Intent(this, MessageBoardActivity.class);
      intent.putExtra("boardId", boardHolder.getBoardId());
      intent.putExtra("boardName", boardHolder.getName());
      intent.putExtra("feedSym", boardHolder.getSymbol());
      intent.putExtra("dispSym", boardHolder.getDisplaySymbol());
      // The tag "boardView" names this entry on the navigation stack.
      getNavigationController().push(intent, "boardView");
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      // This method get called when configuration changes
      
      if (listAdapter == null) {
        return;
      }
      listAdapter.getAdManager().updateBannersForDeviceOrientation(0);
    }
    
    /**
     * Key looked up in the ad settings; subclasses can override it to use another ad unit.
     */
    protected String getAdUnitId() {
      return "boards";
    }
}
