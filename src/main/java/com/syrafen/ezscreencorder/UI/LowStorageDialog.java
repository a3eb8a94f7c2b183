/*
 * Warns that storage is running low, puts the remaining space into the description and offers one
 * button that closes the dialog. The builder is always created in the constructor, so show always
 * displays a dialog. dismiss closes the most recently shown one, and onDismiss clears the held
 * references.
 */
package com.syrafen.ezscreencorder.UI;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.tealite.ezscreencorder.R;

public class LowStorageDialog implements DialogInterface.OnDismissListener{
    private MaterialStyledDialog dialog;
    MaterialStyledDialog.Builder builder;
    Context context;
    SharedPreferences preferences;


    public LowStorageDialog(Context context, float availableSize) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        // availableSize is divided by 1024 as a float before formatting, so 2048 becomes 2.0; the
        // placeholder in the format string decides how that number prints.
        String description = String.format(context.getResources().getString(R.string.dialog_storage_left_desc), availableSize / 1024);
        builder = new MaterialStyledDialog.Builder(context)
                .setHeaderColor(R.color.warn_dialog_color)
                .setTitle(R.string.dialog_storage_running_out)
                .setDescription(description)
                .setIcon(R.drawable.warning)
                .setPositiveText(R.string.dialog_storage_too_confirm)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction action) {
                        materialDialog.dismiss();
                    }
                });
    }

    public void show() {
        if (builder != null) {
            // A second call shows another dialog and replaces the stored reference, so dismiss
            // reaches only the newest one.
            dialog = builder.show();
        }
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // builder is kept, so show can still build a dialog after this.
        context = null;
        preferences = null;
        this.dialog = null;
    }

}
