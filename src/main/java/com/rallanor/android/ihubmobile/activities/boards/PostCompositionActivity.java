package com.rallanor.android.ihubmobile.activities.boards;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.activities.LoggedInContainerActivity;
import com.rallanor.android.ihubmobile.activities.shared.BaseNavigationControlledActivity;
import com.rallanor.android.ihubmobile.client.iHubAPIClient;
import com.rallanor.android.ihubmobile.utilities.Tracker;
import com.rallanor.android.net.APIError;
import com.rallanor.android.ui.INavigationGroup;
import com.rallanor.android.ui.Locator;

/**
 * Activity for composing a new post or private message
 *
 */
public class PostCompositionActivity extends BaseNavigationControlledActivity implements iHubAPIClient.PostsSubmissionResultDelegate, iHubAPIClient.PostSubmissionDelegate
{

	private boolean isPrivate;
	private String boardName, replyMessage, userName;
	private long reMsgId;
	private int boardId, userId;
	private boolean attachIRPDisclamer;
	private ProgressDialog progressDialog = null;
	
	/**
	 * Any earlier dialog is dismissed first, so only one progress dialog is ever referenced.
	 */
	protected void showProgress(CharSequence title, CharSequence message)
	{
		this.dismissProgress();
		this.progressDialog = ProgressDialog.show(this, title, message);
	}
	
	protected void dismissProgress()
	{
		// Dismissal is attempted only while the dialog is still attached to a window. Otherwise
		// the reference is kept, and a later call can try again.
		if(this.progressDialog != null && progressDialog.isShowing() && progressDialog.getWindow() != null && progressDialog.getWindow().getDecorView() != null && progressDialog.getWindow().getDecorView().getWindowToken() != null)
		{
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		//Fetch the references
		Bundle data = getIntent().getExtras();
		// getExtras is used without a null check, so the launching intent must carry a bundle.
		// Missing ids and the reply id default to 0.
		this.boardId = data.getInt("boardId", 0);
		this.userId = data.getInt("toUserId", 0);
		this.boardName = data.getString("boardName");
		this.userName = data.getString("toUserName");
		this.isPrivate = data.getBoolean("isPrivate");
		this.reMsgId = data.getLong("rePostId", 0L);
		this.replyMessage = data.getString("replyMessage");
		
        setContentView(R.layout.post_composition);
        
		// Make text underlined

		final TextView reValue = (TextView) findViewById(R.id.reValueTextView);
		reValue.setPaintFlags(reValue.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
		
		//Toggle the enabled state of the submit button based on text input
		((EditText) this.findViewById(R.id.editTextPost)).addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				// Submit is enabled by any non-empty text, including whitespace only.
				findViewById(R.id.buttonSubmit).setEnabled(s.length() > 0);
		    }
			@Override public void afterTextChanged(Editable s) {}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		});
		
		//Set the title bar and go
		setTitleAndPrompt();
		
