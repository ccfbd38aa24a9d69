/*
 * Lets the user search symbols, boards, members or posts from one text field, with a radio group
 * choosing which LookupAdapter backs the expandable list. Each text change sends the whole field
 * to the active adapter's setQuery. Switching tabs moves the receiver registration from the old
 * adapter to the new one and either reuses or reissues the query. Picking a symbol or board stores
 * it in that adapter's recent list and returns it to the caller in an "openQuote" or "openBoard"
 * result intent. Back, cancel and a click that yields no item finish with RESULT_CANCELED.
 */
package com.rallanor.android.ihubmobile.activities.streamer;

import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RadioGroup;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.utilities.Tracker;
import com.rallanor.android.streamer.client.model.Board;
import com.rallanor.android.streamer.client.model.Post;
import com.rallanor.android.streamer.client.model.SearchItem;
import com.rallanor.android.streamer.client.model.Symbol;
import com.rallanor.android.streamer.client.model.User;
import com.rallanor.android.ui.Locator;

import java.util.HashMap;

public class SymbolLookupActivity extends ExpandableListActivity implements RadioGroup.OnCheckedChangeListener {

  private static final String LOGGING_TAG = "ihm-api";

  private SymbolLookupAdapter symbolLookupAdapter;
  private BoardLookupAdapter boardLookupAdapter;
  private UserLookupAdapter userLookupAdapter;
  private PostLookupAdapter postLookupAdapter;

  private RadioGroup searchRadioGroup;
  /**
   * Tab index: 0 symbols, 1 boards, 2 members, 3 posts; the -1 before onCreate, or any other
   * unknown value, is treated as 0 by activeAdapter.
   */
  int activeTab = -1;
  private EditText symbolLookupTextView;

  /**
   * Called when the activity is first created.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.symbol_lookup);

    symbolLookupTextView = (EditText) findViewById(R.id.editSymbol);
    symbolLookupTextView.addTextChangedListener(new TextWatcher() {

      public void afterTextChanged(Editable s) {
        // Every edit re-queries the adapter of the current tab, so typing on the boards tab never
        // touches the symbol adapter.
        activeAdapter().setQuery(SymbolLookupActivity.this, symbolLookupTextView.getText());
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

    });

    searchRadioGroup = (RadioGroup) this.findViewById(R.id.searchRadioGroup);
    searchRadioGroup.setOnCheckedChangeListener(this);

    // Set before setListAdapter so that activeAdapter, which later calls use, resolves to the
    // eagerly built symbol adapter.
    activeTab = 0;
    symbolLookupAdapter = new SymbolLookupAdapter(this);
    setListAdapter(symbolLookupAdapter);

    // Group 0 holds the search rows; group 1, the recent items, is opened only when the adapter
    // has any.
    getExpandableListView().expandGroup(0);
    if (symbolLookupAdapter.hasRecentItems()) {
      getExpandableListView().expandGroup(1);
    }
  }

  /**
   * Maps activeTab to its adapter, creating the board, member and post adapters on first use and
   * keeping them afterwards; default shares case 0.
   */
  private LookupAdapter activeAdapter() {
    switch (activeTab) {
      default:
      case 0:
        return symbolLookupAdapter;
      case 1:
        if (boardLookupAdapter == null) {
          boardLookupAdapter = new BoardLookupAdapter(this);
        }
        return boardLookupAdapter;
      case 2:
        if (userLookupAdapter == null) {
          userLookupAdapter = new UserLookupAdapter(this);
        }
        return userLookupAdapter;
      case 3:
        if (postLookupAdapter == null) {
          postLookupAdapter = new PostLookupAdapter(this);
        }
        return postLookupAdapter;
    }
  }

  @Override
  protected void onStart() {
    // The application may not be available from Locator yet, hence the null check.
    if (Locator.getApplication() != null) {
      Locator.getApplication().onStartInternalModalActivity();
    }
    super.onStart();
    // Only the active adapter holds a receiver: registered here, dropped in onStop, and moved
    // between adapters by onCheckedChanged.
    activeAdapter().setupReceiver(this);
  }

