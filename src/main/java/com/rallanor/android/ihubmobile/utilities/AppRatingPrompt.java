/*
 * Decides on each launch whether to show a rate-this-app dialog and records the outcome in a
 * private SharedPreferences section. init stores the thresholds and texts and must run first,
 * since app_launched returns at once while the app name is null. Launch counts and first-launch
 * times are kept per version code, and a version is skipped once its dialog has been shown. A
 * crash flag or the "No, thanks" choice stops all later prompts.
 */
package com.rallanor.android.ihubmobile.utilities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.client.iHubAPIClient;

//
//  App Rater: Remember if the user has opted out, and stop prompting.
//  Three buttons: rate, report a problem, no thanks.
//

public class AppRatingPrompt {

    private static int DAYS_UNTIL_PROMPT;

    private static int LAUNCHES_UNTIL_PROMPT;

    private static final String RATER_SETTINGS_SECTION = "app_rating_test1";

    private static String AppName;

    private static String PromptText;

    public static void init(int daysUntilPrompt, int launchesUntilPrompt,
                            String appName, String promptText) {
        PromptText = promptText;
        AppName = appName;
        DAYS_UNTIL_PROMPT = daysUntilPrompt;
        LAUNCHES_UNTIL_PROMPT = launchesUntilPrompt;
    }

    /**
     * Runs once per launch; with canPrompt false it still counts the launch and stores the
     * first-launch time, and only the dialog is suppressed.
     */
    public static void app_launched(Context context, boolean canPrompt) {

        /*
         * Return if the app has not been initialized yet.
         */
        if (AppName == null) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(
                RATER_SETTINGS_SECTION, 0);
        int versionCode;
        try {
            // A failed lookup yields -1, which skips the per-version check below and stores the
            // counters under keys ending in "-1".
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            versionCode = -1;
        }

        /*
         * Check to see if this version has already been rated,
         * and if so, then do not prompt the user.
         */
        if (versionCode > 0) {
            int lastRatedVersionCode = prefs.getInt("last_rated_version", 0);
            // A version counts as handled once the dialog has been shown for it or for a later
            // version, since showRateDialog stores the version before any button is pressed.
            if (lastRatedVersionCode >= versionCode) {
                return;
            }
        }

        /*
         * Is prompting inhibited (after a crash) or declined with "No, thanks"?
         */
        if (prefs.getBoolean("inhibit", false) || prefs.getBoolean("dontshowagain", false)) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        String launch_count_key = "launch_count" + versionCode;
        // The key carries the version code, such as "launch_count42", so each new version starts
        // counting again from 1.
        long launch_count = prefs.getLong(launch_count_key, 0) + 1;
        editor.putLong(launch_count_key, launch_count);


        // Get date of first launch, or set it to today if it's never been set
        String date_firstlaunch_key = "date_firstlaunch" + versionCode;
        Long date_firstLaunch = prefs.getLong(date_firstlaunch_key, 0);
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong(date_firstlaunch_key, date_firstLaunch);
        }

        //
        //  Wait until for both launches AND "days since first launch"
        //

        if (canPrompt && launch_count >= LAUNCHES_UNTIL_PROMPT) {
            // Both thresholds must hold: with 5 launches and 3 days, the dialog appears on the
            // fifth or a later launch made at least 3 * 86,400,000 = 259,200,000 ms after this
            // version's first launch. The 24L keeps the product in long arithmetic.
            long targetTime = date_firstLaunch + (DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000);
            if (System.currentTimeMillis() >= targetTime) {
                showRateDialog(context, editor);
            }
        }

        // Commits the launch count and first-launch time; when the dialog was shown,
        // showRateDialog already committed these edits together with the version.
        editor.commit();
    }

    public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
        final Dialog dialog = new Dialog(mContext);
        dialog.setTitle("Rate " + AppName);

        /*
         * Store this version. We should not prompt again for it if this
         * is here.
         */
        int versionCode;
        try {
            versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            versionCode = -1;
        }
        // Storing the version before the dialog shows means that closing it without a choice still
        // prevents a second prompt for this version.
        if (versionCode > 0) {
            editor.putInt("last_rated_version", versionCode);
            editor.commit();
        }

        LinearLayout ll = new LinearLayout(mContext);
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(mContext);
        tv.setText(PromptText);

        float d = mContext.getResources().getDisplayMetrics().density;
        // Converts 240 dp to pixels, rounding to the nearest pixel: density 2.0 gives (int) 480.5
        // = 480.
        int width = (int) (240 * d + 0.5f);

        tv.setWidth(width);
        tv.setPadding(4, 0, 4, 10);
        tv.setTextColor(mContext.getResources().getColor(R.color.white));
        ll.addView(tv);

        Button rateButton = new Button(mContext);
        rateButton.setText("Rate " + AppName);
        rateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mContext.getPackageName())));
                dialog.dismiss();
            }
        });
        ll.addView(rateButton);

        Button reportProblemButton = new Button(mContext);
        reportProblemButton.setText("Report a Problem");
        reportProblemButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                dialog.dismiss();

                String loginName = iHubAPIClient.getInstance().getiHubAccountInfo().getLoginName();
                // Appends " from <login>" only when a login name exists; otherwise the subject is
                // the plain resource text.
                loginName = (loginName == null || loginName.length() == 0) ? "" : " from " + loginName;
                String subject = mContext.getString(R.string.report_problem_subject) + loginName;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Uri.encode escapes spaces and symbols in the subject so it fits the mailto
                // query.
                intent.setData(Uri.parse("mailto:support@mail.example?subject=" + Uri.encode(subject)));
                mContext.startActivity(intent);

            }

        });
        ll.addView(reportProblemButton);

        // Cancel button - will set "dont show again" flag here.
        Button noThanksButton = new Button(mContext);
        noThanksButton.setText("No, thanks");
        noThanksButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // This write persists the opt-out that app_launched checks before counting
                // launches.
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });
        ll.addView(noThanksButton);

        dialog.setContentView(ll);
        dialog.show();
    }

    /**
     * Sets the global "inhibit" flag after an uncaught exception occurred.
     */
    public static void inhibitDueToUnhandledException(Context context) {
        // Uses the same preference section as app_launched, so the flag blocks every later prompt.
        SharedPreferences prefs = context.getSharedPreferences(
                RATER_SETTINGS_SECTION, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("inhibit", true);
        editor.commit();
    }
}
