/*
 * Shows the account's mailbox as an expandable list of sections and opens a chosen message in one
 * of two ways: in side-by-side fragments (dual pane) or by pushing a new activity onto the
 * navigation group. onResume, onActivityResult and onReload request the mailbox from the shared
 * iHubAPIClient and show the loading indicator. The registered broadcast receiver later hands the
 * fresh mailbox to MailboxAdapter and hides the indicator. The receiver, the child click listener
 * and openMessageViewFor share isDualPane, selectedPostPosition and messageIterator. The many
 * View-taking methods forward toolbar actions to the message fragment that applies.
 */
package com.rallanor.android.ihubmobile.activities.mailbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.activities.LoggedInContainerActivity;
import com.rallanor.android.ihubmobile.activities.boards.MessageBoardActivity;
import com.rallanor.android.ihubmobile.activities.boards.MessageNativeActivity;
import com.rallanor.android.ihubmobile.activities.boards.MessageNativeFragment;
import com.rallanor.android.ihubmobile.activities.boards.MessageOrBoardPostActivity;
import com.rallanor.android.ihubmobile.activities.boards.MessageOrBoardPostFragment;
import com.rallanor.android.ihubmobile.activities.boards.ReportAlertActivity;
import com.rallanor.android.ihubmobile.activities.shared.BaseNavigationControlledFragmentActivity;
import com.rallanor.android.ihubmobile.client.iHubAPIClient;
import com.rallanor.android.ihubmobile.configuration.SharedConfig;
import com.rallanor.android.ihubmobile.controls.ZoomImageFrameLayout;
import com.rallanor.android.ihubmobile.model.ihub.Alert;
import com.rallanor.android.ihubmobile.model.ihub.Mailbox;
import com.rallanor.android.ihubmobile.model.ihub.Message;
import com.rallanor.android.ihubmobile.model.ihub.MessageFull;
import com.rallanor.android.ihubmobile.utilities.Tracker;
import com.rallanor.android.ui.IApplication;
import com.rallanor.android.ui.INavigationControlledActivity;
import com.rallanor.android.ui.INavigationGroup;
import com.rallanor.android.ui.Locator;

import java.util.Date;
import java.util.List;

public class MailboxActivity extends BaseNavigationControlledFragmentActivity implements INavigationControlledActivity, MessageNativeFragment.Delegate {
	IntentFilter broadcastReceiverIntentFilter;
	private MailboxAdapter mailboxAdapter;
	private INavigationGroup navigationController;
	
	private ZoomImageFrameLayout fullMediaFrameLayout;
	
	private boolean isDualPane;
	/**
	 * Flat list position of the last opened message. -1 means none yet, which lets the update
	 * receiver open a first message by itself in dual pane.
	 */
	private int selectedPostPosition = -1;
	private MessageOrBoardPostFragment messageFragment;
	private MessageNativeFragment messageNativeFragment;
	private LinearLayout nativeToolbar;
	private ExpandableListView expandableListView;
	/**
	 * Post ids of every message in the clicked section, in list order. It is filled only in single
	 * pane and passed with the clicked index as messageIterator and currentindex.
	 */
	private long[] messageIterator;

	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Matched by suffix only, so any action ending in MAILBOX_UPDATE_RECEIVED triggers a
			// refresh.
			if (intent.getAction().endsWith("MAILBOX_UPDATE_RECEIVED")) {
				showLoadingProgress(false);

				mailboxAdapter.setMailbox(iHubAPIClient.getInstance().getiHubAccountInfo().getMailbox());
				
				int groupCount = mailboxAdapter.getGroupCount();
				// Sections with messages are expanded and empty ones collapsed, so each refresh
				// resets expansion to match the new contents.
				for(int i = 0; i < groupCount; i++) {
				    if (mailboxAdapter.getChildrenCount(i) > 0) {
				    	getExpandableListView().expandGroup(i);
				    	
				    	// In dual pane with nothing selected, the first message of a non-empty
				    	// section fills the detail pane. Once openMessageViewFor records a
				    	// non-negative flat position, later sections in this loop skip this step,
				    	// so only the first such section's message is opened.
				    	if (isDualPane && selectedPostPosition < 0) {
				    		openMessageViewFor((Message) mailboxAdapter.getChild(i, 0),
									   mailboxAdapter.getSectionMessageListName(i),
									   i, 0);					    		
				    	}
				    } else {
				    	getExpandableListView().collapseGroup(i);
				    }
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.mailbox_root);
		mailboxAdapter = new MailboxAdapter(this); 
		expandableListView = ((ExpandableListView)findViewById(android.R.id.list));
		getExpandableListView().setAdapter(mailboxAdapter);
        getExpandableListView().setOnChildClickListener(onChildClickListener);
        
        // Dual pane is decided by the inflated layout alone: the postView container must exist and
        // be visible.
        isDualPane = ((findViewById(R.id.postView) != null) && (findViewById(R.id.postView).getVisibility() == View.VISIBLE));
        if (savedInstanceState != null) {
        	// A restored position defaults to 0, which is non-negative. That also stops the
        	// receiver from opening a message by itself after recreation.
        	selectedPostPosition = savedInstanceState.getInt("selectedPost", 0);
        }
        if (isDualPane) {
        	getExpandableListView().setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
	        messageFragment = (MessageOrBoardPostFragment)getSupportFragmentManager().findFragmentById(R.id.postView);
	        messageNativeFragment = (MessageNativeFragment)getSupportFragmentManager().findFragmentById(R.id.nativePostView);
	        messageNativeFragment.setDelegate(this);
	        fullMediaFrameLayout = (ZoomImageFrameLayout) findViewById(R.id.fullMediaFrameLayout);
	        FragmentManager fragmentManager= getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			// Both detail fragments start hidden. openMessageViewFor later shows exactly one of
			// them and hides the other.
			fragmentTransaction.hide(messageFragment);
			fragmentTransaction.hide(messageNativeFragment);

			fragmentTransaction.commit();
	        
			nativeToolbar = (LinearLayout) findViewById(R.id.nativeToolbar);
			nativeToolbar.setVisibility(View.GONE);
        }
		
		broadcastReceiverIntentFilter = new IntentFilter();
		broadcastReceiverIntentFilter.addAction(SharedConfig.packageIntentAction(this, "MAILBOX_UPDATE_RECEIVED"));
		// Registered in onCreate and unregistered in onDestroy, so updates that arrive while the
		// activity is paused still refresh the list.
		registerReceiver(broadcastReceiver, broadcastReceiverIntentFilter);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}
	
