/*
 * Non-cancelable dialog telling the user that permissions are granted; its OK button closes it and
 * finishes the activity it was built with. show keeps the latest dialog so that dismiss can close
 * it, and onDismiss clears that reference.
 */
package com.syrafen.ezscreencorder.UI;

import android.app.Activity;
import android.content.DialogInterface;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.tealite.ezscreencorder.R;

public class StartToUseDialog implements DialogInterface.OnDismissListener {
    private MaterialStyledDialog dialog;
    private MaterialStyledDialog.Builder builder;

    public StartToUseDialog(final Activity activity) {
        // setCancelable(false) means back presses and outside taps do not close it; only OK or
        // dismiss() does.
        builder = new MaterialStyledDialog.Builder(activity)
                .setTitle(R.string.show_permission_permission_granted)
                .setDescription(R.string.snack_start_to_use_title)
                .setIcon(R.drawable.certificate)
                .setPositiveText(android.R.string.ok)
                .setCancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction action) {
                        materialDialog.dismiss();
                        // The dialog is closed before the activity finishes, so it is not left
                        // attached to a finishing activity.
                        activity.finish();
                    }
                });
    }

    public void show() {
        if (builder != null) {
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
        this.dialog = null;
    }

}
