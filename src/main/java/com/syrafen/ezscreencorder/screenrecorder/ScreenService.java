/*
 * Runs a foreground service that keeps a draggable bubble and a pop-up button menu floating over
 * other apps, and drives screen recording and screenshots through a MediaProjection. Intents
 * reaching onStartCommand, from notification actions or with a "token" grant extra, and taps on
 * the overlay windows become integer-coded messages on the static ServiceHandler. That handler
 * makes the overlay changes, starts recording after the countdown delay and posts the result
 * notification. The recorder and projection references are read and written under the
 * ScreenService class lock, and a non-null recorder is what isRecording reports. onCreate must
 * load settings before building and adding the bubble, because the bubble size comes from the
 * settings.
 */
package com.syrafen.ezscreencorder.screenrecorder;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.SensorManager;
import android.media.MediaMuxer;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.seismic.ShakeDetector;
import com.syrafen.ezscreencorder.UI.RecordViewCountDownTimer;
import com.syrafen.ezscreencorder.UI.SubViewTimer;
import com.syrafen.ezscreencorder.camera.CameraController;
import com.syrafen.ezscreencorder.camera.FrontCameraController;
import com.syrafen.ezscreencorder.activity.GrantPermissionActivity;
import com.syrafen.ezscreencorder.activity.MissingPermissionActivity;
import com.syrafen.ezscreencorder.activity.SettingActivity;
import com.syrafen.ezscreencorder.filemanager.FileBrowserActivity;
import com.syrafen.ezscreencorder.utilities.AppLog;
import com.syrafen.ezscreencorder.utilities.RecordFile;
import com.syrafen.ezscreencorder.utilities.StorageUtils;
import com.syrafen.ezscreencorder.utilities.TapPoint;
import com.tealite.ezscreencorder.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Implements ShakeDetector.Listener so that hearShake runs on a shake while sensorHelper is
 * started, which happens in startRecording and is undone in stopRecording.
 */
public class ScreenService extends Service implements ShakeDetector.Listener {

    /*Record control*/
    private ScreenRecorder recorder;//each time recreate
    /**
     * Shared with the recorder and the screenshot path. It is reached through the synchronized
     * accessors at the end of the class, and it is null whenever no projection is held;
     * releaseProjection stops it before clearing it.
     */
    MediaProjection mediaProjection;
    /**
     * Replaced on each startRecording and never cleared. The result notification, finishRecording
     * and the file_share, file_edit and file_delete actions all act on the most recent recording.
     */
    private RecordFile recordFile; /*SAVED FILE*/
    /**
     * Opened on the new record file's path with MPEG-4 output each time startRecording runs.
     */
    MediaMuxer muxer;//To configure media file and decide output file format

    /* Record parameters*/
    private int videoWidth = 1280;
    /**
     * These encoder values are defaults until loadSettings replaces them from preferences. Width
     * and height are then swapped in portrait, so the encoder gets the taller side as its height.
     */
    private int videoHeight = 720;
    /**
     * Default taken from pf_cat_video_bitrate when that preference is absent; passed unchanged to
     * the ScreenRecorder constructor.
     */
    private int videoBitrate = 6000000;
    private int frameRate = 30;
    /**
     * Preview size of the front camera window, recomputed by startCamera from the screen height
     * before each controller is created.
     */
    private int previewWidth = 720;
    private int previewHeight = 1280;
    private boolean audioEnabled = false;
    private boolean frontCameraEnabled = false;
    /**
     * Divisor of the screen height for the camera preview. With 1920 px and the default setting 5,
     * the preview is 384 px tall and 288 px wide.
     */
    private int frontCameraScale = 1;
    private boolean countdownEnabled = true;
    /**
     * Countdown length in milliseconds, handed to RecordViewCountDownTimer together with a 1000 ms
     * interval; the preference default is 3000.
     */
    private int countdownTime = 0;
    /**
     * Set by startCountdown and cleared by the handler's 104 and 105 runnables. While it is set,
     * requestScreenshot does nothing and the record button shows stop.
     */
    private boolean countingDown = false;
    private static int counter = 0;
    public static String defaultFolderName = "Ez ScreenCorder";
    /**
     * Static and public, so other classes see the folder chosen in settings. It is replaced from
     * pf_cat_dir_list on every loadSettings and used as the folder for screenshots and record
     * files.
     */
    public static String folderName = defaultFolderName;
    private boolean translucentMenu = false;
    /**
     * Percent opacity applied to the bubble while recording when translucentMenu is on; 50 gives
     * alpha 0.5.
     */
    private int menuTransparency = 0;
    /**
     * Multiplier on a 75 dp bubble side. loadSettings raises values below 0.15 to 0.15 so the
     * bubble keeps a usable size.
     */
    private float bubbleScale = 0.5f;
    /**
     * Stored screen size from preferences, defaulting to 1080 by 1920. takeScreenshot swaps the
     * pair in landscape before sizing the capture.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Set in onCreate when required permissions are missing. onStartCommand then stops the service
     * at once, because none of the views, handler or preferences were created.
     */
    private boolean overlayPermissionMissing = false; //For onStartCommand

    /*Device sensor*/
    SensorManager sensorManager;
    /**
     * Started in startRecording with sensorManager and stopped in stopRecording, so shakes are
     * heard only during a recording.
     */
    ShakeDetector sensorHelper;
    /*Analytics*/
    private FirebaseAnalytics analytics;
    /*UI and view related*/
    SharedPreferences preferences;
    /**
     * Built in onCreate with 2500 ms and 1000 ms and the service handler. It is started when a tap
     * opens the menu and cancelled when the menu is closed by tap, by the dim overlay, or when
     * recording begins.
     */
    SubViewTimer delayTimer; /*Delay timer to hide menu bubble automatically*/
    /**
     * Non-null from startCountdown until cancelCountdown drops it; shutdownService cancels it if
     * present.
     */
    RecordViewCountDownTimer recordCountdown;
    private Notification notification;
    NotificationManager notificationManager;
    /**
     * Non-null exactly while a front camera preview was started through startCamera. The camera
     * toggle icon in showMenu and the choice between messages 11 and 12 both key off it.
     */
    CameraController cameraController;
	WindowManager windowManager;
    /**
     * Window parameters of the bubble, created by showCameraPreview. Dragging writes x and y
     * directly, and updateCameraView case 3 resizes it from the latest bubble size.
     */
    WindowManager.LayoutParams cameraLayoutParams;
    /**
     * The floating bubble itself; it shows the camera drawable, receives drags and taps, and its
     * alpha and colour filter mark the menu and recording states.
     */
    ImageView cameraView;
    /**
     * projectionManager and permissionIntent are both set when a startrecord or screenshot action
     * arrives. Each later getMediaProjection call reuses the same stored grant intent.
     */
    MediaProjectionManager projectionManager;
    Intent permissionIntent;
    ImageView recordButton;
    ImageView settingsButton;
    ImageView musicButton;
    ImageView cameraToggleButton;
    ImageView snapshotButton;
    ImageView exitButton;
    /**
     * Each menu button sits in its own FrameLayout, and each of these panels is added to the
     * window manager as a separate window, so it can be placed and removed alone.
     */
    FrameLayout recordPanel;
    FrameLayout settingsPanel;
    FrameLayout filesPanel;
    FrameLayout cameraPanel;
    FrameLayout snapshotPanel;
    FrameLayout exitPanel;
    /**
     * Full-screen not-focusable windows: the dim layer behind the open menu and the brief
     * screenshot flash.
     */
    FrameLayout dimOverlay;
    FrameLayout flashOverlay;
    /**
     * Sizes in pixels. Button, menu and expanded sizes come from dp in initViews; the bubble size
     * comes from loadSettings.
     */
    int bubbleWidth;
    int bubbleHeight;
    int buttonWidth;
    int buttonHeight;
    int menuButtonWidth;
    int menuButtonHeight;
    int expandedWidth;
    int expandedHeight;
    /**
     * Largest x and y at which a 40 dp button still fits on screen, recomputed in
     * onConfigurationChanged after rotation.
     */
    private int maxX;
    private int maxY;
    private float density;
    /**
     * Static so that the other classes given it and the nested handler logic reach one dispatcher.
     * It is assigned only in onCreate, after the views are built.
     */
    static ServiceHandler serviceHandler;

