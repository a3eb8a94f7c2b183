/*
 * Lists the .jpg files of a screenshot folder in a three-column drag-select grid and lets the user
 * open, share or delete them. onCreateView takes the folder name from the "pf_cat_dir_list"
 * preference under the external storage root, fills imagePaths through loadImages, and gives that
 * list to FileGridAdapter. After a delete, the list is cleared and refilled in place before the
 * adapter is notified. A long press starts drag selection, and each change in the selection count
 * opens, retitles or closes a MaterialCab bar whose share and delete items act on the selected
 * indices. Adapter selection and cab state are saved in onSaveInstanceState and restored in
 * onCreateView.
 */
package com.syrafen.ezscreencorder.filemanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.dragselectrecyclerview.DragSelectRecyclerView;
import com.afollestad.dragselectrecyclerview.DragSelectRecyclerViewAdapter;
import com.afollestad.materialcab.MaterialCab;
import com.syrafen.ezscreencorder.utilities.AppLog;
import com.syrafen.ezscreencorder.utilities.StorageUtils;
import com.tealite.ezscreencorder.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The fragment is its own cab callback, adapter selection listener and item action listener, so
 * every tap, long press, selection change and cab action comes back into the methods below.
 */
public class FileDragSelectImageFragment extends Fragment implements MaterialCab.Callback
        ,DragSelectRecyclerViewAdapter.SelectionListener, FileGridAdapter.OnItemActionListener {

    /**
     * Set in onCreateView; onCabItemClicked, onCabFinished and onSaveInstanceState use it without
     * a null check, so they expect the view to exist already.
     */
    private FileGridAdapter adapter;
    private DragSelectRecyclerView recyclerView;
    /**
     * Resolved once in onCreateView and reused by the delete confirmation to rescan the same
     * folder.
     */
    private File directory;
    /**
     * Kept so that onStop can dismiss a confirmation that is still open.
     */
    private Dialog deleteDialog;

    // Action mode's status
    private MaterialCab cab;

    // folder name
    public String folderName = "Ez ScreenCorder";

    // Store the list of image paths
    List<String> imagePaths = new ArrayList<>();
    /**
     * Scratch list that loadImages appends to; callers clear both lists first, or a rescan would
     * add every path a second time.
     */
    List<String> scannedPaths = new ArrayList<>();

    /**
     * Takes no arguments; the folder is read from preferences only when the view is created.
     */
    public static FileDragSelectImageFragment newInstance() {
        AppLog.debug("FileDragSelectImageFrag", "create fragment");
        return new FileDragSelectImageFragment();
    }

    /**
     * Load images to arraylist according to the directory
     */

    private void loadImages(File file) {
        // listFiles returns null if the folder cannot be read; the for loop then throws, the catch
        // swallows it, and the sort and publish below run on an empty list.
        File [] files = file.listFiles();
        try {
            for (File file1 : files) {
                if (!file1.isDirectory()) {
                    // The match is a case-sensitive substring test on the whole name, so
                    // "a.jpg.bak" is listed and "A.JPG" is not.
                    if (file1.getName().contains("jpg")) {
                        scannedPaths.add(file1.getAbsolutePath());
                        AppLog.debug("FileDragSelectImageFrag", "get path" + file1.getAbsolutePath());
                    }
                }
            }
        } catch (Exception e) {
            // directory could not be listed: treat it as empty
        }

        // Sort the scanned images in DESC order
        Collections.sort(scannedPaths);
        // Sorting and then reversing gives descending string order, not numeric order: "1.jpg",
        // "9.jpg", "10.jpg" come out as "9.jpg", "10.jpg", "1.jpg".
        Collections.reverse(scannedPaths);

        // Publish the scanned paths
        imagePaths.addAll(scannedPaths);
    }

    @Override
    public void onDragSelectionChanged(int count) {
        // The first positive count builds and starts the cab, and later counts only change its
        // title. A count of zero finishes the cab and nulls it, so the next selection builds a new
        // one.
        if (count > 0) {
            if (cab == null) {
                cab = new MaterialCab((AppCompatActivity) getActivity(), R.id.cab_stub)
                        .setMenu(R.menu.cab)
                        .setCloseDrawableRes(R.drawable.ic_action_cancel_white)
                        .start(this);
            }
            // The count is passed as the format argument of the title string.
            cab.setTitleRes(R.string.gallery_selection, count );
        } else if (cab != null && cab.isActive()) {
            cab.reset().finish();
            cab = null;
        }
    }

    /**
     * The paths are captured when the dialog opens, because the caller clears the selection right
     * after showing it.
     */
    public void showDeleteDialog(final ArrayList<String> paths) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.gallery_del_dialog);
        builder.setTitle(R.string.gallery_del);

        builder.setPositiveButton(R.string.gallery_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Paths that no longer exist are skipped, and each existing path is also reported
                // through StorageUtils.notifyFileDeleted.
                for (String path : paths) {
                    File file = new File(path);
                    if (file.exists()) {
                        // delete from storage
                        file.delete();
                        StorageUtils.notifyFileDeleted(getActivity(), path);
                    }
                }
                // The grid is rebuilt from a fresh scan of the folder instead of by removing
                // entries, so it shows whatever remains on disk.
                scannedPaths.clear();
                imagePaths.clear();
                loadImages(directory);
                adapter.notifyDataSetChanged();
            }
        });

        builder.setNegativeButton(R.string.gallery_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        deleteDialog = builder.create();
        deleteDialog.show();
    }

    @Override
    public boolean onCabItemClicked(MenuItem item) {
        // Only the share and del items are handled here; any other item does nothing but still
        // returns true.
        if(item.getItemId() == R.id.share) {
            // change to internal app navigation
            FileBrowserActivity.setInternalNavigation(true);
            // create multiple image uris and share
            ArrayList<Uri> imageUris = new ArrayList<>();
            // Indices from the adapter are turned back into file paths through getImagePath.
            for (Integer i : adapter.getSelectedIndices())
            {
                File file = new File(adapter.getImagePath(i));
                // The authority string must match the FileProvider the manifest declares, or
                // getUriForFile throws.
                Uri uri = FileProvider.getUriForFile(getActivity().getApplicationContext(),
                        "com.syrafen.ezscreencorder.provider", file);
                AppLog.debug("FileDragSelectImageFrag", "on Share: " + uri.getPath());
                imageUris.add(uri);
            }

            // start share intent
            if (imageUris.size() == 1) { /* share single image */
                Intent shareIntent = new Intent();
                // The read grant lets the chosen app open the content URIs.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUris.get(0));
                shareIntent.setType("image/jpeg");
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.gallery_share)));
                // Clear all selected objects
                if (adapter.getSelectedCount() > 0) {
                    adapter.clearSelected();
                }
            } else if (imageUris.size() > 1) { /* share multiple images */
                Intent shareIntent = new Intent();
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                shareIntent.setType("image/jpeg");
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.gallery_share)));
                // Clear all selected objects
                if (adapter.getSelectedCount() > 0) {
                    adapter.clearSelected();
                }
            }
        } else if(item.getItemId() == R.id.del) {
            // Paths are collected before the selection is cleared, since the indices mean nothing
            // once it is gone.
            ArrayList<String> paths = new ArrayList<>();
            for (Integer i : adapter.getSelectedIndices())
            {
                paths.add(adapter.getImagePath(i));
            }
            showDeleteDialog(paths);
            // Clear selected objects
            if (adapter.getSelectedCount() > 0) {
                adapter.clearSelected();
            }
        }
        return true;
    }

    @Override
    public boolean onCabFinished(MaterialCab cab) {
        // Clear all selected objects
        if (adapter.getSelectedCount() > 0) {
            adapter.clearSelected();
        }
        return true;
    }

    @Override
    public boolean onCabCreated(MaterialCab cab, Menu menu) {
        return true;
    }

    @Override
    public void onItemClick(int index) {
        // While anything is selected, a tap toggles that item instead of opening it.
        if (adapter.getSelectedCount() > 0) {
            adapter.toggleSelected(index);
        } else {
            // open the image in a viewer
            //change to internal app navigation
            FileBrowserActivity.setInternalNavigation(true);
            // The file is shared as a content URI with a read grant, not as a file path.
            Uri imageUri = FileProvider.getUriForFile(getActivity(),
                    "com.syrafen.ezscreencorder.provider", new File(imagePaths.get(index)));
            AppLog.debug("FileDragSelectImageFrag", "onClick: " + imageUri.getPath());
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setAction(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(imageUri, "image/*");
            startActivity(intent);
        }
    }

    @Override
    public void onItemLongClick(int index) {
        // A long press starts drag selection with the pressed item as the anchor.
        recyclerView.setDragSelectActive(true, index);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // The adapter check is needed because this can be called before onCreateView has created
        // it; hiding the menu drops any selection.
        if (!menuVisible && adapter != null) {
            if (adapter.getSelectedCount() > 0) {
                adapter.clearSelected();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.debug("FileDragSelectImageFrag", "onCreateView");
        View rootView = inflater.inflate(R.layout.file_main, container, false);

        // folder to store screenshots/videos
        String preferenceString = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                .getString("pf_cat_dir_list", folderName);
        // With the default preference, the path is the external storage root followed by "/Ez
        // ScreenCorder".
        String screenshotPath = Environment
                .getExternalStorageDirectory().toString() + "/" + preferenceString;
        directory = new File(screenshotPath);

        if(!directory.exists()) {
            // mkdir creates only the last folder of the path.
            directory.mkdir();
        }

        // Both lists are cleared because fields survive a recreated view, and loadImages only
        // appends.
        scannedPaths.clear();
        imagePaths.clear();
        loadImages(directory);

        RelativeLayout emptyView = (RelativeLayout) rootView.findViewById(R.id.empty_view);
        TextView emptyViewText = (TextView) rootView.findViewById(R.id.empty_view_txt);
        ImageView emptyViewImage = (ImageView) rootView.findViewById(R.id.empty_view_img);
        // set hint text for empty view
        emptyViewText.setText(getResources().getString(R.string.file_screenshot_manager_empty));
        // set image for empty view
        emptyViewImage.setImageResource(R.drawable.image);

        adapter = new FileGridAdapter(getActivity(), this, imagePaths);
        adapter.setSelectionListener(this);
        // savedInstanceState is null on first creation and holds the saved selection after a
        // recreation.
        adapter.restoreInstanceState(savedInstanceState);

        recyclerView = (DragSelectRecyclerView) rootView.findViewById(R.id.list);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        recyclerView.setAdapter(adapter);
        // The empty view stands in for the grid while the adapter has no items.
        recyclerView.setEmptyView(emptyView);

        // The cab field is reset from saved state so that onDragSelectionChanged reuses a restored
        // bar instead of starting a second one.
        cab = MaterialCab.restoreState(savedInstanceState,
                (AppCompatActivity) getActivity(), FileDragSelectImageFragment.this);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // The cab state is saved only while a bar exists; the adapter's selection is always saved.
        adapter.saveInstanceState(out);
        if (cab != null) {
            cab.saveState(out);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AppLog.debug("FileDragSelectImageFrag", "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        AppLog.debug("FileDragSelectImageFrag", "onStop");
        // An open delete dialog is dismissed when the fragment stops, because its confirm handler
        // calls getActivity and the adapter.
        if (deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
        }
    }
}
