package com.syrafen.ezscreencorder.camera;

/**
 * A camera preview that ScreenService can show over the screen while recording.
 */
public interface CameraController {

    void startPreview();

    void stopPreview();
}
