/*
 * Drives one screen that holds a settings pane and an about pane in the same layout and switches
 * between them by changing their visibility. Each onResume refills both panes from the shared
 * preferences, the client singleton's account data and the streamer connection, then records a
 * view event for whichever pane is showing. The toggle handlers write the preference store
 * straight away and are the only writers of those keys here. The remaining public methods take a
 * View and start other screens, a browser or a mail app, or hand control to the application
 * object.
 */
package com.rallanor.android.ihubmobile.activities.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.activities.LoggedInContainerActivity;
import com.rallanor.android.ihubmobile.activities.boards.PostCompositionActivity;
import com.rallanor.android.ihubmobile.activities.shared.BaseNavigationControlledActivity;
import com.rallanor.android.ihubmobile.client.iHubAPIClient;
import com.rallanor.android.ihubmobile.client.iHubAccount;
import com.rallanor.android.ihubmobile.configuration.SharedConfig;
import com.rallanor.android.ihubmobile.utilities.Tracker;
import com.rallanor.android.streamer.client.StreamerConnection;
import com.rallanor.android.ui.Locator;

import java.util.Calendar;
import java.util.Date;

public class RootSettingsActivity extends BaseNavigationControlledActivity 
{
	/**
	 * Tag used only for the log call made when the package version cannot be read.
	 */
	private static final String LOGGING_TAG = "ihm-ui";

	/**
	 * Assigned in onCreate, which Android always runs before onResume, so refreshSettingsPage can
	 * read it without a null check; the toggle handlers write through the same instance.
	 */
	private SharedPreferences pref;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        // The content view must be in place before any findViewById call, and both panes and their
        // switch buttons come from this one layout.
        setContentView(R.layout.settings_root);
               
