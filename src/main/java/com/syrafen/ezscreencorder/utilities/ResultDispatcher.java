package com.syrafen.ezscreencorder.utilities;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.syrafen.ezscreencorder.report.RecordStatus;

/**
 * Hands record settings and errors to the analytics callback as named events.
 */
public class ResultDispatcher {

    /**
     * "record_result" with the settings the encoder was started with.
     */
    public static void dispatchResult(FirebaseAnalytics callback, RecordStatus status) {
        callback.logEvent("record_result", toBundle(status));
    }

    /**
     * "record_error" with the settings and the error text of a failed recording.
     */
    public static void dispatchError(FirebaseAnalytics callback, RecordStatus status) {
        Bundle params = toBundle(status);
        params.putString("error", status.error);
        callback.logEvent("record_error", params);
    }

    /**
     * "screenshot_error" with the error text of a failed screenshot.
     */
    public static void dispatchErrorMessage(FirebaseAnalytics callback, String error) {
        Bundle params = new Bundle();
        params.putString("error", error);
        callback.logEvent("screenshot_error", params);
    }

    private static Bundle toBundle(RecordStatus status) {
        Bundle params = new Bundle();
        params.putInt("width", status.width);
        params.putInt("height", status.height);
        params.putInt("bitrate", status.bitrate);
        params.putInt("frame_rate", status.frameRate);
        return params;
    }
}
