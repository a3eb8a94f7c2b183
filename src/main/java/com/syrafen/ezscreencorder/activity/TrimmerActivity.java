/*
 * Opens a trimming screen for the MP4 file named by the "EXTRA_VIDEO_PATH" intent extra and
 * reports the result. onCreate checks the path, builds a progress dialog, and sets up the
 * K4LVideoTrimmer view with the source file and an "edit" folder next to it as the destination.
 * The trimmer then calls back into this activity. onTrimStarted shows the dialog, and getResult
 * registers the output with the media scanner, shows a toast with its path and closes. onError
 * shows the message and stays open, and cancelAction tears down the trimmer and closes.
 */
package com.syrafen.ezscreencorder.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.syrafen.ezscreencorder.utilities.AppLog;
import com.syrafen.ezscreencorder.utilities.StorageUtils;
import com.tealite.ezscreencorder.R;

import java.io.File;

import life.knowledge4.videotrimmer.K4LVideoTrimmer;
import life.knowledge4.videotrimmer.interfaces.OnK4LVideoListener;
import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

public class TrimmerActivity extends AppCompatActivity implements OnTrimVideoListener,OnK4LVideoListener {

    private ProgressDialog progressDialog;
    private K4LVideoTrimmer videoTrimmer;


    private boolean isMp4Path(String path) {
        // This is a substring match, so "/a/clip.mp4" and "/a/x.MP4.tmp" both pass while
        // "clip.Mp4" fails.
        return path != null && !path.isEmpty() && (path.contains(".mp4") || path.contains(".MP4"));
    }

    @Override
    public void onVideoPrepared() {

    }

    @Override
    public void getResult(final Uri uri) {
        progressDialog.cancel();

        StorageUtils.scanMediaFile(this, uri);

        // Posting to the UI thread lets this callback show a toast whatever thread it is called
        // on.
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                Toast.makeText(TrimmerActivity.this,
                        getString(R.string.trim_saveAt, uri.getPath()), Toast.LENGTH_SHORT).show();
            }
        });

        finish();
    }

    @Override
    public void onError(final String message) {
        progressDialog.cancel();
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                Toast.makeText(TrimmerActivity.this,
                        message, Toast.LENGTH_SHORT).show();
            }
        });
    }


    @Override
    public void onTrimStarted() {
        progressDialog.show();
    }

    @Override
    public void cancelAction() {
        progressDialog.cancel();
        videoTrimmer.destroy();
        finish();
    }

    public void showInvalidPath(){
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                Toast.makeText(TrimmerActivity.this,
                        "Invalid Path", Toast.LENGTH_SHORT).show();
            }
        });
        // After this finish, onCreate returns at once, so progressDialog and videoTrimmer are
        // never set for an invalid path.
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trimmer);

        Intent extraIntent = getIntent();
        String videoURI = "";
        if (extraIntent != null) {
            // getStringExtra returns null when the extra is absent, and isMp4Path treats null as
            // invalid.
            videoURI = extraIntent.getStringExtra("EXTRA_VIDEO_PATH");
        }
        if (!isMp4Path(videoURI)) {
            showInvalidPath();
            return;
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.trim_progress));


        videoTrimmer = ((K4LVideoTrimmer) findViewById(R.id.timeLine));

        if (videoTrimmer != null) {
            videoTrimmer.setMaxDuration(3600);
            videoTrimmer.setOnTrimVideoListener(this);
            videoTrimmer.setOnK4LVideoListener(this);

            int lastSlashPos = videoURI.length();
            String[] splitVideoPath = videoURI.split("/");
            String fileName = splitVideoPath[splitVideoPath.length-1];
            // Example: "/sdcard/Rec/a.mp4" has length 17 and file name "a.mp4" has length 5, so
            // the substring ends at 17-5-1 = 11. That gives "/sdcard/Rec" and the destination
            // "/sdcard/Rec/edit/".
            String trimDirPath = videoURI.substring(0,StrictMath.min(videoURI.length(),lastSlashPos-fileName.length()-1))+"/edit/";

            File myTrimDir = new File(trimDirPath);
            if (!myTrimDir.exists()) {
                // mkdir creates only the last folder. Its parent is the source file's own folder.
                myTrimDir.mkdir();
            }
            AppLog.debug("TrimmedActivity","get new path" + trimDirPath);

            videoTrimmer.setDestinationPath(trimDirPath);
            videoTrimmer.setVideoURI(Uri.fromFile(new File(videoURI)));
            videoTrimmer.setVideoInformationVisibility(true);
        }

    }
}
