/*
 * Drives the launch path under Robolectric. It prepares permissions and storage, builds
 * LauncherActivity, and takes the service intent that the activity recorded. It then creates
 * ScreenService with that intent and runs one start command. Afterwards it reads back what
 * Robolectric kept: a started activity, the last foreground notification and its actions, and the
 * TYPE_PHONE windows that were added. Each getNext call takes the recorded intent off
 * Robolectric's queue, so each one is read once and in start order.
 */
package com.syrafen.ezscreencorder.example;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.syrafen.ezscreencorder.activity.LauncherActivity;
import com.syrafen.ezscreencorder.screenrecorder.ScreenService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, with Robolectric as the host: the user has granted the
 * permissions, the launcher is opened, and the service it starts runs. Prints what the user then
 * has: the control notification and the overlay windows, or the permission screen when a
 * permission is missing (run with -Dmissing=true).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // Boolean.getBoolean reads a JVM system property. When it is absent or anything other than
        // "true" the result is false, so permissions are granted by default.
        if (!Boolean.getBoolean("missing")) {
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.CAMERA);
            // Drawing over other apps is a Settings check rather than a runtime permission, so it
            // needs its own shadow.
            ShadowSettings.setCanDrawOverlays(true);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 1 << 20 = 1,048,576 total, free and available blocks for the external storage
        // directory, so StatFs queries on it report space rather than none.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);

        Robolectric.buildActivity(LauncherActivity.class).setup();
        // Under Robolectric the launcher's startService is only recorded and the service does not
        // run, so its intent is taken from the queue here.
        Intent start = shadowOf(app).getNextStartedService();
        System.out.println("Launcher started the service: " + start.getAction());
        // Flags 0 and startId 1 run onStartCommand once with the launcher's intent.
        ServiceController<ScreenService> service = Robolectric.buildService(ScreenService.class, start)
                .create().startCommand(0, 1);

        // Null when the service started no activity, and then nothing is printed.
        Intent screen = shadowOf(app).getNextStartedActivity();
        if (screen != null) {
            System.out.println("Opened screen: " + screen.getComponent().getShortClassName());
        }
        // Null when the service never called startForeground.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        if (notification != null) {
            System.out.println("Foreground notification: "
                    + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " - "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            for (Notification.Action action : notification.actions) {
                System.out.println("  action: " + action.title);
            }
        }
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Shadow.extract returns Robolectric's shadow of the window manager, whose getViews lists
        // the views added through addView.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            // Only TYPE_PHONE windows are printed; FrontCameraController, for one, adds its
            // preview window with that type.
            if (params.type == WindowManager.LayoutParams.TYPE_PHONE) {
                System.out.println("Overlay window: " + window.getClass().getSimpleName() + " at "
                        + params.x + "," + params.y + " size " + params.width + "x" + params.height);
            }
        }
        // True only when the service called stopSelf.
        System.out.println("Service stopped itself: " + shadowOf(service.get()).isStoppedBySelf());
    }
}
