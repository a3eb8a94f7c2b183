/*
 * Lists the trimmed .mp4 videos kept in an "edit" folder under an app-named directory on external
 * storage, and lets the user play, share, rename or delete each one. onCreateView builds the
 * folder path from a preference, loadVideos fills the shared items list, and VideoListAdapter
 * shows that list in a RecyclerView. When a row is bound without both a cached duration and a
 * saved thumbnail, placeholders are shown and one background job per file name is queued on a
 * single-thread executor. The executor lives from onStart to onStop. Each job fills durationCache,
 * writes a JPEG thumbnail into the app cache folder, and then asks the adapter to redraw that row.
 * Rename and delete change the file, update MediaStore and reload both lists before the adapter is
 * told that its data changed.
 */
package com.syrafen.ezscreencorder.filemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.syrafen.ezscreencorder.UI.EmptyRecycleView;
import com.syrafen.ezscreencorder.utilities.AppLog;
import com.syrafen.ezscreencorder.utilities.StorageUtils;
import com.tealite.ezscreencorder.R;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Date;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fragment that lists the trimmed videos
 */
@SuppressWarnings("WeakerAccess")
public class FileTrimmedVideoFragment extends Fragment {


    // Variable
    EmptyRecycleView recyclerView;
    /**
     * Created in onCreateView; the background jobs and the rename and delete reloads call notify
     * methods on it.
     */
    VideoListAdapter adapter;
    /**
     * A single-thread executor, so thumbnail and duration jobs run one at a time in the order they
     * were submitted. It is null between onStop and the next onStart, and bindItem queues nothing
     * while it is null or shut down.
     */
    private ExecutorService executor;
    /**
     * The list that the adapter holds and reads positions from. loadVideos appends to it, so every
     * reload clears it first to avoid duplicate rows.
     */
    List<FileItem> items = new ArrayList<>();
    /**
     * Scratch list that loadVideos fills and sorts before copying it into items. It is cleared
     * together with items on every reload.
     */
    List<FileItem> videoItems = new ArrayList<>();
    /**
     * Formats sizes with exactly two decimals and no grouping, so 1.5 becomes "1.50". A value
     * below 1 loses its leading zero, so 0.5 becomes ".50".
     */
    DecimalFormat sizeFormat = new DecimalFormat("###.00");
    private File videoDir;
    private File thumbDir;
    /**
     * Fallback folder name, used when the "pf_cat_dir_list" preference has no value.
     */
    public String appName = "Ez ScreenCorder";
    /**
     * Subfolder under the app folder that holds the trimmed videos scanned by loadVideos.
     */
    private String folderName = "edit";
    /**
     * Kept as fields so that onStop can dismiss whichever of them is still showing.
     */
    private Dialog deleteDialog, renameDialog;
    // Written by the background job and read while binding on the main thread.
    private Map<String, String> durationCache = new ConcurrentHashMap<>();
    /**
     * Names of files whose job is queued or running. bindItem checks it so that scrolling a row
     * back into view does not queue the same file twice, and the job removes its name when it
     * finishes.
     */
    private ConcurrentLinkedQueue<String> pendingJobs = new ConcurrentLinkedQueue<>();
    /**
     * Android recreates fragments through a public no-argument constructor, so this one must stay.
     */
    public FileTrimmedVideoFragment() {
        // Required public constructor
    }


    /**
     * Create a new instance of FileTrimmedVideoFragment
     */
    public static FileTrimmedVideoFragment newInstance() {
        // Only logs and returns a new fragment; no arguments bundle is set.
        AppLog.debug("FileTrimmedVideoFrag", "create fragment");
        return new FileTrimmedVideoFragment();
    }


