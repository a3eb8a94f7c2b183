package com.afollestad.dragselectrecyclerview;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the drag-select library's adapter (not served): keeps the indices of the selected
 * items, tells its listener the selected count after each change, and refreshes the changed items.
 */
public abstract class a_2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<Integer> selected = new ArrayList<>();
    private a_3 listener;

    /**
     * The base binds nothing; subclasses bind their items and may call it first.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
    }

    public void a(a_3 listener) {
        this.listener = listener;
    }

    /**
     * True if the item at the index is selected.
     */
    public boolean f(int index) {
        return selected.contains(index);
    }

    /**
     * The selected indices, in ascending order.
     */
    public Integer[] f() {
        List<Integer> sorted = new ArrayList<>(selected);
        Collections.sort(sorted);
        return sorted.toArray(new Integer[0]);
    }

    /**
     * Number of selected items.
     */
    public int e() {
        return selected.size();
    }

    /**
     * Deselects all items.
     */
    public void d() {
        selected.clear();
        notifyDataSetChanged();
        changed();
    }

    /**
     * Selects the item at the index if it is not selected, deselects it otherwise.
     */
    public void d(int index) {
        if (!selected.remove((Integer) index)) {
            selected.add(index);
        }
        notifyItemChanged(index);
        changed();
    }

    /**
     * Selects or deselects the item at the index. Nothing changes if it already is.
     */
    void a(int index, boolean select) {
        if (select == f(index)) {
            return;
        }
        d(index);
    }

    /**
     * Redraws all items.
     */
    public void c() {
        notifyDataSetChanged();
    }

    /**
     * Saves the selected indices.
     */
    public void a(Bundle out) {
        out.putIntegerArrayList("selected_indices", new ArrayList<>(selected));
    }

    /**
     * Restores the indices saved by a(Bundle). Nothing happens without saved state.
     */
    public void b(Bundle saved) {
        if (saved == null || !saved.containsKey("selected_indices")) {
            return;
        }
        selected.clear();
        selected.addAll(saved.getIntegerArrayList("selected_indices"));
        notifyDataSetChanged();
        changed();
    }

    private void changed() {
        if (listener != null) {
            listener.a(selected.size());
        }
    }

    /**
     * Told the number of selected items after each change.
     */
    public interface a_3 {
        void a(int count);
    }
}
