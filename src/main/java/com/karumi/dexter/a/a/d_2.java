package com.karumi.dexter.a.a;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.ViewGroup;

import com.karumi.dexter.i_2;

/**
 * Shows a long Snackbar in the given root view whenever the response's a() returns false.
 */
public class d_2 extends b_2 {

  private final ViewGroup a;
  private final String b;
  private final String c;
  private final View.OnClickListener d;
  private final Snackbar.Callback e;

  private d_2(ViewGroup rootView, String message, String actionMessage,
      View.OnClickListener onClickListener,
      Snackbar.Callback callback) {
    this.a = rootView;
    this.b = message;
    this.c = actionMessage;
    this.d = onClickListener;
    this.e = callback;
  }

  private void a() {
    Snackbar snackbar = Snackbar.make(a, b, Snackbar.LENGTH_LONG);
    // The action is attached only when both its text and its listener are set. The callback is
    // optional.
    if (this.c != null && this.d != null) {
      snackbar.setAction(c, d);
    }
    if (this.e != null) {
      snackbar.addCallback(e);
    }
    snackbar.show();
  }

  @Override public void a(i_2 response) {
    super.a(response);
    if (!response.a()) {
      a();
    }
  }

  /**
   * Builder in which the root view and message are fixed at creation and the other fields are
   * optional.
   */
  public static class a_2 {

    private final ViewGroup a;
    private final String b;
    private String c;
    private View.OnClickListener d;
    private Snackbar.Callback e;

    private a_2(ViewGroup viewGroup, String message) {
      a = viewGroup;
      b = message;
    }

    public static a_2 a(ViewGroup rootView, int messageResId) {
      return a(rootView, rootView.getContext().getString(messageResId));
    }

    public static a_2 a(ViewGroup rootView, String message) {
      return new a_2(rootView, message);
    }

    public a_2 a(int messageResId) {
      return a(a.getContext().getString(messageResId));
    }

    /**
     * Sets the action text and a listener that opens this app's system details screen.
     */
    public a_2 a(String message) {
      c = message;
      d = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          Context context = a.getContext();
          Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          // NEW_TASK lets startActivity work even when the view's context is not an activity.
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(intent);
        }
      };
      return this;
    }

    public d_2 a() {
      return new d_2(a, b, c, d, e);
    }
  }
}
