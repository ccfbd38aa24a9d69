/*
 * Lets the user flag a board post, either as a terms-of-service report or as a moderator action.
 * onCreate reads the post and the mode from the intent extras. Report mode shows a fixed list of
 * reasons plus a required explanation. Moderate mode asks iHubAPIClient for the allowed codes and
 * fills the list in moderateOptionsReceived. The item click listener keeps the chosen row in
 * selectedRow and onSubmit sends it; the client replies through reportTOSSent or moderateSent,
 * which show an alert and, on success, finish with RESULT_OK.
 */
package com.rallanor.android.ihubmobile.activities.boards;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.client.iHubAPIClient;

import java.util.HashMap;

import org.json.JSONArray;

public class ReportAlertActivity extends Activity implements iHubAPIClient.BoardMessageReportTOSResponseDelegate, iHubAPIClient.BoardMessageModerateResponseDelegate, iHubAPIClient.BoardMessageModerateOptionsResponseDelegate {

    /**
     * Read from the "isModerate" extra; it selects which list is shown, which API call Submit
     * makes and which result action goBack returns.
     */
    private boolean isModerate;

    //region Regular report
    private static final String[] reportItems = new String[] {
            "Off-Topic",
            "Vulgarity",
            "Spam",
            "Personal Attack",
            "Violation of Privacy"
    };
    //endregion

    //region Moderate
    private HashMap<Integer, String> moderateOptions = new HashMap<Integer, String>(){{
        // Labels keyed by the numeric codes the server returns. Codes 6 and 10 have no entry, and
        // HashMap.get gives null for any code not listed here.
        put(0, "Admin - Delete");
        put(1, "Spam - Advertising, Promotion");
        put(2, "Duplicate (Double Post)");
        put(3, "Vulgarity");
        put(4, "Off-Topic");
        put(5, "Personal Attack");
        put(7, "Author asked to remove");
        put(8, "Violation of Privacy");
        put(9, "Threat");
        put(11, "Thread Disruption");
    }};

    /**
     * Parallel to moderateCodes: index i is both the list row and the code sent for that row. It
     * stays empty until options arrive.
     */
    private String[] moderateItems;
    private Integer[] moderateCodes;

    private TextView explainTextView;
    //endregion

    private long postId;
    private EditText editText;
    private Button submitButton;

