package life.knowledge4.videotrimmer.a;

import android.net.Uri;

/**
 * Stand-in for the trimmer library's trim listener (not served).
 */
public interface d_2 {

    /**
     * Trimming started.
     */
    void k();

    /**
     * Trimming finished. The Uri is the new file.
     */
    void a(Uri uri);

    /**
     * The user cancelled.
     */
    void l();

    /**
     * Reading or trimming failed, with the error's message.
     */
    void a(String message);
}