    /**
     * list files under file dir
     */
    private void loadVideos(File videoDir){
        // Every entry in the folder is examined, both files and subfolders.
        File[] cFiles = videoDir.listFiles();
        Date lastModDate = null;
        try {
            // Any exception thrown inside the loop is caught below. The entries appended before it
            // stay, and the sort and copy still run.
            for (File c : cFiles) {
                // file last modified date
                lastModDate = new Date(c.lastModified());
                // get videos
                if (!c.isDirectory() && c.getName().contains("mp4")) {
                    // The length is held as a float so the divisions below keep their fraction.
                    // Below 1024 the raw float is printed, so 500 bytes shows as "500.0 Byte".
                    float fileSize = c.length();
                    String fileSizeStr = "";
                    // The unit is chosen by powers of 1024. For example, 1536 bytes falls in the
                    // second branch and 1536 / 1024 = 1.5 is formatted as "1.50 KB". 3 * 1024 *
                    // 1024 bytes shows as "3.00 MB".
                    if(fileSize<1024){
                        fileSizeStr = fileSize+" Byte";
                    }else if(fileSize>=1024 && fileSize<1024*1024){
                        fileSizeStr = sizeFormat.format(fileSize / 1024) + " KB";
                    }else if(fileSize>=1024*1024 && fileSize<1024*1024*1024){
                        fileSizeStr = sizeFormat.format(fileSize / (1024 * 1024)) + " MB";
                    }else{
                        fileSizeStr = sizeFormat.format(fileSize / (1024 *1024*1024))  + " GB";
                    }
                    // The size is stored already formatted as text. The Date built from the file's
                    // modification time is what the row shows later.
                    videoItems.add(new FileItem(c.getName(), fileSizeStr, lastModDate,
                            c.getAbsolutePath(), "file_icon"));
                }
            }
        } catch (Exception e) {
        }
        // Sorted by FileItem's natural order and then reversed, so the rows appear in the reverse
        // of that order.
        Collections.sort(videoItems);
        Collections.reverse(videoItems);
        // Appended into the list the adapter shares. Callers clear items beforehand, so this
        // yields exactly one entry per matching file.
        items.addAll(videoItems);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        AppLog.debug("FileTrimmedVideoFrag", "onCreateView");
        // create dir
        String mAppName = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                        .getString("pf_cat_dir_list", appName);
        // For example, with the preference unset the path becomes the external storage root
        // followed by "/Ez ScreenCorder/edit".
        String rootStr = Environment.getExternalStorageDirectory().toString() + "/" + mAppName +"/"+folderName;
        View rootView = inflater.inflate(R.layout.file_recycle_view, container, false);
        // Kept in a field because renameVideo and deleteVideo reload from the same folder.
        videoDir = new File(rootStr);
        // cache dir
        File cacheDir = getActivity().getCacheDir();
        // Thumbnails are written to "app_directory" inside the app cache folder. A single mkdir is
        // enough because the cache folder already exists.
        thumbDir = new File(cacheDir, "app_directory");
        if (!thumbDir.exists()){
            thumbDir.mkdir();
        }
        // Both lists are cleared so that a view recreated by the same fragment instance does not
        // show each video twice.
        videoItems.clear();
        items.clear();
        loadVideos(videoDir);

        // empty view
        RelativeLayout emptyLayout        = (RelativeLayout) rootView.findViewById(R.id.empty_view);
        TextView emptyHintTxt    = (TextView) rootView.findViewById(R.id.empty_view_txt);
        ImageView emptyHintImg    = (ImageView) rootView.findViewById(R.id.empty_view_img);
        // This text and image are shown by the RecyclerView subclass in place of the list when it
        // has no items.
        emptyHintTxt.setText(getResources().getString(R.string.file_trim_manager_empty));
        int resId = R.drawable.cut;
        emptyHintImg.setImageResource(resId);

        recyclerView = (EmptyRecycleView) rootView.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        // The adapter gets the same list object as the fragment, so later reloads into items reach
        // it without a new adapter.
        adapter = new VideoListAdapter(getActivity(), items);
        recyclerView.setAdapter(adapter);
        // Attached after the adapter is set, so the empty layout can reflect the adapter's item
        // count.
        recyclerView.setEmptyView(emptyLayout);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.debug("FileTrimmedVideoFrag", "onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        AppLog.debug("FileTrimmedVideoFrag", "onDetach");
    }

    @Override
    public void onPause() {
        super.onPause();
        AppLog.debug("FileTrimmedVideoFrag", "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug("FileTrimmedVideoFrag", "onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
        AppLog.debug("FileTrimmedVideoFrag", "onStop");
        // A new executor is created only when none exists, so that restarting after onStop gets a
        // fresh one while repeated starts reuse the current one.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        AppLog.debug("FileTrimmedVideoFrag", "onStop");
        // cleanup vide task to release cpu resource
        if (executor != null) {
            // The pending names are cleared first so that rows bound after the next onStart can
            // queue their jobs again. shutdownNow interrupts the running job and drops the ones
            // still queued.
            pendingJobs.clear();
            executor.shutdownNow();
            executor = null;
        }
        // make sure there is no window leak
        if (deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
        }

        if (renameDialog != null && renameDialog.isShowing()) {
            renameDialog.dismiss();
        }


    }


    /**
     * Adapter for the video list
     */
    public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.VideoViewHolder> {

        /**
         * Resource id of the theme's selectableItemBackground attribute, resolved once in the
         * constructor.
         */
        private int backgroundResId;
        private final TypedValue selectableBackground = new TypedValue();

        /**
         * Same list object as the fragment's items. It stays null if the list was empty when the
         * adapter was created.
         */
        private List<FileItem> items;

        /**
         * ViewHolder class
         */
        public class VideoViewHolder extends RecyclerView.ViewHolder {
            public final View rootView;
            public final ImageView thumbnail;
            public final TextView nameText;
            public final TextView durationText;
            public final TextView sizeText;
            public final TextView dateText;
            public final ImageButton moreButton;

            /**
             * The child views are looked up once here, so binding does not repeat findViewById for
             * each row.
             */
            public VideoViewHolder(View rootView) {
                super(rootView);
                // binding
                this.rootView = rootView;
                this.thumbnail =  (ImageView) rootView.findViewById(R.id.image_thumb);
                this.nameText = (TextView) rootView.findViewById(R.id.text_name);
                this.durationText = (TextView) rootView.findViewById(R.id.text_second_row);
                this.sizeText = (TextView) rootView.findViewById(R.id.text_size);
                this.dateText = (TextView) rootView.findViewById(R.id.text_date);
                this.moreButton = (ImageButton) rootView.findViewById(R.id.more_button);
            }

            @Override
            public String toString() {
                // Adds the row's current name to the default holder text for logging.
                return super.toString() + " '" + nameText.getText();
            }
        }

        @Override
        public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every row uses the same file_view layout, so viewType is passed through but plays no
            // part.
            return inflateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(VideoViewHolder holder, int position) {
            bindItem(holder, position);
        }

        public VideoListAdapter(Context context, List<FileItem> items) {
            // Resolving with resolveRefs true yields the drawable resource id behind the attribute
            // rather than a reference to another attribute.
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground,
                    selectableBackground, true);
            this.backgroundResId = selectableBackground.resourceId;
            // add items
            if (items.size() > 0) {
                // The shared list is kept only when it already has entries. Otherwise the field
                // stays null and getItemCount reports zero.
                this.items = items;
            }
        }

        @Override
        public int getItemCount() {
            // Treats a null list as empty, so the RecyclerView shows the empty view instead of
            // failing.
            return items == null ? 0 : items.size();
        }

        /**
         * save thumbnail
         * @param fileName of thumbnail
         * @param bitmap of thumbnail
         */
        private void saveThumbnail(String fileName, Bitmap bitmap) {
            // The folder is checked again because the cache may have been cleared since
            // onCreateView created it.
            // The job that calls this may outlive the activity, so the folder kept by
            // onCreateView is used.
            File thumbDir = FileTrimmedVideoFragment.this.thumbDir;
            if (!thumbDir.exists()){
                thumbDir.mkdir();
            }
            // try-with-resources closes the stream even when compress throws. The file name is the
            // video name with ".jpg" in place of ".mp4".
            try (FileOutputStream out = new FileOutputStream(
                    new File(thumbDir, fileName))) {
                // JPEG at quality 30 keeps the cached thumbnails small. Picasso scales them to fit
                // the row in any case.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 30, out);
                out.flush();
            } catch(Exception e){
                e.printStackTrace();
            }
        }

        /**
         * show rename video dialog
         * @param path of vide
         * @param name of video
         */
        private void showRenameDialog(final String path, final String name) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // The text field is wrapped in a FrameLayout so that its left margin from the
            // dimension resource applies inside the dialog.
            final EditText input = new EditText(getActivity());
            FrameLayout layout = new FrameLayout(getActivity());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
            input.setLayoutParams(layoutParams);
            layout.addView(input);
            builder.setMessage(R.string.gallery_rename_dialog);
            builder.setTitle(R.string.gallery_rename);
            builder.setView(layout);
            // Set up the buttons
            builder.setPositiveButton(R.string.gallery_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String nValue = input.getText().toString();
                    // Empty input closes the dialog without renaming. Otherwise ".mp4" is
                    // appended, so "holiday" becomes "holiday.mp4".
                    if(!nValue.equals(""))
                        renameVideo(path, name, nValue + ".mp4");
                }
            });
            builder.setNegativeButton(R.string.gallery_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // Stored in the fragment field so that onStop can dismiss it if it is still open.
            renameDialog = builder.create();
            renameDialog.show();
        }

