package com.syrafen.ezscreencorder.screenrecorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.os.Handler;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.syrafen.ezscreencorder.utilities.AppLog;
import com.syrafen.ezscreencorder.utilities.ResultDispatcher;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;

/**
 * Microphone track of a recording. It encodes 44100 Hz mono PCM to AAC-LC at 64 kbps on its own
 * thread and writes the samples into the muxer that ScreenRecorder shares with its video track.
 */
public class AudioEncoder {

    /**
     * Called on the audio thread when recording fails after it has begun.
     */
    public interface StopListener {
        void onStop();
    }

    private static final String MIME_TYPE = "audio/mp4a-latm";
    private static final int SAMPLE_RATE = 44100;
    private static final int BIT_RATE = 64000;
    private final FirebaseAnalytics resultCallback;
    private final MediaMuxer muxer;
    private final StopListener stopListener;
    private AudioRecord audioRecord;
    private MediaCodec encoder;
    private int trackIndex = -1;
    private int readSize;
    private boolean started = false;
    private volatile boolean running = false;
    private Thread thread;
    private long lastPresentationTimeUs = 0;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    /**
     * The handler is not used: failures reach ScreenRecorder through the stop listener.
     */
    public AudioEncoder(FirebaseAnalytics _callback, MediaMuxer _muxer, Handler _handler, StopListener _listener) {
        resultCallback = _callback;
        muxer = _muxer;
        stopListener = _listener;
    }

    /**
     * Sets up the microphone and the encoder and adds the audio track to the muxer, which must not
     * be started yet. The encoder has not produced its format at this point, so the track format
     * carries its own AudioSpecificConfig: 0x12 0x08 is AAC-LC (2), 44100 Hz (index 4), mono (1).
     *
     * @return the track index, or -1 when anything failed (the error is dispatched)
     */
    public int init() {
        try {
            readSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT), 4096);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, readSize * 2);
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("AudioRecord not initialized");
            }
            MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, 1);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, readSize);
            encoder = MediaCodec.createEncoderByType(MIME_TYPE);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The configured format is reused as the track format once it has the config bytes.
            format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0x12, 0x08}));
            trackIndex = muxer.addTrack(format);
            AppLog.info("AudioEncoder", "added audio track " + trackIndex);
        } catch (Exception e) {
            dispatchError(e);
            release();
            trackIndex = -1;
        }
        return trackIndex;
    }

    /**
     * Starts the encoder and the microphone. Nothing is read until startRecording.
     */
    public void start() {
        encoder.start();
        audioRecord.startRecording();
        started = true;
    }

    /**
     * Begins the thread that moves audio from the microphone through the encoder into the running
     * muxer.
     */
    public void startRecording() {
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (running) {
                        feedEncoder();
                        drainEncoder();
                    }
                } catch (Exception e) {
                    running = false;
                    dispatchError(e);
                    stopListener.onStop();
                }
            }
        }, "AudioEncoder");
        thread.start();
    }

    /**
     * Ends the thread, waiting for it unless called from it, then stops the microphone and the
     * encoder.
     */
    public void stop() {
        running = false;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                // ignore
            }
        }
        thread = null;
        if (started) {
            started = false;
            audioRecord.stop();
            encoder.stop();
        }
    }

    public void release() {
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        if (encoder != null) {
            encoder.release();
            encoder = null;
        }
    }

    /* Reads one block of PCM into a free input buffer of the encoder */
    private void feedEncoder() {
        int index = encoder.dequeueInputBuffer(10000);
        if (index >= 0) {
            ByteBuffer input = encoder.getInputBuffer(index);
            input.clear();
            int read = audioRecord.read(input, Math.min(input.remaining(), readSize));
            if (read < 0) {
                throw new IllegalStateException("AudioRecord read failed: " + read);
            }
            encoder.queueInputBuffer(index, 0, read, System.nanoTime() / 1000L, 0);
        }
    }

    /* Writes every encoded sample that is ready; codec-config buffers are already in the track */
    private void drainEncoder() {
        int index;
        while ((index = encoder.dequeueOutputBuffer(bufferInfo, 0)) >= 0) {
            ByteBuffer output = encoder.getOutputBuffer(index);
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && bufferInfo.size > 0) {
                output.position(bufferInfo.offset);
                output.limit(bufferInfo.offset + bufferInfo.size);
                // The clock never goes back, so the track's times do not decrease.
                bufferInfo.presentationTimeUs = Math.max(System.nanoTime() / 1000L, lastPresentationTimeUs);
                synchronized (muxer) {
                    muxer.writeSampleData(trackIndex, output, bufferInfo);
                }
                lastPresentationTimeUs = bufferInfo.presentationTimeUs;
            }
            encoder.releaseOutputBuffer(index, false);
        }
    }

    private void dispatchError(Exception e) {
        AppLog.error("AudioEncoder", "audio failed: " + e);
        StringWriter errors = new StringWriter();
        e.printStackTrace(new PrintWriter(errors));
        ResultDispatcher.dispatchErrorMessage(resultCallback, errors.toString());
    }
}