		// Permission to post is checked on open; a refusal reaches canSendPostResultReceived,
		// which closes the activity.
		iHubAPIClient.getInstance().canSendPost(this.userId, this.boardId, this.isPrivate, this.reMsgId, this, this);
	}
	
	private void setTitleAndPrompt()
	{
		final TextView textToField = (TextView) findViewById(R.id.toTextView);
		final TextView toValueTextView = (TextView) findViewById(R.id.toValueTextView);
		final TextView reField = (TextView) findViewById(R.id.reTextView);
		final TextView reValueField = (TextView) findViewById(R.id.reValueTextView);
		String title;
		
		reField.setVisibility(View.GONE);
		reValueField.setVisibility(View.GONE);
		
		// A reply id of 0 means a new message or post; anything else is a reply.
		if(this.reMsgId == 0)
		{
			// CREATE NEW PRIVATE MESSAGE
			if(this.isPrivate)
			{
				//Title is shown as: "New private message"
				title = getString(R.string.new_private_message);
				
				if(this.userName != null)
					toValueTextView.setText(this.userName);
			}
			// CREATE NEW POST IN BOARD
			else
			{
				//Title is shown as: "New Post", below it: "in ____"
				title = getString(R.string.new_post);
				textToField.setVisibility(View.GONE);
				
				if(this.boardName != null)
					toValueTextView.setText(String.format(getString(R.string.in_message_board), this.boardName));
			}
		}
		else
		{
			if(this.isPrivate)
			{
				title = getString(R.string.new_private_reply);
				
				//RE: to and the given message beginning are shown
				if(this.userName != null)
					toValueTextView.setText(this.userName);
				if (this.replyMessage != null){
					reField.setVisibility(View.VISIBLE);
					reValueField.setVisibility(View.VISIBLE);
					// The reply text is parsed as HTML, so markup in it is rendered rather than
					// shown literally.
					reValueField.setText(Html.fromHtml(this.replyMessage));
				}
			}
			else
			{
				title = getString(R.string.add_reply);
				
				if(this.boardName != null && this.userName != null)
					toValueTextView.setText(String.format("%s on %s", this.userName, this.boardName));
				else if(this.userName != null)
					toValueTextView.setText(this.userName);
			}
		}
		
		if(isPrivate){
			toValueTextView.setTextColor(getResources().getColor(R.color.darkGray));
		}else{
			toValueTextView.setTextColor(getResources().getColor(R.color.new_message_board_name_color));
		}
		
		//Set the activity title bar
		setTitle(title);
	}
	
	protected void onResume ()
	{
		super.onResume();
		Tracker.onEvent("MessageCompositionView - View");
		// The keyboard is requested after a short delay, presumably so the text field has been
		// attached before showSoftInput runs.
		this.findViewById(R.id.editTextPost).postDelayed(new Runnable()
        {
			@Override
			public void run() 
			{
				showKeyboard();
			}
        }, 100);
	}
	
	@Override
	public void onStart()
	{
		// The modal notifications run before super.onStart and before super.onStop, and are
		// skipped if no application is registered.
		if (Locator.getApplication() != null)
			Locator.getApplication().onStartInternalModalActivity();
		
		super.onStart();
	}
    
	@Override
	public void onStop()
	{
		if (Locator.getApplication() != null)
			Locator.getApplication().onStopInternalModalActivity();
		
		super.onStop();
	}
	/**
	 * Show the keyboard to the composition activity and focus to the message text field
	 */
	protected void showKeyboard()
	{
		InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMgr != null)
			inputMgr.showSoftInput(findViewById(R.id.editTextPost), 0);
	}
	
	@Override
	protected void onDestroy() 
	{
		this.dismissProgress();
		super.onDestroy();
	}
	
	//Button press for sending the post
	public void onSubmit(View v)
	{
		EditText et = (EditText) findViewById(R.id.editTextPost);
	
		//Post
		final String msgText = et.getText().toString();
		
		// hide keyboard
		InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMgr != null)
			inputMgr.hideSoftInputFromWindow(et.getWindowToken(), 0);
		
		// Without client or account info the tap does nothing; controls stay enabled and no dialog
		// is shown.
		if(iHubAPIClient.getInstance() != null && iHubAPIClient.getInstance().getiHubAccountInfo() != null)
		{
			//only disable, show dialog if the user can send message
			enableControls(false);
			
			// Check if user is IRP
			if(!iHubAPIClient.getInstance().getiHubAccountInfo().isIRP())
			{
				showProgress(getString(R.string.sending), getString(R.string.PleaseWait));

				// The false argument means no IRP disclaimer is attached.
				iHubAPIClient.getInstance().postMessage(msgText, this.isPrivate, this.boardId, this.userId, this.reMsgId, false, this, this);
			}
			else
			{
				new AlertDialog.Builder(this)
			    .setTitle(R.string.irp)
			    .setMessage(R.string.attach_irp_disclaimer)
			    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	// The IRP paths post without showing a progress dialog, unlike the non-IRP
			        	// path.
			        	iHubAPIClient.getInstance().postMessage(msgText, isPrivate, boardId, userId, reMsgId, true, PostCompositionActivity.this, PostCompositionActivity.this);
			        }
			    })
			    .setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	iHubAPIClient.getInstance().postMessage(msgText, isPrivate, boardId, userId, reMsgId, false, PostCompositionActivity.this, PostCompositionActivity.this);
			        }
			    })
			    .setNegativeButton(R.string.cancel, 
			    new DialogInterface.OnClickListener() {
			        // Cancelling, whether by the button or by dismissing the dialog, re-enables
			        // the controls because nothing was sent.
			        public void onClick(DialogInterface dialog, int which) {
			        	//enable components again
			    		enableControls(true);
			        }
			    })
			    .setOnCancelListener(new DialogInterface.OnCancelListener() {
			    	
					@Override
					public void onCancel(DialogInterface dialog) 
					{
						//enable components again
			    		enableControls(true);
					}
				     
			     })
			    .show();
			}
		}
	} //function
	
	//Button press for cancelling the post
	public void onCancel(View sender)
	{
		this.onBackPressed();
	}

	@Override
	public void postSubmitted(long newPostId, Error error) 
	{
		
		// Results that arrive after the activity began finishing are dropped, so no dialog is
		// shown on a closing window.
		if(isFinishing())
			return;
		
		this.dismissProgress();
		
		if(error == null)
		{
			// On success the activity closes only when the sound finishes, after which the player
			// is released. Without a player it closes at once.
			final MediaPlayer mp = MediaPlayer.create(getBaseContext(), R.raw.message_sent);
			if (mp == null)
			{
				setResult(RESULT_OK, new Intent("composeView"));
				finish();
				return;
			}
			
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
			{
				@Override
				public void onCompletion(MediaPlayer player) 
				{
					mp.release();
					
					setResult(RESULT_OK, new Intent("composeView"));
					finish();
				}
				
			});
	        mp.setLooping(false);
	        mp.setVolume(1, 1);
	        mp.start(); 
		}
		else
		{	
			//Check if the recovery option includes an IAP purchase if so display option to get them to
			//the premium benefits management view
			AlertDialog.Builder builder = parseRecoveryOptions(error, false);
			
			//If we still dont have an alertdialog. then use the standard one
			if(builder == null)
			{
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.error);
				builder.setMessage(error.getLocalizedMessage());
			}
				
			// After an error the controls are re-enabled once the user acknowledges, so the post
			// can be retried.
			builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					enableControls(true);
				}
			});

			builder.show();
		}
	}
	
	/**
	 * Cancels the composition and closes the activity
	 */
	public void onBackPressed() 
	{
		// Backing out always reports RESULT_CANCELED and closes any progress dialog before
		// finishing.
		setResult(RESULT_CANCELED, new Intent("composeView"));
		dismissProgress();
		this.finish();
	};
	
	/**
	 * Enable/disable controls. Could be useful if we need to disable user input when long task is performed
	 * @param enabled enable state of control
	 */
	protected void enableControls(boolean enabled)
	{
		final EditText editTextPost = (EditText) findViewById(R.id.editTextPost);
		editTextPost.setEnabled(enabled);		
		Button sendButton = (Button) findViewById(R.id.buttonSubmit);
		sendButton.setEnabled(enabled);
	}
	
	//Below is for if the current user can post to the selected board or user
	@Override
	public void canSendPostResultReceived(Boolean canSendMessage, Error error) 
	{
		//Check if the recovery option includes an IAP purchase if so display option to get them to
		//the premium benefits management view
		if(!canSendMessage)
		{
			AlertDialog.Builder builder = parseRecoveryOptions(error, true);
			
			if(builder == null)
			{
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.can_not_send_message);
				builder.setMessage(error != null ? error.getLocalizedMessage() : "");	
			}
			
			builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					PostCompositionActivity.this.finish();
				}
			});
			
			builder.show();
		}
	}
	
	/**
	 * Generates a popup with buttons and text info/actionable buttons in an effort to help users resolve and error or convert them to premium
	 * @param error the error returned by the server
	 * @param isDismissView - Whether this was used with a finishing view in mind
	 * @return a dialog builder offering the upgrade, or null if the error has no upgrade recovery option
	 */
	private AlertDialog.Builder parseRecoveryOptions(Error error, final Boolean isDismissView)
	{
		if(error instanceof APIError)
		{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String[] recoveryOptions = ((APIError)error).getRecoveryOptions();
            
            // Only an APIError whose first recovery option is "upgrade", compared ignoring case,
            // produces the upgrade dialog; every other error returns null.
            if(recoveryOptions != null && recoveryOptions.length > 0 && recoveryOptions[0].equalsIgnoreCase("upgrade"))
            {
                builder.setTitle(R.string.premium_feature);              
                String message = (error == null ? "" : error.getMessage());
                // An empty message, or the literal text "null", falls back to the standard
                // post-limitation explanation.
                if(message == null || message.length() == 0 || message.equalsIgnoreCase("null")) message = getString(R.string.message_post_limitation_explanation);
                builder.setMessage(message);
                
                builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						
						// When the view stays open, the controls are restored before navigating
						// away; when it is closing, it simply finishes after navigating.
						if(!isDismissView)
						{
							//this doesn't matter if we're going to finish this activity
							//it's more for rolling back the UI in a safe and logical way
							enableControls(true);
						}
						
						//Perform the action to instruct the main tab view to go to the Premium benefit management panel
						INavigationGroup navigationGroup = PostCompositionActivity.this.getNavigationController();
						
						// The context is null if there is no navigation controller. The
						// application is cast to LoggedInContainerActivity without a check.
						Context ctx = navigationGroup != null ? navigationGroup.getContext() : null; 
						
						((LoggedInContainerActivity) Locator.getApplication()).navigateToPremiumBoardsSubscriptionManagement(ctx);
						
						if(isDismissView) {
							PostCompositionActivity.this.finish();
						}
					}
				});
                
                return builder;
                
            }
		}
		
		return null;
	}

	@Override
	public boolean hidesTabBar() {
		return true;
	}

}
