package com.karumi.dexter;

/**
 * Bridge for the shrunk name of Dexter's report on a multiple-permission request: wraps the real
 * MultiplePermissionsReport.
 */
public class i_2 {

    private final MultiplePermissionsReport report;

    public i_2(MultiplePermissionsReport report) {
        this.report = report;
    }

    /**
     * True when every requested permission was granted.
     */
    public boolean a() {
        return report.areAllPermissionsGranted();
    }
}
