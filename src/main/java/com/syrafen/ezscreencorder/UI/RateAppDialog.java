/*
 * Asks the user to rate the app and records the answer in the default shared preferences. Yes
 * opens the store page through a market URI when some activity can handle it, and marks the review
 * as given. No stores the current time under a review-later key, which getReviewLaterTime reads
 * back as 0 when unset. onDismiss sets context and preferences to null, and the button handlers
 * and preference methods read those fields.
 */
package com.syrafen.ezscreencorder.UI;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.syrafen.ezscreencorder.filemanager.FileBrowserActivity;
import com.tealite.ezscreencorder.R;

public class RateAppDialog implements DialogInterface.OnDismissListener{
    private MaterialStyledDialog dialog;
    private MaterialStyledDialog.Builder builder;
    private SharedPreferences preferences;
    private Context context;

    public RateAppDialog(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        builder = new MaterialStyledDialog.Builder(context)
                .setTitle(R.string.dialog_rate_this_app_title)
                .setDescription(R.string.dialog_rate_this_app_des)
                .setIcon(R.drawable.certificate)
                .setPositiveText(R.string.Yes)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction action) {
                        materialDialog.dismiss();
                        Log.d("MaterialStyledDialogs", "Do something!");
                        Uri uri = Uri.parse("market://details?id=" + RateAppDialog.this.context.getApplicationContext().getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

                        // Checks that some installed activity handles the market URI. With none,
                        // nothing is saved or started, so Yes only closes the dialog.
                        if (RateAppDialog.this.context.getPackageManager().queryIntentActivities(goToMarket, 0).size() > 0) {
                            FileBrowserActivity.setInternalNavigation(true);
                            saveReviewed();
                            RateAppDialog.this.context.startActivity(goToMarket);
                        }
                    }
                })
                .setNegativeText(R.string.No)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction action) {
                        Log.d("MaterialStyledDialogs", "Do something!");
                        // Saved before the dialog is dismissed, while preferences is still set.
                        saveReviewLaterTime(System.currentTimeMillis());
                        materialDialog.dismiss();
                    }
                });
    }

    public void show() {
        if (builder != null) {
            dialog = builder.show();
        }
    }

    /**
     * Overwrites any earlier value under GIVE_REVIEW_LATER; the No button passes
     * System.currentTimeMillis().
     */
    public void saveReviewLaterTime(long launchedTime) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("GIVE_REVIEW_LATER", launchedTime);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // an immediate read already sees the new value.
        editor.apply();
    }

    /**
     * Sets GIVE_REVIEW to true; no code here sets it back to false.
     */
    public void saveReviewed() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("GIVE_REVIEW", true);
        editor.apply();
    }

    public long getReviewLaterTime() {
        // 0 when No has never been pressed.
        return preferences.getLong("GIVE_REVIEW_LATER", 0L);
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        context = null;
        preferences = null;
        this.dialog = null;
    }

}
