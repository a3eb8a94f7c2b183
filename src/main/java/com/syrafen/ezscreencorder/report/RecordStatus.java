package com.syrafen.ezscreencorder.report;

/**
 * The settings of one recording as the encoder used them, and the error text when it failed.
 * ResultDispatcher turns it into an analytics event.
 */
public class RecordStatus {
    public final int width;
    public final int height;
    public final int bitrate;
    public final int frameRate;
    /**
     * Null for a successful start.
     */
    public final String error;

    public RecordStatus(int width, int height, int bitrate, int frameRate) {
        this(width, height, bitrate, frameRate, null);
    }

    public RecordStatus(int width, int height, int bitrate, int frameRate, String error) {
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.frameRate = frameRate;
        this.error = error;
    }
}
