package com.syrafen.ezscreencorder;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests set on the Android host before a job: permissions, mounted storage and its free
 * space.
 */
public final class Host {
    public static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA};

    private Host() {
    }

    /** Grants every permission the app asks for and mounts storage with the given free space. */
    public static Application ready(long freeMb) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        ShadowSettings.setCanDrawOverlays(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        freeSpace(freeMb);
        return app;
    }

    /** Free space of external storage in megabytes (4 KiB blocks). */
    public static void freeSpace(long freeMb) {
        int blocks = (int) (freeMb * 256);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks + 256, blocks, blocks);
    }

    /** The app's default folder under external storage, made if missing. */
    public static File folder(String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), name);
        dir.mkdirs();
        return dir;
    }
}
