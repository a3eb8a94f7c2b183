/*
 * Shows a separate empty-state view in place of the list whenever the adapter has no items.
 * setAdapter moves the data observer from the old adapter to the new one. The observer, setAdapter
 * and setEmptyView all lead to updateEmptyState, which sets the list and the empty view to
 * opposite visibilities.
 */
package com.syrafen.ezscreencorder.UI;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class EmptyRecycleView extends RecyclerView {

    /**
     * Null until setEmptyView is called; while it is null, updateEmptyState leaves both views as
     * they are.
     */
    private View emptyView;

    /**
     * A full change and items inserted or removed can all change whether the list is empty.
     */
    private final RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override public void onChanged() {
            updateEmptyState();
        }

        @Override public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyState();
        }

        @Override public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyState();
        }
    };

    public EmptyRecycleView(Context context) {
        super(context);
    }

    public EmptyRecycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecycleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override public void setAdapter(Adapter adapter) {
        // Read before super.setAdapter replaces it, so the observer can be removed from the old
        // adapter; otherwise that adapter would keep driving updateEmptyState for a list no longer
        // shown.
        final RecyclerView.Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(dataObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(dataObserver);
        }
        // Checked at once, because registering the observer gives no callback for the items
        // already present.
        updateEmptyState();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyState();
    }

    void updateEmptyState() {
        // Needs both an empty view and an adapter; with either missing nothing changes. Example: 0
        // items makes the empty view VISIBLE and the list GONE, and 3 items do the reverse.
        if (emptyView != null && getAdapter() != null) {
            final boolean emptyViewVisible = getAdapter().getItemCount() == 0;
            emptyView.setVisibility(emptyViewVisible ? VISIBLE : GONE);
            setVisibility(emptyViewVisible ? GONE : VISIBLE);
        }
    }
}
