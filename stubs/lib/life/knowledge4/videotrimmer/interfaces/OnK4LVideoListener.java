package life.knowledge4.videotrimmer.interfaces;

/**
 * Stand-in for the trimmer library's video listener (not served).
 */
public interface OnK4LVideoListener {

    /**
     * The video was read and can be trimmed.
     */
    void onVideoPrepared();
}
