/*
 * Turns a Dexter permission report into feedback: when any requested permission is denied, a long
 * Snackbar with the set message appears in the given root view. The Builder collects the root view
 * and message, and optionally an action that opens this app's system settings page. build() hands
 * these to the private constructor. The listener keeps only these final fields, so it shows a new
 * Snackbar for every report that has a denial.
 */
package com.syrafen.ezscreencorder.UI;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.ViewGroup;

import com.karumi.dexter.MultiplePermissionsReport;

/**
 * Shows a long Snackbar in the given root view whenever a permission is denied.
 */
public class SnackbarOnAnyDeniedMultiplePermissionsListener extends EmptyMultiplePermissionsListener {

  private final ViewGroup rootView;
  private final String message;
  private final String actionMessage;
  private final View.OnClickListener onClickListener;
  private final Snackbar.Callback callback;

  private SnackbarOnAnyDeniedMultiplePermissionsListener(ViewGroup rootView, String message, String actionMessage,
      View.OnClickListener onClickListener,
      Snackbar.Callback callback) {
    this.rootView = rootView;
    this.message = message;
    this.actionMessage = actionMessage;
    this.onClickListener = onClickListener;
    this.callback = callback;
  }

  private void showSnackbar() {
    Snackbar snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_LONG);
    // The action is added only when both its text and its listener are set; withOpenSettingsButton
    // always sets the two together.
    if (this.actionMessage != null && this.onClickListener != null) {
      snackbar.setAction(actionMessage, onClickListener);
    }
    if (this.callback != null) {
      snackbar.addCallback(callback);
    }
    snackbar.show();
  }

  @Override public void onPermissionsChecked(MultiplePermissionsReport report) {
    super.onPermissionsChecked(report);
    // A single denied permission is enough to show the Snackbar; a report with every permission
    // granted shows nothing.
    if (!report.areAllPermissionsGranted()) {
      showSnackbar();
    }
  }

  public static class Builder {

    private final ViewGroup rootView;
    private final String message;
    private String actionMessage;
    private View.OnClickListener onClickListener;
    private Snackbar.Callback callback;

    private Builder(ViewGroup viewGroup, String message) {
      rootView = viewGroup;
      this.message = message;
    }

    /**
     * The string is resolved through the root view's context, so rootView must already be non-null
     * here.
     */
    public static Builder with(ViewGroup rootView, int messageResId) {
      return with(rootView, rootView.getContext().getString(messageResId));
    }

    public static Builder with(ViewGroup rootView, String message) {
      return new Builder(rootView, message);
    }

    public Builder withOpenSettingsButton(int messageResId) {
      return withOpenSettingsButton(rootView.getContext().getString(messageResId));
    }

    public Builder withOpenSettingsButton(String message) {
      actionMessage = message;
      onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          Context context = rootView.getContext();
          // The package URI points the details screen at this app. NEW_TASK lets the start succeed
          // even when the view's context is not an activity.
          Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(intent);
        }
      };
      return this;
    }

    /**
     * Fields left unset stay null, and showSnackbar treats that as no action and no callback.
     */
    public SnackbarOnAnyDeniedMultiplePermissionsListener build() {
      return new SnackbarOnAnyDeniedMultiplePermissionsListener(rootView, message, actionMessage, onClickListener, callback);
    }
  }
}
