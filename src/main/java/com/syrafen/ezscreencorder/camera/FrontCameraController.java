/*
 * Finds the first front-facing camera in the constructor and keeps its id. startPreview opens that
 * camera, sets its rotation and adds a SurfaceView as an overlay window; the preview itself begins
 * only in surfaceCreated, once the window has a surface. stopPreview stops and releases the camera
 * and removes the window. camera and surfaceView are null outside a start/stop pair, and
 * stopPreview checks both, so calling it before startPreview or twice only clears them.
 */
package com.syrafen.ezscreencorder.camera;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.syrafen.ezscreencorder.utilities.AppLog;

import java.io.IOException;

/**
 * Shows the front camera's preview in an overlay window of the given size at the top-left corner.
 */
@SuppressWarnings("deprecation")
public class FrontCameraController implements CameraController {
    private final Context context;
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams layoutParams;
    /**
     * -1 means no front camera was found. The constructor throws while the id is negative, so a
     * built controller always has a real id.
     */
    private int cameraId = -1;
    private Camera camera;
    private SurfaceView surfaceView;

    /**
     * The handler is not used. Throws IllegalStateException when the device has no front camera.
     */
    public FrontCameraController(Context context, WindowManager windowManager, Handler handler, int width, int height) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The loop stops at the first front-facing match: with camera 0 facing back and camera 1
        // facing front, cameraId becomes 1.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                break;
            }
        }
        if (cameraId < 0) {
            throw new IllegalStateException("No front camera");
        }
        this.context = context;
        this.windowManager = windowManager;
        // TYPE_PHONE places the window above other apps. FLAG_NOT_FOCUSABLE leaves key input to
        // the windows beneath it.
        layoutParams = new WindowManager.LayoutParams(width, height,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
    }

    /**
     * Opens the camera and adds the preview window. The preview starts once its surface exists.
     */
    @Override
    public void startPreview() {
        // Camera.open throws a RuntimeException when the camera cannot be connected, and then no
        // window is added.
        camera = Camera.open(cameraId);
        camera.setDisplayOrientation(displayOrientation());
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The camera is null if stopPreview ran before the surface was created; the check
                // keeps a released camera from being started.
                if (camera != null) {
                    try {
                        camera.setPreviewDisplay(holder);
                        camera.startPreview();
                    } catch (IOException e) {
                        AppLog.error("FrontCamera", "preview failed: " + e);
                    }
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
        // Attaching the view creates its surface, which then calls surfaceCreated above.
        windowManager.addView(surfaceView, layoutParams);
    }

    @Override
    public void stopPreview() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        // getParent is non-null only while the view is attached, so removeView is skipped for a
        // view that was never added.
        if (surfaceView != null && surfaceView.getParent() != null) {
            windowManager.removeView(surfaceView);
        }
        surfaceView = null;
    }

    /**
     * Rotation that shows the mirrored front image upright for the current screen rotation, e.g.
     * sensor 270 in portrait gives 90.
     */
    private int displayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // getRotation returns 0 to 3, so multiplying by 90 gives degrees.
        int degrees = windowManager.getDefaultDisplay().getRotation() * 90;
        // Adds the display rotation to the sensor's angle, then negates the sum modulo 360 to undo
        // the front camera's mirroring. For example, sensor 270 in landscape (rotation 1) gives
        // (270 + 90) % 360 = 0, then (360 - 0) % 360 = 0.
        return (360 - (info.orientation + degrees) % 360) % 360;
    }
}
