/*
 * Lets the user write or revise the pitch attached to a favorite stock and sends it to iHub. The
 * starting intent supplies the symbols, the editing flag and any existing pitch, and the text
 * survives pause and resume through the pitch field. Submitting disables the controls, shows a
 * progress dialog and calls addFavorite. The response either finishes the screen or shows the
 * error and re-enables editing.
 */
package com.rallanor.android.ihubmobile.activities.favorites;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.activities.shared.BaseNavigationControlledActivity;
import com.rallanor.android.ihubmobile.client.iHubAPIClient;
import com.rallanor.android.ihubmobile.model.ihub.Favorites;

public class MyStockPitchEditActivity extends
		BaseNavigationControlledActivity {
	private String feedSymbol;
	private String dispSymbol;
	private String name;
	private ProgressDialog progressDialog = null;
	private boolean isEditing;
	private String pitch;
	
	/**
	 * Any earlier progress dialog is dismissed first, so only one is open and tracked at a time.
	 */
	protected void showProgress(CharSequence title, CharSequence message) {
		dismissProgress();
		progressDialog = ProgressDialog.show(this, title, message);
	}
	
	protected void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.rallanor.android.ihubmobile.activities.shared.BaseNavigationControlledActivity#hidesTabBar()
	 */
	@Override
	public boolean hidesTabBar() {
		return true;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// getExtras() returns null for an intent without extras, so this screen must be started
		// with them. feedSym is the symbol sent to iHub, while dispSym only appears in the title.
		Bundle extras = this.getIntent().getExtras();
		this.feedSymbol = extras.getString("feedSym");
		this.dispSymbol = extras.getString("dispSym");
		this.name = extras.getString("name");
		this.isEditing = extras.getBoolean("isEdit");
		this.pitch = extras.getString("pitch");
		
		setContentView(R.layout.mystock_pitch_edit);
		setTitleAndPrompt();
	}
	
	public void onBack(View v) {
		onBackPressed();
	}
	
	private void setTitleAndPrompt() {	
		// isEditing only chooses the title wording around the display symbol; both cases submit
		// through addFavorite.
		String title = this.isEditing ?
				String.format(getString(R.string.update_your_mystock_pitch), dispSymbol) :
					String.format(getString(R.string.set_your_mystock_pitch), dispSymbol);
		setTitle(title);
	}
	
	protected void onPause() {
		super.onPause();
		// Unsent edits are kept, so the next resume puts them back instead of the original pitch.
		EditText pitchEdit = (EditText)findViewById(R.id.editTextPost);
		if (pitchEdit != null) {
			this.pitch = pitchEdit.getText().toString();
		}
	}

	protected void onResume() {
		super.onResume();
		EditText pitchEdit = (EditText)findViewById(R.id.editTextPost);
		if (pitchEdit != null) {
			if (this.pitch != null) {
				pitchEdit.setText(this.pitch);
				// The cursor goes after the last character so typing continues the existing text.
				pitchEdit.setSelection(this.pitch.length());
			}
			// The keyboard request is posted to run 100 ms later, after onResume has returned.
			pitchEdit.postDelayed(new Runnable() {
				public void run() {
					showKeyboard();
				}
			}, 100);
		}
	}
	
	protected void showKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) imm.showSoftInput(findViewById(R.id.editTextPost), 0);
	}
	
	public void onSubmit(View v) {
		EditText editText = (EditText)findViewById(R.id.editTextPost);
		// This local pitch shadows the field, so the text sent is read straight from the box
		// rather than from the value saved in onPause.
		String pitch = editText.getText().toString();
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

		//Send the pitch to iHub
		enableControls(false);
		showProgress(getString(R.string.sending), getString(R.string.PleaseWait));
		// Creating and updating use the same call. The result object is ignored, and only the
		// error decides the outcome.
		iHubAPIClient.getInstance().addFavorite(Favorites.FavoritesKind.FAVORITE_STOCKS, this.feedSymbol, pitch,
		new iHubAPIClient.FavoritesManagementResponseDelegate() {
			public void manageFavoritesResult(Favorites.FavoritesKind kind, String symbol, Object result, Error error) {
				handleManageFavoritesResult(error);
			}
		}, this);
	}
	
	protected void handleManageFavoritesResult(Error error) {
		this.dismissProgress();
		// On success the screen closes without calling setResult, unlike onBackPressed.
		if (error == null) finish();
		else
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.error);
			alert.setMessage(error.getLocalizedMessage());
			alert.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The controls stay disabled until the user dismisses the error with OK; after
					// that the text can be edited and sent again.
					enableControls(true);
				}
			});
			
			alert.show();

		}
	}
	
	@Override
	public void onBackPressed() {
		// Result 0 is RESULT_CANCELED, carried with an intent whose action is "composeView".
		setResult(0, new Intent("composeView"));
		finish();
	}
	
	protected void enableControls(boolean enable) {
		((EditText)findViewById(R.id.editTextPost)).setEnabled(enable);
		((Button)findViewById(R.id.buttonSubmit)).setEnabled(enable);
	}
}
