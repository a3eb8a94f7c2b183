/*
 * Screen fragment that asks for the permission to draw over other apps, using the same layout and
 * texts as the storage, audio and camera screen. Its button calls checkOverlayPermission. On
 * Android M and later, that method opens the system overlay settings page for this package when
 * the permission is missing.
 */
package com.syrafen.ezscreencorder.UI;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.tealite.ezscreencorder.R;

public class PermissionOverlayFragment extends Fragment {
    TextView permissionText ;
    TextView confirmText;
    Button grantButton;

    /**
     * Returns 0 when overlays are already allowed, either granted on M or later or needing no
     * grant below M. Returns -1 right after launching the settings screen, so the result never
     * reflects what the user then chooses. The click handler ignores the value.
     */
    public int checkOverlayPermission() {
        int code = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(getActivity())) {
                // The package: URI makes the settings screen open on this app's own entry.
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getActivity().getPackageName())));
            }else {
                code = 0;
            }
        }else {
            code = 0;
        }
        return  code;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_permission,container,false);
        permissionText = (TextView) view.findViewById(R.id.permission_text);
        permissionText.setText(R.string.show_permission_other_detail_overlay);

        confirmText = (TextView) view.findViewById(R.id.confirm_text);
        confirmText.setText(R.string.show_permission_permission_granted);
        confirmText.setVisibility(View.INVISIBLE);

        grantButton = (Button) view.findViewById(R.id.permission_btn);
        grantButton.setText(R.string.show_permission_grant);
        grantButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkOverlayPermission();
            }
        });
        return view;
    }
}
