package com.syrafen.ezscreencorder.device;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.Display;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for a granted screen-capture session. Each virtual display it creates mirrors a test
 * screen into the surface it is given (see ShadowVirtualDisplay), and stop() releases them all, as
 * stopping a projection ends its displays on a device.
 */
@Implements(MediaProjection.class)
public class ShadowMediaProjection {

    private final List<VirtualDisplay> displays = new ArrayList<>();

    /**
     * There is no system session behind this projection, so nothing is started.
     */
    @Implementation
    protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displayManager) {
    }

    /**
     * The display starts drawing at once. The callback and handler are not used: the app passes
     * none that needs calling.
     */
    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                                  Surface surface, VirtualDisplay.Callback callback, Handler handler) {
        VirtualDisplay display = ReflectionHelpers.callConstructor(VirtualDisplay.class,
                ClassParameter.from(DisplayManagerGlobal.class, null),
                ClassParameter.from(Display.class, null),
                ClassParameter.from(IVirtualDisplayCallback.class, null),
                ClassParameter.from(Surface.class, surface));
        ShadowVirtualDisplay shadow = Shadow.extract(display);
        shadow.start(name, width, height);
        synchronized (displays) {
            displays.add(display);
        }
        return display;
    }

    @Implementation
    protected void stop() {
        synchronized (displays) {
            for (VirtualDisplay display : displays) {
                display.release();
            }
            displays.clear();
        }
    }
}
