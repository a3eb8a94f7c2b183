package com.github.javiersantos.materialstyleddialogs;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Stand-in for the styled dialog library (not served): a plain MaterialDialog with a title, a
 * description, an icon and up to two buttons. The header colour is used as the title colour.
 */
public class MaterialStyledDialog {

    private final MaterialDialog dialog;

    private MaterialStyledDialog(MaterialDialog dialog) {
        this.dialog = dialog;
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Builder of the dialog. Each setter returns this builder.
     */
    public static class Builder {

        private final MaterialDialog.Builder builder;

        public Builder(Context context) {
            this.builder = new MaterialDialog.Builder(context);
        }

        public Builder setTitle(int titleRes) {
            builder.title(titleRes);
            return this;
        }

        public Builder setDescription(int descriptionRes) {
            builder.content(descriptionRes);
            return this;
        }

        public Builder setDescription(String description) {
            builder.content(description);
            return this;
        }

        /**
         * Header colour, shown as the title colour.
         */
        public Builder setHeaderColor(int colorRes) {
            builder.titleColorRes(colorRes);
            return this;
        }

        public Builder setIcon(Integer drawableRes) {
            builder.iconRes(drawableRes);
            return this;
        }

        public Builder setPositiveText(int textRes) {
            builder.positiveText(textRes);
            return this;
        }

        public Builder setNegativeText(int textRes) {
            builder.negativeText(textRes);
            return this;
        }

        public Builder onPositive(MaterialDialog.SingleButtonCallback callback) {
            builder.onPositive(callback);
            return this;
        }

        public Builder onNegative(MaterialDialog.SingleButtonCallback callback) {
            builder.onNegative(callback);
            return this;
        }

        /**
         * Whether back and outside touches close the dialog.
         */
        public Builder setCancelable(boolean cancelable) {
            builder.cancelable(cancelable);
            return this;
        }

        /**
         * Builds and shows the dialog.
         */
        public MaterialStyledDialog show() {
            return new MaterialStyledDialog(builder.show());
        }
    }
}
