package com.karumi.dexter;

import android.app.Activity;

import com.karumi.dexter.a.a.c_2;
import com.karumi.dexter.a.e;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Bridge for the shrunk name of Dexter's entry point: each step of the chain
 * a(activity).a(permissions...).a(listener).a().b() is handed to the real Dexter builder, and what
 * Dexter reports is wrapped for the listener (i_2, k and e).
 */
public class b_2 {

    private final DexterBuilder.Permission permission;
    private DexterBuilder.MultiPermissionListener permissions;
    private DexterBuilder request;

    private b_2(DexterBuilder.Permission permission) {
        this.permission = permission;
    }

    /**
     * Starts a request in the given activity.
     */
    public static b_2 a(Activity activity) {
        return new b_2(Dexter.withActivity(activity));
    }

    /**
     * The permissions to request.
     */
    public b_2 a(String... names) {
        permissions = permission.withPermissions(names);
        return this;
    }

    /**
     * The listener told about the result and about permissions that need a rationale.
     */
    public b_2 a(final c_2 listener) {
        request = permissions.withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                listener.a(new i_2(report));
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> requests,
                    PermissionToken token) {
                List<e> wrapped = new ArrayList<>();
                for (PermissionRequest request : requests) {
                    wrapped.add(new e(request));
                }
                listener.a(wrapped, new k(token));
            }
        });
        return this;
    }

    /**
     * Calls the listener on the thread that starts the request.
     */
    public b_2 a() {
        request = request.onSameThread();
        return this;
    }

    /**
     * Starts the request.
     */
    public void b() {
        request.check();
    }
}
