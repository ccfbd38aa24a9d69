/*
 * The boards home screen, with two tabs toggled by a segmented radio group: a flat list of
 * hot-board reports and an expandable list of board categories. switchToPage keeps only one list
 * visible at a time. A tap on either list pushes BoardsGroupListActivity onto the navigation
 * controller, with the report or the category as extras. A broadcast refreshes the category list,
 * and onActivityResult routes results from child screens to open a quote or a message board.
 */
package com.rallanor.android.ihubmobile.activities.boards;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.activities.shared.BaseNavigationControlledActivity;
import com.rallanor.android.ihubmobile.activities.streamer.SymbolLookupActivity;
import com.rallanor.android.ihubmobile.configuration.SharedConfig;
import com.rallanor.android.ihubmobile.model.ihub.MessageBoardCategory;
import com.rallanor.android.ihubmobile.utilities.Tracker;
import com.rallanor.android.ui.INavigationGroup;
import com.rallanor.android.ui.Locator;
import com.rallanor.android.ui.SegmentedRadioGroup;

public class RootBoardsActivity extends BaseNavigationControlledActivity implements RadioGroup.OnCheckedChangeListener {
	
	SegmentedRadioGroup segmentSwitcher;
	IntentFilter broadcastReceiverIntentFilter;

	private MessageBoardCategoriesAdapter catAdapter;
	private ArrayAdapter<String> reportTypesAdapter;
	private String[] reportNames;
    /**
     * 0 for hot boards, 1 for all boards, and -1 before the first switchToPage.
     */
    int activeTab = -1;


	private ExpandableListView elvCategories;
	private ListView lvHotReports;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setContentView(R.layout.boardsroot);

		segmentSwitcher = (SegmentedRadioGroup) findViewById(R.id.boardListSwitcher);
		segmentSwitcher.setOnCheckedChangeListener(this);

		broadcastReceiverIntentFilter = new IntentFilter();
		broadcastReceiverIntentFilter.addAction(SharedConfig.packageIntentAction(this, "BOARD_CATEGORIES_UPDATED_ACTION"));
		// Registered here and unregistered in onDestroy; category data refreshed elsewhere is
		// pushed in by this broadcast to reload the expandable list.
		registerReceiver(broadcastReceiver, broadcastReceiverIntentFilter);

		catAdapter = new MessageBoardCategoriesAdapter(this);
		elvCategories = (ExpandableListView) findViewById(R.id.boardCategoryList);
		elvCategories.setAdapter(catAdapter);

		elvCategories.setOnChildClickListener(onAllBoardsChildClickListener);

		reportNames = getResources().getStringArray(R.array.hot_board_report_names);
		// Each row uses hot_board_report_row and writes the report name into textViewReportName.
		reportTypesAdapter = new ArrayAdapter<String>(this, R.layout.hot_board_report_row, R.id.textViewReportName, reportNames);

		lvHotReports = (ListView) findViewById(R.id.hotBoardReportList);
		lvHotReports.setAdapter(reportTypesAdapter);
		lvHotReports.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openHotBoardsReport(position);
			}
		});

		// Called directly rather than through the radio group, so the hot list is shown even if no
		// segment is checked yet.
		switchToPage(R.id.hotBoards);
	}

	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Matched by suffix, so the check does not depend on how packageIntentAction qualifies
			// the action name.
			if (action.endsWith("BOARD_CATEGORIES_UPDATED_ACTION")) {
				catAdapter.reloadCategories();
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		Tracker.onEvent("Boards - View");
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate.
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Acts only when there is a navigation controller and returned data, and the intent's
		// action picks the route.
		INavigationGroup navController = getNavigationController();
		if (navController != null && data != null) {
			if(data.getAction().equals("openQuote")) {
				// Adds page = "boards" before handing the intent to the application, then clears
				// the stored result.
				data.putExtra("page", "boards");
				if (Locator.getApplication() != null) {
					Locator.getApplication().openQuoteForSymbol(data);
				}
				navController.clearResult();
			}
			else if (data.getAction().equalsIgnoreCase("openBoard")) {
				// The returned extras are copied into a new MessageBoardActivity intent, which is
				// pushed as "board".
				Intent returnedIntent = new Intent(this, MessageBoardActivity.class);
				returnedIntent.putExtras(data);
				getNavigationController().push(returnedIntent, "board");
			}
		}

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The row index doubles as the hot list id, so the order of hot_board_report_names defines the
     * ids: tapping the third row sends hotListId 2 with that row's name.
     */
    protected void openHotBoardsReport(int index) {
		Intent postListIntent = new Intent(this, BoardsGroupListActivity.class);
		postListIntent.putExtra("hotListId", index);
		postListIntent.putExtra("hotListName", reportNames[index]);
		getNavigationController().push(postListIntent, "hotListView");
	}

	/**
	 * Opens the tapped category with its id, name and board count. It returns false, reporting the
	 * click as not consumed.
	 */
	private final ExpandableListView.OnChildClickListener onAllBoardsChildClickListener = new ExpandableListView.OnChildClickListener() {

		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			MessageBoardCategory cat = (MessageBoardCategory) catAdapter.getChild(groupPosition, childPosition);
			Intent catIntent = new Intent(RootBoardsActivity.this, BoardsGroupListActivity.class);
			catIntent.putExtra("catId", cat.getCategoryId());
			catIntent.putExtra("catName", cat.getName());
			catIntent.putExtra("boardCount", cat.getBoardCount());
			getNavigationController().push(catIntent, "catView");
			return false;
		}
	};

	public void openSymbolLookup(View view) {
		Intent symbolLookupIntent = new Intent(this, SymbolLookupActivity.class);
		getNavigationController().startActivity(symbolLookupIntent, "symbolLookup", false);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switchToPage(checkedId);
	}

	/**
	 * Unknown ids leave both lists and activeTab unchanged, but a page view is still tracked.
	 */
	protected void switchToPage(int checkedId) {
		switch (checkedId) {
			case R.id.hotBoards: {
				activeTab = 0;
				lvHotReports.setVisibility(View.VISIBLE);
				elvCategories.setVisibility(View.GONE);
			} break;
			case R.id.allBoards: {
				activeTab = 1;
				elvCategories.setVisibility(View.VISIBLE);
				lvHotReports.setVisibility(View.GONE);
			} break;
			default:
				break;
		}

		Tracker.onPageView();
	}

}
