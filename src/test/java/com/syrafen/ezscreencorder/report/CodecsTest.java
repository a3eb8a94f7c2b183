/*
 * Robolectric tests for CodecListTest in the report package: which codec findAvcEncoder picks from
 * the shadowed codec list, and that testAvcEncoder runs an encoder at 1280×720 and 6,000,000
 * bit/s. Codecs are built with Robolectric's MediaCodecInfoBuilder and added to
 * ShadowMediaCodecList in list order. The nested shadow makes AndroidTestCase's constructor do
 * nothing, so CodecListTest can be created on the host.
 */
package com.syrafen.ezscreencorder.report;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.test.AndroidTestCase;

import com.syrafen.ezscreencorder.device.DeviceStandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CodecsTest.ShadowAndroidTestCase.class)
public class CodecsTest {

    @Test
    public void findAvcEncoderReturnsFirstEncoderOfAvc() {
        ShadowMediaCodecList.addCodec(codec("avc.decoder", false, MediaFormat.MIMETYPE_VIDEO_AVC));
        ShadowMediaCodecList.addCodec(codec("hevc.encoder", true, MediaFormat.MIMETYPE_VIDEO_HEVC));
        // Only an AVC decoder and an HEVC encoder exist, so there is no AVC encoder and the result
        // is null.
        assertNull(new CodecListTest().findAvcEncoder());

        ShadowMediaCodecList.reset();
        ShadowMediaCodecList.addCodec(codec("avc.decoder", false, MediaFormat.MIMETYPE_VIDEO_AVC));
        ShadowMediaCodecList.addCodec(codec("avc.encoder", true, MediaFormat.MIMETYPE_VIDEO_AVC));
        ShadowMediaCodecList.addCodec(codec("avc.encoder2", true, MediaFormat.MIMETYPE_VIDEO_AVC));
        // The decoder is skipped and, of the two AVC encoders, the first added wins.
        assertEquals("avc.encoder", new CodecListTest().findAvcEncoder().getName());
    }

    @Test
    public void testAvcEncoderRunsAnEncoderAtTheGivenSize() {
        // Installs the device shadows so the encoder can run on the host.
        DeviceStandIns.install();
        new CodecListTest().testAvcEncoder(1280, 720, 6000000);
    }

    private static MediaCodecInfo codec(String name, boolean encoder, String mime) {
        // Every codec gets a 1920×1080 format, surface input as its only color format and no
        // profile levels; only name, encoder flag and MIME type differ.
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                .setCapabilities(CodecCapabilitiesBuilder.newBuilder().setIsEncoder(encoder)
                        .setMediaFormat(MediaFormat.createVideoFormat(mime, 1920, 1080))
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).build())
                .build();
    }

    /**
     * The host has android.test only from the stub jar android-test 4.1.1.4, whose constructors
     * throw "Stub!". A device's AndroidTestCase constructor sets nothing the report tool uses.
     */
    @Implements(AndroidTestCase.class)
    public static class ShadowAndroidTestCase {
        @Implementation
        protected void __constructor__() {
        }
    }
}
