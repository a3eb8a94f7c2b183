/*
 * Robolectric checks the app's first launch: the launcher hands off to ScreenService with a
 * start-foreground intent and finishes itself, then the service posts its foreground notification
 * and adds a bubble window. Host.ready first grants every permission, allows overlays and reports
 * 4096 MB free, so the service's permission gate has nothing missing.
 */
package com.syrafen.ezscreencorder;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.support.v4.app.NotificationCompat;

import com.syrafen.ezscreencorder.activity.LauncherActivity;
import com.syrafen.ezscreencorder.screenrecorder.ScreenService;
import com.tealite.ezscreencorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartsServiceInForegroundWithBubble() {
        Application app = Host.ready(4096);

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertTrue(launcher.isFinishing());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("com.example.app.screenrecorder.action.startforeground", start.getAction());

        // The launcher's own intent is replayed into a Robolectric-built service, so the service
        // sees exactly the action the launcher sent; create() then startCommand follows the
        // system's order of onCreate before onStartCommand.
        ScreenService service = Robolectric.buildService(ScreenService.class, start).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Ez ScreenCorder", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(3, NotificationCompat.getActionCount(notification));
        assertEquals("Record", notification.actions[0].title.toString());
        WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
        // The bubble is taken to be the last view added to the window manager, so this breaks if
        // another overlay window is added after it.
        View bubble = windows.get(windows.size() - 1);
        assertEquals(R.drawable.camera, shadowOf(((ImageView) bubble).getDrawable()).getCreatedFromResId());
    }
}
