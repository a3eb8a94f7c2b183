package com.syrafen.ezscreencorder.UI;

import android.app.Activity;
import android.content.DialogInterface;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.b.a.a.a_2;
import com.tealite.ezscreencorder.R;

/**
 * Single-button dialog. OK dismisses it and then finishes the given activity.
 */
public class StartToUseDialog implements DialogInterface.OnDismissListener {
    private a_2 dialog;
    private a_2.a_3 builder;

    public StartToUseDialog(final Activity activity) {
        builder = new a_2.a_3(activity)
                .a(R.string.show_permission_permission_granted)
                .b(R.string.snack_start_to_use_title)
                .a(Integer.valueOf(R.drawable.certificate))
                .d(android.R.string.ok)
                .a(false)
                .a(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction action) {
                        // The dialog is dismissed before finish(), so it does not remain attached
                        // to a finishing activity.
                        materialDialog.dismiss();
                        activity.finish();
                    }
                });
    }

    /**
     * The dialog field is set only here, so dismiss() before show() does nothing.
     */
    public void show() {
        if (builder != null) {
            dialog = builder.b();
        }
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.b();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.dialog = null;
    }

}
