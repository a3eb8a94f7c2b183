package com.syrafen.ezscreencorder.device;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.zip.Deflater;

/**
 * Stands in for the device's video encoder with a surface input. Robolectric's ShadowMediaCodec
 * already runs the synchronous buffer pipeline: the configured format comes first as
 * INFO_OUTPUT_FORMAT_CHANGED, then one output buffer per queued input buffer, and
 * INFO_TRY_AGAIN_LATER when none is ready. It has no input surface, which this subclass adds:
 * createInputSurface returns a FrameSurface, and every frame posted to it is compressed (its pixels
 * deflated, so each sample stands alone and is flagged as a key frame) into a free input buffer and
 * queued. A frame that finds no free input buffer, as before start(), is dropped. It shadows every
 * MediaCodec, so the audio encoder keeps ShadowMediaCodec's behaviour.
 */
@Implements(MediaCodec.class)
public class ShadowSurfaceMediaCodec extends ShadowMediaCodec {

    /**
     * Buffer size for "video/avc": a deflated test frame of 1080x1920 takes about 42 KB.
     */
    private static final int SAMPLE_CAPACITY = 1 << 20;

    /**
     * The "video/avc" encoder that DeviceStandIns.install registers. Samples pass through
     * unchanged. The output format gets its codec config: csd-0 holds the frame width and height,
     * csd-1 the bytes per pixel of the deflated ARGB_8888 frames.
     */
    static final CodecConfig AVC_ENCODER = new CodecConfig(SAMPLE_CAPACITY, SAMPLE_CAPACITY,
            new CodecConfig.Codec() {
                @Override
                public void process(ByteBuffer in, ByteBuffer out) {
                    out.put(in);
                }

                @Override
                public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                    ByteBuffer size = ByteBuffer.allocate(8);
                    size.putInt(format.getInteger(MediaFormat.KEY_WIDTH));
                    size.putInt(format.getInteger(MediaFormat.KEY_HEIGHT));
                    size.flip();
                    format.setByteBuffer("csd-0", size);
                    format.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[]{4}));
                }
            });

    @RealObject
    private MediaCodec codec;

    /**
     * Called after configure, which gives the frame size.
     */
    @Implementation
    protected Surface createInputSurface() {
        MediaFormat format = codec.getInputFormat();
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        final ByteBuffer pixels = ByteBuffer.allocate(width * height * 4);
        return new FrameSurface(width, height, new FrameSurface.Consumer() {
            @Override
            public void onFrame(Bitmap frame) {
                encode(frame, pixels);
            }
        });
    }

    /* A frame too large for the buffer is queued as an empty sample */
    private void encode(Bitmap frame, ByteBuffer pixels) {
        int index = codec.dequeueInputBuffer(0);
        if (index < 0) {
            return;
        }
        pixels.clear();
        frame.copyPixelsToBuffer(pixels);
        ByteBuffer input = codec.getInputBuffer(index);
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        deflater.setInput(pixels.array(), 0, pixels.position());
        deflater.finish();
        deflater.deflate(input);
        int size = deflater.finished() ? input.position() : 0;
        deflater.end();
        codec.queueInputBuffer(index, 0, size, System.nanoTime() / 1000L, MediaCodec.BUFFER_FLAG_KEY_FRAME);
    }
}
