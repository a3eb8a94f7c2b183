/*
 * Screen fragment that asks for storage, audio and camera permissions through Dexter when the
 * grant button is pressed. requestPermissions wires a composite listener. Its custom part switches
 * the screen to the granted state on success, and when a rationale is due it calls
 * showPermissionDeniedDialog. That method lists the groups still missing in a PermissionDialog
 * holding Dexter's token. onStop dismisses that dialog, which also cancels the token.
 */
package com.syrafen.ezscreencorder.UI;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.CompositeMultiplePermissionsListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.tealite.ezscreencorder.R;

import java.util.List;

/**
 * Requests storage, audio and camera together. The button is hidden and the confirmation shown
 * once all of them are granted.
 */
public class PermissionFragment extends Fragment {
    private static String TAG = "PermissionFragment";

    /**
     * Holds only the most recent denial dialog and is never reset to null, so onStop calls dismiss
     * on whatever was last shown.
     */
    private PermissionDialog permissionDialog;

    private TextView permissionText ;
    private TextView confirmText;
    private Button grantButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_permission,container,false);
        permissionText = (TextView) view.findViewById(R.id.permission_text);
        permissionText.setText(R.string.show_permission_other_msg);

        confirmText = (TextView) view.findViewById(R.id.confirm_text);
        confirmText.setText(R.string.show_permission_permission_granted);
        // INVISIBLE rather than GONE, so the text keeps its space in the layout and nothing shifts
        // when it appears.
        confirmText.setVisibility(View.INVISIBLE);

        grantButton = (Button) view.findViewById(R.id.permission_btn);
        grantButton.setText(R.string.show_permission_grant);
        grantButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each press starts a new Dexter check with a newly built composite listener.
                requestPermissions();
            }
        });
        return view;
    }


    public void requestPermissions() {
        // Composite listener. The first listener reacts to both callbacks. The Snackbar one reacts
        // only when a permission is denied, and offers an app-settings action.
        CompositeMultiplePermissionsListener dialogMultiplePermissionsListener =
                new CompositeMultiplePermissionsListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(final MultiplePermissionsReport report) {
                        // A partial grant changes nothing here; the button stays visible so the
                        // user can try again.
                        if (report.areAllPermissionsGranted()) {
                            confirmText.setVisibility(View.VISIBLE);
                            grantButton.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, final PermissionToken token) {
                        // The token goes to the dialog, whose buttons or dismiss answer it.
                        showPermissionDeniedDialog(token);
                    }
                }, SnackbarOnAnyDeniedMultiplePermissionsListener.Builder.with((ViewGroup) getActivity().findViewById(android
                        .R.id.content), R.string.show_permission_other_msg)
                        .withOpenSettingsButton(R.string.activity_settings)
                        .build());

        // Must run while the fragment is attached, because both the Snackbar root and Dexter come
        // from getActivity(). onSameThread delivers the callbacks on the calling thread, here the
        // click's main thread, so the listener can touch views directly.
        Dexter.withActivity(getActivity())
                .withPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE
                ,Manifest.permission.READ_EXTERNAL_STORAGE
                ,Manifest.permission.RECORD_AUDIO
                ,Manifest.permission.CAMERA)
                .withListener(dialogMultiplePermissionsListener)
                .onSameThread()
                .check();
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void showPermissionDeniedDialog(final PermissionToken token) {
        // The text comes from the current grant state, not from the Dexter request list. Storage
        // counts as missing if either read or write is denied. Example: storage and camera granted
        // but audio denied gives only the audio line.
        StringBuilder permissionStrBuilder = new StringBuilder();

        if (ContextCompat.checkSelfPermission(getActivity()
                , Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getActivity()
                , Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                ) {
            permissionStrBuilder.append(getResources().getString(R.string.show_permission_other_detail_sto));
            // Every entry ends with the system line separator, so the finished text ends with a
            // trailing line break.
            permissionStrBuilder.append(System.getProperty("line.separator"));
        }

        if (ContextCompat.checkSelfPermission(getActivity()
                , Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            permissionStrBuilder.append(getResources().getString(R.string.show_permission_other_detail_aud));
            permissionStrBuilder.append(System.getProperty("line.separator"));
        }

        if (ContextCompat.checkSelfPermission(getActivity()
                , Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            permissionStrBuilder.append(getResources().getString(R.string.show_permission_other_detail_cam));
            permissionStrBuilder.append(System.getProperty("line.separator"));
        }

        // Overwrites the field, so onStop reaches only this newest dialog.
        permissionDialog = new PermissionDialog(
                getActivity()
                , permissionStrBuilder.toString()
                , token
        );
        permissionDialog.show();
    }

    /**
     * Any denial dialog that is still open is dismissed after the superclass runs, and its request
     * cancelled, so the grant button can ask again.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.e(TAG, "onStopped");
        // Null only when no rationale dialog has been shown since the fragment was created.
        if (permissionDialog != null) {
            permissionDialog.dismiss();
        }
    }
}
