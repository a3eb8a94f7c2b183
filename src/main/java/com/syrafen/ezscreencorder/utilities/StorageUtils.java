package com.syrafen.ezscreencorder.utilities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import com.syrafen.ezscreencorder.screenrecorder.ScreenService;

import java.io.IOException;
import java.util.Locale;

/**
 * Storage space, permissions, the media store and video metadata. Space is in megabytes.
 */
public class StorageUtils {

    /**
     * The permissions PermissionFragment asks for.
     */
    private static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA};

    /**
     * When the current recording started, set by prepareThread.
     */
    private static volatile long recordStartMs = 0;

    public static boolean isStorageAvailable(Context context) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Free space on external storage in megabytes.
     */
    public static float getFreeSpaceMb(Context context) {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return statFs.getAvailableBytes() / 1024f / 1024f;
    }

    public static float getFreeSpace(Context context) {
        return getFreeSpaceMb(context);
    }

    public static float getAvailableStorage(Context context) {
        return getFreeSpaceMb(context);
    }

    /**
     * True when the overlay permission (API 23 and later) and every permission in
     * REQUIRED_PERMISSIONS are granted.
     */
    public static boolean hasRequiredPermissions(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
            return false;
        }
        for (String permission : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Marks the start of a recording; called first on the recorder thread.
     */
    public static void prepareThread() {
        recordStartMs = SystemClock.elapsedRealtime();
    }

    /**
     * Milliseconds since prepareThread.
     */
    public static long getRecordedMillis() {
        return SystemClock.elapsedRealtime() - recordStartMs;
    }

    /**
     * Adds the file of this name in the current record folder to the media store.
     */
    public static void scanFile(Context context, String fileName) {
        addToMediaStore(context, Environment.getExternalStorageDirectory() + "/"
                + ScreenService.folderName + "/" + fileName);
    }

    public static void addRecord(Context context, String fileName) {
        scanFile(context, fileName);
    }

    public static void scanMediaFile(Context context, Uri uri) {
        addToMediaStore(context, uri.getPath());
    }

    public static void addToMediaStore(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /**
     * Deletes the media store row of the file at this path.
     */
    public static void removeFromMediaStore(Context context, String path) {
        context.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                MediaStore.MediaColumns.DATA + "=?", new String[]{path});
    }

    public static void notifyFileDeleted(Context context, String path) {
        removeFromMediaStore(context, path);
    }

    /**
     * The video's duration, as "HH:MM:SS" when scaled, else the milliseconds. Null when the file
     * or its duration cannot be read.
     */
    public static String getMetadata(String path, boolean scaled) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration == null || !scaled) {
                return duration;
            }
            long seconds = Long.parseLong(duration) / 1000;
            return String.format(Locale.US, "%02d:%02d:%02d",
                    seconds / 3600, seconds / 60 % 60, seconds % 60);
        } catch (Exception e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    public static String getVideoLength(String path, boolean scaled) {
        return getMetadata(path, scaled);
    }

    /**
     * A frame of the video, scaled down to fit 512x384 for MINI_KIND. Null when none can be read.
     */
    public static Bitmap getThumbnail(String path, int kind) {
        Bitmap frame = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            frame = retriever.getFrameAtTime();
        } catch (Exception e) {
            return null;
        } finally {
            release(retriever);
        }
        if (frame == null || kind != MediaStore.Images.Thumbnails.MINI_KIND) {
            return frame;
        }
        float scale = Math.min(512f / frame.getWidth(), 384f / frame.getHeight());
        if (scale >= 1f) {
            return frame;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(frame, Math.round(frame.getWidth() * scale),
                Math.round(frame.getHeight() * scale), true);
        frame.recycle();
        return scaled;
    }

    public static Bitmap getVideoThumbnail(String path, int kind) {
        return getThumbnail(path, kind);
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
