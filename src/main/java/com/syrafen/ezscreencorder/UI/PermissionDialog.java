package com.syrafen.ezscreencorder.UI;

import android.app.Activity;
import android.content.DialogInterface;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.b.a.a.a_2;
import com.karumi.dexter.PermissionToken;
import com.tealite.ezscreencorder.R;

/**
 * OK and Cancel both dismiss the dialog and then continue or cancel the permission request.
 */
public class PermissionDialog implements DialogInterface.OnDismissListener {
    private a_2 dialog;
    private a_2.a_3 builder;
    private PermissionToken token;

    public PermissionDialog(
            Activity activity
            , String detail
            , final PermissionToken token
    ) {
        this.token = token;
        builder = new a_2.a_3(activity)
                .a(R.string.show_permission_other_detail)
                .b(detail)
                .a(Integer.valueOf(R.drawable.settings))
                .d(android.R.string.ok)
                .a(false)
                .a(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction action) {
                        // The dialog is closed before the token is called, whichever way the token
                        // reacts.
                        materialDialog.dismiss();
                        token.continuePermissionRequest();
                    }
                })
                .e(android.R.string.cancel)
                .b(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction action) {
                        materialDialog.dismiss();
                        token.cancelPermissionRequest();
                    }
                });
    }

    /**
     * dismiss() does nothing until show() has stored the dialog.
     */
    public void show() {
        if (builder != null) {
            dialog = builder.b();
        }
    }

    /**
     * Closes the dialog and cancels the token. The token ignores the cancel once OK or Cancel has
     * answered it.
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.b();
            token.cancelPermissionRequest();
        }
    }

    /**
     * Clearing the reference turns any later dismiss() into a no-op.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        this.dialog = null;
    }

}
