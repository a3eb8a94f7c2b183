package com.karumi.dexter;

/**
 * Bridge for the shrunk name of Dexter's token: wraps the real PermissionToken handed to the
 * listener when a rationale should be shown.
 */
public class k {

    private final PermissionToken token;

    public k(PermissionToken token) {
        this.token = token;
    }

    /**
     * Goes on with the request, so the system asks for the permissions.
     */
    public void a() {
        token.continuePermissionRequest();
    }

    /**
     * Cancels the request, so the denied permissions are reported.
     */
    public void b() {
        token.cancelPermissionRequest();
    }
}
