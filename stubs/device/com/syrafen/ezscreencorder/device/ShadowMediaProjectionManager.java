package com.syrafen.ezscreencorder.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the system's screen-capture grant. Robolectric's MediaProjectionManager gives no
 * projection, so this one returns a projection (see ShadowMediaProjection) for a granted result, as
 * the system does once the user accepts the capture dialog. createScreenCaptureIntent is left to
 * the framework.
 */
@Implements(MediaProjectionManager.class)
public class ShadowMediaProjectionManager {

    /**
     * A result other than RESULT_OK, or no result intent, gives null, as on a device.
     */
    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
        if (resultCode != Activity.RESULT_OK || resultData == null) {
            return null;
        }
        return ReflectionHelpers.callConstructor(MediaProjection.class,
                ClassParameter.from(Context.class, null),
                ClassParameter.from(IMediaProjection.class, null),
                ClassParameter.from(DisplayManager.class, null));
    }
}
