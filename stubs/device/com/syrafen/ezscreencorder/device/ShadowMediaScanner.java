package com.syrafen.ezscreencorder.device;

import android.content.ContentUris;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/**
 * Stands in for the device's media scanner. Robolectric records the scanned paths but never tells
 * the listener; here each scan completes at once with a new content Uri of the media store, as a
 * device's scan does.
 */
@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner extends ShadowMediaScannerConnection {
    private static long lastId;

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, callback);
        for (String path : paths) {
            if (callback != null) {
                callback.onScanCompleted(path,
                        ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), ++lastId));
            }
        }
    }
}
