/*
 * Probes the device's media codecs for H.264 (video/avc) encoding. The instance fields list
 * regular codecs and all codecs through the MediaCodecList instance API. findAvcEncoder walks the
 * static codec index and returns the first AVC encoder. testAvcEncoder configures and briefly runs
 * an AVC encoder for a given size and bitrate, and throws the codec's exception if the device
 * rejects the format.
 */
package com.syrafen.ezscreencorder.report;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.test.AndroidTestCase;
import android.util.Log;

import com.syrafen.ezscreencorder.utilities.AppLog;

import lombok.SneakyThrows;

public class CodecListTest extends AndroidTestCase {
    /**
     * Both lists are built when the test object is constructed; REGULAR_CODECS lists a subset of
     * what ALL_CODECS lists.
     */
    private final MediaCodecList regularCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
    private final MediaCodecList allCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);

    private final MediaCodecInfo[] regularCodecInfos = regularCodecList.getCodecInfos();
    private final MediaCodecInfo[] allCodecInfos = allCodecList.getCodecInfos();

    // returns the first encoder that supports AVC
    public MediaCodecInfo findAvcEncoder() {
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            // Decoders are skipped. Every MIME type of each encoder is logged up to the first
            // match, so the log ends at the returned codec.
            if (codecInfo.isEncoder()) {
                String[] types = codecInfo.getSupportedTypes();
                for (int j = 0; j < types.length; j++) {
                    Log.i("MediaCodecListTest","supportedType:" + codecInfo.getName()+",MIME="+types[j]);

                    if (types[j].equalsIgnoreCase("video/avc")) {
                        return codecInfo;
                    }
                }
            }
        }

        // null means no encoder on the device reports video/avc.
        return null;
    }

    @SneakyThrows
    public void testAvcEncoder(int width, int height, int bitrate) {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
        // COLOR_FormatSurface declares that input comes from a Surface, not byte buffers, so
        // configure passes no surface and no frames are fed.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        // An I-frame interval of 1 asks for a key frame every second, which is every 30 frames at
        // this frame rate.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        AppLog.debug("MediaCodecListTest","created video format: " + format);

        android.media.MediaCodec codec = android.media.MediaCodec.createEncoderByType("video/avc");
        // The encoder runs for about 100 ms with no input, then is stopped. It is released even
        // when it refuses the format.
        try {
            codec.configure(format, null, null, android.media.MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            Thread.sleep(100);
            codec.stop();
        } finally {
            codec.release();
        }
    }

}
