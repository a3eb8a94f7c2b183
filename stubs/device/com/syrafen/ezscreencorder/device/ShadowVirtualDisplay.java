package com.syrafen.ezscreencorder.device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.display.VirtualDisplay;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.Arrays;

/**
 * Stands in for the screen content that a projection's virtual display mirrors. From start until
 * release() a thread draws a test frame about 30 times a second into the display's surface: a
 * solid background with a square that moves a quarter of its side per frame, so consecutive frames
 * differ. The frame is built with Bitmap calls and drawn with Canvas.drawBitmap, which both of
 * Robolectric's graphics modes carry out on real pixels.
 */
@Implements(VirtualDisplay.class)
public class ShadowVirtualDisplay {

    public static final int BACKGROUND = 0xff2196f3;
    public static final int SQUARE = 0xffffeb3b;

    @RealObject
    private VirtualDisplay realDisplay;
    private Thread painter;

    void start(String name, final int width, final int height) {
        final Surface surface = realDisplay.getSurface();
        painter = new Thread(new Runnable() {
            @Override
            public void run() {
                paint(surface, width, height);
            }
        }, name);
        // A display left unreleased by a test does not keep the test JVM alive.
        painter.setDaemon(true);
        painter.start();
    }

    /* Draws and posts one frame, then waits 33 ms, until the thread is interrupted */
    private static void paint(Surface surface, int width, int height) {
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int side = Math.max(1, Math.min(width, height) / 8);
        int[] square = new int[side * side];
        Arrays.fill(square, SQUARE);
        for (int n = 0; !Thread.currentThread().isInterrupted(); n++) {
            frame.eraseColor(BACKGROUND);
            frame.setPixels(square, 0, side, (n * Math.max(1, side / 4)) % (width - side + 1),
                    (height - side) / 2, side, side);
            Canvas canvas = surface.lockCanvas(null);
            canvas.drawBitmap(frame, 0, 0, null);
            surface.unlockCanvasAndPost(canvas);
            try {
                Thread.sleep(33);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Stops the drawing. Unless called from the drawing thread, no frame is posted after this
     * returns.
     */
    @Implementation
    protected void release() {
        // Read once: the service and the screenshot thread may release the display together.
        Thread painter = this.painter;
        if (painter != null) {
            painter.interrupt();
            if (painter != Thread.currentThread()) {
                try {
                    painter.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            this.painter = null;
        }
    }
}
