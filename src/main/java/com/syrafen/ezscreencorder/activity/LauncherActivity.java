package com.syrafen.ezscreencorder.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.syrafen.ezscreencorder.screenrecorder.ScreenService;

/**
 * The app's entry point: it starts ScreenService in the foreground and closes at once.
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, ScreenService.class);
        intent.setAction("com.example.app.screenrecorder.action.startforeground");
        startService(intent);
        finish();
    }
}