	private ExpandableListView getExpandableListView() {
		return expandableListView;
	}

    @Override
    protected void onResume(){
 	   super.onResume();
       Tracker.onEvent("Mailbox - View");

       Mailbox mailbox = iHubAPIClient.getInstance().getiHubAccountInfo().getMailbox();
       // Refresh when there is no mailbox yet or it is older than one minute (1 * 60 * 1000 =
       // 60000 ms). A mailbox updated 90 s ago is reloaded; one updated 30 s ago is reused.
       boolean shouldUpdate = (mailbox == null) || (mailbox.getLastUpdated().before(new Date(new Date().getTime() - (1 * 60 * 1000))));

       
       // Even a fresh mailbox is reloaded when the navigation group's pending result carries the
       // moderateView action. The result is not cleared here.
       if (!shouldUpdate && (getNavigationController() != null)) {
    	   Intent result = getNavigationController().getResult();
    	   if ((result != null) && (result.getAction() != null) && result.getAction().equalsIgnoreCase("moderateView")) {
    		   shouldUpdate = true;
    	   }
       }
       if (shouldUpdate) {
    	   iHubAPIClient.getInstance().requestMailBox(this);    
    	   showLoadingProgress(true);
       }

		// Redraws the rows from the adapter's current data even when no new request is made.
		mailboxAdapter.notifyDataSetChanged();
     }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results passed back through the navigation group are handled by action name. openQuote
		// goes to the application's quote screen with page set to boards, openBoard pushes a board
		// activity carrying the same extras, and moderateView reloads the mailbox. Only openQuote
		// clears the stored result.
		INavigationGroup navigationController = getNavigationController();
		if (navigationController != null && intent != null && intent.getAction() != null) {
        	
	        	if(intent.getAction().equals("openQuote")){
	        		intent.putExtra("page", "boards");
		        	if(Locator.getApplication() != null){
		        		Locator.getApplication().openQuoteForSymbol(intent);
		        	}
		        	navigationController.clearResult() ;
	        	} else if (intent.getAction().equalsIgnoreCase("openBoard")) {
	        		Intent boardIntent = new Intent(this, MessageBoardActivity.class);
	        		boardIntent.putExtras(intent);
	        		
                	navigationController.push(boardIntent, "board");

	        	} else if (intent.getAction().equalsIgnoreCase("moderateView")) {
	    		   iHubAPIClient.getInstance().requestMailBox(this);    
	        	   showLoadingProgress(true);
	        	}
        }
        super.onActivityResult(requestCode, resultCode, intent);
   }
	private void showLoadingProgress(boolean isLoading) {
		// The reload button becomes INVISIBLE rather than GONE, so it keeps its space while the
		// progress bar is shown.
		findViewById(R.id.imageButtonReload).setVisibility(isLoading ? View.INVISIBLE : View.VISIBLE);	
		findViewById(R.id.progressBarLoading).setVisibility(isLoading ? View.VISIBLE : View.GONE);
	}
    private final ExpandableListView.OnChildClickListener onChildClickListener = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {			
            Message message = (Message)mailboxAdapter.getChild(groupPosition, childPosition);
			
			// The iterator is rebuilt only in single pane. Only the single-pane branch of
			// openMessageViewFor reads it.
			if (!isDualPane) {
				messageIterator = new long[0];

				Object group = mailboxAdapter.getGroup(groupPosition);
				if (group != null) {
					List<Message> messageList = (List<Message>)group;
					messageIterator = new long[messageList.size()];
					int i = 0;
					for (Message listMessage : messageList) {
						messageIterator[i++] = listMessage.getPostId();
					}
				}			
			}
			
			openMessageViewFor(message, mailboxAdapter.getSectionMessageListName(groupPosition),
							   groupPosition, childPosition);
			
			// Group id 1 is the private messages section whether or not alerts are shown, because
			// getGroupId shifts ids when the alerts section is absent.
			if ((mailboxAdapter.getGroupId(groupPosition) == 1) && (childPosition == 0)) {
				// Opening the newest private message clears the new-message notification
				IApplication application = Locator.getApplication();
				if (application != null) {
					((LoggedInContainerActivity)application).clearNewMessageNotification();
				}
			}
			return true;
		}
	};

	/**
	 * Builds an intent describing the message, records its flat list position, then shows it in
	 * the matching fragment (dual pane) or pushes the intent as msgView. listId and listIndex are
	 * the group and child positions. sourceList is the adapter's section name, e.g.
	 * mailbox:privateMessages.
	 */
	protected void openMessageViewFor(Message message, String sourceList, int listId,
									  int listIndex) {
        Intent intent;
		// Private messages carry their source list and index; board posts carry their board id
		// instead.
		// Alerts are not private messages, but open in the same web view.
		if (message.isPrivate() || message instanceof Alert) {
			intent = new Intent(this, MessageOrBoardPostActivity.class);
			if (message instanceof Alert) {
				intent.putExtra("alertId", message.getPostId());
			}
			intent.putExtra("sourceList", sourceList);
			intent.putExtra("sourceListIndex", listIndex);
		} else {
			intent = new Intent(this, MessageNativeActivity.class);
			intent.putExtra("boardId", message.getBoardId());
		}
		// These extras are common to both targets. In dual pane the same bundle is handed to the
		// fragment instead of starting an activity.
		intent.putExtra("postId", message.getPostId()); 
		intent.putExtra("isPrivate", message.isPrivate());
		intent.putExtra("userId", message.getUserId());
		intent.putExtra("userName", message.getUserName());
		intent.putExtra("boardName", message.getBoardName());
		intent.putExtra("postDate", message.getDate().getTime());
		intent.putExtra("userHasCustomIcon", message.getUserHasCustomIcon());
		
		// Group and child positions become the list's flat index, which counts visible headers and
		// children above the row. For example, child 2 of the first group, when expanded, is flat
		// position 3 (header 0, children 1 to 3).
		long packedPosition = ExpandableListView.getPackedPositionForChild(listId, listIndex);
		int flatPosition = getExpandableListView().getFlatListPosition(packedPosition);
		selectedPostPosition = flatPosition;
		
		if (isDualPane) {
			getExpandableListView().setItemChecked(flatPosition, true);
			
    		FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

			if (message.isPrivate() || message instanceof Alert) {
				// A private message is reopened only when a different one is requested, so
				// selecting the shown message again keeps its state; its pane is shown either way.
				if (messageFragment.getDisplayedMessageId() != message.getPostId()) {
					messageFragment.openMessage(intent.getExtras());
				}
				fragmentTransaction.hide(messageNativeFragment);
				nativeToolbar.setVisibility(View.GONE);
				fragmentTransaction.show(messageFragment);
			} else {
				// Board posts are always reopened, and any open full-size image overlay is closed
				// so it does not stay over the new post.
				messageNativeFragment.openMessage(intent.getExtras());
				
		    	fullMediaFrameLayout.onClose();
				fragmentTransaction.hide(messageFragment);
				fragmentTransaction.show(messageNativeFragment);
				nativeToolbar.setVisibility(View.VISIBLE);
			}
			
			fragmentTransaction.commit();
		} else {
			intent.putExtra("messageIterator", messageIterator);
			intent.putExtra("currentindex", listIndex);
	    	navigationController.push(intent, "msgView");
		}
	}

	@Override
	public INavigationGroup getNavigationController() {
		return navigationController;
	}
	
	@Override
	public void setNavigationController(INavigationGroup navigationController) {
		this.navigationController = navigationController;
 	}
	
	@Override
	public boolean hidesTabBar() {
		return false;
	}
	
	public void onReload(View v) {
		iHubAPIClient.getInstance().requestMailBox(this);           	
	    showLoadingProgress(true);
	}

	@Override
	public void onMessageReceived(MessageFull messageFull) {}

	/**
	 * These toolbar handlers forward to the web-view fragment (private messages and alerts) or the
	 * native fragment (board posts). They rely on both fragments having been looked up in
	 * onCreate, which happens only in dual pane.
	 */
	public void onAvatarClicked(View view) {
		messageFragment.onAvatarClicked(view);
	}

	public void onGoToPrevMessage(View view) {
		messageFragment.onGoToPrevMessage(view);
	}

	public void onGoToNextMessage(View view) {
		messageFragment.onGoToNextMessage(view);
	}

	public void onGoBack(View view) {
		messageFragment.onGoBack(view);
	}

	public void onDeleteMessage(View view) {
		messageFragment.onDeleteMessage(view);
		// The list is redrawn after the delete is forwarded, so the rows match the adapter's data.
		mailboxAdapter.notifyDataSetChanged();
	}

	public void onNewReply(View view) {
		messageFragment.onNewReply(view);
	}

	public void onKeep(View view) {
		messageFragment.onKeep(view);
	}

	public void onUser(View view) {
		messageNativeFragment.onUser(view);
	}

	public void onFollowUser(View view) {
		messageNativeFragment.onFollowUser(view);
	}

	public void onIgnore(View view) {
		messageNativeFragment.onIgnore(view);
	}

	public void onPrivateMessage(View view) {
		messageNativeFragment.onPrivateMessage(view);
	}

	public void onReUser(View view) {
		messageNativeFragment.onReUser(view);
	}

	public void onReMessage(View view) {
		messageNativeFragment.onReMessage(view);
	}

	public void onKeepMessage(View view) {
		messageNativeFragment.onKeepMessage(view);
	}

	public void onViewReplies(View view) {
		messageNativeFragment.onViewReplies(view);
	}

	public void onPublicReply(View view) {
		messageNativeFragment.onPublicReply(view);
	}

	public void onPrivateReply(View view) {
		// The visible fragment answers: a hidden web-view fragment means a board post is on
		// screen.
		if (messageFragment.isHidden()) {
			messageNativeFragment.onPrivateReply(view);
		} else {
			messageFragment.onPrivateReply(view);
		}
	}

	public void onUserFromReplies(View view) {
		messageNativeFragment.onUserFromReplies(view);
	}

	public void onFullMediaClose(View view) {
		fullMediaFrameLayout.onClose();
	}

	@Override
	public void onOpenFullMedia(ImageView fullMediaSourceImageView, String fullMedia) {
		fullMediaFrameLayout.onOpenFullMedia(fullMediaSourceImageView);
	}

	@Override
	public long getPrevId() {
		// Delegate callback for the native fragment. It returns 0 while that fragment holds no
		// message.
		if (messageNativeFragment.getMessage() == null) {
			return 0;
		}
		return messageNativeFragment.getMessage().getPrevId();
	}

	@Override
	public long getNextId() {
		if (messageNativeFragment.getMessage() == null) {
			return 0;
		}
		return messageNativeFragment.getMessage().getNextId();
	}

	public void onReport(View view) {
		// Does nothing until the native fragment holds a message. Otherwise it opens the report
		// screen through the navigation group with the moderation flag, board message number and
		// post id.
		if (messageNativeFragment.getMessage() == null) {
			return;
		}

		Intent intent = new Intent(this, ReportAlertActivity.class);
		intent.putExtra("isModerate", messageNativeFragment.getMessage().getCanModerate());
		intent.putExtra("postNumber", messageNativeFragment.getMessage().getBoardMessageNumber());
		intent.putExtra("postId", messageNativeFragment.getMessage().getPostId());
		INavigationGroup navigationController = getNavigationController();
		navigationController.startActivity(intent, "reportView");
	}

	public void onShare(View view) {
		if (messageNativeFragment.getMessage() == null) {
			return;
		}

		// The post text is shared as plain text through the system chooser.
		String message = messageNativeFragment.getMessage().getText();

        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Share Message");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        startActivity(Intent.createChooser(sharingIntent,"Share Message"));
	}
}
