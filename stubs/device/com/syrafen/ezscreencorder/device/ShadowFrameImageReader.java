package com.syrafen.ezscreencorder.device;

import android.graphics.Bitmap;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * Stands in for an ImageReader fed by the device's compositor. Robolectric's legacy ImageReader
 * surface keeps no pixels and its images have no planes, and its native one hangs in
 * acquireLatestImage on SDK 35. Here the reader's surface is a FrameSurface: the pixels of each
 * posted frame become the latest image, one plane with pixel stride 4 and row stride width * 4,
 * and the reader's OnImageAvailableListener is told through the framework's own native callback.
 * acquireLatestImage hands out that frame once.
 */
@Implements(ImageReader.class)
public class ShadowFrameImageReader {

    @RealObject
    private ImageReader reader;
    private ByteBuffer latest;
    private long latestTimestamp;

    /**
     * Called by the ImageReader constructor once its size is set.
     */
    @Implementation
    protected Surface nativeGetSurface() {
        return new FrameSurface(reader.getWidth(), reader.getHeight(), new FrameSurface.Consumer() {
            @Override
            public void onFrame(Bitmap frame) {
                ByteBuffer pixels = ByteBuffer.allocateDirect(frame.getByteCount());
                frame.copyPixelsToBuffer(pixels);
                pixels.rewind();
                synchronized (ShadowFrameImageReader.this) {
                    latest = pixels;
                    latestTimestamp = System.nanoTime();
                }
                ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
                        ClassParameter.from(Object.class, new WeakReference<>(reader)));
            }
        });
    }

    /**
     * Returns null when no frame was posted since the last call.
     */
    @Implementation
    protected synchronized Image acquireLatestImage() {
        if (latest == null) {
            return null;
        }
        Image image = new FrameImage(reader.getImageFormat(), reader.getWidth(), reader.getHeight(),
                latestTimestamp, latest);
        latest = null;
        return image;
    }

    private static class FrameImage extends Image {
        private final int format;
        private final int width;
        private final int height;
        private final long timestamp;
        private final Plane[] planes;

        FrameImage(int format, final int width, int height, long timestamp, final ByteBuffer pixels) {
            this.format = format;
            this.width = width;
            this.height = height;
            this.timestamp = timestamp;
            planes = new Plane[]{new Plane() {
                @Override
                public int getRowStride() {
                    return width * 4;
                }

                @Override
                public int getPixelStride() {
                    return 4;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return pixels;
                }
            }};
        }

        @Override
        public int getFormat() {
            return format;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        /**
         * The pixels are an ordinary buffer, so there is nothing to give back.
         */
        @Override
        public void close() {
        }
    }
}
