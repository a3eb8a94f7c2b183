/*
 * Besides the flows named in the class comment, the tests cover free-space checks, microphone and
 * file errors, and the shape of the result notification. Each test starts the service with the
 * start-foreground action and then sends it further start commands: actions pressed on the control
 * notification (id 101) or the result notification (id 102), and intents returned by
 * GrantPermissionActivity once it has a RESULT_OK. Overlay windows are found through the
 * window-manager shadow by their class and drawable resource, and touch events are sent to them
 * directly. Tests that wait on encoder threads poll with await(), which also runs the main looper,
 * while timed UI steps are driven by idling the main looper for set spans.
 */
package com.syrafen.ezscreencorder.screenrecorder;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioRecord;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v7.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrafen.ezscreencorder.Host;
import com.syrafen.ezscreencorder.activity.GrantPermissionActivity;
import com.syrafen.ezscreencorder.device.DeviceStandIns;
import com.syrafen.ezscreencorder.device.ShadowFrameImageReader;
import com.syrafen.ezscreencorder.device.ShadowMediaScanner;
import com.syrafen.ezscreencorder.device.ShadowMediaProjection;
import com.syrafen.ezscreencorder.device.ShadowMediaProjectionManager;
import com.syrafen.ezscreencorder.device.ShadowSurfaceMediaCodec;
import com.syrafen.ezscreencorder.device.ShadowVirtualDisplay;
import com.syrafen.ezscreencorder.filemanager.FileBrowserActivity;
import com.tealite.ezscreencorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The service's jobs as a user drives them: the bubble and its menu, recording from the menu or
 * the notification, screenshots, the front camera, shake and exit. The stand-ins in stubs/device
 * play the screen capture, the encoder and the microphone; TrackMuxer tells which tracks got
 * samples.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMediaProjectionManager.class, ShadowMediaProjection.class,
        ShadowVirtualDisplay.class, ShadowSurfaceMediaCodec.class, ShadowFrameImageReader.class,
        ScreenServiceTest.TrackMuxer.class, ShadowMediaScanner.class})
public class ScreenServiceTest {
    private Application app;
    // Each later onStartCommand gets a higher start id; 1 is used by startService().
    private int startId = 1;
    private ScreenService service;
    private WindowManager windowManager;

    @Before
    public void setUp() {
        DeviceStandIns.install();
        // Clears MIMEs recorded by an earlier test, since the set is static.
        TrackMuxer.written.clear();
        app = Host.ready(4096);
        startService();
    }

    private void startService() {
        service = Robolectric.buildService(ScreenService.class, new Intent(app, ScreenService.class)
                .setAction("com.example.app.screenrecorder.action.startforeground")).create().startCommand(0, 1).get();
        windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
    }

    @Test
    public void bubbleTapOpensMenuThatClosesOnSecondTapOrDimOverlayTap() {
        // The first tap adds the dim overlay and six menu buttons as their own windows.
        tap(bubble());
        View dim = overlay(R.drawable.shape_dim_bkg);
        assertNotNull(dim);
        for (int drawable : new int[]{R.drawable.rec, R.drawable.snapshot, R.drawable.cam_add,
                R.drawable.music, R.drawable.settings, R.drawable.exit}) {
            assertNotNull(button(drawable));
        }
        // A second tap on the bubble removes the buttons and the dim window.
        tap(bubble());
        assertNull(button(R.drawable.rec));
        assertFalse(windows().contains(dim));

        tap(bubble());
        // Tapping the dim overlay closes the menu too.
        dim.performClick();
        idle();
        assertNull(button(R.drawable.rec));
        assertFalse(windows().contains(dim));
    }

    @Test
    public void menuHidesByItselfAfterDelayAlsoWhenServiceIsStartedAgain() {
        tap(bubble());
        // Without a second tap the menu hides after 3 seconds.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(button(R.drawable.rec));
        assertNull(overlay(R.drawable.shape_dim_bkg));

        // Exit ends the service; starting it again must give a menu that still hides by itself.
        press(controlNotification(), "Exit");
        startService();
        tap(bubble());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(button(R.drawable.rec));
        assertNull(overlay(R.drawable.shape_dim_bkg));
    }

    @Test
    public void dragMovesBubbleAndOpensNoMenu() {
        ImageView bubble = bubble();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) bubble.getLayoutParams();
        int x = params.x;
        int y = params.y;
        // A move between down and up shifts the bubble's window by the same delta and does not
        // count as a tap.
        drag(bubble, 40, 40);
        assertEquals(x + 40, params.x);
        assertEquals(y + 40, params.y);
        assertNull(button(R.drawable.rec));
        assertNull(overlay(R.drawable.shape_dim_bkg));

