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
public abstract class DragSelectRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<Integer> selected = new ArrayList<>();
    private SelectionListener listener;

    /**
     * The base binds nothing; subclasses bind their items and may call it first.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
    }

    public void setSelectionListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * True if the item at the index is selected.
     */
    public boolean isIndexSelected(int index) {
        return selected.contains(index);
    }

    /**
     * The selected indices, in ascending order.
     */
    public Integer[] getSelectedIndices() {
        List<Integer> sorted = new ArrayList<>(selected);
        Collections.sort(sorted);
        return sorted.toArray(new Integer[0]);
    }

    /**
     * Number of selected items.
     */
    public int getSelectedCount() {
        return selected.size();
    }

    /**
     * Deselects all items.
     */
    public void clearSelected() {
        selected.clear();
        notifyDataSetChanged();
        changed();
    }

    /**
     * Selects the item at the index if it is not selected, deselects it otherwise.
     */
    public void toggleSelected(int index) {
        if (!selected.remove((Integer) index)) {
            selected.add(index);
        }
        notifyItemChanged(index);
        changed();
    }

    /**
     * Selects or deselects the item at the index. Nothing changes if it already is.
     */
    void setSelected(int index, boolean select) {
        if (select == isIndexSelected(index)) {
            return;
        }
        toggleSelected(index);
    }

    /**
     * Saves the selected indices.
     */
    public void saveInstanceState(Bundle out) {
        out.putIntegerArrayList("selected_indices", new ArrayList<>(selected));
    }

    /**
     * Restores the indices saved by saveInstanceState. Nothing happens without saved state.
     */
    public void restoreInstanceState(Bundle saved) {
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
            listener.onDragSelectionChanged(selected.size());
        }
    }

    /**
     * Told the number of selected items after each change.
     */
    public interface SelectionListener {
        void onDragSelectionChanged(int count);
    }
}