        this.pref = SharedConfig.getPreferences(this);
	}	
	
    @Override
    protected void onResume() 
    {
        super.onResume();
        
        // If your component or parts of your component must be refreshed when
        // it becomes active again, use onResume (which is called by Android 
        // immediately after onStart).
        refreshSettingsPage();
        refreshAboutPage();
        
		// The event name follows the pane that is visible: the about pane when visible, otherwise
		// settings, and a combined name when the layout has no about pane at all.
		View aboutView = findViewById(R.id.includeAbout);
		if (aboutView != null)
		{
			if (aboutView.getVisibility() == View.VISIBLE)
			{
				Tracker.onEvent("About - View");
			}
			else
			{
				Tracker.onEvent("Settings - View");
			}
		}
		else
		{
			Tracker.onEvent("Settings/About - View");
		}

		// Open the upgrade page once when launched with the "store" flag set.
        Intent intent = getIntent();
        // getExtras returns null when the intent carries no extras, so that case skips the whole
        // store check.
        Bundle extras = intent.getExtras();
        if (extras != null)
        {
        	if (extras.containsKey("store"))
        	{
        		// getBoolean would already default to false, so only an explicit true value opens
        		// the upgrade flow.
        		if (extras.getBoolean("store"))
        		{
		        	// The settings pane is shown first so it is the pane on screen when the user
		        	// comes back from the upgrade screen.
		        	showSettingsPage(null);
		        	onUpgrade(null);
		        	// getIntent keeps returning this same Intent, so removing the flag stops the
		        	// next onResume, for example the one after returning from the upgrade screen,
		        	// from opening the upgrade flow again.
		        	intent.removeExtra("store");
        		}
        	}
        }
    }
    
    /**
     * Defaults matter when a key was never written: streaming and push notifications start on,
     * while global symbol lookup starts off.
     */
    protected void refreshSettingsPage()
    {
		boolean streamingEnabled = this.pref.getBoolean("streaming_enabled", true);
		ToggleButton streamToggle = (ToggleButton)findViewById(R.id.toggleButtonEnableStreamer);
		streamToggle.setChecked(streamingEnabled);
		
		boolean globalTickerLookup = this.pref.getBoolean("global_symbol_lookup", false);
		ToggleButton tickerToggle = (ToggleButton)findViewById(R.id.ToggleButtonGlobalTickers);
		tickerToggle.setChecked(globalTickerLookup);

		boolean enablePush = this.pref.getBoolean("enable_push_notifications", true);
		ToggleButton pushToggle = (ToggleButton)findViewById(R.id.ToggleButtonEnablePushNotifications);
		pushToggle.setChecked(enablePush);
		
		TextView clientId = (TextView)findViewById(R.id.TextViewClientId);
		String username = StreamerConnection.getInstance().getUserName();
    	// Both a null and an empty user name show the unknown-user string.
    	if (username == null || username.length() == 0)
		{
    		clientId.setText(getString(R.string.unknown_user));
    	}
		else
		{
    		clientId.setText(username);
		}
		
		// The account is used without a null check, so the client must already hold account info
		// when this screen resumes.
		iHubAPIClient client = iHubAPIClient.getInstance();
		iHubAccount account = client.getiHubAccountInfo();
		
		TextView realtimeAuthorizedExchanges = (TextView)findViewById(R.id.TextViewRTAuthorizations);
		CharSequence realtimeExchanges = account.getRealtimeAuthorizedExchangeList();
		// Only a null list shows the none string; an empty list is shown as it is, as blank text.
		realtimeAuthorizedExchanges.setText(realtimeExchanges == null ? getString(R.string.none) : realtimeExchanges);
		
		TextView l2AuthorizedExchanges = (TextView)findViewById(R.id.TextViewL2Authorizations);
		CharSequence level2Exchanges = account.getL2AuthorizedExchangeList();
		l2AuthorizedExchanges.setText(level2Exchanges == null ? getString(R.string.none) : level2Exchanges);
		
		TextView enhancedAccess = (TextView)findViewById(R.id.textViewEnhAccessEnabled); 
		enhancedAccess.setText(account.isEnhancedAccessEnabled() ? getString(R.string.enabled) : getString(R.string.disabled));
    }    
    
    protected void refreshAboutPage()
    {
		iHubAPIClient client = iHubAPIClient.getInstance();
		iHubAccount iHR = client.getiHubAccountInfo();

		String loginUser = iHR.getLoginName();
		String ihubversion = "";
		
		try
		{
			// Reads the versionName of this app's own package, flags 0, from the package manager.
			ihubversion = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.v(LOGGING_TAG, e.getMessage());
			// When the package lookup fails, the version line shows the literal UNKNOWN in place
			// of a version name.
			ihubversion = "UNKNOWN";
		}
		
		String versionDescriptor = String.format(this.getString(R.string.version_descriptor_template), ihubversion);
		((TextView)findViewById(R.id.textViewApplicationVersion)).setText(versionDescriptor);

		String currentYear = String.format(getString(R.string.copyright_full), Calendar.getInstance().get(Calendar.YEAR));
		((TextView)findViewById(R.id.textViewCopyrights)).setText(currentYear);
		((TextView)findViewById(R.id.textViewLoginUserName)).setText(loginUser);

		// Any non-null offer list counts as upgradable, even an empty one, and hides the expiry
		// row in favour of the upgrade button.
		if (iHR.getOfferProducts() != null)
		{
			findViewById(R.id.expirationContainer).setVisibility(View.GONE);
			findViewById(R.id.ButtonUpgradeToPremium).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.expirationContainer).setVisibility(View.VISIBLE);
			findViewById(R.id.ButtonUpgradeToPremium).setVisibility(View.GONE);
			
			TextView expirationLabel = (TextView)findViewById(R.id.textViewSubExpiration);
	    	Date expirationDate = iHR.getSubscriptionExpirationDate();
	    	// A null expiry date shows the never string; any other date uses the device's medium
	    	// date format for its locale.
	    	expirationLabel.setText(expirationDate == null ? getString(R.string.never) : DateFormat.getMediumDateFormat(this).format(expirationDate));
		}
		
		// The lookup may find nothing in some layouts, hence the check; LinkMovementMethod makes
		// the links in this text clickable.
		TextView share = (TextView)findViewById(R.id.textView5);
		if (share != null)
		{
			share.setMovementMethod(LinkMovementMethod.getInstance());
		}
    }
    
    /**
     * Overrides the base default of false so this screen is shown without the tab bar.
     */
    @Override
    public boolean hidesTabBar()
    {
    	return true;
    }
    
    /**
     * Shows the about pane and hides settings. The switch button is made INVISIBLE rather than
     * GONE, so it keeps its space in the layout. The title goes through the base setTitle, which
     * also updates the nav bar caption.
     */
    public void showAboutPage(View source)
    {
		View aboutView = findViewById(R.id.includeAbout);
		aboutView.setVisibility(View.VISIBLE);
		findViewById(R.id.includeSettings).setVisibility(View.GONE);
		
		findViewById(R.id.buttonShowSettings).setVisibility(View.VISIBLE);
		findViewById(R.id.buttonShowAbout).setVisibility(View.INVISIBLE);
		
		this.setTitle(getString(R.string.tab_label_about));
		
		Tracker.onEvent("About - View");
    }
    
    /**
     * Mirror of showAboutPage. The View parameter is not read, which is why onResume can pass
     * null.
     */
    public void showSettingsPage(View source)
    {
		findViewById(R.id.includeAbout).setVisibility(View.GONE);
		findViewById(R.id.includeSettings).setVisibility(View.VISIBLE);
		
		findViewById(R.id.buttonShowSettings).setVisibility(View.INVISIBLE);
		findViewById(R.id.buttonShowAbout).setVisibility(View.VISIBLE);
		
		this.setTitle(getString(R.string.tab_label_settings));
		
		Tracker.onEvent("Settings - View");
    }
    
    /**
     * Reads the toggle's state when the handler runs and saves it with commit, which writes
     * synchronously, before applying the same value to the running application's streaming.
     */
    public void toggleStreamingEnabled(View source)
    {
    	ToggleButton streamingEnabled = (ToggleButton)findViewById(R.id.toggleButtonEnableStreamer);
    	
    	SharedPreferences.Editor prefsEditor = this.pref.edit();
    	prefsEditor.putBoolean("streaming_enabled", streamingEnabled.isChecked());
    	prefsEditor.commit();  
    	
    	Tracker.onEvent("Settings - Streaming Toggle");
    	
    	Locator.getApplication().enableStreaming(streamingEnabled.isChecked());
    }

    /**
     * Only saves the flag; refreshSettingsPage reads it back on the next resume.
     */
    public void toggleGlobalTickersLookup(View source)
    {
    	ToggleButton globalTickerLookup = (ToggleButton)findViewById(R.id.ToggleButtonGlobalTickers);
    	
    	SharedPreferences.Editor prefsEditor = this.pref.edit();
    	prefsEditor.putBoolean("global_symbol_lookup", globalTickerLookup.isChecked());
    	prefsEditor.commit();         	
    }    
    
    /**
     * Only saves the flag; nothing else in this class reacts to the change.
     */
    public void toggleEnablePushNotifications(View source)
    {
    	ToggleButton enablePush = (ToggleButton)findViewById(R.id.ToggleButtonEnablePushNotifications);
    	
    	SharedPreferences.Editor prefsEditor = this.pref.edit();
    	prefsEditor.putBoolean("enable_push_notifications", enablePush.isChecked());
    	prefsEditor.commit();         	
    }
    
    /**
     * The ihub type makes the legal screen open its EULA page; request code 0, and the base
     * onActivityResult only passes the result on.
     */
    public void onOpenIhubLegal(View source)
	{
		Intent intent = new Intent(this, CreditsAndCopyrightsActivity.class);
		intent.putExtra("type", "ihub");
		startActivityForResult(intent, 0);
	}

	/**
	 * This type value is not ihub, so the legal screen falls back to its Legal page.
	 */
	public void onOpenRallanorLegal(View source)
	{
		Intent intent = new Intent(this, CreditsAndCopyrightsActivity.class);
		intent.putExtra("type", "rallanor");
		startActivityForResult(intent, 0);
	}	

	public void onOpenFAQ(View source)
	{
		Uri uri = Uri.parse("https://ihwiki.rallanor.com/index.php?title=FAQ:Mobile_App_Android");  
		Intent faq = new Intent(Intent.ACTION_VIEW, uri);  
		startActivity(faq);
	}	
	
	/**
	 * When this activity sits in a navigation group, it first steps back in that group and then
	 * calls the application's logout.
	 */
	public void onLogout(View source)
	{
        if (getNavigationController() != null)
            getNavigationController().back(false);
        
    	Locator.getApplication().logout();
	}	
	
    /**
     * The application object is cast to LoggedInContainerActivity, so this works only when the
     * application returned is of that type.
     */
    public void onUpgrade(View source)
   	{
		Tracker.onEvent("Settings - Authorizations - Manage");
		
		((LoggedInContainerActivity)Locator.getApplication()).navigateToDataServiceAuthorizationsManagement(this);
   	}	
    
    /**
     * The clicked view's text is the recipient address. The subject is the report-problem string
     * plus " from " and the login name when there is one. Only the subject is URI-encoded; for
     * login jdoe, the spaces in "… from jdoe" become %20.
     */
    public void onSendSupportEmail(View source)
    {
    	TextView textView = (TextView)source;
    	// Casting a null source yields null and returns early; a source that is not a TextView
    	// fails at the cast before this check.
    	if (textView == null)
    		return;
    	
        iHubAPIClient client = iHubAPIClient.getInstance();
        iHubAccount iHR = client.getiHubAccountInfo();
        
    	CharSequence address = textView.getText();
    	String username = iHR.getLoginName();
    	if (username == null || username.length() == 0)
    		username = "";
		else
			username = " from " + username;
    	String subject = this.getString(R.string.report_problem_subject) + username;

		Intent email = new Intent(Intent.ACTION_VIEW);
    	email.setData(Uri.parse(String.format("mailto:%s?subject=%s", address, Uri.encode(subject))));
    	startActivity(email);
    }
    
    /**
     * Opens post composition as a private message, with the recipient id and name supplied as
     * fixed extras.
     */
    public void onSendSupportPM(View source)
    {
    	Intent intent = new Intent(this, PostCompositionActivity.class);
    	intent.putExtra("toUserId", 111041);
    	intent.putExtra("toUserName", "IH Admin");
    	intent.putExtra("isPrivate", true);
    	startActivity(intent);
    }
    
    public void onOpenPrivacyPolicy(View source)
    {
		Uri uri = Uri.parse("https://investorshub.rallanor.com/boards/privacy.aspx");  
		Intent privacy = new Intent(Intent.ACTION_VIEW, uri);  
		startActivity(privacy);
    }    
}
