/*
 * Shows a rate dialog driven by a counter in private SharedPreferences, which grows by one on each
 * call of checkAndShowRateDialog; the caller makes that call once per resume. Two stored keys
 * decide what happens: the counter, and a stop flag. Rate and No thanks set the stop flag, which
 * ends every later prompt at the first check.
 */
package com.dornenex.nightmodecam;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

/**
 * Asks for a rating once the camera screen has been resumed often enough.
 */
public class AppRater {
    /**
     * Name of the private preferences file that holds both keys, so the count and the flag survive
     * restarts of the app.
     */
    private static final String PREFS = "apprater";
    private static final String LAUNCH_COUNT = "launch_count";
    private static final String DONT_SHOW_AGAIN = "dont_show_again";
    private static final int LAUNCHES_UNTIL_PROMPT = 5;

    /**
     * Counts the calls. From the 5th on the dialog shows, until Rate or No thanks is chosen.
     * Later starts the count again.
     */
    public static void checkAndShowRateDialog(final Activity activity) {
        final SharedPreferences prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        // Checked before the count is touched, so once stopped the counter stays frozen at its
        // last value.
        if (prefs.getBoolean(DONT_SHOW_AGAIN, false)) {
            return;
        }

        int launchCount = prefs.getInt(LAUNCH_COUNT, 0) + 1;
        // apply writes to disk in the background, but the in-memory preferences already hold the
        // new value, so an immediate second call reads the raised count.
        prefs.edit().putInt(LAUNCH_COUNT, launchCount).apply();

        // With the threshold 5, calls 1 to 4 only count. If the dialog is dismissed without any
        // button, the count stays at 5 or more and every later call shows it again.
        if (launchCount >= LAUNCHES_UNTIL_PROMPT) {
            new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.rate_title, activity.getString(R.string.app_name)))
                    .setMessage(R.string.rate_message)
                    .setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).apply();
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + activity.getPackageName())));
                        }
                    })
                    .setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Back to 0, so the dialog returns on the fifth call after this one.
                            prefs.edit().putInt(LAUNCH_COUNT, 0).apply();
                        }
                    })
                    .setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).apply();
                        }
                    })
                    .show();
        }
    }
}
