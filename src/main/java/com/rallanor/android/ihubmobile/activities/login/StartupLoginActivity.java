/*
 * Login screen that checks the entered name and password, shows a progress dialog and starts an
 * asynchronous login through iHubAPIClient. The outcome arrives as a broadcast whose action comes
 * from SharedConfig.packageIntentAction with "LOGIN_RESULT". Its receiver is registered only
 * between onResume and onPause. On success the credentials, the keep-logged-in choice and the
 * updated flag go back to the caller; on failure an error dialog is shown. A password stored in
 * the preferences, or credentials returned by RegistrationActivity, start a login automatically.
 */
package com.rallanor.android.ihubmobile.activities.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.client.iHubAPIClient;
import com.rallanor.android.ihubmobile.configuration.SharedConfig;
import com.rallanor.android.ihubmobile.utilities.Tracker;
import com.rallanor.android.net.APIError;
import com.rallanor.android.ui.Locator;

public class StartupLoginActivity extends Activity {
	/**
	 * Starts true; set false only when a stored password is filled in for automatic login, and set
	 * back to true by any failed login, so the caller gets false only when stored credentials
	 * succeeded on the first try.
	 */
	private boolean updated = true;

	BroadcastReceiver broadcastReceiver;
	IntentFilter loginResultIntentFilter;
	private EditText textLoginName;
	private EditText textPassword;
	private CheckBox checkBoxKeepLoggedIn;

