/*
 * Records the screen into an MPEG-4 file on its own thread. run() configures an AVC encoder with a
 * Surface input, opens a MediaMuxer and points a MediaProjection virtual display at that surface.
 * drainEncoder() then pulls encoded buffers and writes them to the muxer, using timestamps from a
 * clock that never goes backwards. The first output-format change adds the video track, optionally
 * starts an AudioEncoder on the same muxer, and starts the muxer. Another thread ends recording
 * through stopRequest(); the outcome goes to the handler as message 203 and to the analytics
 * dispatcher, and releaseResources() always runs last.
 */
package com.syrafen.ezscreencorder.screenrecorder;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.syrafen.ezscreencorder.report.RecordStatus;
import com.syrafen.ezscreencorder.utilities.AppLog;
import com.syrafen.ezscreencorder.utilities.ResultDispatcher;
import com.syrafen.ezscreencorder.utilities.StorageUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Encoder thread implementation, all encoding happens in this thread
 */

public class ScreenRecorder extends Thread {

    /**
     * Static, so it is shared by every instance and visible outside the class. It is set under
     * muxerLock once the muxer has started and cleared before the muxer is stopped.
     */
    public static boolean muxerStarted = false;
    /**
     * Static like muxerStarted and guarded by encoderLock, so releaseResources() calls
     * encoder.stop() only after a successful start.
     */
    public static boolean encoderStarted = false;
    /**
     * Static time of the last free-space query, which lets hasStorageSpace() query at most once
     * every 10 seconds; the value 0 forces a query on the first call.
     */
    private static long lastStorageCheckMs = 0;
    /**
     * timeLock serialises currentPresentationTimeUs(); encoderLock and muxerLock guard the two
     * started flags.
     */
    private final Object timeLock = new Object();
    private final Object encoderLock = new Object();
    private final Object muxerLock = new Object();
    /**
     * Runs when the audio encoder stops on its own. Marking the stop as user-initiated skips the
     * 3-second minimum in isReadyToStop(), and audioFailed keeps run() from sending a second
     * result after notifyFinished().
     */
    AudioEncoder.StopListener audioStopListener = new AudioEncoder.StopListener() {
        @Override
        public void onStop() {
            audioFailed = true;
            stopRequest(true);
            notifyFinished();

        }
    };
    /**
     * Timestamp of the last sample written to the muxer; currentPresentationTimeUs() never returns
     * less than this.
     */
    public long lastPresentationTimeUs = 0;
    private MediaProjection mediaProjection;
    private MediaCodec encoder;
    private Surface inputSurface;
    private MediaMuxer muxer = null;
    private VirtualDisplay virtualDisplay;
    private int videoTrackIndex = -1;
    private int width;
    private int height;
    private int bitrate;
    private int frameRate;
    private int dpi;
    /**
     * Set by stopRequest(). drainEncoder() leaves its loop only when this is true and
     * isReadyToStop() also agrees.
     */
    private AtomicBoolean stopSignaled = new AtomicBoolean(false);
    private String outputPath;
    private boolean recordAudio;
    private AudioEncoder audioEncoder;
    private FirebaseAnalytics resultCallback;
    private Handler handler;
    private Context context;
    /**
     * Reused for every dequeue; writeOutputBuffer() reads and rewrites the entry that
     * drainEncoder() has just filled.
     */
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private volatile boolean userStopped = false;
    private volatile boolean audioFailed = false;

    public ScreenRecorder(int width, int height, int bitrate, int frameRate, int dpi, boolean recordAudio, MediaProjection mp, String _outputPath, FirebaseAnalytics _callback, Handler _handler, Context _context) {
        super("ScreenRecorder");
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.frameRate = frameRate;
        this.dpi = dpi;
        mediaProjection = mp;
        outputPath = _outputPath;
        this.recordAudio = recordAudio;
        resultCallback = _callback;
        handler = _handler;
        context = _context;
    }

