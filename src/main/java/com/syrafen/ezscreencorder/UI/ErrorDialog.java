/*
 * Builds a warning dialog chosen by a numeric error code and shows it on request. The constructor
 * picks the title and description for code 1001 or 1002. Any other code leaves builder null, so
 * show does nothing and dismiss has nothing to close. show keeps the dialog it creates so that
 * dismiss can close it, and onDismiss drops the context and dialog references.
 */
package com.syrafen.ezscreencorder.UI;

import android.content.Context;
import android.content.DialogInterface;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.tealite.ezscreencorder.R;

public class ErrorDialog implements DialogInterface.OnDismissListener {
    /**
     * Set only by show; null before the first show and after onDismiss.
     */
    private MaterialStyledDialog dialog;
    private MaterialStyledDialog.Builder builder;
    private Context context;


    public ErrorDialog(Context context, int errorCode) {
        this.context = context;
        switch (errorCode) {
            // Both known codes build the same warning-styled dialog with one button that only
            // closes it; they differ only in their title and description strings.
            case 1001:
                builder = new MaterialStyledDialog.Builder(context)
                        .setTitle(R.string.dialog_something_went_wrong)
                        .setDescription(R.string.dialog_trim_format_error)
                        .setHeaderColor(R.color.warn_dialog_color)
                        .setIcon(R.drawable.warning)
                        .setPositiveText(R.string.dialog_error_confirm)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction action) {
                                materialDialog.dismiss();
                            }
                        });
                break;
            case 1002:
                builder = new MaterialStyledDialog.Builder(context)
                        .setTitle(R.string.dialog_trim_not_support_too_short)
                        .setDescription(R.string.dialog_trim_not_support_too_short_des)
                        .setHeaderColor(R.color.warn_dialog_color)
                        .setIcon(R.drawable.warning)
                        .setPositiveText(R.string.dialog_error_confirm)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction action) {
                                materialDialog.dismiss();
                            }
                        });
                break;
            // Unknown codes raise no error here; the object exists but can never show anything.
            default:
                break;
        }
    }

    public void show() {
        if (builder != null) {
            // Each call builds and shows a new dialog and overwrites the stored one, so dismiss
            // only reaches the latest dialog.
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
        // Only context and dialog are cleared; builder is kept, so a later show still builds from
        // it.
        context = null;
        this.dialog = null;
    }

}
