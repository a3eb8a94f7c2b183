package com.karumi.dexter.a;

import com.karumi.dexter.listener.PermissionRequest;

/**
 * Bridge for the shrunk name of Dexter's PermissionRequest: wraps one permission that needs a
 * rationale.
 */
public class e {

    private final PermissionRequest request;

    public e(PermissionRequest request) {
        this.request = request;
    }
}
