package com.syrafen.ezscreencorder.utilities;

import android.os.Environment;

import java.io.File;

/**
 * The file a recording is written to, in the given folder under external storage. The actions of
 * the result notification (share, edit, delete) act on it.
 */
public class RecordFile {
    private final String name;
    private final String path;
    private final RecordFileListener listener;

    /**
     * Makes the folder when it is missing, so a MediaMuxer can be opened on getPath() right after.
     */
    public RecordFile(String fileName, String folderName, RecordFileListener listener) {
        File folder = new File(Environment.getExternalStorageDirectory(), folderName);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        this.name = fileName;
        this.path = new File(folder, fileName).getAbsolutePath();
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    /**
     * Hands the path to onFileSaved, where the service shares the file.
     */
    public void share() {
        listener.onFileSaved(path);
    }

    /**
     * Calls onFileClosed, where the service opens the file browser.
     */
    public void edit() {
        listener.onFileClosed();
    }

    public void delete() {
        new File(path).delete();
    }

    public interface RecordFileListener {
        void onFileClosed();

        void onFileSaved(String path);
    }
}
