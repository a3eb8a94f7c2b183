package com.b.a.a;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Stand-in for the styled dialog library (not served): a plain MaterialDialog with a title, a
 * description, an icon and up to two buttons. The header colour is used as the title colour.
 */
public class a_2 {

    private final MaterialDialog dialog;

    private a_2(MaterialDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Dismisses the dialog.
     */
    public void b() {
        dialog.dismiss();
    }

    /**
     * Builder of the dialog. Each setter returns this builder.
     */
    public static class a_3 {

        private final MaterialDialog.Builder builder;

        public a_3(Context context) {
            this.builder = new MaterialDialog.Builder(context);
        }

        /**
         * Title.
         */
        public a_3 a(int titleRes) {
            builder.title(titleRes);
            return this;
        }

        /**
         * Description.
         */
        public a_3 b(int descriptionRes) {
            builder.content(descriptionRes);
            return this;
        }

        /**
         * Description.
         */
        public a_3 b(String description) {
            builder.content(description);
            return this;
        }

        /**
         * Header colour, shown as the title colour.
         */
        public a_3 c(int colorRes) {
            builder.titleColorRes(colorRes);
            return this;
        }

        /**
         * Icon.
         */
        public a_3 a(Integer drawableRes) {
            builder.iconRes(drawableRes);
            return this;
        }

        /**
         * Positive button text.
         */
        public a_3 d(int textRes) {
            builder.positiveText(textRes);
            return this;
        }

        /**
         * Negative button text.
         */
        public a_3 e(int textRes) {
            builder.negativeText(textRes);
            return this;
        }

        /**
         * Called when the positive button is clicked.
         */
        public a_3 a(MaterialDialog.SingleButtonCallback callback) {
            builder.onPositive(callback);
            return this;
        }

        /**
         * Called when the negative button is clicked.
         */
        public a_3 b(MaterialDialog.SingleButtonCallback callback) {
            builder.onNegative(callback);
            return this;
        }

        /**
         * Whether back and outside touches close the dialog.
         */
        public a_3 a(boolean cancelable) {
            builder.cancelable(cancelable);
            return this;
        }

        /**
         * Builds and shows the dialog.
         */
        public a_2 b() {
            return new a_2(builder.show());
        }
    }
}