        /**
         * find thumbnail under folder
         * @param name of target thumbnail
         * @return null, if no thumbnail of target. Or, absolute path of thubnail
         */
        @SuppressWarnings("SameParameterValue")
        private String findThumbPath(String name) {
            // The cache folder is recomputed from the activity here. The result is null when the
            // folder or a file of that exact name is absent.
            String path = null;
            File cacheDir = getActivity().getCacheDir();
            File thumbDir = new File(cacheDir, "app_directory");
            if (!thumbDir.exists()){
                return path;
            }

            File[] cFiles = thumbDir.listFiles();
            // Only an exact, case-sensitive name match counts. The returned path joins the folder
            // path and the name with "/".
            for (File c : cFiles) {
                if(c.getName().equals(name)) {
                    path = thumbDir.getAbsolutePath()+"/"+name;
                }
            }
            return path;
        }


        /**
         * Binds one row. It shows either cached data or placeholders and, when data is missing,
         * queues a job that later triggers a rebind of this position.
         */
        public void bindItem(VideoViewHolder holder, final int position) {
            // get item info
            final String fName = items.get(position).getName();
            final String fPath = items.get(position).getPath();
            String vSize = items.get(position).getSize();
            java.util.Date mDate = items.get(position).getDate();
            // A row with any empty text field or a null date returns here, before its texts and
            // click listeners are set.
            if(fName.equals("") || fPath.equals("") || vSize.equals("") || mDate==null){
                return;
            }

            holder.nameText.setText(fName);
            holder.sizeText.setText(items.get(position).getSize());
            // The date is shown through its toString form, with no locale formatting.
            holder.dateText.setText(items.get(position).getDate().toString());


            holder.rootView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // play video
                            Uri uri;
                            // Set before leaving for another app, as shareVideo also does.
                            FileBrowserActivity.setInternalNavigation(true);
                            // The file is exposed through the FileProvider authority as a content
                            // URI. The flags below grant the viewing app access to that URI.
                            uri = FileProvider.getUriForFile(
                                    getActivity(),
                                    "com.syrafen.ezscreencorder.provider",
                                    new File(items.get(position).getPath()));

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            intent.setDataAndType(uri, "video/mp4");

                            startActivity(intent);

                        }
                    }
            );

            // find name string in hashmap
            String name_str = durationCache.get(fName);
            // find thumb in thumb directory
            final String target_thumb = findThumbPath(items.get(position).getName().split("\\.mp4")[0]+".jpg");

            // did we not be here before, or not have this name in hashmap
            if (name_str==null || name_str.isEmpty() || target_thumb==null) {
                // working...
                holder.durationText.setText("00:00:00");
                // Placeholder artwork while the job runs. The same thumbnail is loaded with the
                // same placeholder, so the row looks stable until a rebind brings the real image.
                Picasso.with(getActivity().getApplicationContext())
                        .load(R.drawable.video_view)
                        .fit()
                        .centerCrop()
                        .placeholder(R.drawable.video_view)
                        .into(holder.thumbnail);
                // put item into worker pool
                if (executor!=null && !executor.isShutdown()) {
                    // The name is the key, so two rows cannot both queue work for the same file. A
                    // name stays in the set until its job ends or onStop clears the set.
                    if (!pendingJobs.contains(fName)) {

                        // Added before submit so that a rebind arriving while the job waits in the
                        // queue sees it as pending.
                        pendingJobs.add(fName);
                        // The job works on the name and path captured here, so a list reloaded
                        // before it runs does not change its file.
                        executor.submit(new Runnable() {
                            @Override
                            public void run() {
                                AppLog.debug("FileTrimmedVideoFrag",
                                        "processing task of: "+ fName);
                                // This checks the interrupt flag once, at the start. A job
                                // cancelled by shutdownNow after this point runs its remaining
                                // steps.
                                if (Thread.interrupted()) {
                                    AppLog.debug("FileTrimmedVideoFrag",
                                            "this thread is interrupted" + fName);
                                    return;
                                }
                                // did we process this name before?
                                boolean watchUI = false;
                                // The duration is fetched only if no earlier job stored it. For
                                // example, a file that has a duration cached but no thumbnail goes
                                // straight to the thumbnail step.
                                if (!durationCache.containsKey(fName)) {
                                    // if we did not get this video's duration before
                                    String duration_str = StorageUtils.getVideoLength(fPath, true);
                                    if (duration_str != null) {
                                        durationCache.put(fName, duration_str);
                                        watchUI = true;
                                    } else {
                                        AppLog.warn("FileTrimmedVideoFrag",
                                                "Fail to get getVideoLength of " + fName);
                                    }
                                }

                                // process thumb if we don't have it
                                if (target_thumb==null) {
                                    // verify thumb length is more than 2 seconds.
                                    String duration_str = StorageUtils.getVideoLength(fPath, false);
                                    // The length fetched with the false flag is parsed as an
                                    // integer. A null or empty value, or a parsed value below
                                    // 2000, leaves this file without a thumbnail.
                                    if (duration_str == null || duration_str.isEmpty() ||
                                            Integer.parseInt(duration_str)<2000) {
                                        AppLog.warn("FileTrimmedVideoFrag",
                                                "This video is too short to get thumbnail: " + fName);
                                    } else {
                                        // get and save thumbnail image
                                        Bitmap thumbnail =
                                                StorageUtils.getVideoThumbnail(fPath, 1);
                                        // Nothing is saved and nothing is redrawn for this step
                                        // when no frame could be taken.
                                        if (thumbnail != null) {
                                            // The name written here matches the one findThumbPath
                                            // looks for during the rebind, for example "clip.mp4"
                                            // becomes "clip.jpg".
                                            saveThumbnail(fName.split("\\.mp4")[0]+".jpg",
                                                    thumbnail);
                                            // The bitmap is recycled right after it is written to
                                            // disk, since only the JPEG file is used afterwards.
                                            thumbnail.recycle();
                                            watchUI = true;
                                        }
                                    }
                                }

                                // if we did get any new information, then update current UI,
                                // unless the fragment was detached meanwhile
                                Activity activity = getActivity();
                                // A redraw is requested only if something new was stored.
                                // Redrawing without new data would run bindItem again for the row
                                // without adding anything for it to show.
                                if (watchUI && activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            // Adapter changes must happen on the main thread.
                                            // Rebinding this position lets bindItem read the new
                                            // cache entry and thumbnail file.
                                            adapter.notifyItemRangeChanged(position, 1);
                                        }
                                    });
                                }
                                // finally remove this job
                                pendingJobs.remove(fName);
                            }
                        });
                    } else {
                        // Reached when a rebind happens while a job for the same name is still
                        // queued or running.
                        AppLog.warn("FileTrimmedVideoFrag",
                                "This job is already in worker pool: " + fName);
                    }
                }

            // name string exist in hash map, and have thumb in folder, so we don't have to
            // process it
            } else {
                // Both a cached duration and a thumbnail file exist, so the row is filled directly
                // and no job is queued.
                AppLog.debug("FileTrimmedVideoFrag", "Name string using cache,:" + name_str);

                    holder.durationText.setText(name_str);
                    AppLog.debug("FileTrimmedVideoFrag", "get thumb from cache");
                    // The thumbnail is loaded from a file URI through Picasso, with the stock
                    // image shown as placeholder until it arrives.
                    Uri imgUri = Uri.fromFile(new File(target_thumb));
                    Picasso.with(getActivity().getApplicationContext())
                            .load(imgUri)
                            .fit()
                            .centerCrop()
                            .placeholder(R.drawable.video_view)
                            .into(holder.thumbnail);
            }

            // items more button onclick
            final ImageButton _moreButton = holder.moreButton;

            // The listener reads items at click time through the position captured at bind time.
            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final PopupMenu more_menu = new PopupMenu(getActivity(), _moreButton);
                    more_menu.getMenuInflater().inflate(R.menu.file_trimed_frag_more_menu, more_menu.getMenu());

                    more_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            // Each action reads the path and name from the list entry at that
                            // position when the menu item is chosen.
                            switch (item.getItemId()) {
                                // share selected video
                                case R.id.share:
                                    shareVideo(items.get(position).getName(), items.get(position).getPath());
                                    break;
                                // rename the selected video
                                case R.id.rename:
                                    showRenameDialog(items.get(position).getPath(), items.get(position).getName());
                                    break;
                                // delete the selected video
                                case R.id.delete:
                                    confirmDelete(items.get(position).getPath());
                                    break;
                                default:
                                    break;
                            }
                            // Returning true marks every menu item as handled, including ids the
                            // switch does not match.
                            return true;
                        }
                    });
                    more_menu.show();
                }
            });

        }

        /**
         * create delete dialog, where you can confirm deleting.
         */
        public void confirmDelete(final String del_path){
            // The dialog only asks for confirmation. Deleting the file and updating MediaStore
            // happen in the positive button handler.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.gallery_del_dialog);
            builder.setTitle(R.string.gallery_del);
            // Set up the buttons
            builder.setPositiveButton(R.string.gallery_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // delete file
                    deleteVideo(del_path);
                    // Scan file so it can be removed from MediaStore.
                    StorageUtils.removeFromMediaStore(getActivity(), del_path);
                }
            });
            builder.setNegativeButton(R.string.gallery_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // Stored in the fragment field so that onStop can dismiss it if it is still open.
            deleteDialog = builder.create();
            deleteDialog.show();
        }

        /**
         * share video to other app
         * @param vName name of video
         * @param vPath absolute path of video
         */
        public void shareVideo(final String vName, String vPath) {
            // Set before the chooser opens, as the play click also does.
            FileBrowserActivity.setInternalNavigation(true);
            // The file is scanned first so that MediaStore supplies a content URI. The share
            // intent is built only in the completion callback, from that URI.
            MediaScannerConnection.scanFile(getActivity(), new String[]{vPath}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(final String path, final Uri uri) {
                    final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("video/*");
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, vName);
                    shareIntent.putExtra(Intent.EXTRA_TITLE, vName);
                    // The URI from the scan, not the raw file path, is what the receiving app
                    // gets.
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    // A chooser is always shown, titled with the gallery_share string.
                    startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.gallery_share)));
                }
            });
        }

        /**
         * rename video file in file system
         * @param vPath old video absolute path
         * @param oriName name of original video
         * @param nValue name of new video
         */
        public void renameVideo(String vPath, String oriName, String nValue) {
            // String.replace swaps every occurrence of the old name in the full path. For example,
            // "/x/edit/a.mp4" with "a.mp4" and "b.mp4" gives "/x/edit/b.mp4".
            String nPath = vPath.replace(oriName, nValue);
            // _nFile refers to the existing file at vPath, and _oFile to the target file at the
            // new path.
            File _nFile = new File(vPath);
            File _oFile = new File(nPath);
            // A taken name is refused, as the rename would replace that video. Nothing changes
            // when the rename fails.
            if (_nFile.exists() && !_oFile.exists() && _nFile.renameTo(_oFile)) {
                // scan file so it can be removed from Mediastore.
                StorageUtils.removeFromMediaStore(getActivity(), vPath);
                // scan file so it can be add from Mediastore.
                StorageUtils.addToMediaStore(getActivity(), nPath);
                // The lists are rebuilt from the folder rather than patched in place, so the
                // renamed file takes its place in the sorted order.
                videoItems.clear();
                items.clear();
                loadVideos(videoDir);
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * delete item in list
         * @param p absolute path of video
         */
        public void deleteVideo(String p) {
            // A path that no longer exists is ignored, and the list is left as it is.
            File whichFile = new File(p);
            if (whichFile.exists()) {
                whichFile.delete();
                // Scan file so it can be removed from MediaStore.
                StorageUtils.removeFromMediaStore(getActivity(), p);
                // The lists are rebuilt from the folder after the delete, so the removed file
                // drops out.
                videoItems.clear();
                items.clear();
                loadVideos(videoDir);
                adapter.notifyDataSetChanged();
            }
        }

            public VideoViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
                // Inflated with attachToRoot false, because the RecyclerView attaches the row
                // itself.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_view, parent, false);
                VideoViewHolder videoViewHolder = new VideoViewHolder(view);
                return videoViewHolder;
            }

    }

}
