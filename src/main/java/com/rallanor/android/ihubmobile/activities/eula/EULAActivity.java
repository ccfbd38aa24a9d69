/*
 * Shows the license text from a bundled HTML asset in a WebView and reports acceptance to the
 * starting activity through the result code. Accepting sets a result and closes the screen.
 * Rejecting only shows an explanatory dialog and leaves the screen open, so the user must still
 * accept before any result is returned.
 */
package com.rallanor.android.ihubmobile.activities.eula;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.rallanor.android.ihubmobile.R;

public class EULAActivity extends Activity 
{
   private static final int DIALOG_EULA_REJECTED = 1;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.eula);
      WebView webView = (WebView)findViewById(R.id.webViewEula);
      webView.loadUrl("file:///android_asset/html/EULA.html");
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      switch(id) {
         case DIALOG_EULA_REJECTED:
            dialog = new AlertDialog.Builder(this)
               .setTitle(R.string.EulaRejectedTitle)
               .setMessage(R.string.EulaRejectedMessage)
            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
               // Nothing to do here: the button just lets the dialog close, which returns the user
               // to the license text.
               public void onClick(DialogInterface dialog, int whichButton) {
               }
            })
            .create();
            break;
      }
      return dialog;
   }

   public void acceptHandler(View v) {
      //Nothing special to do but return this Activity
      setResult(1);
      finish();
   }

   public void rejectHandler(View v) {
      // Tell the user the EULA must be accepted
      showDialog(DIALOG_EULA_REJECTED);
   }
}
