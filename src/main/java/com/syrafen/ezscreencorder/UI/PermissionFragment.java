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

import com.karumi.dexter.a.a.a_2;
import com.karumi.dexter.a.a.c_2;
import com.karumi.dexter.a.a.d_2;
import com.karumi.dexter.a.e;
import com.karumi.dexter.i_2;
import com.karumi.dexter.k;
import com.tealite.ezscreencorder.R;

import java.util.List;

/**
 * Requests storage, audio and camera together. The button is hidden and the confirmation shown
 * once the response's a() is true.
 */
public class PermissionFragment extends Fragment {
    private static String TAG = "PermissionFragment";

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
        confirmText.setVisibility(View.INVISIBLE);

        grantButton = (Button) view.findViewById(R.id.permission_btn);
        grantButton.setText(R.string.show_permission_grant);
        grantButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestPermissions();
            }
        });
        return view;
    }


    public void requestPermissions() {
        // Composite listener. The first listener reacts to both callbacks. The Snackbar one reacts
        // only to a response whose a() is false, and offers an app-settings action.
        a_2 dialogMultiplePermissionsListener =
                new a_2(new c_2() {
                    @Override
                    public void a(final i_2 response) {
                        if (response.a()) {
                            confirmText.setVisibility(View.VISIBLE);
                            grantButton.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void a(List<e> permissions, final k token) {
                        showPermissionDeniedDialog(token);
                    }
                }, d_2.a_2.a((ViewGroup) getActivity().findViewById(android
                        .R.id.content), R.string.show_permission_other_msg)
                        .a(R.string.activity_settings)
                        .a());

        // All four permissions are requested in one call, and the results go to the composite
        // listener.
        com.karumi.dexter.b_2.a(getActivity())
                .a(Manifest.permission.WRITE_EXTERNAL_STORAGE
                ,Manifest.permission.READ_EXTERNAL_STORAGE
                ,Manifest.permission.RECORD_AUDIO
                ,Manifest.permission.CAMERA)
                .a(dialogMultiplePermissionsListener)
                .a()
                .b();
    }


    /**
     * TargetApi only silences lint. It adds no runtime version check.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void showPermissionDeniedDialog(final k token) {
        // Builds one line for each missing group, then hands the text and the token to the dialog.
        StringBuilder permissionStrBuilder = new StringBuilder();

        // The storage line is added if either read or write is missing, for example when only
        // write is denied.
        if (ContextCompat.checkSelfPermission(getActivity()
                , Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getActivity()
                , Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                ) {
            permissionStrBuilder.append(getResources().getString(R.string.show_permission_other_detail_sto));
            // line.separator is the platform newline, so the text always ends with a trailing
            // separator when any line was added.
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
        if (permissionDialog != null) {
            permissionDialog.dismiss();
        }
    }
}
