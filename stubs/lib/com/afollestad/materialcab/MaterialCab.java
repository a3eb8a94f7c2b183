package com.afollestad.materialcab;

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
public class MaterialCab {

    private final AppCompatActivity activity;
    private final int stubId;
    private int menuRes;
    private int closeIconRes;
    private Callback callback;
    private Toolbar toolbar;
    private CharSequence title;
    private boolean active;

    public MaterialCab(AppCompatActivity activity, int stubId) {
        this.activity = activity;
        this.stubId = stubId;
    }

    public MaterialCab setMenu(int menuRes) {
        this.menuRes = menuRes;
        return this;
    }

    public MaterialCab setCloseDrawableRes(int drawableRes) {
        this.closeIconRes = drawableRes;
        return this;
    }

    /**
     * Shows the bar, telling the callback about its life and menu clicks.
     */
    public MaterialCab start(Callback callback) {
        this.callback = callback;
        show(title);
        return this;
    }

    /**
     * Sets the title from the string resource formatted with the args, and shows the bar if it is
     * not shown yet.
     */
    public MaterialCab setTitleRes(int titleRes, Object... args) {
        show(activity.getString(titleRes, args));
        return this;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Clears the bar's title and menu.
     */
    public MaterialCab reset() {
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
    public void finish() {
        if (callback != null && !callback.onCabFinished(this)) {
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
    public void saveState(Bundle out) {
        out.putInt("cab_stub_id", stubId);
        out.putInt("cab_menu", menuRes);
        out.putInt("cab_close_icon", closeIconRes);
        out.putCharSequence("cab_title", title);
        out.putBoolean("cab_active", active);
    }

    /**
     * Rebuilds a bar saved by saveState, shown again if it was shown. Null if none was saved.
     */
    public static MaterialCab restoreState(Bundle saved, AppCompatActivity activity, Callback callback) {
        if (saved == null || !saved.containsKey("cab_stub_id")) {
            return null;
        }
        MaterialCab cab = new MaterialCab(activity, saved.getInt("cab_stub_id"))
                .setMenu(saved.getInt("cab_menu"))
                .setCloseDrawableRes(saved.getInt("cab_close_icon"));
        cab.callback = callback;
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
                finish();
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return callback != null && callback.onCabItemClicked(item);
            }
        });
        if (callback != null && !callback.onCabCreated(this, toolbar.getMenu())) {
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
    public interface Callback {

        /**
         * The bar is set up with its menu. False keeps it hidden.
         */
        boolean onCabCreated(MaterialCab cab, Menu menu);

        /**
         * A menu item was clicked.
         */
        boolean onCabItemClicked(MenuItem item);

        /**
         * The bar is finishing. False keeps it shown.
         */
        boolean onCabFinished(MaterialCab cab);
    }
}