  @Override
  protected void onStop() {
    activeAdapter().unregisterReceiver(this);
    super.onStop();
  }

  @Override
  protected void onResume() {
    super.onResume();
    Tracker.onEvent("Symbol Lookup - Open");

    symbolLookupTextView.requestFocus();
    // Shows the keyboard 100 ms after the field takes focus, not at the same time.
    symbolLookupTextView.postDelayed(new Runnable() {
      @Override
      public void run() {
        showKeyboard();
      }
    }, 100);
  }

  @Override
  public boolean onChildClick(ExpandableListView parent, View childView, int groupPosition, int childPosition, long id) {
    boolean openSymbol = false;
    hideKeyboard();

    switch (activeTab) {
      default:
      case 0: {
        // A null item skips this block and falls through to the RESULT_CANCELED path below.
        Symbol selectedSymbol = (Symbol) (symbolLookupAdapter.getSearchItem(groupPosition, childPosition));
        if (selectedSymbol != null) {
          openSymbol = true;
          HashMap<String, String> trackerParams = new HashMap<String, String>();
          // Group 0 is logged as "search" and any other group as "recent"; tokenLen is the query
          // length at the time of the click.
          String logSection = groupPosition == 0 ? "search" : "recent";
          trackerParams.put("section", logSection);
          trackerParams.put("tokenLen", Integer.toString(getQueryLength()));
          Tracker.onEvent("SymbolLookup - Select", trackerParams);

          // Must run before finish; it uses activeAdapter, which is still the symbol adapter on
          // this tab.
          addToMRU(selectedSymbol);
          Bundle sendBundle = new Bundle();
          sendBundle.putString("dispSym", selectedSymbol.getDisplaySymbol());
          sendBundle.putString("feedSym", selectedSymbol.getFeedSymbol());
          sendBundle.putString("name", selectedSymbol.getName());
          Intent sendIntent = new Intent("openQuote");
          sendIntent.putExtras(sendBundle);
          setResult(RESULT_OK, sendIntent);
          finish();
          // Called right after finish to suppress the exit animation.
          overridePendingTransition(0,0);
        }
      } break;
      case 1: {
        // Not null here, because reaching tab 1 goes through activeAdapter, which creates it.
        Board selectedBoard = (Board) (boardLookupAdapter.getSearchItem(groupPosition, childPosition));
        if (selectedBoard != null) {
          openSymbol = true;
          HashMap<String, String> trackerParams = new HashMap<String, String>();
          String logSection = groupPosition == 0 ? "search" : "recent";
          trackerParams.put("section", logSection);
          trackerParams.put("tokenLen", Integer.toString(getQueryLength()));
          Tracker.onEvent("BoardLookup - Select", trackerParams);

          addToMRU(selectedBoard);
          Bundle sendBundle = new Bundle();
          sendBundle.putInt("boardId", selectedBoard.getBoardId());
          sendBundle.putString("boardName", selectedBoard.getName());
          // Only a board with a non-empty market and symbol passes them on; otherwise both keys
          // are still sent, as empty strings, and a null display symbol also becomes "".
          if (selectedBoard.getMarket() != null && selectedBoard.getMarket().length() > 0
              && selectedBoard.getSymbol() != null && selectedBoard.getSymbol().length() > 0) {
            sendBundle.putString("feedSym", selectedBoard.getSymbol());
            sendBundle.putString("dispSym", (selectedBoard.getDisplaySymbol() != null) ? selectedBoard.getDisplaySymbol() : "");
          } else {
            sendBundle.putString("feedSym", "");
            sendBundle.putString("dispSym", "");
          }
          Intent sendIntent = new Intent("openBoard");
          sendIntent.putExtras(sendBundle);
          setResult(RESULT_OK, sendIntent);
          finish();
          overridePendingTransition(0,0);
        }
      } break;
      case 2: {
        User selectedUser = (User) (userLookupAdapter.getSearchItem(groupPosition, childPosition));
        if (selectedUser != null) {
          // Member and post picks set openSymbol, so they are only added to the recent list and
          // the activity stays open.
          openSymbol = true;
          addToMRU(selectedUser);
        }
      } break;
      case 3: {
        Post selectedPost = (Post) (postLookupAdapter.getSearchItem(groupPosition, childPosition));
        if (selectedPost != null) {
          openSymbol = true;
          addToMRU(selectedPost);
        }
      } break;
    }

    // Reached only when the adapter returned no item for the clicked row.
    if (!openSymbol) {
      setResult(RESULT_CANCELED);
      finish();
      overridePendingTransition(0,0);
    }

    return true;
  }