        drag(bubble, 40, 0);
        assertEquals(x + 80, params.x);
        assertNull(button(R.drawable.rec));
    }

    @Test
    public void menuColumnSitsBesideBubbleOnItsSideOfScreen() {
        // Menu buttons are 50 dp wide and the bubble's x runs up to the screen width minus 40 dp;
        // with density 2, a button is 100 px.
        float density = app.getResources().getDisplayMetrics().density;
        int maxX = app.getResources().getDisplayMetrics().widthPixels - Math.round(40 * density);
        int menuButtonWidth = Math.round(50 * density);

        tap(bubble());
        // On the left half, the column sits one button width plus 10 px from the left edge, e.g. x
        // 110 at density 2.
        assertEquals(menuButtonWidth + 10, windowX(button(R.drawable.rec)));
        assertEquals(menuButtonWidth + 10, windowX(button(R.drawable.settings)));
        tap(bubble());

        // Dragging past the middle of the bubble's x range puts it on the right half.
        drag(bubble(), maxX / 2 + 10, 40);
        tap(bubble());
        // On the right half, the column sits so that it ends 10 px before maxX.
        assertEquals(maxX - 10 - menuButtonWidth, windowX(button(R.drawable.rec)));
        assertEquals(maxX - 10 - menuButtonWidth, windowX(button(R.drawable.settings)));
    }

    @Test
    public void recordButtonRecordsUntilStopAndResultNotificationSharesEditsDeletes() throws Exception {
        tap(bubble());
        button(R.drawable.rec).performClick();
        // The rec button starts the permission activity; grant() returns the service intent it
        // sends, which is delivered here.
        service.onStartCommand(grant("RECORD"), 0, ++startId);
        idle();
        assertNotNull(countdown());
        // 4 seconds covers the countdown, after which its window is removed.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertNull(countdown());
        assertEquals("Stop", controlNotification().actions[0].title.toString());
        File file = recording();
        // The recording's name is "record-" plus 8 and 6 digits, then ".mp4".
        assertTrue(file.getName().matches("record-\\d{8}-\\d{6}\\.mp4"));
        // Waits for both tracks to get samples from the encoder threads, so both audio and video
        // were recorded.
        await("audio and video samples", () -> file.length() > 0 && TrackMuxer.written.contains("audio/mp4a-latm")
                && TrackMuxer.written.contains("video/avc"));
        // The analytics log line for the started recording carries frame rate 30 and the 6,000,000
        // bitrate.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.startsWith("record_result")
                && log.msg.contains("frame_rate=30") && log.msg.contains("bitrate=6000000")));

        // Stop, then 3 seconds on the main looper, before the result notification is checked.
        press(controlNotification(), "Stop");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        await("result notification", () -> resultNotification() != null);
        assertEquals("Recording saved", resultNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Record", controlNotification().actions[0].title.toString());
        assertTrue(file.length() > 0);

        Notification result = resultNotification();
        press(result, "Share");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        assertEquals("media", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        // Sharing from the result notification removes it.
        assertNull(resultNotification());
        // The saved notification object is reused, since its actions stay pressable after it is
        // gone.
        press(result, "Edit");
        assertEquals(FileBrowserActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        press(result, "Delete");
        assertFalse(file.exists());
    }

    @Test
    public void countdownShowsSecondsLeft() {
        service.onStartCommand(recordGranted(), 0, ++startId);
        idle();
        // The countdown starts at 3 and drops by one each second.
        assertEquals("3", countdown().getText().toString());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("2", countdown().getText().toString());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("1", countdown().getText().toString());
    }

    @Test
    public void recordTappedDuringCountdownCancelsIt() {
        service.onStartCommand(recordGranted(), 0, ++startId);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        tap(bubble());
        // While the countdown runs, the menu offers a stop button in place of rec.
        button(R.drawable.stop).performClick();
        idle();
        assertEquals("Recording cancelled", ShadowToast.getTextOfLatestToast());
        assertNull(countdown());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // After 5 more seconds the save folder still does not exist: nothing was written.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Ez ScreenCorder").exists());
        assertEquals("Record", controlNotification().actions[0].title.toString());
    }

    @Test
    public void tooLittleFreeSpaceRefusesToRecord() {
        Intent start = recordGranted();
        // Set after the permission flow, so the check happens when the granted record intent
        // arrives.
        Host.freeSpace(100);
        service.onStartCommand(start, 0, ++startId);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("Not enough free space to start recording", ShadowToast.getTextOfLatestToast());
        assertNull(countdown());
        assertEquals("Record", controlNotification().actions[0].title.toString());
    }

    @Test
    public void runningOutOfSpaceWhileRecordingStopsIt() throws Exception {
        // Without a countdown the recording starts as soon as the intent is handled.
        preferences().putBoolean("pf_cat_enable_cdt", false).commit();
        service.onStartCommand(recordGranted(), 0, ++startId);
        await("video samples", () -> TrackMuxer.written.contains("video/avc"));
        Host.freeSpace(100);
        // The static time of the last storage check is reset so that the next check is due at
        // once.
        ReflectionHelpers.setStaticField(ScreenRecorder.class, "lastStorageCheckMs", 0L);
        await("result notification", () -> resultNotification() != null);
        assertEquals("Recording stopped", resultNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(FileBrowserActivity.class.getName(),
                shadowOf(resultNotification().contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Record", controlNotification().actions[0].title.toString());
    }

    @Test
    public void microphoneFailureEndsRecordingWithEncodeError() throws Exception {
        preferences().putBoolean("pf_cat_enable_cdt", false).commit();
        // Every microphone read returns ERROR_DEAD_OBJECT.
        ShadowAudioRecord.setSourceProvider(audioRecord -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                return AudioRecord.ERROR_DEAD_OBJECT;
            }
        });
        service.onStartCommand(recordGranted(), 0, ++startId);
        // Waits for the result notification and for the static encoderStarted flag to drop.
        await("recorder released", () -> resultNotification() != null && !ScreenRecorder.encoderStarted);
        idle();
        assertEquals("Recording failed", resultNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void snapshotSavesScreenWithFlashAndWhileRecordingUsesItsProjection() throws Exception {
        tap(bubble());
        button(R.drawable.snapshot).performClick();
        service.onStartCommand(grant("SCREENSHOT"), 0, ++startId);
        // The flash overlay shows at 250 ms and is gone 400 ms later.
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        assertNotNull(overlay(R.drawable.shape_screenshot_bkg));
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertNull(overlay(R.drawable.shape_screenshot_bkg));
        await("screenshot", () -> screenshots().length == 1);
        Bitmap shot = BitmapFactory.decodeFile(screenshots()[0].getPath());
        assertEquals(1080, shot.getWidth());
        assertEquals(1920, shot.getHeight());
        // The pixel's blue part matches the virtual display's background within 8.
        assertEquals(Color.blue(ShadowVirtualDisplay.BACKGROUND), Color.blue(shot.getPixel(5, 5)), 8);

        preferences().putBoolean("pf_cat_enable_cdt", false).commit();
        service.onStartCommand(recordGranted(), 0, ++startId);
        await("video samples", () -> TrackMuxer.written.contains("video/avc"));
        tap(bubble());
        // While recording, a snapshot starts no permission activity, since it uses the running
        // projection.
        button(R.drawable.snapshot).performClick();
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(app).getNextStartedActivity());
        await("second screenshot", () -> screenshots().length == 2);
        assertEquals("Stop", controlNotification().actions[0].title.toString());
        press(controlNotification(), "Stop");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        await("result notification", () -> resultNotification() != null);
    }

    @Test
    public void recordingWhoseFileCannotBeOpenedFailsAndStopsCamera() throws Exception {
        addFrontCamera();
        preferences().putBoolean("pf_cat_enable_front_camera", true).commit();
        // The folder path is taken by a plain file, so opening the recording file fails.
        blockFolder();
        service.onStartCommand(recordGranted(), 0, ++startId);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals("Recording failed", resultNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The failed recording also removes the camera preview window.
        assertNull(window(SurfaceView.class));
        assertEquals("Record", controlNotification().actions[0].title.toString());
    }

    @Test
    public void screenshotThatCannotBeSavedIsReported() throws Exception {
        blockFolder();
        tap(bubble());
        button(R.drawable.snapshot).performClick();
        service.onStartCommand(grant("SCREENSHOT"), 0, ++startId);
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        // The failed save is only seen as a "screenshot_error" analytics log line.
        await("screenshot error", () -> ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.startsWith("screenshot_error")));
    }

    @Test
    public void cameraButtonTogglesFrontCameraPreview() {
        addFrontCamera();
        tap(bubble());
        button(R.drawable.cam_add).performClick();
        idle();
        SurfaceView preview = window(SurfaceView.class);
        // The preview is a fifth of the screen height tall and three quarters of that wide, e.g.
        // 384 × 288 on a 1920-pixel-high screen.
        int height = app.getResources().getDisplayMetrics().heightPixels / 5;
        assertEquals(height, preview.getLayoutParams().height);
        assertEquals(height * 3 / 4, preview.getLayoutParams().width);
        // A second press removes the preview.
        button(R.drawable.cam_add).performClick();
        idle();
        assertNull(window(SurfaceView.class));
    }

    @Test
    public void shakeWhileRecordingShowsBubbleUntilReloadAndExitEndsEverything() throws Exception {
        addFrontCamera();
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(accelerometer);
        // No countdown, no custom audio, a front camera preview and a see-through bubble.
        preferences().putBoolean("pf_cat_enable_cdt", false).putBoolean("pf_cat_custom_audio", false)
                .putBoolean("pf_cat_enable_front_camera", true).putBoolean("pf_cat_trans_bubble_menu", true).commit();
        service.onStartCommand(recordGranted(), 0, ++startId);
        idle();
        assertNotNull(window(SurfaceView.class));
        ImageView bubble = bubble();
        // With the see-through option, the bubble rests at alpha 0.5 while recording.
        assertEquals(0.5f, bubble.getAlpha(), 0.001f);

        // Four accelerometer events 100 ms apart with 20 on the x axis count as a shake.
        for (int i = 0; i < 4; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{20, 0, 0})
                    .setTimestamp(i * 100_000_000L).build());
        }
        idle();
        assertEquals(1f, bubble.getAlpha(), 0.001f);
        // 2500 ms later the bubble fades back to 0.5.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertEquals(0.5f, bubble.getAlpha(), 0.001f);

        await("video samples", () -> TrackMuxer.written.contains("video/avc"));
        // Exit while recording stops it, stops the foreground state and the service, and removes
        // the bubble and the preview.
        press(controlNotification(), "Exit");
        await("result notification", () -> resultNotification() != null);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(bubble());
        assertNull(window(SurfaceView.class));
        assertEquals(FileBrowserActivity.class.getName(),
                shadowOf(resultNotification().contentIntent).getSavedIntent().getComponent().getClassName());
        // This result notification has no actions, only a content intent to the file browser.
        assertEquals(0, NotificationCompat.getActionCount(resultNotification()));
        // With custom audio off, no audio samples reach the muxer.
        assertFalse(TrackMuxer.written.contains("audio/mp4a-latm"));
        assertTrue(recording().length() > 0);
    }

    private void addFrontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera id 0 becomes a front-facing camera.
        ShadowCamera.addCameraInfo(0, info);
    }

    /** A plain file where the save folder should be, so nothing can be written into it. */
    private static void blockFolder() throws IOException {
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Ez ScreenCorder").createNewFile());
    }

    private SharedPreferences.Editor preferences() {
        // Returns an editor; the caller must commit() before starting the recording.
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    private Intent recordGranted() {
        // Pressing Record starts the permission activity; grant() answers it and returns the
        // intent for the service.
        press(controlNotification(), "Record");
        return grant("RECORD");
    }

    private <T extends View> T window(Class<T> type) {
        // Returns the first window of the type, or null if no such window is attached.
        for (View window : windows()) {
            if (type.isInstance(window)) {
                return type.cast(window);
            }
        }
        return null;
    }

    private Notification controlNotification() {
        return shadowOf(notificationManager()).getNotification(101);
    }

    private Notification resultNotification() {
        return shadowOf(notificationManager()).getNotification(102);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void press(Notification notification, String action) {
        for (Notification.Action button : notification.actions) {
            if (button.title.toString().equals(action)) {
                // Delivers the action's saved intent straight to onStartCommand with a new start
                // id, then runs the main looper.
                service.onStartCommand(shadowOf(button.actionIntent).getSavedIntent(), 0, ++startId);
                idle();
                return;
            }
        }
        // Fails when no action has this title.
        fail(action + " is not offered");
    }

    private Intent grant(String goal) {
        Intent prepare = shadowOf(app).getNextStartedActivity();
        assertEquals(GrantPermissionActivity.class.getName(), prepare.getComponent().getClassName());
        assertEquals(goal, prepare.getStringExtra("goal"));
        // Building the activity makes it ask for a result; replying RESULT_OK to that request
        // makes it start the service.
        GrantPermissionActivity activity = Robolectric.buildActivity(GrantPermissionActivity.class, prepare).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        // Dropped so that later checks of started activities see only new ones.
        shadowOf(app).clearNextStartedActivities();
        return shadowOf(app).getNextStartedService();
    }

    private File recording() {
        // Expects exactly one .mp4 in the save folder.
        File[] files = new File(Environment.getExternalStorageDirectory(), "Ez ScreenCorder").listFiles((dir, name) -> name.endsWith(".mp4"));
        assertEquals(1, files.length);
        return files[0];
    }

    private File[] screenshots() {
        // Screenshots are named with digits only plus ".jpg"; listFiles gives null if the folder
        // is missing.
        return new File(Environment.getExternalStorageDirectory(), "Ez ScreenCorder").listFiles((dir, name) -> name.matches("\\d+\\.jpg"));
    }

    private TextView countdown() {
        for (View window : windows()) {
            // The countdown window is a FrameLayout whose second child is a TextView.
            if (window instanceof FrameLayout && ((FrameLayout) window).getChildAt(1) instanceof TextView) {
                return (TextView) ((FrameLayout) window).getChildAt(1);
            }
        }
        return null;
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls up to 1000 times, 20 ms apart (about 20 s), running the main looper each time so
        // work posted from worker threads gets handled.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out waiting for " + what, i < 1000);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<View> windows() {
        // Every window added through the WindowManager, in the order they were added.
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    private View overlay(int drawable) {
        for (View window : windows()) {
            // Overlays are FrameLayout windows told apart by the resource of their foreground
            // drawable.
            if (window instanceof FrameLayout && window.getForeground() != null
                    && shadowOf(window.getForeground()).getCreatedFromResId() == drawable) {
                return window;
            }
        }
        return null;
    }

    private ImageView bubble() {
        for (View window : windows()) {
            // The bubble is the ImageView window showing R.drawable.camera.
            if (window instanceof ImageView && shadowOf(((ImageView) window).getDrawable()).getCreatedFromResId() == R.drawable.camera) {
                return (ImageView) window;
            }
        }
        return null;
    }

    private ImageView button(int drawable) {
        for (View window : windows()) {
            // Each menu button is the first child of its own FrameLayout window.
            if (window instanceof FrameLayout && ((FrameLayout) window).getChildAt(0) instanceof ImageView) {
                ImageView button = (ImageView) ((FrameLayout) window).getChildAt(0);
                if (shadowOf(button.getDrawable()).getCreatedFromResId() == drawable) {
                    return button;
                }
            }
        }
        return null;
    }

    private static int windowX(View button) {
        // The x of the window that holds the button.
        return ((WindowManager.LayoutParams) ((View) button.getParent()).getLayoutParams()).x;
    }

    private void drag(View view, int dx, int dy) {
        // All three events are in the view's own coordinates, so only the difference between them
        // matters.
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy);
        touch(view, MotionEvent.ACTION_UP, 100 + dx, 100 + dy);
        idle();
    }

    private void tap(View view) {
        // Down and up at the same spot, with no move, counts as a tap.
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_UP, 100, 100);
        idle();
    }

    private void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Recycled after dispatch.
        event.recycle();
    }

    @Implements(MediaMuxer.class)
    public static class TrackMuxer extends ShadowMediaMuxer {
        /**
         * Maps "muxer/track" to the track's MIME type, so writes can be traced back to a track.
         */
        static final Map<String, String> mimes = new ConcurrentHashMap<>();
        /**
         * MIME types of tracks that got at least one sample; read from the test thread while
         * encoder threads add to it.
         */
        static final Set<String> written = ConcurrentHashMap.newKeySet();

        @Implementation
        protected static int nativeAddTrack(long muxer, String[] keys, Object[] values) {
            int track = ShadowMediaMuxer.nativeAddTrack(muxer, keys, values);
            // Looks up the MIME value at the same index as KEY_MIME in the key array.
            mimes.put(muxer + "/" + track, (String) values[Arrays.asList(keys).indexOf(MediaFormat.KEY_MIME)]);
            return track;
        }

        @Implementation
        protected static void nativeWriteSampleData(long muxer, int track, ByteBuffer buffer, int offset, int size, long timeUs, int flags) {
            // Records the MIME before passing the sample on to Robolectric's muxer shadow.
            written.add(mimes.get(muxer + "/" + track));
            ShadowMediaMuxer.nativeWriteSampleData(muxer, track, buffer, offset, size, timeUs, flags);
        }
    }
}