    //Get resource icon
    private int getThemedIcon(int resId) {
        // Picks the notification icon variant: on API 21 and later the white drawable is kept,
        // below it the matching black drawable is used. Any id outside the five listed falls back
        // to the white play arrow.
        int icon;
        boolean light = false;
        /*Light logo*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            light = true;
        }
        switch (resId) {
            case R.drawable.ic_videocam_white_24dp:
                if (light) {
                    icon = R.drawable.ic_videocam_white_24dp;
                } else {
                    icon = R.drawable.ic_videocam_black_24dp;
                }
                break;
            case R.drawable.ic_play_arrow_white_24dp:
                if (light) {
                    icon = R.drawable.ic_play_arrow_white_24dp;
                } else {
                    icon = R.drawable.ic_play_arrow_black_24dp;
                }
                break;
            case R.drawable.ic_stop_white_24dp:
                if (light) {
                    icon = R.drawable.ic_stop_white_24dp;
                } else {
                    icon = R.drawable.ic_stop_black_24dp;
                }
                break;
            case R.drawable.ic_settings_input_component_white_24dp:
                if (light) {
                    icon = R.drawable.ic_settings_input_component_white_24dp;
                } else {
                    icon = R.drawable.ic_settings_input_component_black_24dp;
                }
                break;
            case R.drawable.ic_exit_to_app_white_24dp:
                if (light) {
                    icon = R.drawable.ic_exit_to_app_white_24dp;
                } else {
                    icon = R.drawable.ic_exit_to_app_black_24dp;
                }
                break;
            default:
                // Fallback for ids not in the switch, so the method always returns a valid
                // drawable.
                icon = R.drawable.ic_play_arrow_white_24dp;
                break;
        }
        return icon;

    }

    /*Record Result*/
    private void showResultNotification(int processMode) {
        // Posts the heads-up result for a finished recording. processMode 1 means success and adds
        // share, edit and delete actions. 0 opens the file browser with the storage-error text, 3
        // is the storage error, and 2 is the encode error with no tap action.
        Intent intentFileDelete;
        PendingIntent pendingIntentFileDelete;
        Intent intentFileEdit;
        PendingIntent pendingIntentFileEdit;
        Intent intentFileShare;
        PendingIntent pendingIntentFileShare;

        // All three file actions use request code 0 and flags 0. Their PendingIntents still stay
        // distinct because Intent equality includes the action string, and each points back into
        // onStartCommand.
        intentFileDelete = new Intent(this, ScreenService.class);
        intentFileDelete.setAction("com.example.app.screenrecorder.action.file_delete");
        pendingIntentFileDelete = PendingIntent.getService(this, 0, intentFileDelete, 0);

        intentFileEdit = new Intent(this, ScreenService.class);
        intentFileEdit.setAction("com.example.app.screenrecorder.action.file_edit");
        pendingIntentFileEdit = PendingIntent.getService(this, 0, intentFileEdit, 0);

        intentFileShare = new Intent(this, ScreenService.class);
        intentFileShare.setAction("com.example.app.screenrecorder.action.file_share");
        pendingIntentFileShare = PendingIntent.getService(this, 0, intentFileShare, 0);

        // Tapping the storage-error variants opens the file browser in a fresh task, because a
        // service has no task of its own.
        Intent intentResultNotification = new Intent(this, FileBrowserActivity.class);
        intentResultNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, intentResultNotification, 0);

        Bitmap iconBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher3);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        // Defaults shared by all modes; the branches below override the title, text, content
        // intent or large icon as needed.
        notificationBuilder.setSmallIcon(getThemedIcon(R.drawable.ic_videocam_white_24dp))
                .setLargeIcon(Bitmap.createScaledBitmap(iconBitmap, 128, 128, false))
                .setColor(getResources().getColor(android.R.color.holo_blue_dark))
                .setContentTitle(getResources().getString(R.string.headup_content))
                .setContentText(recordFile.getName() != null ? recordFile.getName() : "")
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_MAX);
        // Success: tapping the body opens the edit action, and the three buttons map to the share,
        // edit and delete intents.
        if (processMode == 1) {
            notificationBuilder.setContentTitle(getResources().getString(R.string.headup_content));
            notificationBuilder.setContentIntent(pendingIntentFileEdit);
            notificationBuilder.addAction(android.R.drawable.ic_menu_share, getResources().getString(R.string.headup_share_btn), pendingIntentFileShare);
            notificationBuilder.addAction(android.R.drawable.ic_menu_edit, getResources().getString(R.string.headup_edit_btn), pendingIntentFileEdit);
            notificationBuilder.addAction(android.R.drawable.ic_menu_delete, getResources().getString(R.string.headup_del_btn), pendingIntentFileDelete);
        } else if (processMode == 0) {
            notificationBuilder.setContentTitle(getResources().getString(R.string.headup_content));
            // Mode 0 opens the browser and reuses the storage-error body text under the normal
            // title.
            notificationBuilder.setContentIntent(resultPendingIntent);
            notificationBuilder.setContentText(getResources().getString(R.string.headup_content_storage_error_content));
        } else if (processMode == 3) {//STORAGE_ERROR
            notificationBuilder.setContentTitle(getResources().getString(R.string.headup_content_storage_error_title));
            notificationBuilder.setContentIntent(resultPendingIntent);
            notificationBuilder.setContentText(getResources().getString(R.string.headup_content_storage_error_content));
            // Error variants drop the launcher bitmap so only the small icon shows.
            notificationBuilder.setLargeIcon(null);
        } else if (processMode == 2) {//ENCODE_ERROR
            // Encode errors set no content intent, so tapping the notification only dismisses it
            // where the platform allows.
            notificationBuilder.setContentTitle(getResources().getString(R.string.headup_content_encode_error_title));
            notificationBuilder.setContentText(getResources().getString(R.string.headup_content_encode_error_content));
            notificationBuilder.setLargeIcon(null);
        }
        Notification notification = notificationBuilder.build();
        NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 102 is kept apart from the ongoing control notification 101. startRecording and the
        // files button cancel it, and a new result replaces the previous one.
        manager.notify(102, notification);
    }

    /*Refresh the ongoing control notification*/
    private void updateControlNotification() {
        // Rebuilds the actions from the current isRecording state. Posting under id 101, the id
        // passed to startForeground, replaces the ongoing notification in place.
        Notification mNotification = buildControlNotification();
        notificationManager.notify(101, mNotification);
    }

    /**
     * Created in onCreate without a looper argument, so it binds to the main thread's looper and
     * every case below runs on the UI thread. The weak reference lets the static handler outlive
     * the service object without holding it.
     */
    private static class ServiceHandler extends Handler {
        private WeakReference<ScreenService> serviceRef = null;

        ServiceHandler(ScreenService service) {
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message message) {
            // Null once the service object has been collected; the overlay cases 7 to 13 check for
            // that before use.
            final ScreenService service = serviceRef.get();
            switch (message.what) {
                // Sent after most menu actions, from the dim overlay, after a shake and on
                // rotation. It reloads preferences so a new bubble scale or transparency applies,
                // closes the menu, then resets the bubble when idle or makes it translucent while
                // recording.
                case 7: /*Reload settings and show the bubble again*/
                    if (service != null) {
                        service.loadSettings();
                        service.updateDimOverlay(5);
                        service.hideFloatingMenu();
                        if (!service.isRecording()) {
                            service.updateCameraView(3);
                        } else {
                            service.updateCameraView(1);
                        }
                    }
                    break;
                // Used by shutdownService: clears the dim layer and menu, then detaches the bubble
                // window entirely.
                case 8: /*Remove the bubble*/
                    if (service != null) {
                        service.updateDimOverlay(5);
                        service.hideFloatingMenu();
                        service.updateCameraView(6);
                    }
                    break;
                // Sets the bubble to near-zero alpha instead of removing it, so the window stays
                // attached and later cases can restore it.
                case 9: /*Hide the bubble before a screenshot*/
                    if (service != null) {
                        service.updateDimOverlay(5);
                        service.hideFloatingMenu();
                        service.updateCameraView(2);
                    }
                    break;
                // Sent at once by hearShake; it restores full size and opacity before message 7
                // arrives 2500 ms later.
                case 10:
                    if (service != null) {
                        service.updateCameraView(3);
                    }
                    break;
                // Cases 11 and 12 come from the camera toggle button, which picks 11 when no
                // controller exists.
                case 11:
                    if (service != null) {
                        service.startCamera();
                    }
                    break;
                case 12:
                    if (service != null) {
                        service.stopCamera();
                    }
                    break;
                // Runs on the main thread. It hands a fresh HandlerThread to takeScreenshot and
                // then blocks for up to 3000 ms until that thread object is notified. After that
                // it shows the flash, removes the flash after 400 ms, drops an idle projection and
                // restores the bubble.
                case 13: /*Take screenshot*/
                    if (service != null) {
                        final HandlerThread mHandlerThread = new HandlerThread("HandlerThread");
                        mHandlerThread.start();
                        service.takeScreenshot(mHandlerThread);
                        try {
                            synchronized (mHandlerThread) {
                                // Object.wait needs the monitor of the object it waits on, hence
                                // the synchronized block on the same HandlerThread.
                                mHandlerThread.wait(3000l);
                            }
                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                        }
                        service.updateFlashOverlay(4);
                        ScreenService.serviceHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                service.updateFlashOverlay(5);
                            }
                        }, 400l);
                        // Outside a recording each screenshot creates its own projection in
                        // takeScreenshot, and this releases it. During a recording the recorder's
                        // projection is left running.
                        service.releaseProjectionIfIdle();
                        if (!service.isRecording()) {
                            service.updateCameraView(3);
                        } else {
                            service.updateCameraView(1);
                        }
                    }
                    break;
                // message.obj carries the bubble's layout position from handleBubbleTap. The dim
                // layer is added before the menu panels, the bubble is tinted grey, and showMenu
                // chooses the left or right column from obj.x.
                case 14: /*Bubble tapped: open the menu*/
                    TapPoint obj = (TapPoint) message.obj;
                    service.updateDimOverlay(4);
                    service.showMenu(obj.x, obj.y);
                    service.updateCameraView(0);
                    break;
                // Closing by a second bubble tap mirrors case 7 without reloading settings.
                case 15: /*Bubble tapped again: close the menu*/
                    service.updateDimOverlay(5);
                    service.hideFloatingMenu();
                    service.updateCameraView(3);
                    break;
                // Posted from the RecordFile onFileClosed callback set up in startRecording; it
                // brings up the file browser from the service context.
                case 101:
                    Intent intentMainActivity = new Intent(service, FileBrowserActivity.class);
                    intentMainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    service.startActivity(intentMainActivity);
                    break;
                // Posted from onFileSaved with the full path. scanFile registers the file with the
                // media store, and its completion callback receives the content Uri used in the
                // share chooser. The case then runs on into 103.
                case 102:
                    MediaScannerConnection.scanFile(service,
                            new String[]{(String) message.obj},
                            null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, final Uri uri) {
                                    //launch the share intent
                                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("video/*");
                                    shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
                                    shareIntent.putExtra(android.content.Intent.EXTRA_TITLE, "");
                                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    // Used when the context is not the context of an activity
                                    shareIntent = Intent.createChooser(shareIntent, "Share");
                                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    service.startActivity(shareIntent);
                                }
                            });
                    /* falls through */
                case 103:
                    // Returns the bubble to its recording look: the tint is cleared and the
                    // translucency setting applied.
                    service.updateCameraView(1);
                    break;
                // The countdown flag is cleared before startRecording, so the recording state and
                // the menu icons agree. When opening the output throws IOException,
                // finishRecording(2) posts the encode-error notification.
                case 104: /*Start recording after a short delay*/
                    serviceHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            service.setCountingDown(false);
                            if (service != null) {
                                try {
                                    service.startRecording();
                                } catch (IOException ioe) {
                                    ioe.printStackTrace();
                                    // Stops the sensor and camera, and tells the user.
                                    service.stopRecording(false);
                                    service.finishRecording(2);
                                }
                                if (!service.isRecording()) {
                                    service.updateCameraView(3);
                                } else {
                                    service.updateCameraView(1);
                                }
                            }
                        }
                    }, 500l);
                    break;
                // Same 500 ms delay as 104, but only ends the countdown state and restores the
                // bubble for the current recording state.
                case 105:
                    ScreenService.serviceHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            service.setCountingDown(false);
                            if (service != null) {
                                if (!service.isRecording()) {
                                    service.updateCameraView(3);
                                } else {
                                    service.updateCameraView(1);
                                }
                            }
                        }
                    }, 500l);
                    break;
                // message.obj must be an Integer process mode (0 to 3, as in
                // showResultNotification). The handler is handed to each ScreenRecorder at
                // construction, so this case can arrive from it.
                case 203:
                    int processMode = (Integer) message.obj;
                    service.finishRecording(processMode);
                    break;
                // Unknown codes go to the base Handler, which ignores them.
                default:
                    super.handleMessage(message);
                    break;
            }
        }
    }

    /**
     * Converts dp sizes to pixels for the current display. At density 3.0, 40 dp gives 120 px, 50
     * dp 150 px and 120 dp 360 px, so on a 1080 px wide screen maxX is 960. The views are only
     * created here; showCameraPreview and showMenu add them as windows.
     */
    public void initViews() {
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        buttonHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getApplicationContext().getResources().getDisplayMetrics());
        buttonWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getApplicationContext().getResources().getDisplayMetrics());

        menuButtonWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getApplicationContext().getResources().getDisplayMetrics());
        menuButtonHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getApplicationContext().getResources().getDisplayMetrics());

        expandedWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getApplicationContext().getResources().getDisplayMetrics());
        expandedHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getApplicationContext().getResources().getDisplayMetrics());

        // Subtracting one button keeps a button placed at maxX or maxY fully on screen.
        maxX = getApplicationContext().getResources().getDisplayMetrics().widthPixels - buttonWidth;
        maxY = getApplicationContext().getResources().getDisplayMetrics().heightPixels - buttonHeight;
        density = getApplicationContext().getResources().getDisplayMetrics().density;

        cameraView = new ImageView(this);
        recordButton = new ImageView(this);
        settingsButton = new ImageView(this);
        musicButton = new ImageView(this);
        cameraToggleButton = new ImageView(this);
        snapshotButton = new ImageView(this);
        exitButton = new ImageView(this);

        recordPanel = new FrameLayout(this);
        settingsPanel = new FrameLayout(this);
        filesPanel = new FrameLayout(this);
        exitPanel = new FrameLayout(this);
        dimOverlay = new FrameLayout(this);
        flashOverlay = new FrameLayout(this);
        cameraPanel = new FrameLayout(this);
        snapshotPanel = new FrameLayout(this);
    }

    /*Bubble state: 0 dimmed, 1 translucent, 2 hidden, 3 reset, 6 removed*/
    public void updateCameraView(int controlCode) {
        // Changes to alpha and colour filter apply to the view directly. Only case 3 changes the
        // window size, taking it from the bubble size computed by the latest loadSettings. After
        // the switch, updateViewLayout pushes the parameters only while the bubble is attached.
        switch (controlCode) {
            case 0:
                // A grey filter at alpha 200 dims the bubble while the menu is open.
                cameraView.setColorFilter(Color.argb(200, 100, 100, 99));
                break;
            case 1:
                cameraView.clearColorFilter();
                // menuTransparency is a percent: 50 becomes alpha 0.5, and 100 leaves the bubble
                // fully opaque.
                if (translucentMenu) {
                    cameraView.setAlpha((float) menuTransparency / 100.0f);//Throw in range [0,1] as opacity
                } else {
                    cameraView.setAlpha(1.0f);
                }
                break;
            case 2:
                cameraView.clearColorFilter();
                cameraView.setAlpha(0.0001f);
                break;
            case 3:
                cameraLayoutParams.width = bubbleWidth;
                cameraLayoutParams.height = bubbleHeight;
                cameraView.setAlpha(1.0f);
                cameraView.clearColorFilter();
                break;
            case 6:
                // Case 6 returns early, because the window manager rejects updateViewLayout on a
                // view that is no longer attached.
                if ((cameraView.getParent()) != null) {
                    windowManager.removeView(cameraView);
                }
                return;
            default:
                break;
        }

        if (((cameraView.getParent()) != null) && (cameraLayoutParams != null) && windowManager != null) {
            windowManager.updateViewLayout(cameraView, cameraLayoutParams);
        }
    }

    /*Show the menu buttons beside the bubble*/
    public void showMenu(int touchX, int touchY) {
        // Each button gets its own TYPE_PHONE, not-focusable window, so key input keeps going to
        // the app underneath while the menu is open. Positions are absolute from the top-left
        // corner because of the gravity set below.
        WindowManager.LayoutParams recordButtonPramas = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        WindowManager.LayoutParams settingsButtonPramas = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        WindowManager.LayoutParams mediaButtonPramas = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        WindowManager.LayoutParams cameraTogglePramas = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        WindowManager.LayoutParams snapshotPramas = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        WindowManager.LayoutParams exitButtonPramas = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        recordButtonPramas.gravity = Gravity.TOP | Gravity.LEFT;
        recordButtonPramas.width = buttonWidth;
        recordButtonPramas.height = buttonHeight;
        settingsButtonPramas.gravity = Gravity.TOP | Gravity.LEFT;
        settingsButtonPramas.width = buttonWidth;
        settingsButtonPramas.height = buttonHeight;
        mediaButtonPramas.gravity = Gravity.TOP | Gravity.LEFT;
        mediaButtonPramas.width = buttonWidth;
        mediaButtonPramas.height = buttonHeight;
        cameraTogglePramas.gravity = Gravity.TOP | Gravity.LEFT;
        cameraTogglePramas.width = buttonWidth;
        cameraTogglePramas.height = buttonHeight;
        snapshotPramas.gravity = Gravity.TOP | Gravity.LEFT;
        snapshotPramas.width = buttonWidth;
        snapshotPramas.height = buttonHeight;
        exitButtonPramas.gravity = Gravity.TOP | Gravity.LEFT;
        exitButtonPramas.width = buttonWidth;
        exitButtonPramas.height = buttonHeight;
        // Exit sits centred horizontally and one menu row above the bottom limit, apart from the
        // column.
        exitButtonPramas.x = maxX / 2;
        exitButtonPramas.y = maxY - menuButtonHeight;
        // The column opens on the side of the screen where the bubble is. Rows are spaced one
        // menuButtonHeight apart around maxY/2. With maxY 1800 and 150 px rows, record, snapshot,
        // camera, files and settings sit at y 600, 750, 900, 1050 and 1200.
        if (maxX / 2 > touchX) {
            int startY = maxY / 2;
            recordButtonPramas.x = menuButtonWidth + 10;
            recordButtonPramas.y = startY - (menuButtonHeight * 2);
            snapshotPramas.x = menuButtonWidth + 10;
            snapshotPramas.y = startY - (menuButtonHeight * 1);
            cameraTogglePramas.x = menuButtonWidth + 10;
            cameraTogglePramas.y = startY;
            mediaButtonPramas.x = menuButtonWidth + 10;
            mediaButtonPramas.y = menuButtonHeight + startY;
            settingsButtonPramas.x = 10 + menuButtonWidth;
            settingsButtonPramas.y = (menuButtonHeight * 2) + startY;
        } else {
            int startX = maxX - 10;
            int startY = maxY / 2;
            recordButtonPramas.x = startX - menuButtonWidth;
            recordButtonPramas.y = startY - (menuButtonHeight * 2);
            snapshotPramas.x = startX - menuButtonWidth;
            snapshotPramas.y = startY - (menuButtonHeight * 1);
            cameraTogglePramas.x = startX - menuButtonWidth;
            cameraTogglePramas.y = startY;
            mediaButtonPramas.x = startX - menuButtonWidth;
            mediaButtonPramas.y = menuButtonHeight + startY;
            settingsButtonPramas.x = startX - menuButtonWidth;
            settingsButtonPramas.y = (menuButtonHeight * 2) + startY;
        }

        // A countdown in progress also shows the stop icon, because the record button then cancels
        // the countdown.
        if (!isRecording() && !isCountingDown()) {
            recordButton.setImageResource(R.drawable.rec);
        } else {
            recordButton.setImageResource(R.drawable.stop);
        }

        // The toggle shows remove while a preview runs and add when none does, which matches the
        // message its listener sends.
        if (cameraController != null) {
            cameraToggleButton.setImageResource(R.drawable.cam_del);
        } else {
            cameraToggleButton.setImageResource(R.drawable.cam_add);
        }

        recordButtonPramas.windowAnimations = android.R.style.Animation_Translucent;
        settingsButtonPramas.windowAnimations = android.R.style.Animation_Translucent;
        mediaButtonPramas.windowAnimations = android.R.style.Animation_Translucent;
        cameraTogglePramas.windowAnimations = android.R.style.Animation_Translucent;
        snapshotPramas.windowAnimations = android.R.style.Animation_Translucent;
        exitButtonPramas.windowAnimations = android.R.style.Animation_Translucent;

        // Each panel is added only when it has no parent, since adding an already attached view
        // throws; a panel already attached keeps its earlier position.
        if ((recordPanel.getParent()) == null) {
            windowManager.addView(recordPanel, recordButtonPramas);
        }
        recordPanel.setVisibility(View.VISIBLE);
        if ((cameraPanel.getParent()) == null) {
            windowManager.addView(cameraPanel, cameraTogglePramas);
        }
        cameraPanel.setVisibility(View.VISIBLE);
        if ((exitPanel.getParent()) == null) {
            windowManager.addView(exitPanel, exitButtonPramas);
        }
        exitPanel.setVisibility(View.VISIBLE);
        // While recording, settings and files are left out. Snapshot goes one row below record,
        // which is the same slot as the default snapshot position.
        if (isRecording()) {
            snapshotPramas.x = recordButtonPramas.x;
            snapshotPramas.y = recordButtonPramas.y + menuButtonHeight;
        } else {
            if ((settingsPanel.getParent()) == null) {
                windowManager.addView(settingsPanel, settingsButtonPramas);
            }
            if ((filesPanel.getParent()) == null) {
                windowManager.addView(filesPanel, mediaButtonPramas);
            }
            settingsPanel.setVisibility(View.VISIBLE);
            filesPanel.setVisibility(View.VISIBLE);
        }
        snapshotPanel.setVisibility(View.VISIBLE);
        if ((snapshotPanel.getParent()) == null) {
            windowManager.addView(snapshotPanel, snapshotPramas);
        }
    }

    /*Checking bubble button tap status*/
    public void handleBubbleTap(int rawX, int rawY, int status) {
        // Driven by the bubble's touch listener with ACTION_DOWN for each short tap, so a tap
        // toggles the menu. Opening starts the delay timer and sends 14 with the tap point;
        // closing cancels the timer and sends 15.
        switch (status) {
            case MotionEvent.ACTION_DOWN:
                if (!isMenuShowing()) {
                    delayTimer.startTimer();
                    Message message = new Message();
                    message.what = 14;
                    message.obj = new TapPoint(rawX, rawY);
                    serviceHandler.sendMessage(message);
                } else {
                    delayTimer.cancelTimer();
                    Message message = new Message();
                    message.what = 15;
                    serviceHandler.sendMessage(message);
                }
                break;
            default:
                break;
        }
    }

    /*To set main projection*/
    public void setMediaProjection(MediaProjection projection) {
        // Uses the same class-wide lock as the recorder accessors, so the projection and recorder
        // references are read and written under one lock.
        synchronized (ScreenService.class) {
            mediaProjection = projection;
        }
    }

    /*This is for PICTURE SCREEN CAPTURE*/
    public void takeScreenshot(HandlerThread thread) {
        // When idle with no projection, a new one is created from the stored grant. During a
        // recording the recorder's existing projection is reused, so the capture runs alongside
        // the video.
        if (!isRecording() && (getMediaProjection() == null)) {
            setMediaProjection(projectionManager.getMediaProjection(Activity.RESULT_OK, permissionIntent));
            AppLog.logDebug("Screen Service", "takeScreenShot - create new mMediaProjection instance");
        }
        int scaledWidth = 0;
        int scaledHeight = 0;
        // The stored size is portrait-ordered. In landscape the pair is swapped, so 1080x1920 is
        // captured as 1920x1080.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            scaledWidth = screenWidth;
            scaledHeight = screenHeight;
        } else {
            scaledWidth = screenHeight;
            scaledHeight = screenWidth;
        }

        MediaProjection projection = getMediaProjection();
        // Without a projection nothing is captured, but the caller in message 13 still shows the
        // flash afterwards.
        if (projection != null) {
            //Open a bitmap
            ScreenShotter screenShotter = new ScreenShotter(this, projection, scaledWidth, scaledHeight, 1, Environment.getExternalStorageDirectory() + "/" + folderName, thread, analytics);
            screenShotter.capture();
        }
    }

    /*To set main recorder*/
    public void setRecorder(ScreenRecorder currentRecorder) {
        // Setting null here is what makes isRecording false, which finishRecording does after the
        // recording has ended.
        synchronized (ScreenService.class) {
            recorder = currentRecorder;
        }
    }

    /**
     * Stops the shake detector and camera, then asks the recorder to stop. The recorder reference
     * stays set, and isRecording stays true, until finishRecording clears it; the flag is passed
     * on unchanged to stopRequest.
     */
    public void stopRecording(boolean stopToShare) {
        sensorHelper.stop();
        stopCamera();
        stopRecorder(stopToShare);
    }

    /*View declaration and initialization and listener*/
    public void setupViews() {
        // Sets icons, wraps each button in its panel and attaches the click handlers. The files
        // handler sits on filesPanel rather than on the music button inside it.
        recordButton.setImageResource(R.drawable.rec);
        settingsButton.setImageResource(R.drawable.settings);
        musicButton.setImageResource(R.drawable.music);
        exitButton.setImageResource(R.drawable.exit);
        cameraToggleButton.setImageResource(R.drawable.cam_del);
        snapshotButton.setImageResource(R.drawable.snapshot);

        recordPanel.addView(recordButton);
        settingsPanel.addView(settingsButton);
        filesPanel.addView(musicButton);
        exitPanel.addView(exitButton);
        cameraPanel.addView(cameraToggleButton);
        snapshotPanel.addView(snapshotButton);

        /*Listeners*/
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Three outcomes in order: stop a running recording, cancel a countdown, or open
                // the permission activity with goal RECORD. Recording itself begins only when a
                // startrecord intent with a token extra reaches onStartCommand.
                if (isRecording()) {
                    stopRecording(false);
                } else if (isCountingDown()) {
                    cancelCountdown();
                } else {
                    Intent intentPrepare = new Intent(ScreenService.this, GrantPermissionActivity.class);
                    intentPrepare.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intentPrepare.putExtra("goal", "RECORD");
                    startActivity(intentPrepare);
                }
                // Every branch then sends 7, closing the menu and reloading settings.
                serviceHandler.obtainMessage(7, null).sendToTarget();
            }
        });


        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The camera preview is stopped even during a recording, where the settings screen
                // is not opened.
                stopCamera();
                if (!isRecording()) {
                    Intent intentSettings = new Intent(ScreenService.this, SettingActivity.class);
                    intentSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intentSettings);
                }
                serviceHandler.obtainMessage(7, null).sendToTarget();
            }
        });

        filesPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getMyMemoryState fills in this process's importance. The files action runs only
                // when the process is not in the foreground, so a tap while one of the app's own
                // screens is in front does nothing and the menu stays open.
                ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
                ActivityManager.getMyMemoryState(appProcessInfo);
                boolean inForeground = (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
                AppLog.logDebug("Screen Service", "isInForeground:" + inForeground);
                if (!inForeground) {
                    stopCamera();
                    // Clears the last result notification before the browser opens.
                    notificationManager.cancel(102);
                    if (!isRecording()) {
                        Intent intent = new Intent(ScreenService.this, FileBrowserActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                    serviceHandler.obtainMessage(7, null).sendToTarget();
                }
            }
        });

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shutdownService();
            }
        });

        cameraToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 11 starts a preview when none exists and 12 stops the current one; both run
                // through the handler.
                int message = (cameraController == null) ? 11 : 12;
                serviceHandler.obtainMessage(message, null).sendToTarget();
            }
        });

        snapshotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestScreenshot();
            }
        });
    }

    /*4 shows the dim overlay, anything else removes it*/
    public void updateDimOverlay(int mode) {
        // Mode 4 adds a full-screen dim window whose drawable sits at alpha 220 of 255. Tapping it
        // cancels the menu timer and sends 7 to close everything. Any other mode zeroes that alpha
        // and detaches the window if it is attached.
        if (mode == 4) {
            WindowManager.LayoutParams overlayParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            dimOverlay.setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.shape_dim_bkg, null));
            dimOverlay.getForeground().setAlpha(220);
            dimOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    delayTimer.cancelTimer();
                    Message message = new Message();
                    message.what = 7;
                    serviceHandler.sendMessage(message);
                }
            });
            // The click listener is reset on every call, but the window is added only once.
            if (dimOverlay.getParent() == null) {
                windowManager.addView(dimOverlay, overlayParams);
            }
        } else {
            if (dimOverlay.getParent() != null) {
                dimOverlay.getForeground().setAlpha(0);
                windowManager.removeView(dimOverlay);
            }
        }

    }

    /**
     * Written from the countdown start and from the handler runnables; all shown callers run on
     * the main thread.
     */
    public void setCountingDown(boolean isCountingDown) {
        countingDown = isCountingDown;
    }

    /**
     * Detaches whichever of the six panels are attached; when none is, it does nothing. The bubble
     * and dim layer are handled separately.
     */
    public void hideFloatingMenu() {
        if ((recordPanel.getParent()) != null) {
            windowManager.removeView(recordPanel);
        }
        if ((settingsPanel.getParent()) != null) {
            windowManager.removeView(settingsPanel);
        }
        if ((filesPanel.getParent()) != null) {
            windowManager.removeView(filesPanel);
        }
        if ((exitPanel.getParent()) != null) {
            windowManager.removeView(exitPanel);
        }
        if ((cameraPanel.getParent()) != null) {
            windowManager.removeView(cameraPanel);
        }
        if ((snapshotPanel.getParent()) != null) {
            windowManager.removeView(snapshotPanel);
        }
    }

    /**
     * Releases the projection and clears the recorder, so isRecording turns false before the
     * notifications are built. Because of that order, the control notification shows the record
     * actions again. The file name is then registered through StorageUtils.
     */
    public void finishRecording(int processMode) {
        releaseProjection();
        setRecorder(null);
        Message message = new Message();
        message.what = 7;
        serviceHandler.sendMessage(message);
        showResultNotification(processMode);
        updateControlNotification();
        StorageUtils.addRecord(this, recordFile.getName());
    }

    /**
     * Holds the class lock so the recorder cannot be swapped or cleared during the stop request.
     */
    public void stopRecorder(boolean notifyMuxer) {
        synchronized (ScreenService.class) {
            if (recorder != null) {
                recorder.stopRequest(notifyMuxer);
            }
        }
    }

    /*Show (4) and hide flash*/
    public synchronized void updateFlashOverlay(int flashStatus) {
        // Mode 4 adds a full-screen flash at alpha 100 of 255, and any other mode removes it.
        // Message 13 removes it 400 ms after showing it. The method is synchronized on this
        // service object.
        if (flashStatus == 4) {
            WindowManager.LayoutParams overlayParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            flashOverlay.setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.shape_screenshot_bkg, null));
            flashOverlay.getForeground().setAlpha(100);
            if (flashOverlay.getParent() == null) {
                windowManager.addView(flashOverlay, overlayParams);
            }
        } else {
            if (flashOverlay.getParent() != null) {
                flashOverlay.getForeground().setAlpha(0);
                windowManager.removeView(flashOverlay);
            }
        }
    }

    public boolean isMenuShowing() {
        boolean result = false;
        // Only four panels are checked. A menu whose settings and files panels were skipped during
        // recording still reads as showing through the record and exit panels.
        if ((recordPanel.getParent() != null) || (settingsPanel.getParent() != null) || (filesPanel.getParent() != null) || (exitPanel.getParent() != null)) {
            result = true;
        }
        return result;
    }

    /*Create bubble icon*/
    public void showCameraPreview() {
        // Builds the bubble once in onCreate. The MATCH_PARENT sizes are overwritten by the bubble
        // size, and the first position is offset by one bubble size from the top-left corner. A
        // second call would add the same view again.
        cameraView.setImageResource(R.drawable.camera);
        cameraLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        cameraLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        cameraLayoutParams.x = bubbleWidth;
        cameraLayoutParams.y = bubbleHeight;
        cameraLayoutParams.width = bubbleWidth;
        cameraLayoutParams.height = bubbleHeight;

        windowManager.addView(cameraView, cameraLayoutParams);

        /*Click detector and drag detector*/
        cameraView.setOnTouchListener(new View.OnTouchListener() {
            private int touchStartX;
            private int touchStartY;
            private float touchRawStartX;
            private float touchRawStartY;

            @Override
            public boolean onTouch(View v, MotionEvent event){
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        AppLog.logVerbose("Screen Service", "Float window: ACTION_DOWN");
                        // Both the window position and the raw screen touch are saved, so moves
                        // are applied as deltas from the start of the gesture.
                        touchStartX = cameraLayoutParams.x;
                        touchStartY = cameraLayoutParams.y;
                        touchRawStartX = event.getRawX();
                        touchRawStartY = event.getRawY();
                        AppLog.logVerbose("Screen Service", "Float window: ACTION_DOWN");
                        break;
                    case MotionEvent.ACTION_UP:
                        AppLog.logVerbose("Screen Service", "Float window: ACTION_UP");
                        AppLog.logVerbose("Screen Service", "event.getRawX()" + event.getRawX() + "max:" + maxX);
                        AppLog.logVerbose("Screen Service", "event.getRawY()" + event.getRawY() + "max" + maxY);

                        // A release counts as a tap when both axes moved less than 10 px. The
                        // menu is placed from the bubble's layout position, not from the raw
                        // touch.
                        if ((Math.abs(touchRawStartX - event.getRawX()) < 10.0f) && (Math.abs(touchRawStartY - event.getRawY()) < 10.0f)) {
                            // handleBubbleTap is called with ACTION_DOWN on purpose, since that is
                            // the only status it acts on.
                            handleBubbleTap(Math.round(cameraLayoutParams.x), Math.round(cameraLayoutParams.y), MotionEvent.ACTION_DOWN);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        AppLog.logVerbose("Screen Service", "Float window: ACTION_MOVE");
                        // With the window at x 100 and the finger moving from raw x 500 to 560,
                        // the new x is 160; each move also triggers a layout update.
                        cameraLayoutParams.x = touchStartX + (int) (event.getRawX() - touchRawStartX);
                        cameraLayoutParams.y = touchStartY + (int) (event.getRawY() - touchRawStartY);
                        windowManager.updateViewLayout(cameraView, cameraLayoutParams);
                        break;
                    default:
                        break;
                }
                // Returning false leaves the touch events unconsumed and passes them on to any
                // other handlers.
                return false;
            }
        });
    }

    /**
     * Builds the ongoing control notification for the current state and also stores it in the
     * notification field. Tapping the body sends the main action when idle and the stop action
     * while recording. Idle shows record and settings buttons, recording shows stop, and exit is
     * always present.
     */
    public Notification buildControlNotification() {
        Intent intentMainToggle = new Intent(this, ScreenService.class);
        if (!isRecording()) {
            intentMainToggle.setAction("com.example.app.screenrecorder.action.main");
        } else {
            intentMainToggle.setAction("com.example.app.screenrecorder.action.stop");
        }
        // Every PendingIntent here uses request code 0 and flags 0; distinct actions or target
        // classes keep them separate.
        PendingIntent pendingIntentMainToggle = PendingIntent.getService(this, 0, intentMainToggle, 0);

        Intent intentPrepare = new Intent(this, ScreenService.class);
        intentPrepare.setAction("com.example.app.screenrecorder.action.prepare");
        PendingIntent pendingIntentPrepare = PendingIntent.getService(this, 0, intentPrepare, 0);

        Intent intentStop = new Intent(this, ScreenService.class);
        intentStop.setAction("com.example.app.screenrecorder.action.stop");
        PendingIntent pendingIntentStop = PendingIntent.getService(this, 0, intentStop, 0);

        Intent intentExit = new Intent(this, ScreenService.class);
        intentExit.setAction("com.example.app.screenrecorder.action.stopforeground");
        PendingIntent pendingIntentExit = PendingIntent.getService(this, 0, intentExit, 0);

        Intent intentSetting = new Intent(this, SettingActivity.class);
        intentSetting.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntentSetting = PendingIntent.getActivity(this, 0, intentSetting, 0);

        Bitmap iconBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher3);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setSubText(getResources().getString(R.string.app_name))
                .setSmallIcon(getThemedIcon(R.drawable.ic_videocam_white_24dp))
                .setLargeIcon(Bitmap.createScaledBitmap(iconBitmap, 128, 128, false))
                .setContentIntent(pendingIntentMainToggle)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MAX);

        if (!isRecording()) {
            notificationBuilder.addAction(getThemedIcon(R.drawable.ic_videocam_white_24dp), getResources().getString(R.string.ctrl_record), pendingIntentPrepare)
                    .setContentText(getResources().getString(R.string.ctrl_content_start));
            notificationBuilder.addAction(getThemedIcon(R.drawable.ic_settings_input_component_white_24dp), getResources().getString(R.string.ctrl_settings), pendingIntentSetting);
        } else {
            notificationBuilder.addAction(getThemedIcon(R.drawable.ic_stop_white_24dp), getResources().getString(R.string.ctrl_stop), pendingIntentStop)
                    .setContentText(getResources().getString(R.string.ctrl_content_stop));
        }
        notificationBuilder.addAction(getThemedIcon(R.drawable.ic_exit_to_app_white_24dp), getResources().getString(R.string.ctrl_exit), pendingIntentExit);
        notification = notificationBuilder.build();
        return notification;
    }

    /*
    *	Load settings from preferences
	*/
    public void loadSettings() {
        // A value like "1280x720" yields width 1280 and height 720. A value without "x" keeps the
        // previous size. Non-numeric parts make Integer.valueOf or parseInt throw
        // NumberFormatException.
        final String videoResolutionString = preferences.getString("pf_cat_video_res", "1280x720");
        if (videoResolutionString.contains("x")) {
            videoWidth = Integer.valueOf(videoResolutionString.split("x")[0]);
            videoHeight = Integer.valueOf(videoResolutionString.split("x")[1]);
        }
        // The numeric settings are stored as strings, so each is parsed here; a missing key falls
        // back to the default shown.
        frameRate = Integer.parseInt(preferences.getString("pf_cat_video_frame", "30"));
        videoBitrate = Integer.parseInt(preferences.getString("pf_cat_video_bitrate", "6000000"));
        audioEnabled = preferences.getBoolean("pf_cat_custom_audio", true);
        frontCameraEnabled = preferences.getBoolean("pf_cat_enable_front_camera", false);
        frontCameraScale = Integer.parseInt(preferences.getString("pf_cat_front_camera_size", "5"));
        countdownEnabled = preferences.getBoolean("pf_cat_enable_cdt", true);
        countdownTime = Integer.parseInt(preferences.getString("pf_cat_cdt_time", "3000"));
        translucentMenu = preferences.getBoolean("pf_cat_trans_bubble_menu", false);
        bubbleScale = preferences.getFloat("pf_cat_scale_bubble_menu", 0.5f);
        menuTransparency = Integer.parseInt(preferences.getString("pf_cat_menu_transparency", "50"));
        folderName = preferences.getString("pf_cat_dir_list", defaultFolderName);
        screenWidth = preferences.getInt("screen_width", 1080);
        screenHeight = preferences.getInt("screen_height", 1920);
        /*Apply bubble size change in runtime*/
        if (bubbleScale < 0.15) {
            // Floor for bubbleScale so the bubble stays at least 0.15 × 75 = 11.25 dp.
            bubbleScale = 0.15f;
        }
        // Bubble side is bubbleScale × 75 dp. At 0.5 and density 3.0 that is 112.5 px, truncated
        // to 112 by the cast.
        bubbleHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bubbleScale * 75, getApplicationContext().getResources().getDisplayMetrics());
        bubbleWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bubbleScale * 75, getApplicationContext().getResources().getDisplayMetrics());

        // The swap runs on values just read from preferences, so in portrait each reload gives
        // height 1280 and width 720 for a "1280x720" setting.
        swapVideoSizeIfPortrait();
    }

    public void swapVideoSizeIfPortrait() {
        // Only portrait swaps; in landscape the preference order stays as stored.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            final int swap = videoWidth;
            videoWidth = videoHeight;
            videoHeight = swap;
        }
    }

    /**
     * Opens the file browser when free space, as StorageUtils measures it, is below 1024. Nothing
     * happens when storage is unavailable.
     */
    public void openBrowserIfLowStorage(){
        if(StorageUtils.isStorageAvailable(this)){
            float remainSpace = StorageUtils.getFreeSpace(this);
            if(remainSpace < 1024){
                final Intent intentMainActivity = new Intent(this, FileBrowserActivity.class);
                intentMainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intentMainActivity);
            }
        }
    }

    /**
     * Needs more than 256 units of free space from StorageUtils. Below that it shows a toast and
     * returns false; unavailable storage returns false without a toast.
     */
    public boolean hasEnoughStorage() {
        boolean hasStorage = false;
        if (StorageUtils.isStorageAvailable(this)) {
            float remainSpace = StorageUtils.getFreeSpace(this);
            if (remainSpace > 256) {
                hasStorage = true;
            } else {
                Toast.makeText(this, R.string.toast_storage_too_small, Toast.LENGTH_LONG).show();
            }
        }
        return hasStorage;
    }

    public void startRecording() throws IOException {
        // The file name uses the local time in the pattern yyyyMMdd-HHmmss, so two starts within
        // the same second share a name.
        final Date now = Calendar.getInstance().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
        String newRecordMarker = sdf.format(now);

        // Removes the previous result notification so it does not refer to the earlier file during
        // the new recording.
        notificationManager.cancel(102);
        sensorHelper.start(sensorManager);
        if (frontCameraEnabled) {
            startCamera();
        }
        // A projection is requested from the grant stored by onStartCommand, so a startrecord
        // action must have arrived first.
        setMediaProjection(projectionManager.getMediaProjection(Activity.RESULT_OK, permissionIntent));
        String fileName = "record-" + newRecordMarker + ".mp4";
        // Both callbacks only post to the handler: 101 opens the browser and 102 scans and shares
        // the saved file.
        recordFile = new RecordFile(fileName, folderName, new RecordFile.RecordFileListener() {
            @Override
            public void onFileClosed() {
                Message message = new Message();
                message.what = 101;
                serviceHandler.sendMessage(message);
            }

            @Override
            public void onFileSaved(String fullFilePath) {
                final Message message = new Message();
                message.what = 102;
                message.obj = fullFilePath;
                serviceHandler.sendMessage(message);
            }
        });

        //Wait till File instanse is instantiate then can use recordFile.getPath()
        muxer = new MediaMuxer(recordFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        AppLog.logDebug("Screen Service", "get path" + recordFile.getPath());
        /*Record Begin*/
        if (!isRecording()) {
            // A new recorder is built only when none exists. Without a projection the method
            // returns before startRecorder, leaving the service idle and the control notification
            // unchanged.
            MediaProjection projection = getMediaProjection();
            if (projection == null) {
                return;
            }
            // The recorder receives the handler and this service, so it can post finish messages
            // such as 203 back here.
            setRecorder(new ScreenRecorder(videoWidth,
                    videoHeight,
                    videoBitrate,
                    frameRate,
                    1,
                    audioEnabled,
                    projection,
                    recordFile.getPath(),
                    analytics,
                    serviceHandler,
                    this));
        }

        // Starting the recorder before rebuilding the notification makes the notification show the
        // stop action.
        startRecorder();
        updateControlNotification();
    }

    @Override
    public void hearShake() {
        Message message = new Message();
        message.what = 10;
        serviceHandler.sendMessage(message);
        Message message1 = new Message();
        message1.what = 7;
        serviceHandler.sendMessageDelayed(message1, 2500);
    }

    /*Preview camera*/
    public void startCamera() {
        // Settings are reloaded so the current size preference is used. With 1920 px and scale 5
        // the preview is 384 px tall and 384 × 3 / 4 = 288 px wide, a 3:4 frame.
        loadSettings();
        previewHeight = Math.round(getApplicationContext().getResources().getDisplayMetrics().heightPixels / frontCameraScale);
        previewWidth = previewHeight * 3 / 4;
        // A second call while a controller exists does nothing. A constructor failure is logged
        // and leaves the controller null, so the finally block starts a preview only for a
        // controller that was built.
        if (cameraController == null) {
            try {
                cameraController = new FrontCameraController(this, windowManager, serviceHandler, previewWidth, previewHeight);
            } catch (Exception exception) {
                AppLog.logDebug("Screen Service", "Camera is not available check by outside");
            } finally {
                if (cameraController != null) {
                    AppLog.logDebug("Screen Service", "Camera exist, lets start it");
                    cameraController.startPreview();
                }
            }
        }
    }

    /*Preview camera*/
    public void stopCamera() {
        // Nulling the field after stopping lets a later startCamera build a new controller and
        // flips the toggle icon back.
        if (cameraController != null) {
            cameraController.stopPreview();
            cameraController = null;
        }
    }

    public void requestScreenshot() {
        // Ignored during a countdown. Message 9 hides the bubble first. When idle, the permission
        // activity is opened with goal SCREENSHOT; during a recording, message 13 follows after
        // 250 ms and reuses the running projection.
        if (!isCountingDown()) {
            serviceHandler.obtainMessage(9, null).sendToTarget();
            if (!isRecording()) {
                Intent intentScreenshot = new Intent(this, GrantPermissionActivity.class);
                intentScreenshot.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intentScreenshot.putExtra("goal", "SCREENSHOT");
                startActivity(intentScreenshot);
            } else {
                final Message message = serviceHandler.obtainMessage(13, null);
                serviceHandler.sendMessageDelayed(message, 250);
            }

        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        AppLog.logInfo("Screen Service", "LifeCycle: onBind");
        // Returning null means clients cannot bind; the service is driven only through start
        // intents.
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The bounds are recomputed for the rotated display. Message 7 reloads settings, which
        // redoes the portrait swap of the video size. A running camera is restarted so its preview
        // size follows the new screen height.
        maxX = getApplicationContext().getResources().getDisplayMetrics().widthPixels - buttonWidth;
        maxY = getApplicationContext().getResources().getDisplayMetrics().heightPixels - buttonHeight;
        serviceHandler.obtainMessage(7, null).sendToTarget();

        if (cameraController != null) {
            stopCamera();
            startCamera();
        }

    }

    @Override
    public void onCreate() {
        // When permissions are missing, only the flag is set and the permission screen opened. The
        // handler, preferences and views stay null, which is why onStartCommand checks the flag
        // before anything else.
        super.onCreate();
        AppLog.logInfo("Screen Service", "LifeCycle: onCreate");

        if (!StorageUtils.hasRequiredPermissions(this)) {
            Toast.makeText(this, R.string.snack_grant_permissions, Toast.LENGTH_LONG).show();
            Intent intentMainActivity = new Intent(this, MissingPermissionActivity.class);
            intentMainActivity.putExtra("OVERLAY_PERMISSION_MISSING", true);
            intentMainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intentMainActivity);
            overlayPermissionMissing = true;
        } else {
            /*Firebase Analytic*/
            analytics = FirebaseAnalytics.getInstance(this);
            /*Preferences*/
            preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            /*Notification*/
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

            // Light sensitivity lets a gentler shake trigger hearShake.
            sensorHelper = new ShakeDetector(this);
            sensorHelper.setSensitivity(ShakeDetector.SENSITIVITY_LIGHT);
            /*Settings*/
            loadSettings();
            /*Build notification icon*/
            buildControlNotification();
            /*View intialization*/
            initViews();
			
            /*Floating bubble*/
            showCameraPreview();
            /*Set listeners*/
            setupViews();
            /*Service dispatcher*/
            serviceHandler = new ServiceHandler(this);
            /*Delay timer*/
            delayTimer = SubViewTimer.getInstance(2500L, 1000L, serviceHandler);
            /*Open browser if storage is low*/
            openBrowserIfLowStorage();
        }
    }

    @Override
    public void onDestroy() {
        AppLog.logDebug("Screen Service", "LifeCycle: onDestroy");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.logDebug("Screen Service", "LifeCycle: onStartCommand");
        // Dispatches on the intent action. A null intent, which a restart can deliver, and any
        // unlisted action both just put the service in the foreground with notification 101.
        if (overlayPermissionMissing) {
            AppLog.logInfo("Screen Service", "LifeCycle: onStartCommand early return due to overlay permission not satisfied");
            this.stopSelf();
        } else {
            /*Defend nullPointException here*/
            if (intent == null) {
                startForeground(101, buildControlNotification());
            } else if (intent.getAction().equals("com.example.app.screenrecorder.action.startforeground")) {
                AppLog.logDebug("Screen Service", "Received Start Foreground Intent ");
                startForeground(101, buildControlNotification());
            } else if (intent.getAction().equals("com.example.app.screenrecorder.action.prepare")) {
                AppLog.logDebug("Screen Service", "Clicked PREPARE (trigger record from service notification)");
                Intent intentPrepare = new Intent(this, GrantPermissionActivity.class);
                intentPrepare.putExtra("goal", "RECORD");
                intentPrepare.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intentPrepare);

            } else if (intent.getAction().equals("com.example.app.screenrecorder.action.startrecord")) {
                AppLog.logDebug("Screen Service", "Clicked START");
                // Recording starts only when idle and when storage passes hasEnoughStorage. The
                // token extra is the projection grant intent kept in permissionIntent for every
                // later getMediaProjection call.
                if (!isRecording() && hasEnoughStorage()) {
                    projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
                    //Get Golden ticket
                    permissionIntent = intent.getExtras().getParcelable("token");
                    /*Can't find golden intent*/
                    if (permissionIntent == null) {
                        AppLog.logInfo("@@", "ERRRRRR golden intent is null");
                    } else {
                        // The menu timer is cancelled and settings reloaded, so the countdown
                        // length and video size come from the latest preferences.
                        delayTimer.cancelTimer();
                        loadSettings();
                        if (countdownEnabled) {
                            startCountdown();
                        } else {
                            // Without a countdown, the menu is closed and the bubble set to its
                            // recording look before recording starts immediately.
                            hideFloatingMenu();
                            updateCameraView(1);
                            try {
                                startRecording();
                            } catch (IOException e) {
                                e.printStackTrace();
                                stopRecording(false);
                                finishRecording(2);
                            }
                        }
                    }
                }
            } else if (intent.getAction().equals("com.example.app.screenrecorder.action.screenshot")) {
                // Stores the same grant fields as startrecord, then reaches the capture through
                // message 13 after 250 ms, the same path a screenshot takes during a recording.
                projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
                permissionIntent = intent.getExtras().getParcelable("token");
                final Message message = serviceHandler.obtainMessage(13, null);
                serviceHandler.sendMessageDelayed(message, 250);
            } else if (intent.getAction().equals("com.example.app.screenrecorder.action.stop")) {
                AppLog.logDebug("Screen Service", "Clicked STOP");
                stopRecording(false);
            } else if (intent.getAction().equals("com.example.app.screenrecorder.action.stopforeground")) {
                AppLog.logDebug("Screen Service", "Received Stop Foreground Intent");
                shutdownService();
            } else if (intent.getAction().equals("com.example.app.screenrecorder.action.file_share")) {
                // Each file action clears the result notification first and then acts on the last
                // recordFile, if one exists.
                notificationManager.cancel(102);
                if (recordFile != null) {
                    recordFile.share();
                }
            } else if (intent.getAction().equals("com.example.app.screenrecorder.action.file_edit")) {
                notificationManager.cancel(102);
                if (recordFile != null) {
                    recordFile.edit();
                }
            } else if (intent.getAction().equals("com.example.app.screenrecorder.action.file_delete")) {
                notificationManager.cancel(102);
                if (recordFile != null) {
                    recordFile.delete();
                }
            } else if (intent.getAction().equals("com.example.app.screenrecorder.action.scale_menu")) {
                // Message 7 reloads settings, which recomputes the bubble size and applies it
                // through updateCameraView.
                Message message = new Message();
                message.what = 7;
                serviceHandler.sendMessage(message);
            } else {
                startForeground(101, buildControlNotification());
            }

        }
        // START_NOT_STICKY means the system does not recreate the service after killing it, unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    /**
     * Keeps the projection while a recorder exists, since the recorder holds it.
     */
    public void releaseProjectionIfIdle() {
        if (!isRecording()) {
            releaseProjection();
        }
    }

    public boolean isCountingDown() {
        return countingDown;
    }

    /**
     * Only acts while counting down and while a countdown object exists. The object is dropped
     * here; the countingDown flag is left for the handler to clear.
     */
    public void cancelCountdown() {
        if (isCountingDown()) {
            if (recordCountdown != null) {
                Toast.makeText(this, R.string.toast_record_cancel, Toast.LENGTH_LONG).show();
                recordCountdown.cancelCountdown();
                recordCountdown = null;
            }
        }
    }

    public void startCountdown(){
        // The guard keeps a second start intent from creating an overlapping countdown.
        if (!isCountingDown()) {
            setCountingDown(true);
            hideFloatingMenu();
            recordCountdown = new RecordViewCountDownTimer(countdownTime, 1000L, serviceHandler,this,windowManager);
            recordCountdown.startCountdown();
        }
    }

    public void shutdownService() {
        // Message 8 removes the bubble and menu. stopRecording(true) passes true on to
        // recorder.stopRequest.
        serviceHandler.obtainMessage(8, null).sendToTarget();
        // The 300 ms sleep blocks the calling thread before the notification is removed and the
        // service stopped. When called on the main thread, the queued message 8 runs only after
        // this method returns.
        if (recordCountdown != null) {
            recordCountdown.cancelCountdown();
        }
        if (isRecording()) {
            stopRecording(true);
        }
        stopCamera();
        try {
            Thread.sleep(300);
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
        stopForeground(true);
        stopSelf();
    }

    public boolean isRecording() {
        // The recording state is simply whether a recorder reference is held; it is read under the
        // same lock as setRecorder.
        synchronized (ScreenService.class) {
            return recorder != null;
        }
    }

    public void startRecorder() {
        synchronized (ScreenService.class) {
            // Does nothing when no recorder was built, which happens when startRecording found no
            // projection.
            if (recorder != null) {
                recorder.start();
            }
        }
    }

    public MediaProjection getMediaProjection() {
        // Reads under the class lock, so a concurrent releaseProjection is seen as either the old
        // projection or null.
        synchronized (ScreenService.class) {
            return mediaProjection != null ? mediaProjection : null;
        }
    }

    public void releaseProjection() {
        synchronized (ScreenService.class) {
            // Stopping the projection ends capture for any user of it, so this runs only from
            // finishRecording and from releaseProjectionIfIdle when no recorder is held.
            if (mediaProjection != null) {
                mediaProjection.stop();
                mediaProjection = null;
            }
        }
    }

}
