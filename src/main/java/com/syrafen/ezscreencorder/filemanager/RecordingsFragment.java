/*
 * Lists the MP4 recordings in a directory chosen by a preference under external storage and shows
 * each one as a row with size, date, duration and thumbnail. onCreateView scans the directory into
 * the videos list, which the inner adapter shares by reference; rename and delete clear and rescan
 * that same list and then notify the adapter. Durations and thumbnails are produced by jobs on a
 * thread pool that exists only between onStart and onStop. The jobs store results in a name-keyed
 * map and a cache folder of JPEGs, then ask the UI thread to rebind the row. Each row's menu can
 * share, rename, delete or trim the file.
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
import android.media.MediaMetadataRetriever;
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
import android.view.MenuInflater;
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
import com.syrafen.ezscreencorder.UI.ErrorDialog;
import com.syrafen.ezscreencorder.activity.TrimmerActivity;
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

public class RecordingsFragment extends Fragment {

    /**
     * A fixed pool of five threads, created in onStart when null and shut down and set to null in
     * onStop, so it is null while the fragment is stopped; onBindViewHolder submits thumbnail jobs
     * only when it is non-null and not shut down.
     */
    ExecutorService          executor;
    /**
     * Holds only the most recent dialog from showMessage, so dismissMessage can close that one
     * alone.
     */
    ErrorDialog              messageDialog;
    /**
     * The list handed to the adapter. It is cleared and refilled in place rather than replaced, so
     * an adapter holding this reference sees each rescan after notifyDataSetChanged.
     */
    List<FileItem>           videos        = new ArrayList<FileItem>();
    /**
     * Staging list that loadVideos fills and sorts before copying into videos; each caller clears
     * both lists first, or a rescan would append duplicates.
     */
    List<FileItem>           scannedVideos = new ArrayList<FileItem>();

    EmptyRecycleView         recyclerView;
    FileVideoAdapter         adapter;

    /**
     * Always prints two decimals, e.g. 1.5 becomes "1.50".
     */
    DecimalFormat            sizeFormat    = new DecimalFormat("###.00");
    /**
     * Also the fallback directory name when no directory preference is saved.
     */
    public String            appName       = "Ez ScreenCorder";
    // dir for default recording location
    private File             videoDir;
    // dir for storing cached thumbnails
    private File             cacheDir;

    /**
     * Both dialogs are kept only so onStop can dismiss whichever is still showing.
     */
    private Dialog           deleteDialog;
    private Dialog           renameDialog;

    /**
     * Maps a file name, not a path, to the duration string from StorageUtils.getMetadata(path,
     * true). Background thumbnail jobs fill it, and onBindViewHolder reads it on the UI thread, so
     * it is a concurrent map.
     */
    private Map<String, String> thumbnailNames             = new ConcurrentHashMap<String, String>();
    /**
     * Names of files whose thumbnail job is queued or running. onBindViewHolder checks it so one
     * file never has two jobs at once, each finished job removes its own name, and onStop clears
     * it when the pool is discarded.
     */
    private ConcurrentLinkedQueue<String> pendingThumbJobs = new ConcurrentLinkedQueue<String>();

    public static RecordingsFragment newInstance() {
        AppLog.i("FileVideoFrag", "create fragment");
        return new RecordingsFragment();
    }

    /**
     * messageType is passed straight to ErrorDialog, which chooses the text; the previous dialog
     * reference is overwritten.
     */
    private void showMessage(int messageType) {
        messageDialog = new ErrorDialog(getActivity(), messageType);
        messageDialog.show();
    }

    // Scan video files in the specified directory
    private void loadVideos(File targetDir) {
        // listFiles returns null when the directory is missing or unreadable; the loop below then
        // throws inside the try, and the catch ends the scan with nothing added.
        File[] files = targetDir.listFiles();

        try {
            for (File f : files) {
                Date lastModDate = new Date(f.lastModified());
                // Matches any non-directory whose name contains "mp4" anywhere, not only as the
                // extension.
                if ((!f.isDirectory()) && f.getName().contains("mp4")) {
                    // Size is held as a float so the divisions below keep fractions; e.g.
                    // 1,572,864 bytes is 1.5 × 1024 × 1024 and falls in the MB branch as "1.50
                    // MB".
                    float fileSize = f.length();
                    // Don't include the file that is too small
                    if (fileSize <= 64 * 1024)
                        continue;
                    String fileSizeString = "";
                    if (fileSize < 1024) {
                        fileSizeString = fileSize + " Byte";
                    } else if (fileSize >= 1024 && fileSize < 1024 * 1024) {
                        // E.g. 100,000 bytes / 1024 = 97.65625, printed as "97.66 KB".
                        fileSizeString = sizeFormat.format(fileSize / (float) 1024) + " KB";
                    } else if (fileSize >= 1024 * 1024 && fileSize < 1024 * 1024 * 1024) {
                        fileSizeString = sizeFormat.format(fileSize / (float) (1024 * 1024)) + " MB";
                    } else {
                        fileSizeString = sizeFormat.format(fileSize / (float) (1024 * 1024 * 1024)) + " GB";
                    }
                    // The absolute path stored here is what play, share, rename, delete, trim and
                    // the thumbnail jobs all read later.
                    scannedVideos.add(new FileItem(f.getName(), fileSizeString, lastModDate, f.getAbsolutePath(), "file_icon"));
                }
            }
        } catch (Exception e) {
        }

        // Sorted by FileItem's natural ordering and then reversed, so rows appear in the opposite
        // order to compareTo; every rescan rebuilds that same order.
        Collections.sort(scannedVideos);
        Collections.reverse(scannedVideos);
        // Copies the sorted result into the list the adapter shares.
        videos.addAll(scannedVideos);

    }

    /**
     * Does nothing when no message has been shown yet.
     */
    private void dismissMessage() {
        if (messageDialog != null) {
            messageDialog.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        AppLog.i("FileVideoFrag", "onCreateView");

        // The recordings folder is a name stored under this key and resolved under the external
        // storage root; with nothing saved, appName is used as the folder name.
        String customDirPrefKey = "pf_cat_dir_list";
        String customDirName = PreferenceManager.getDefaultSharedPreferences(this.getActivity()
                .getApplicationContext()).getString(customDirPrefKey, appName);
        String savedFilepath = Environment.getExternalStorageDirectory()
                .toString() + "/" + customDirName;

        View view = inflater.inflate(R.layout.file_recycle_view, container, false);

        videoDir = new File(savedFilepath);
        // Thumbnail cache is a subfolder of the app cache directory. findThumbnail rebuilds the
        // same folder by name and saveThumbnail writes into this field, so the folder name must
        // match in both places.
        cacheDir = new File(getActivity().getCacheDir(), "app_directory");
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }

        // Both lists are cleared first so a later onCreateView on the same fragment instance does
        // not duplicate rows.
        scannedVideos.clear();
        videos.clear();
        loadVideos(videoDir);

        RelativeLayout emptyView = (RelativeLayout) view.findViewById(R.id.empty_view);
        TextView emptyViewTxt = (TextView) view.findViewById(R.id.empty_view_txt);
        ImageView emptyViewImg = (ImageView) view.findViewById(R.id.empty_view_img);
        emptyViewTxt.setText(getResources().getString(R.string.file_manager_empty));
        emptyViewImg.setImageResource(R.drawable.video_view);

        recyclerView = (EmptyRecycleView) view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        // The adapter receives videos itself; if it is empty at this point, the adapter keeps no
        // list and reports zero items.
        adapter = new FileVideoAdapter(getActivity(), videos);
        recyclerView.setAdapter(adapter);
        recyclerView.setEmptyView(emptyView);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.i("FileVideoFrag", "onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        AppLog.i("FileVideoFrag", "onDetach");
    }

    @Override
    public void onPause() {
        super.onPause();
        AppLog.i("FileVideoFrag", "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.i("FileVideoFrag", "onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
        AppLog.i("FileVideoFrag", "onStart");
        // The pool is created here rather than in onCreateView because onStop discards it, and
        // each later start needs a fresh one.
        if(executor == null){
            executor = Executors.newFixedThreadPool(5);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        AppLog.i("FileVideoFrag", "onStop");
        if(executor != null){
            // Cleared with the shutdown, since jobs that never run would never remove their names
            // and would block resubmission after the next onStart.
            pendingThumbJobs.clear();
            // shutdownNow interrupts running jobs and returns the ones that never started; only
            // their count is logged. A job already past its interruption check still runs to the
            // end.
            AppLog.d("FileVideoFrag", "Runnable size: " +  executor.shutdownNow().size());
            // Set to null so onStart builds a new pool; a shut-down pool accepts no tasks.
            executor = null;
        }
        if (deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
        }
        if (renameDialog != null && renameDialog.isShowing()) {
            renameDialog.dismiss();
        }

        dismissMessage();
    }



    /**
     * Binds FileItems to rows, queues background jobs for missing durations and thumbnails, and
     * carries out each row's menu actions. As an inner class it works directly on the fragment's
     * lists, cache folder, executor and dialogs.
     */
    public class FileVideoAdapter extends RecyclerView.Adapter<FileVideoAdapter.FileVideoViewHolder> {
        private final TypedValue selectableBackground = new TypedValue();
        private int backgroundResId;
        private List<FileItem>   items;

        public FileVideoAdapter(Context context, List<FileItem> items) {
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground,
                    selectableBackground, true);
            backgroundResId = selectableBackground.resourceId;

            // items stays null when the list passed in is empty, and getItemCount then reports
            // zero.
            if (items.size() > 0) {
                this.items = items;
            }
        }

        @Override
        public FileVideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.file_view, parent, false);
            return new FileVideoViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public void onBindViewHolder(final FileVideoViewHolder holder, final int position) {

            // position is the index at bind time; the listeners below capture it and look the item
            // up again when clicked.
            final String name = items.get(position).getName();
            final String path = items.get(position).getPath();
            final String size = items.get(position).getSize();
            final java.util.Date date = items.get(position).getDate();

            // A row with any blank field or no date returns before any text, thumbnail or listener
            // is set.
            if (name.equals("") || path.equals("") || size.equals("") || date == null) {
                return;
            }

            holder.nameText.setText(name);
            holder.sizeText.setText(items.get(position).getSize());
            holder.dateText.setText(items.get(position).getDate().toString());

            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FileBrowserActivity.setInternalNavigation(true);
                    // The file is exposed through FileProvider under this authority, which has to
                    // match a provider the app declares, and the intent grants the receiving
                    // player read and write access to that content Uri.
                    Uri contentUri = FileProvider.getUriForFile(getActivity(),
                            "com.syrafen.ezscreencorder.provider", new File(
                                    items.get(position).getPath()));
                    Intent videoIntent = new Intent(Intent.ACTION_VIEW);
                    videoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    videoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    videoIntent.setDataAndType(contentUri, "video/mp4");
                    startActivity(videoIntent);
                }
            });

            final String fileName = items.get(position).getName();
            // Duration saved by an earlier job under the file name; null until a job has succeeded
            // for this file.
            String metadata = thumbnailNames.get(fileName);
            // split takes a regular expression, so the dot is escaped. For "rec.mp4" this gives
            // "rec" + ".jpg" = "rec.jpg". saveThumbnail is called with the same formula, and the
            // two must stay in step.
            final String thumbPath = findThumbnail(items.get(position).getName().split("\\.mp4")[0]
                    + ".jpg");

            // The cached branch needs both a duration and a thumbnail file; having only one of
            // them still falls to the else branch.
            if (metadata != null && !metadata.isEmpty() && thumbPath != null) {
                // Load duration & thumbnail from cache
                AppLog.i("FileVideoFrag", "Name string using cache,:" + metadata);
                holder.durationText.setText(metadata);
                AppLog.i("FileVideoFrag", "get thumb from cache");
                // Picasso loads the cached JPEG, fits and center-crops it to the view, and shows
                // the generic video drawable while loading.
                Uri imageUri = Uri.fromFile(new File(thumbPath));
                Picasso.with(getActivity().getApplicationContext()).load(imageUri).fit().centerCrop()
                        .placeholder(R.drawable.video_view).into(holder.thumbView);
            } else {
                // Placeholder duration and image stay until a job fills the caches and rebinds the
                // row.
                holder.durationText.setText("00:00:00");
                Picasso.with(getActivity().getApplicationContext()).load(R.drawable.video_view).fit().centerCrop()
                        .placeholder(R.drawable.video_view).into(holder.thumbView);

                // While the fragment is stopped the executor is null, so nothing is queued and the
                // row keeps the placeholder until it is bound again after onStart.
                if(executor != null && !executor.isShutdown()){
                // A second bind of the same file while its job is queued or running only logs a
                // warning.
                if (!pendingThumbJobs.contains(fileName)) {
                    pendingThumbJobs.add(fileName);
                    executor.submit(new Runnable() {
                        @Override
                        public void run() {
                            AppLog.i("FileVideoFrag", "processing task of: " + fileName);
                            // Thread.interrupted also clears the flag; a job cancelled by
                            // shutdownNow before this point leaves without touching either cache.
                            if (Thread.interrupted()) {
                                AppLog.i("FileVideoFrag", "this thread is interrupted" + fileName);
                                return;
                            } else {
                                boolean getThumbSuccess = false;
                                // An earlier job may already have stored the duration, for
                                // instance one that got a duration but no thumbnail, so the
                                // duration is fetched only once per file.
                                if (!thumbnailNames.containsKey(fileName)) {
                                    String videoDuration = StorageUtils.getMetadata(path, true);
                                    if (videoDuration != null) {
                                        thumbnailNames.put(fileName, videoDuration);
                                        getThumbSuccess = true;
                                    } else {
                                        AppLog.w("FileVideoFrag",
                                                "Fail to get getVideoLength of " + fileName);
                                    }
                                }

                                // thumbPath, name and path were captured at bind time, so a list
                                // rebuilt since then does not change which file this job reads. A
                                // thumbnail is generated only if none was cached then.
                                if (thumbPath == null) {
                                    // The value from getMetadata(path, false) is parsed as an
                                    // integer, and a thumbnail is made only when it is 2000 or
                                    // more; e.g. "1500" logs the warning below and saves no image.
                                    String beforeScaleDuration = StorageUtils.getMetadata(path, false);
                                    // A video under the threshold never gets a thumbnail, so each
                                    // later bind queues a job again; that job finds the duration
                                    // cached, makes nothing and posts no refresh.
                                    if (beforeScaleDuration != null
                                            && !beforeScaleDuration.isEmpty()
                                            && Integer.parseInt(beforeScaleDuration) >= 2000) {
                                        // The bitmap is recycled straight after saving, since only
                                        // the JPEG file is used from then on.
                                        Bitmap thumbnail = StorageUtils.getThumbnail(path, 1);
                                        if (thumbnail != null) {
                                            // Same formula as the lookup at bind time: "rec.mp4"
                                            // gives "rec.jpg".
                                            String thumbName = name.split("\\.mp4")[0] + ".jpg";
                                            saveThumbnail(thumbName, thumbnail);
                                            thumbnail.recycle();
                                            getThumbSuccess = true;
                                        }
                                    } else {
                                        AppLog.w("FileVideoFrag",
                                                "This video is too short to get thumbnail: "
                                                        + fileName);
                                    }
                                }

                                // True if either the duration or the thumbnail was obtained.
                                // Rebinding the row then takes the cached path. A fragment
                                // detached meanwhile has no activity and no row to refresh.
                                Activity activity = getActivity();
                                if (getThumbSuccess && activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Rebinds only the one row at the bind-time position,
                                            // which then takes the cached branch if both values
                                            // are present.
                                            adapter.notifyItemRangeChanged(position, 1);
                                        }
                                    });
                                }
                                // Removal comes after the refresh is posted, so a bind in between
                                // still treats the job as pending.
                                pendingThumbJobs.remove(fileName);
                            }
                        }
                    });

                } else {
                    AppLog.w("FileVideoFrag",
                            "This job is already in worker pool: " + fileName);
                }
            }
            }

            // Each menu action looks up the item at the captured position when it is chosen.
            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(getActivity(), holder.moreButton);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.file_frag_more_menu, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.share:
                                    shareVideo(items.get(position).getName(),
                                            items.get(position).getPath());
                                    break;
                                case R.id.rename:
                                    showRenameDialog(items.get(position).getPath(),
                                            items.get(position).getName());
                                    break;
                                case R.id.delete:
                                    confirmDelete(items.get(position).getPath());
                                    break;
                                case R.id.trim:
                                    // The duration is compared in milliseconds, so a video must
                                    // run longer than two seconds; getDuration returns 0 when it
                                    // cannot read one, and that gets the same message as a short
                                    // video.
                                    if (getDuration(position) > 2000) {
                                        if (isValidVideo(items.get(position).getPath())) {
                                            openTrimmer(items.get(position).getPath());
                                        } else {
                                            // 1001 and 1002 are message types for ErrorDialog: the
                                            // first is shown for a file the retriever cannot open,
                                            // the second for one of 2000 ms or less.
                                            showMessage(1001);
                                        }
                                    } else {
                                        showMessage(1002);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // Returns true for every item, unknown ids included, marking the click
                            // handled.
                            return true;
                        }
                    });
                    popup.show();
                }
            });

        }

        /**
         * Looks up each child view once, when the row is created, so binding only sets values on
         * the saved references.
         */
        public class FileVideoViewHolder extends RecyclerView.ViewHolder {

            public final View      rootView;
            public final ImageView thumbView;
            public final TextView  nameText;
            public final TextView  durationText;
            public final TextView  sizeText;
            public final TextView  dateText;
            public final ImageButton moreButton;

            public FileVideoViewHolder(View view) {
                super(view);
                rootView = view;
                thumbView = (ImageView) view.findViewById(R.id.image_thumb);
                nameText = (TextView) view.findViewById(R.id.text_name);
                durationText = (TextView) view.findViewById(R.id.text_second_row);
                sizeText = (TextView) view.findViewById(R.id.text_size);
                dateText = (TextView) view.findViewById(R.id.text_date);
                moreButton = (ImageButton) view.findViewById(R.id.more_button);
            }

            @Override
            public String toString() {
                return super.toString() + " '" + nameText.getText();
            }
        }

        private void openTrimmer(String path) {
            FileBrowserActivity.setInternalNavigation(true);
            Intent trimIntent = new Intent(getActivity(), TrimmerActivity.class);
            // The trimmer receives the absolute file path as a string extra under this key.
            trimIntent.putExtra("EXTRA_VIDEO_PATH", path);
            startActivity(trimIntent);
        }

        /**
         * Writes a JPEG at quality 30 into the cache directory under the name findThumbnail looks
         * for. Errors are only printed, and the file is closed either way.
         */
        private void saveThumbnail(String name, Bitmap thumb) {
            File appDir = cacheDir;
            if (!appDir.exists()) {
                // Recreated in case the cache folder was removed after onCreateView made it.
                appDir.mkdir();
            }
            try (FileOutputStream destination = new FileOutputStream(new File(appDir, name))) {
                thumb.compress(Bitmap.CompressFormat.JPEG, 30, destination);
                destination.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        private void shareVideo(final String videoName, String filePath) {
            FileBrowserActivity.setInternalNavigation(true);
            // The file is scanned first so the media scanner supplies a content Uri for it; the
            // share intent is built only in the completion callback, with that Uri as the stream.
            MediaScannerConnection.scanFile(getActivity(), new String[] {
                    filePath
            }, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("video/*");
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, videoName);
                            shareIntent.putExtra(Intent.EXTRA_TITLE, videoName);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                            startActivity(Intent.createChooser(shareIntent, getResources()
                                    .getString(R.string.gallery_share)));
                            }
                    });
        }

        private void renameVideo(String filePath, String oldName, String reName) {

            // E.g. a path ending "/rec.mp4" with oldName "rec.mp4" and reName "clip.mp4" ends
            // "/clip.mp4"; replace acts on every occurrence of oldName in the whole path string.
            String newFilePath = filePath.replace(oldName, reName);
            File toBeRenamed = new File(filePath);
            File newFile = new File(newFilePath);
            // A name that is taken is refused, since renaming onto it would replace that file.
            // Nothing changes when the rename fails.
            if (toBeRenamed.exists() && !newFile.exists() && toBeRenamed.renameTo(newFile)) {
                // Delete the file path from MediaStore
                StorageUtils.removeFromMediaStore(getActivity(), filePath);
                // Save the file path to MediaStore
                StorageUtils.addToMediaStore(getActivity(), newFilePath);
                // A full rescan rather than editing one item, so order, sizes and dates come from
                // disk again.
                scannedVideos.clear();
                videos.clear();

                loadVideos(videoDir);
                adapter.notifyDataSetChanged();
            }
        }

        // the warning msg when user try to delete
        private void confirmDelete(final String filePath) {
            AlertDialog.Builder deleteWarning = new AlertDialog.Builder(
                    RecordingsFragment.this.getActivity());
            // Deletion happens only from the positive button; cancel just closes the dialog.
            deleteWarning.setMessage(R.string.gallery_del_dialog);
            deleteWarning.setTitle(R.string.gallery_del);
            deleteWarning.setPositiveButton(R.string.gallery_confirm,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            deleteVideo(filePath);
                        }
                    });
            deleteWarning.setNegativeButton(R.string.gallery_cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            deleteDialog = deleteWarning.create();
            deleteDialog.show();
        }

        // the warning msg when user try to rename
        private void showRenameDialog(final String filePath, final String oldFileName) {
            final AlertDialog.Builder renameAlert = new AlertDialog.Builder(getActivity());
            // set FrameLayout parameter
            final EditText editText = new EditText(RecordingsFragment.this.getActivity());
            final FrameLayout container =
                    new FrameLayout(RecordingsFragment.this.getActivity());
            final FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
            // Only a left margin is set, so the text field sits indented inside the dialog's
            // frame.
            params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
            editText.setLayoutParams(params);
            container.addView(editText);

            renameAlert.setMessage(R.string.gallery_rename_dialog);
            renameAlert.setTitle(R.string.gallery_rename);
            renameAlert.setView(container);
            renameAlert.setPositiveButton(R.string.gallery_confirm,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Typed text gets the extension appended, e.g. "clip" becomes
                            // "clip.mp4"; a blank entry is ignored without any message.
                            String renamedFile = editText.getText().toString();
                                if(!renamedFile.equals("")){
                                    renameVideo(filePath,oldFileName,renamedFile + ".mp4");
                                }
                        }
                    });
            renameAlert.setNegativeButton(R.string.gallery_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            renameDialog = renameAlert.create();
            renameDialog.show();
        }

        private void deleteVideo(String filePath) {
            File toBeDeleted = new File(filePath);
            // Only an existing file triggers the MediaStore removal and the rescan; a path already
            // gone changes nothing on screen.
            if (toBeDeleted.exists()) {
                toBeDeleted.delete();
                // Delete the file path from MediaStore
                StorageUtils.removeFromMediaStore(getActivity(), filePath);
                scannedVideos.clear();
                videos.clear();

                loadVideos(videoDir);
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * Reads the container's duration string in milliseconds; any failure, including a null
         * string that parseLong rejects, leaves 0. The retriever is released in finally on both
         * paths.
         */
        private long getDuration(int position) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            long duration = 0;
            try {
                retriever.setDataSource(items.get(position).getPath());
                String thumbLength = retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                duration = Long.parseLong(thumbLength);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return duration;
        }

        /**
         * Valid means only that setDataSource accepted the file; no tracks or frames are checked.
         */
        private boolean isValidVideo(String filePath) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            boolean isValid = true;
            try {
                retriever.setDataSource(filePath);
            } catch (Exception e) {
                isValid = false;
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return isValid;
        }

        /**
         * Scans every entry of the cache folder on each bind and returns the path of an exact name
         * match, or null when the folder or the file is missing.
         */
        private String findThumbnail(String thumbName) {
            File appDir = new File(getActivity().getCacheDir(), "app_directory");
            if (!appDir.exists()) {
                return null;
            } else {
                String tempPath = null;
                File[] cachedFiles = appDir.listFiles();
                for (File cachedFile : cachedFiles) {
                    if (cachedFile.getName().equals(thumbName)) {
                        tempPath = appDir.getAbsolutePath() + "/" + thumbName;
                    }
                }
                return tempPath;
            }
        }

    }
}
