package com.syrafen.ezscreencorder.device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;

/**
 * Stands in for the producer end of a device buffer queue, such as an encoder's input surface or
 * an ImageReader's surface: what is drawn between lockCanvas and unlockCanvasAndPost lands in one
 * ARGB_8888 bitmap of the consumer's size, which is handed to the consumer on every post.
 */
public class FrameSurface extends Surface {

    /**
     * Receives each posted frame on the drawing thread. The bitmap is drawn over again for the
     * next frame, so the consumer copies what it keeps.
     */
    public interface Consumer {
        void onFrame(Bitmap frame);
    }

    private final Bitmap bitmap;
    private final Consumer consumer;

    public FrameSurface(int width, int height, Consumer consumer) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        this.consumer = consumer;
    }

    @Override
    public Canvas lockCanvas(Rect inOutDirty) {
        return new Canvas(bitmap);
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        consumer.onFrame(bitmap);
    }
}
