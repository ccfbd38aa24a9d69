/*
 * A dialog that asks for a name and creates a monitor holding the given symbol. Done with an empty
 * name shakes the field and keeps the dialog open. Otherwise it sends the request through the API
 * client with this dialog as the response delegate, then closes. Every response passed to
 * ProcessResponse shows an error alert, with a more specific message when the server reports a
 * duplicate name.
 */
package com.rallanor.android.ihubmobile.activities.streamer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.client.iHubAPIClient;
import com.rallanor.android.net.APIJSONRequest;

import org.json.JSONException;
import org.json.JSONObject;

class CreateNewMonitor extends Dialog implements View.OnClickListener, APIJSONRequest.SimpleResponseDelegate {

	private Context context;
	private String symbol;

	CreateNewMonitor(Context context, String symbol) {

		super(context);
		this.context = context;
		this.symbol = symbol;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Android requires window features to be requested before setContentView, or it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.create_new_monitor);
		Button done = (Button) findViewById(R.id.buttonNewMonitorDone);
		Button cancel = (Button) findViewById(R.id.buttonNewMonitorCancel);
		if (done != null) {
			done.setOnClickListener(this);
		}

		if (cancel != null) {
			cancel.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

			case R.id.buttonNewMonitorDone :
				EditText text = (EditText) findViewById(R.id.editTextMonitorName);
				if (text.getText().length() == 0) {

					text.startAnimation(AnimationUtils.loadAnimation(this.context, R.anim.shake));
					return;
				}
				iHubAPIClient.getInstance().createNewMonitor(text.getText().toString(), this.symbol, this, this.context);
				// The dialog closes right after sending, so ProcessResponse may run after it is
				// gone. The alert is built on the stored context, not on this dialog.
				this.dismiss();
				break;
			case R.id.buttonNewMonitorCancel :
				this.dismiss();
				break;

		}
	}
	@Override
	public void ProcessResponse(JSONObject json) {

		// This default message is kept when the "error" key is missing (JSONException) or holds
		// any value other than "dupeListName".
		String error = this.context.getString(R.string.monitor_not_created);
		try {
			String reason = json.getString("error");
			if (reason.equalsIgnoreCase("dupeListName")) {
				error = this.context.getString(R.string.monitor_already_exists);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		new AlertDialog.Builder(this.context).setTitle(R.string.error).setMessage(error)
				.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// DialogInterface.OnClickListener has no dismiss of its own, so this calls
						// the enclosing dialog's dismiss.
						dismiss();
					}
				}).show();
	}
}