    private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		broadcastReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				StartupLoginActivity.this.handleLoginResult(context, intent);
			}
		};
		loginResultIntentFilter = new IntentFilter();
		loginResultIntentFilter.addAction(SharedConfig.packageIntentAction(this, "LOGIN_RESULT"));

		textLoginName = (EditText) findViewById(R.id.editTextUserId);
		textPassword = (EditText) findViewById(R.id.editTextPassword);
		// Only the custom sign-in IME action starts a login; returning false for other actions
		// leaves them to the default handling.
		textPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				if (actionId == R.id.action_sign_in) {
					performLogin();
					return true;
				}
				return false;
			}
		});

		checkBoxKeepLoggedIn = (CheckBox) findViewById(R.id.checkBoxRememberMe);

		if (savedInstanceState != null) {
			textLoginName.setText(savedInstanceState.getString("login"));
			textPassword.setText(savedInstanceState.getString("password"));
			// When restoring from saved state, the checkbox defaults to checked if "remember" is
			// missing.
			checkBoxKeepLoggedIn.setChecked(savedInstanceState.getBoolean("remember", true));
		} else {
			// try loading stored credentials from the preferences.
			final String loginName = SharedConfig.getPreferences(this).getString("loginName", null);
			textLoginName.setText(loginName);
			final String loginPassword = SharedConfig.getPreferences(this).getString("loginPassword", null);
			// A stored password means an automatic login: focus goes to the password field and
			// performLogin is posted to run 50 ms later, after onCreate has returned, instead of
			// being called from within it.
			if (loginPassword != null) {
                updated = false;
				textPassword.setText(loginPassword);
				// self-login after a delay.
                textPassword.requestFocus();
                textPassword.requestFocusFromTouch();
                textPassword.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        performLogin();
                    }
                }, 50);
            } else {
                // focus the password field when a login name is already present.
                if (loginName != null && loginName.length() > 0) {
                    textPassword.requestFocus();
                    textPassword.requestFocusFromTouch();
                }
            }
		}
	}

	@Override
	protected void onResume() {
		// A result broadcast sent while the activity is paused reaches no receiver here, because
		// it is unregistered in onPause.
		registerReceiver(broadcastReceiver, loginResultIntentFilter);
		super.onResume();
	}

	@Override
	protected void onPause() {
		unregisterReceiver(broadcastReceiver);
		super.onPause();
	}

	@Override
	public void onStart() {
		if (Locator.getApplication() != null) {
			Locator.getApplication().onStartInternalModalActivity();
		}
		super.onStart();
	}

	@Override
	public void onStop() {
		if (Locator.getApplication() != null) {
			Locator.getApplication().onStopInternalModalActivity();
		}
		super.onStop();
	}

	protected void handleLoginResult(Context context, Intent intent) {
		// The progress dialog is closed before either outcome is handled.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		Bundle extras = intent.getExtras();
		// A missing loginSuccessful extra counts as a failure.
		boolean loginSuccessful = extras.getBoolean("loginSuccessful", false);
		if (loginSuccessful) {
			// credentials have been accepted.
			Intent result = new Intent();
			// The returned values are read from the fields when the result arrives, not from the
			// values sent with the request.
			final String userName = textLoginName.getText().toString();
			final String password = textPassword.getText().toString();
			final Boolean remember = checkBoxKeepLoggedIn.isChecked();
			result.putExtra("userName", userName);
			result.putExtra("password", password);
			result.putExtra("remember", remember);
			result.putExtra("updated", updated);
			setResult(RESULT_OK, result);
			finish();
		} else {
			// failed login attempt, show the error and clear the password on API errors.
            updated = true;
			// A failure broadcast must carry an "error" extra; only an APIError clears the
			// password when the dialog is closed, other errors keep it for a retry.
			final Error error = (Error) extras.getSerializable("error");
			final boolean clearPassword = (error instanceof APIError);
			AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(R.string.login_unsuccessful)
					.setMessage(error.getLocalizedMessage()).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (clearPassword) {
								textPassword.setText(null);
	                            textPassword.requestFocus();
	                            textPassword.requestFocusFromTouch();
							}
						}
					}).show();
		}
	}

	public void loginHandler(View target) {
		performLogin();
	}

	public void onForgotPassword(View target) {
        Tracker.onEvent("LoginView - ForgotPassword - Open");

		Intent registrationIntent = new Intent(this, RegistrationActivity.class);
		registrationIntent.putExtra("mode", "forgotPassword");
		// Both registration modes use request code 1; onActivityResult decides by the "login"
		// action, not by the code.
		startActivityForResult(registrationIntent, 1);
	}

	public void onRegisterFree(View target) {
        Tracker.onEvent("LoginView - Register - Open");

		Intent registrationIntent = new Intent(this, RegistrationActivity.class);
		registrationIntent.putExtra("mode", "register");
		startActivityForResult(registrationIntent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only a RESULT_OK intent with the action "login", as sent by RegistrationActivity, fills
		// the fields and starts a login; other results change nothing.
		if (resultCode == RESULT_OK && data != null && data.getAction() != null
				&& data.getAction().equalsIgnoreCase("login")) {

			if (data.getExtras() != null) {

				Bundle extras = data.getExtras();
				textLoginName.setText(extras.getString("userName"));
				textPassword.setText(extras.getString("password"));
				hideKeyboard();
                // Login is deferred by 50 ms through the password view instead of being called
                // from within onActivityResult.
                textPassword.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        performLogin();
                    }
                }, 50);
			}
		}
        super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Initiates the login request - by looking up the values entered and
	 * performing some basic validation prior to launching the asynchronous
	 * request.
	 */
	protected void performLogin() {
		hideKeyboard();

        // If the package lookup fails, packageInfo stays null and is still passed to login.
        PackageInfo packageInfo = null;
        try {
            packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
        }
		String loginName = textLoginName.getText().toString();
		String password = textPassword.getText().toString();

		// The name is checked before the password, so at most one dialog is shown, and its button
		// moves focus to the empty field.
		if (loginName == null || loginName.length() == 0) {
			AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.invalid_value)
					.setMessage(R.string.please_enter_login_name).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
                            textLoginName.requestFocus();
                            textLoginName.requestFocusFromTouch();
						}
					}).show();
		} else if (password == null || password.length() == 0) {
			AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.invalid_value)
					.setMessage(R.string.please_enter_password).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
                            textPassword.requestFocus();
                            textPassword.requestFocusFromTouch();
						}
					}).show();
		} else {
			// Set up progress indicator
            progressDialog = ProgressDialog.show(this, "Logging in", "Please Wait ...");
			// The call returns at once; the outcome comes back through the LOGIN_RESULT broadcast,
			// and handleLoginResult closes the progress dialog.
			iHubAPIClient.getInstance().login(loginName, password, packageInfo, getApplicationContext());
		}
	}

	protected void hideKeyboard() {
		// The window token comes from the focused view, so without one there is nothing to hide
		// the keyboard from.
		if(getCurrentFocus() == null) {
			return;
		}
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null)
			inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
	}

	protected void showKeyboard(View target) {
		// Asks the input method to show the soft keyboard for the given view.
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null)
			inputMethodManager.showSoftInput(target, 0);
	}
}
