package life.knowledge4.videotrimmer.interfaces;

import android.net.Uri;

/**
 * Stand-in for the trimmer library's trim listener (not served).
 */
public interface OnTrimVideoListener {

    /**
     * Trimming started.
     */
    void onTrimStarted();

    /**
     * Trimming finished. The Uri is the new file.
     */
    void getResult(Uri uri);

    /**
     * The user cancelled.
     */
    void cancelAction();

    /**
     * Reading or trimming failed, with the error's message.
     */
    void onError(String message);
}
