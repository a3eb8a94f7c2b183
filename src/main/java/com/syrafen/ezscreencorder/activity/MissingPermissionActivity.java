package com.syrafen.ezscreencorder.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.syrafen.ezscreencorder.UI.PermissionFragment;
import com.syrafen.ezscreencorder.UI.PermissionOverlayFragment;
import com.syrafen.ezscreencorder.UI.StartToUseDialog;
import com.syrafen.ezscreencorder.utilities.StorageUtils;
import com.tealite.ezscreencorder.R;

/**
 * Opened by ScreenService when permissions are missing. It shows the overlay and the other
 * permission requests, and once all are granted a dialog whose OK closes it.
 */
public class MissingPermissionActivity extends AppCompatActivity {
    private StartToUseDialog startToUseDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_missing_permission);
        // A recreated activity gets its fragments back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.permission_overlay_container, new PermissionOverlayFragment())
                    .replace(R.id.permission_other_container, new PermissionFragment())
                    .commit();
        }
    }

    /**
     * Runs again on return from the overlay settings screen, so the dialog appears as soon as the
     * last permission is granted.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (startToUseDialog == null && StorageUtils.hasRequiredPermissions(this)) {
            startToUseDialog = new StartToUseDialog(this);
            startToUseDialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        if (startToUseDialog != null) {
            startToUseDialog.dismiss();
        }
        super.onDestroy();
    }
}
