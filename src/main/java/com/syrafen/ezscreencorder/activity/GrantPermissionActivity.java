package com.syrafen.ezscreencorder.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import com.syrafen.ezscreencorder.screenrecorder.ScreenService;

/**
 * Asks the system for screen capture. When it is allowed, ScreenService gets the result as the
 * "token" extra with the start-record or screenshot action, as the "goal" extra says.
 */
public class GrantPermissionActivity extends Activity {
    private static final int REQUEST_SCREEN_CAPTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity is already waiting for the answer.
        if (savedInstanceState == null) {
            MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE);
        }
    }

    /**
     * A refusal only closes the activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SCREEN_CAPTURE && resultCode == RESULT_OK && data != null) {
            Intent intent = new Intent(this, ScreenService.class);
            if ("SCREENSHOT".equals(getIntent().getStringExtra("goal"))) {
                intent.setAction("com.example.app.screenrecorder.action.screenshot");
            } else {
                intent.setAction("com.example.app.screenrecorder.action.startrecord");
            }
            intent.putExtra("token", data);
            startService(intent);
        }
        finish();
    }
}