    /**
     * Precondition: the muxer has started and index was just returned by dequeueOutputBuffer.
     * Codec-config and empty buffers are dropped; the rest are narrowed to offset..offset+size and
     * written with a fresh timestamp. The storage check comes first, so a full disk stops
     * recording before any more data is written.
     */
    private void writeOutputBuffer(int index) throws NoStorageException {
        if (!hasStorageSpace()) {
            throw new NoStorageException("no more storage");
        }
        ByteBuffer buffer = encoder.getOutputBuffer(index);

        // Codec-specific data already travels in the output format given to addTrack, so this
        // buffer is treated as empty and is not written.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            AppLog.info("ScreenRecorder", "ignoring BUFFER_FLAG_CODEC_CONFIG");
            bufferInfo.size = 0;
        }
        if (bufferInfo.size == 0) {
            AppLog.info("ScreenRecorder", "info.size == 0, drop it.");
            buffer = null;
        } else {
            AppLog.info("ScreenRecorder", "got buffer, info: size=" + bufferInfo.size
                    + ", presentationTimeUs=" + bufferInfo.presentationTimeUs
                    + ", offset=" + bufferInfo.offset);
        }
        if (buffer != null) {
            buffer.position(bufferInfo.offset);
            buffer.limit(bufferInfo.offset + bufferInfo.size);

            // The codec timestamp is replaced with the System.nanoTime-based one from
            // currentPresentationTimeUs().
            bufferInfo.presentationTimeUs = currentPresentationTimeUs();

            muxer.writeSampleData(videoTrackIndex, buffer, bufferInfo);
            lastPresentationTimeUs = bufferInfo.presentationTimeUs;
            AppLog.debug("ScreenRecorder", "sent " + bufferInfo.size + " bytes to muxer...");
        }
    }

    /**
     * Loops until a stop has been requested and isReadyToStop() returns true, so a stop requested
     * before 3 seconds of recording keeps the loop draining. Each dequeue waits up to 10 ms. A
     * dequeue exception is retried after a 10 ms pause; _times counts consecutive failures, resets
     * after every written buffer, and the 12th failure in a row is rethrown to run().
     */
    private void drainEncoder() throws NoStorageException {
        int _times = 0;
        while (!stopSignaled.get() || !isReadyToStop()) {
            int index = -1;
            try {
                index = encoder.dequeueOutputBuffer(bufferInfo, 10000);
            } catch (Exception e) {
                try {
                    AppLog.error("ScreenRecorder", "fail to dequeueOutputBuffer !!");
                    if (_times++ > 10) {
                        throw e;
                    }
                    sleep(10);
                } catch (InterruptedException e1) {//ignore
                }
                continue;
            }
            AppLog.verbose("ScreenRecorder", "dequeue output buffer index=" + index);
            // The format change arrives before the first data buffer, so the muxer is started
            // here; a data buffer that arrives earlier throws below.
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                startMuxer();
            } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                AppLog.info("ScreenRecorder", "retrieving buffers time out!");
                try {
                    // wait 10ms
                    sleep(10);
                } catch (InterruptedException e) {
                    // ignore
                }
            } else if (index >= 0) {
                if (muxerStarted) {
                    writeOutputBuffer(index);
                    // release encoder, return input buffer to encoder
                    encoder.releaseOutputBuffer(index, false);
                    _times = 0;
                } else {
                    throw new IllegalStateException("Muxer hasn't started yet ");
                }
            }
        }
    }

    /**
     * Adds the video track, then creates and initialises the AudioEncoder if audio is wanted, then
     * starts the muxer, because MediaMuxer needs every track added before start. Audio capture
     * begins only once the muxer is running. A repeated format change returns early. If audio init
     * fails, the exception goes to run(), which reports it.
     */
    private void startMuxer() {
        synchronized (muxerLock) {
            if (muxerStarted) {
                AppLog.debug("ScreenRecorder", "output format already changed!");
                return;
            }
        }

        MediaFormat newFormat = encoder.getOutputFormat();
        AppLog.debug("ScreenRecorder", "output format changed.\n new format: " + newFormat.toString());
        videoTrackIndex = muxer.addTrack(newFormat);
        if (recordAudio) {
            audioEncoder = new AudioEncoder(resultCallback, muxer, handler, audioStopListener);
            if (audioEncoder.init() >= 0) {
                audioEncoder.start();
            } else {
                throw new IllegalStateException("AudioEncoder init failed");
            }
        }
        synchronized (muxerLock) {
            muxer.start();
            muxerStarted = true;
            if (recordAudio) {
                audioEncoder.startRecording();
            }
        }
        AppLog.debug("ScreenRecorder", "started media muxer, videoIndex=" + videoTrackIndex);
    }


    /**
     * Raises the bitrate to a floor chosen by pixel count, so 1280x720 and 720x1280 both match.
     * Example: 2,000,000 at 720x1280 becomes 3,000,000, while 5,000,000 is kept. Other sizes are
     * left unchanged.
     */
    private void adjustBitrate() {
        switch (height * width) {
            case 720 * 1280:
                // 720 x 1280
                if (bitrate < 3000000) {
                    bitrate = 3000000;
                }
                AppLog.info("ScreenRecorder", "BitrateBaselineCheck: change bitrate to " + bitrate);
                break;
            case 1080 * 1920:
                // 1080 x 1920
                if (bitrate < 4000000) {
                    bitrate = 4000000;
                }
                AppLog.info("ScreenRecorder", "BitrateBaselineCheck: change bitrate to " + bitrate);
                break;
        }
    }

    /**
     * Builds an AVC format fed from a Surface, with a key frame every second, and starts the
     * encoder. configure is retried after 300 ms pauses, and the 5th consecutive failure is
     * rethrown. The input surface has to be created after configure and before start. On success,
     * a RecordStatus with the final settings is dispatched.
     */
    private void prepareEncoder() throws IOException {
        adjustBitrate();
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        AppLog.info("ScreenRecorder", "created video format: " + format);
        encoder = MediaCodec.createEncoderByType("video/avc");
        int _times = 0;
        while (true) {
            try {
                // retry configuration a few times before giving up
                encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                break;
            } catch (Exception e) {
                AppLog.info("ScreenRecorder", "encoder configure failed");
                e.printStackTrace();
                try {
                    sleep(300);
                    if (_times++ > 3) {
                        throw e;
                    }
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }

        inputSurface = encoder.createInputSurface();
        AppLog.info("ScreenRecorder", "created input surface: " + inputSurface);
        synchronized (encoderLock) {
            encoder.start();
            encoderStarted = true;
        }
        RecordStatus status = new RecordStatus(width, height, bitrate, frameRate);
        ResultDispatcher.dispatchResult(resultCallback, status);
    }

    /**
     * Sends message 203 with obj 2. It is used after an audio stop and after any failure other
     * than running out of storage.
     */
    private void notifyFinished() {
        Message msg = handler.obtainMessage(203, null);
        msg.obj = 2;
        msg.sendToTarget();
    }

    // stopped because storage ran out
    private void notifyFailed() {
        Message msg = handler.obtainMessage(203, null);
        msg.obj = 3;
        msg.sendToTarget();
    }

    // record result, {stop by user, stop by abnormal reason}
    private void notifyResult() {
        Message msg = handler.obtainMessage(203, null);
        // obj is 0 when the last stopRequest passed true, and 1 otherwise.
        if (userStopped) {
            msg.obj = 0;
        } else {
            msg.obj = 1;
        }
        msg.sendToTarget();
    }

    /**
     * The audio encoder is stopped first because it writes into the same muxer. The muxer is
     * stopped only if it was started, and released even when stopping it fails. Each flag is reset
     * under its lock.
     */
    private void releaseResources() {
        if (null != audioEncoder) {
            audioEncoder.stop();
            audioEncoder.release();
            audioEncoder = null;
        }

        if (null != encoder) {
            synchronized (encoderLock) {
                if (encoderStarted) encoder.stop();
                encoderStarted = false;
            }
            encoder.release();
            encoder = null;
        }

        if (null != inputSurface) {
            inputSurface.release();
            inputSurface = null;
        }

        if (null != virtualDisplay) {
            virtualDisplay.release();
            virtualDisplay = null;
        }

        if (null != muxer) {
            synchronized (muxerLock) {
                try {
                    if (muxerStarted) {
                        // The flag is cleared before stop(), so it is already false if stop()
                        // throws; the finally block still releases the muxer.
                        muxerStarted = false;
                        muxer.stop();
                    }
                } finally {
                    muxer.release();
                    muxer = null;
                }
            }
        }

    }

    /**
     * Returns false at once if storage is unavailable. Free space is queried only when 10 seconds
     * have passed since the last query, and between queries the result is true. Example: 300 MB at
     * 0 s gives true, a call at 5 s skips the query and gives true, and 200 MB at 11 s gives false
     * because it is at most 256.
     */
    private boolean hasStorageSpace() {
        boolean ret = false;
        if (StorageUtils.isStorageAvailable(context)) {
            ret = true;
        } else {
            return ret;
        }
        if (lastStorageCheckMs == 0 || System.currentTimeMillis() - lastStorageCheckMs > 10000) {
            lastStorageCheckMs = System.currentTimeMillis();
            float availableSize = StorageUtils.getFreeSpaceMb(context);
            AppLog.info("ScreenRecorder", "checkStorageEnough :" + availableSize);
            if (availableSize <= 256) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * userStopped is written before stopSignaled, so the drain loop, which checks stopSignaled
     * first, sees the matching reason when it calls isReadyToStop().
     */
    public final void stopRequest(boolean _userStopped) {
        if (_userStopped) userStopped = true;
        else userStopped = false;
        stopSignaled.set(true);
    }

    /**
     * @return true  if stop is requested when recorded time is more than 3 seconds
     * false if stop requester is less than 3 seconds
     */
    public boolean isReadyToStop() {
        // Only stops not made by the user wait for the minimum. The logged value is negative; for
        // example, 1,200 ms recorded logs -1800.
        boolean isReady = true;
        if (!userStopped) {
            long recordTime = StorageUtils.getRecordedMillis();
            if (recordTime < 3000L) {
                isReady = false;
                AppLog.info("ScreenRecorder", "wait for minimum record time: "
                        + (recordTime - 3000L));
            }
        }

        return isReady;
    }

    /**
     * Takes microseconds from System.nanoTime() and raises the value to lastPresentationTimeUs if
     * it is lower, so written timestamps never decrease. Example: now 1,000,000 with last
     * 1,000,500 returns 1,000,500.
     */
    public long currentPresentationTimeUs() {
        long result = 0;
        synchronized (timeLock) {
            long base = 0;
            result = System.nanoTime() / 1000L - base;
            if (result < lastPresentationTimeUs) {
                result += (lastPresentationTimeUs - result);
            }

        }
        return result;
    }

    @Override
    public void run() {
        StorageUtils.prepareThread();
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        try {
            try {
                // The encoder and its input surface must exist before the virtual display is
                // created, because the display renders into that surface.
                prepareEncoder();
                muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                virtualDisplay = mediaProjection.createVirtualDisplay("ScreenRecorder-display",
                        width, height, dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                        inputSurface, null, null);
                AppLog.info("ScreenRecorder", "created virtual display: " + virtualDisplay);
                drainEncoder();
                // After an audio failure the finished message has been sent already.
                if (!audioFailed) {
                    notifyResult();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Storage exhaustion is reported with obj 3, and any other failure, including
                // encoder setup, with obj 2. Either way the stack trace is dispatched as an error.
                if (e instanceof NoStorageException) {
                    notifyFailed();
                } else {
                    notifyFinished();
                }

                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                RecordStatus status = new RecordStatus(width, height, bitrate, frameRate, errors.toString());
                ResultDispatcher.dispatchError(resultCallback, status);
                AppLog.info("ScreenRecorder", "Failed to start record due to: " + e.toString());
            }
        } finally {
            try {
                // Runs on success and on failure. Its own errors are dispatched the same way but
                // are not sent to the handler.
                releaseResources();
            } catch (Exception e) {
                e.printStackTrace();
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                RecordStatus status = new RecordStatus(width, height, bitrate, frameRate, errors.toString());
                ResultDispatcher.dispatchError(resultCallback, status);
            }
        }
    }

    /**
     * Thrown by writeOutputBuffer when storage is short; run() checks for it to choose the failure
     * message.
     */
    @SuppressWarnings("serial")
    private class NoStorageException extends Exception {
        public NoStorageException(String message) {
            super(message);
        }
    }
}
