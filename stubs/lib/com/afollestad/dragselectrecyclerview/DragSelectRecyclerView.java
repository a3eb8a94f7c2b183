package com.afollestad.dragselectrecyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.syrafen.ezscreencorder.UI.EmptyRecycleView;

/**
 * Stand-in for the drag-select library's list (not served). After setDragSelectActive(true, index)
 * the item at the index is selected, and while the finger moves the items from that index up to
 * the one under the finger are selected. Lifting the finger ends the drag. The adapter must be a
 * DragSelectRecyclerViewAdapter.
 */
public class DragSelectRecyclerView extends EmptyRecycleView {

    private boolean dragging;
    private int startIndex;
    private int lastIndex;

    public DragSelectRecyclerView(Context context) {
        super(context);
    }

    public DragSelectRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Starts drag selection at the index when active is true, ends it otherwise.
     */
    public void setDragSelectActive(boolean active, int index) {
        dragging = active;
        if (active) {
            startIndex = index;
            lastIndex = index;
            ((DragSelectRecyclerViewAdapter) getAdapter()).setSelected(index, true);
        }
    }

    /**
     * While dragging, moves select items instead of scrolling the list.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (dragging) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                dragging = false;
            } else if (action == MotionEvent.ACTION_MOVE) {
                View child = findChildViewUnder(event.getX(), event.getY());
                int index = child == null ? NO_POSITION : getChildAdapterPosition(child);
                if (index != NO_POSITION && index != lastIndex) {
                    dragTo(index);
                }
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Selects the items between the start and the index, and deselects those the previous range
     * held beyond it.
     */
    private void dragTo(int index) {
        DragSelectRecyclerViewAdapter adapter = (DragSelectRecyclerViewAdapter) getAdapter();
        int oldFirst = Math.min(startIndex, lastIndex);
        int oldLast = Math.max(startIndex, lastIndex);
        int first = Math.min(startIndex, index);
        int last = Math.max(startIndex, index);
        for (int i = oldFirst; i <= oldLast; i++) {
            if (i < first || i > last) {
                adapter.setSelected(i, false);
            }
        }
        for (int i = first; i <= last; i++) {
            adapter.setSelected(i, true);
        }
        lastIndex = index;
    }
}