    private ListView optionsListView;
    private ReportAlertOptionsAdapter optionsAdapter;
    /**
     * Stays -1 until a row is picked, and onSubmit does nothing while it is negative.
     */
    private int selectedRow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.report_alert_box);

        Bundle extras = getIntent().getExtras();
        // Without extras the layout is shown, but no listener, adapter or request is set up.
        if (extras == null)
            return;

        TextView title = findViewById(R.id.navBarCaption);
        // The caption shows the post number, while postId below identifies the post in API calls.
        title.setText(String.format("Post #%d", extras.getInt("postNumber")));

        postId = extras.getLong("postId");
        isModerate = extras.getBoolean("isModerate");

        submitButton = findViewById(R.id.submitButton);
        submitButton.setText(isModerate ? R.string.moderate : R.string.submit_report_violation);

        selectedRow = -1;
        optionsListView = (ListView) findViewById(R.id.optionsListView);
        optionsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        AdapterView.OnItemClickListener handler = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // view is null when the delayed preselect runs before any row is laid out, but
                // selectedRow is still updated. Every visible child must be a ReportAlertRow, and
                // only the one whose child index equals position gets the "on" icon.
                if (view != null) {
                    for (int childIx = 0; childIx < parent.getChildCount(); childIx++) {
                        ReportAlertRow row = (ReportAlertRow) parent.getChildAt(childIx);
                        row.setCustomSelected(position == childIx);
                    }
                }
                selectedRow = position;
            }
        };

        optionsListView.setOnItemClickListener(handler);

        editText = findViewById(R.id.explainEditText);

        if (isModerate) {
            // Left empty so the height computed at the end of onCreate is zero until
            // moderateOptionsReceived fills the list.
            moderateItems = new String[0];

            iHubAPIClient.getInstance().getModerateMessageOptions(postId, this, this);

            explainTextView = findViewById(R.id.explaintTextView);
            explainTextView.setVisibility(View.GONE);
            editText.setVisibility(View.GONE);
        } else {
            optionsAdapter = new ReportAlertOptionsAdapter(reportItems, this);
            optionsListView.setAdapter(optionsAdapter);

            editText.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    // Clears the "Please enter the message" error as soon as the text changes.
                    editText.setError(null);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {

                }
            });

            // Waits 100 ms so that rows exist, then clicks row 0, so a reason is preselected and
            // Submit works without a tap.
            Handler delayHandler = new Handler();
            delayHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    optionsListView.performItemClick(optionsListView.getChildAt(0), 0, optionsListView.getItemIdAtPosition(0));
                }
            }, 100);
        }

        updateListVIewHeight();
    }

    /**
     * Sizes the list to fit every row without scrolling: 44dp per row, converted to pixels and
     * rounded, times the item count. At density 2.0 a row is (int) 88.5 = 88 px, so the five
     * report reasons give 440 px.
     */
    private void updateListVIewHeight() {
        float scale = getResources().getDisplayMetrics().density;

        // 44dp : approximate height of the list row as it is in the xml layout +  any margins
        int rowHeight = isModerate
                ? (int) (44 * scale + 0.5f) * moderateItems.length
                : (int) (44 * scale + 0.5f) * reportItems.length;

        // It is at this point we must update the height using the
        // listview's layout param variable
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, rowHeight);
        // These margins are truncated, not rounded: 8dp at density 1.5 gives 12 px.
        int baseSideMargin = (int) (8 * scale);
        int baseBottomMargin = (int) (16 * scale);
        params.setMargins(baseSideMargin, 0, baseSideMargin, baseBottomMargin);

        optionsListView.setLayoutParams(params);
    }


    /**
     * Report mode needs non-empty text, while moderation needs only a row. The button stays
     * disabled until the result alert is dismissed. The report reason code is selectedRow + 1, so
     * "Spam" at row 2 is sent as 3.
     */
    public void onSubmit(View v) {
        if (selectedRow < 0) return;

        if (isModerate || editText.getText().length() > 0) {
            submitButton.setEnabled(false);

            if (isModerate) {
                // Only an index inside the received code list is sent.
                if (selectedRow < moderateCodes.length) {
                    int moderateCode = moderateCodes[selectedRow];
                    iHubAPIClient.getInstance().moderateMessage(postId, moderateCode, this, this);
                }
            } else
                iHubAPIClient.getInstance().reportTOS(postId, selectedRow + 1, editText.getText().toString(), this, this);

        } else
            editText.setError("Please enter the message");
    }

    /**
     * Leaves without setting a result, unlike goBack.
     */
    public void onBack(View v) {
        finish();
    }

    @Override
    public void reportTOSSent(Error error) {
        showAlert(R.string.submit_report_violation, error);
    }

    @Override
    public void moderateSent(Error error) {
        showAlert(R.string.moderate, error);
    }

    /**
     * Shared by both send callbacks. Cancelling and OK behave the same: both re-enable Submit, and
     * on success only they close with a result. On error the screen stays open for another try.
     */
    private void showAlert(int titleResource, final Error error) {
        String message;

        if (error == null)
            message = "Your report has been sent";
        else
            message = error.getLocalizedMessage();

        new AlertDialog.Builder(ReportAlertActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setTitle(titleResource)
                .setMessage(message)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        submitButton.setEnabled(true);
                        if (error == null) goBack();
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        submitButton.setEnabled(true);
                        if (error == null) goBack();

                    }
                })
                .show();
    }

    private void goBack() {
        // The action tells the caller which flow finished.
        Intent data = new Intent(isModerate ? "moderateView" : "reportView");
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void moderateOptionsReceived(JSONArray options, Error error) {
        // An error reply shows its message; an empty or missing list is shown as no permission to
        // moderate.
        if (options == null || options.length() == 0) {
            explainTextView.setText(error != null ? error.getMessage() : "You are not allowed to moderate");
            explainTextView.setVisibility(View.VISIBLE);
        }
        else {
            // For example, options [3, 7] give codes {3, 7} and labels {"Vulgarity", "Author asked
            // to remove"}. optInt yields 0 for an entry that is not a number.
            moderateItems = new String[options.length()];
            moderateCodes = new Integer[options.length()];
            for (int ix = 0; ix < options.length(); ix++) {
                Integer code = options.optInt(ix);
                moderateCodes[ix] = code;
                moderateItems[ix] = moderateOptions.get(code);
            }

            explainTextView.setVisibility(View.GONE);

            optionsAdapter = new ReportAlertOptionsAdapter(moderateItems, this);
            optionsListView.setAdapter(optionsAdapter);

            optionsAdapter.notifyDataSetChanged();

            // Recomputed because moderateItems now has its real length.
            updateListVIewHeight();

            // Same delayed preselect of row 0 as in report mode.
            Handler delayHandler = new Handler();
            delayHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    optionsListView.performItemClick(optionsListView.getChildAt(0), 0, optionsListView.getItemIdAtPosition(0));
                }
            }, 100);
        }
    }
}
