package com.syrafen.ezscreencorder.device;

import android.media.MediaFormat;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Stands in for the per-test setup a device needs no code for: the "video/avc" encoder that
 * ShadowSurfaceMediaCodec feeds, the microphone and the media store. Robolectric clears them after
 * every test, so a test calls install() before it records or changes files.
 */
public final class DeviceStandIns {

    private DeviceStandIns() {
    }

    public static void install() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowSurfaceMediaCodec.AVC_ENCODER);
        ShadowAudioRecord.setSourceProvider(new Microphone());
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaStoreProvider());
    }
}
