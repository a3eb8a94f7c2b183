/*
 * Supplies thumbnail cells for a drag-select grid of files given as a list of paths. Each cell
 * loads its thumbnail with Picasso and draws a highlight over it when its index is selected.
 * Clicks and long clicks go from the holder to one OnItemActionListener, with the adapter
 * position. The path list is stored by reference, not copied, so changes its owner makes show up
 * after the grid is notified.
 */
package com.syrafen.ezscreencorder.filemanager;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.afollestad.dragselectrecyclerview.DragSelectRecyclerViewAdapter;
import com.squareup.picasso.Picasso;
import com.tealite.ezscreencorder.R;

import java.io.File;
import java.util.List;

public class FileGridAdapter extends DragSelectRecyclerViewAdapter {
    /**
     * Because this is static, every adapter shares one context and each new adapter replaces it.
     * Picasso loads use it rather than the holder's context.
     */
    static Context appContext;
    List<String> filePaths;
    private final OnItemActionListener listener;

    protected FileGridAdapter(Context context, OnItemActionListener listener, List<String> filePaths) {
        appContext = context;
        this.filePaths = filePaths;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return filePaths.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createGridItem(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindGridItem((GridItemHolder) holder, position);
    }

    public void bindGridItem(GridItemHolder holder, int index) {
        // The drag-select base class gets its own bind call first, before the highlight is chosen.
        super.onBindViewHolder(holder, index);

        Context context = holder.itemView.getContext();

        Uri uri = Uri.fromFile(new File(filePaths.get(index)));

        final ColorDrawable selectedHighlight;

        // Both branches load the same thumbnail; only the foreground differs.
        if (isIndexSelected(index)) {
            selectedHighlight = new ColorDrawable(ContextCompat.getColor(context, R.color.grid_foreground_selected));
            Picasso.with(appContext).load(uri).fit().centerInside()
                    .placeholder(R.drawable.video_view).into(holder.thumbnail);
        } else {
            // A null foreground clears a highlight left on a recycled holder, so an unselected
            // cell shows no stale selection.
            selectedHighlight = null;
            Picasso.with(appContext).load(uri).fit().centerInside()
                    .placeholder(R.drawable.video_view).into(holder.thumbnail);
        }

        holder.colorSquare.setForeground(selectedHighlight);
    }

    public GridItemHolder createGridItem(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.file_griditem_main, parent, false);
        return new GridItemHolder(itemView, listener);
    }

    /**
     * The index must be from 0 to getItemCount() - 1, or List.get throws.
     */
    public String getImagePath(int index) {
        return filePaths.get(index);
    }


    class GridItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public final RectangleView colorSquare;
        public final ImageView thumbnail;
        private final OnItemActionListener listener;

        public GridItemHolder(View itemView, OnItemActionListener listener) {
            super(itemView);

            this.listener = listener;
            thumbnail = (ImageView) itemView.findViewById(R.id.grid_image);
            colorSquare = (RectangleView) itemView.findViewById(R.id.colorSquare);
            this.itemView.setOnClickListener(this);
            this.itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read when the click happens, so it reflects moves since binding.
            // During a layout change it can be RecyclerView.NO_POSITION.
            if (listener != null)
                listener.onItemClick(getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            if (listener != null)
                listener.onItemLongClick(getAdapterPosition());

            // prevent click event when long pressed
            return true;
        }
    }


    /**
     * Receives adapter positions from GridItemHolder. When the listener is null, clicks and long
     * clicks do nothing, but long clicks are still consumed.
     */
    public interface OnItemActionListener {
        void onItemClick(int currentPosition);

        void onItemLongClick(int currentPosition);
    }
}
