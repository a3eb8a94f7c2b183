/*
 * Robolectric tests for ScreenRecorder's stop timing and the bitrate it starts with, using the
 * projection, virtual display and codec shadows. A recorder is built over a projection from the
 * shadowed MediaProjectionManager, writing to a file in the cache folder and posting to a
 * main-looper handler. For the bitrate cases, an analytics subclass catches the events logged by
 * run(), and the first one's "bitrate" value is read.
 */
package com.syrafen.ezscreencorder.screenrecorder;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.syrafen.ezscreencorder.Host;
import com.syrafen.ezscreencorder.device.DeviceStandIns;
import com.syrafen.ezscreencorder.device.ShadowMediaProjection;
import com.syrafen.ezscreencorder.device.ShadowMediaProjectionManager;
import com.syrafen.ezscreencorder.device.ShadowSurfaceMediaCodec;
import com.syrafen.ezscreencorder.device.ShadowVirtualDisplay;
import com.syrafen.ezscreencorder.utilities.StorageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMediaProjectionManager.class, ShadowMediaProjection.class,
        ShadowVirtualDisplay.class, ShadowSurfaceMediaCodec.class})
public class ScreenRecorderTest {

    @Test
    public void onlyUserStopEndsRecordingBeforeThreeSeconds() {
        ScreenRecorder recorder = recorder(1280, 720, 6000000, null);
        StorageUtils.prepareThread();
        // A stop that the user did not ask for is held back until 3000 ms have passed on the
        // shadowed clock: at 2999 ms it is not ready, at 3000 ms it is.
        recorder.stopRequest(false);
        assertFalse(recorder.isReadyToStop());
        ShadowSystemClock.advanceBy(2999, TimeUnit.MILLISECONDS);
        assertFalse(recorder.isReadyToStop());
        ShadowSystemClock.advanceBy(1, TimeUnit.MILLISECONDS);
        assertTrue(recorder.isReadyToStop());

        // Called again before the second stop request, as before the first.
        StorageUtils.prepareThread();
        // A user's stop is ready at once, even this early.
        recorder.stopRequest(true);
        assertTrue(recorder.isReadyToStop());
    }

    @Test
    public void bitrateIsRaisedToTheFloorOfStandardSizes() {
        // 2,000,000 at 1280×720 is raised to 3,000,000; swapping width and height gives the same
        // floor.
        assertEquals(3000000, startedBitrate(1280, 720, 2000000));
        assertEquals(3000000, startedBitrate(720, 1280, 2000000));
        // 3,500,000 at 1080×1920 is raised to 4,000,000.
        assertEquals(4000000, startedBitrate(1080, 1920, 3500000));
        // Rates already above the floor are kept.
        assertEquals(6000000, startedBitrate(1280, 720, 6000000));
        // 640×480 gets no floor in these cases; the rate stays at 2,000,000.
        assertEquals(2000000, startedBitrate(640, 480, 2000000));
    }

    private int startedBitrate(int width, int height, int bitrate) {
        DeviceStandIns.install();
        List<Bundle> events = new ArrayList<>();
        // Only logEvent is overridden, so the bundles logged during run() are kept in order.
        ScreenRecorder recorder = recorder(width, height, bitrate, new FirebaseAnalytics() {
            @Override
            public void logEvent(String event, Bundle params) {
                events.add(params);
            }
        });
        // Asking to stop before run() makes the run end early, after the first event has been
        // logged.
        recorder.stopRequest(true);
        recorder.run();
        return events.get(0).getInt("bitrate");
    }

    private static ScreenRecorder recorder(int width, int height, int bitrate, FirebaseAnalytics callback) {
        Application app = Host.ready(4096);
        MediaProjectionManager manager = (MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Output goes to record.mp4 in the app's cache folder; callbacks go to a handler on the
        // main looper.
        return new ScreenRecorder(width, height, bitrate, 30, 1, false,
                manager.getMediaProjection(Activity.RESULT_OK, new Intent()),
                new File(app.getCacheDir(), "record.mp4").getPath(), callback,
                new Handler(Looper.getMainLooper()), app);
    }
}
