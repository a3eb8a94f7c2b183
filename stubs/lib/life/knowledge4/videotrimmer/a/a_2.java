package life.knowledge4.videotrimmer.a;

/**
 * Stand-in for the trimmer library's video listener (not served).
 */
public interface a_2 {

    /**
     * The video was read and can be trimmed.
     */
    void n();
}
