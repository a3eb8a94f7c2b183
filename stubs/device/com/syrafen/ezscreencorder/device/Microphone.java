package com.syrafen.ezscreencorder.device;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.locks.LockSupport;

/**
 * Stands in for the device microphone behind AudioRecord, as AudioEncoder records it: 16-bit mono
 * PCM at 44100 Hz carrying a 440 Hz tone. Robolectric's default source answers every read at once
 * with no sound, so a recording thread would spin far faster than real time. Here a blocking read of n bytes takes as
 * long as n bytes take to record, counted from the end of the previous read. Like a device's one
 * microphone, it serves every AudioRecord.
 */
public class Microphone implements ShadowAudioRecord.AudioRecordSource,
        ShadowAudioRecord.AudioRecordSourceProvider {

    private static final int SAMPLE_RATE = 44100;
    private static final long BYTES_PER_SECOND = SAMPLE_RATE * 2;

    private long sampleCount = 0;
    private long readyNanos = 0;

    @Override
    public ShadowAudioRecord.AudioRecordSource get(AudioRecord audioRecord) {
        return this;
    }

    @Override
    public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
        int size = Math.min(buffer.remaining(), sizeInBytes) & ~1;
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < size; i += 2) {
            double phase = 2 * Math.PI * 440 * sampleCount++ / SAMPLE_RATE;
            buffer.putShort((short) (8000 * Math.sin(phase)));
        }
        if (isBlocking) {
            // A pause between reads is not made up for, so audio never arrives in a burst.
            long now = System.nanoTime();
            readyNanos = Math.max(readyNanos, now) + size * 1000000000L / BYTES_PER_SECOND;
            LockSupport.parkNanos(readyNanos - now);
        }
        return size;
    }
}
