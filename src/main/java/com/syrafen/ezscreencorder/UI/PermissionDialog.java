/*
 * Shows a dialog that lists the permissions still needed and lets the user resume or abandon a
 * pending Dexter permission request through its token. The token passed in serves both the button
 * callbacks and dismiss, so closing the dialog from outside also cancels the request.
 */
package com.syrafen.ezscreencorder.UI;

import android.app.Activity;
import android.content.DialogInterface;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.karumi.dexter.PermissionToken;
import com.tealite.ezscreencorder.R;

/**
 * OK and Cancel both dismiss the dialog and then continue or cancel the permission request.
 */
public class PermissionDialog implements DialogInterface.OnDismissListener {
    private MaterialStyledDialog dialog;
    private MaterialStyledDialog.Builder builder;
    /**
     * The same token the button callbacks capture; dismiss cancels through this field.
     */
    private PermissionToken token;

    public PermissionDialog(
            Activity activity
            , String detail
            , final PermissionToken token
    ) {
        this.token = token;
        // setCancelable(false) stops back presses and outside taps from closing it, so the request
        // is answered only by a button or by dismiss.
        builder = new MaterialStyledDialog.Builder(activity)
                .setTitle(R.string.show_permission_other_detail)
                .setDescription(detail)
                .setIcon(R.drawable.settings)
                .setPositiveText(android.R.string.ok)
                .setCancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction action) {
                        // The dialog is closed first, then the request is handed back to Dexter to
                        // carry on.
                        materialDialog.dismiss();
                        token.continuePermissionRequest();
                    }
                })
                .setNegativeText(android.R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction action) {
                        materialDialog.dismiss();
                        token.cancelPermissionRequest();
                    }
                });
    }

    public void show() {
        if (builder != null) {
            dialog = builder.show();
        }
    }

    /**
     * Closes the dialog and cancels the token. The token ignores the cancel once OK or Cancel has
     * answered it.
     */
    public void dismiss() {
        // When show was never called or onDismiss already cleared the field, nothing happens and
        // the token is not cancelled.
        if (dialog != null) {
            dialog.dismiss();
            token.cancelPermissionRequest();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only the dialog reference is cleared; the token stays.
        this.dialog = null;
    }

}
