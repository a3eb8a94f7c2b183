package com.afollestad.a;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.appcompat.R;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

/**
 * Stand-in for the contextual action bar library (not served): a selection bar shown over the
 * activity's toolbar. On its first start, the ViewStub with the given id is replaced in its parent
 * by a Toolbar that takes the stub's id, so later starts find and reuse that Toolbar. The bar has
 * a title, a menu whose clicks go to the callback and a close icon that finishes it.
 */
public class a_2 {

    private final AppCompatActivity activity;
    private final int stubId;
    private int menuRes;
    private int closeIconRes;
    private a_3 callback;
    private Toolbar toolbar;
    private CharSequence title;
    private boolean active;

    public a_2(AppCompatActivity activity, int stubId) {
        this.activity = activity;
        this.stubId = stubId;
    }

    /**
     * Menu shown in the bar.
     */
    public a_2 a(int menuRes) {
        this.menuRes = menuRes;
        return this;
    }

    /**
     * Icon of the close button.
     */
    public a_2 d(int drawableRes) {
        this.closeIconRes = drawableRes;
        return this;
    }

    public a_2 a(a_3 callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Sets the title from the string resource formatted with the args, and shows the bar if it is
     * not shown yet.
     */
    public a_2 a(int titleRes, Object... args) {
        show(activity.getString(titleRes, args));
        return this;
    }

    /**
     * True while the bar is shown.
     */
    public boolean a() {
        return active;
    }

    /**
     * Clears the bar's title and menu.
     */
    public a_2 b() {
        title = null;
        if (toolbar != null) {
            toolbar.setTitle(null);
            toolbar.getMenu().clear();
        }
        return this;
    }

    /**
     * Hides the bar, unless the callback's finished method returns false.
     */
    public void c() {
        if (callback != null && !callback.a(this)) {
            return;
        }
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }
        active = false;
    }

    /**
     * Saves the bar's settings, title and state.
     */
    public void a(Bundle out) {
        out.putInt("cab_stub_id", stubId);
        out.putInt("cab_menu", menuRes);
        out.putInt("cab_close_icon", closeIconRes);
        out.putCharSequence("cab_title", title);
        out.putBoolean("cab_active", active);
    }

    /**
     * Rebuilds a bar saved by a(Bundle), shown again if it was shown. Null if none was saved.
     */
    public static a_2 a(Bundle saved, AppCompatActivity activity, a_3 callback) {
        if (saved == null || !saved.containsKey("cab_stub_id")) {
            return null;
        }
        a_2 cab = new a_2(activity, saved.getInt("cab_stub_id"))
                .a(saved.getInt("cab_menu"))
                .d(saved.getInt("cab_close_icon"))
                .a(callback);
        if (saved.getBoolean("cab_active")) {
            cab.show(saved.getCharSequence("cab_title"));
        }
        return cab;
    }

    /**
     * Sets the title. If the bar is not shown, it is set up with the menu and close icon, the
     * callback is told it was created and, unless that returns false, the bar is shown.
     */
    private void show(CharSequence title) {
        this.title = title;
        if (toolbar == null) {
            toolbar = findToolbar();
        }
        toolbar.setTitle(title);
        if (active) {
            return;
        }
        toolbar.getMenu().clear();
        if (menuRes != 0) {
            toolbar.inflateMenu(menuRes);
        }
        if (closeIconRes != 0) {
            toolbar.setNavigationIcon(closeIconRes);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                c();
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return callback != null && callback.a(item);
            }
        });
        if (callback != null && !callback.a(this, toolbar.getMenu())) {
            return;
        }
        toolbar.setVisibility(View.VISIBLE);
        active = true;
    }

    /**
     * The Toolbar that replaced the stub, or a new one put in the stub's place, dark like an
     * action bar and coloured with the theme's primary colour.
     */
    private Toolbar findToolbar() {
        View view = activity.findViewById(stubId);
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        ViewStub stub = (ViewStub) view;
        ViewGroup parent = (ViewGroup) stub.getParent();
        int index = parent.indexOfChild(stub);
        Toolbar bar = new Toolbar(new ContextThemeWrapper(activity,
                R.style.ThemeOverlay_AppCompat_Dark_ActionBar));
        TypedValue primary = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        bar.setBackgroundColor(primary.data);
        bar.setId(stubId);
        parent.removeViewAt(index);
        parent.addView(bar, index, stub.getLayoutParams());
        return bar;
    }

    /**
     * Told about the bar's life and its menu clicks.
     */
    public interface a_3 {

        /**
         * The bar is set up with its menu. False keeps it hidden.
         */
        boolean a(a_2 cab, Menu menu);

        /**
         * A menu item was clicked.
         */
        boolean a(MenuItem item);

        /**
         * The bar is finishing. False keeps it shown.
         */
        boolean a(a_2 cab);
    }
}