  /**
   * Returns null when the field has no text object; getQueryLength then reports 0.
   */
  private String getQuery() {
    Editable textWrapper = symbolLookupTextView.getText();
    if (textWrapper != null) {
      return textWrapper.toString();
    } else {
      return null;
    }
  }

  private int getQueryLength() {
    String query = getQuery();
    return (query != null) ? query.length() : 0;
  }

  private void addToMRU(SearchItem item) {
    activeAdapter().addSearchItemMRU(item);
  }

  protected void hideKeyboard() {
    InputMethodManager inputMgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
    if (inputMgr != null) {
      inputMgr.hideSoftInputFromWindow(symbolLookupTextView.getWindowToken(), 0);
    }
  }

  protected void showKeyboard() {
    InputMethodManager inputMgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
    if (inputMgr != null) {
      inputMgr.showSoftInput(symbolLookupTextView, 0);
    }
  }

  /**
   * Same path as the back key, with its tracking event and cancel result.
   */
  public void cancelLookup(View view) {
    onBackPressed();
  }

  @Override
  public void onBackPressed() {
    Tracker.onEvent("Lookup - Cancel");
    hideKeyboard();
    setResult(RESULT_CANCELED);
    finish();
    overridePendingTransition(0,0);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // The back key is handled on key up and consumed, so the default back handling does not run as
    // well.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      onBackPressed();
      return true;
    }
    return super.onKeyUp(keyCode, event);
  }

  @Override
  public void onCheckedChanged(RadioGroup group, int checkedId) {
    boolean tabChanged = false;
    // Captured before activeTab changes so that the previous adapter's receiver can be
    // unregistered.
    final LookupAdapter oldAdapter = activeAdapter();
    // Choosing the current tab again, or an unknown id, leaves tabChanged false and does nothing.
    switch (checkedId) {
      case R.id.company_rbtn: {
        if (activeTab != 0) {
          activeTab = 0;
          tabChanged = true;
        }
      } break;
      case R.id.boards_rbtn: {
        if (activeTab != 1) {
          activeTab = 1;
          tabChanged = true;
        }
      } break;
      case R.id.members_rbtn: {
        if (activeTab != 2) {
          activeTab = 2;
          tabChanged = true;
        }
      } break;
      case R.id.posts_rbtn: {
        if (activeTab != 3) {
          activeTab = 3;
          tabChanged = true;
        }
      } break;
    }
    if (tabChanged) {
      // Read before the swap so that it can be carried over to the new adapter.
      String query = symbolLookupTextView.getText().toString();
      oldAdapter.unregisterReceiver(this);
      this.setListAdapter(activeAdapter());
      activeAdapter().setupReceiver(this);
      // With empty text nothing is queried. Example: with "AAPL" typed on symbols, a switch to
      // boards that last searched "aapl" only refreshes the existing rows, because the match
      // ignores case; a different last query triggers a new setQuery.
      if (query.length() > 0) {
        if (activeAdapter().getLastQuery() != null && activeAdapter().getLastQuery().equalsIgnoreCase(query)) {
          activeAdapter().notifyDataSetChanged();
        } else {
          activeAdapter().setQuery(this, query);
        }
      }
      getExpandableListView().expandGroup(0);
      if (activeAdapter().hasRecentItems()) {
        getExpandableListView().expandGroup(1);
      }
    }
  }
}
