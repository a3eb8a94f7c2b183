package life.knowledge4.videotrimmer;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultFragmenterImpl;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import life.knowledge4.videotrimmer.interfaces.OnK4LVideoListener;
import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

/**
 * Stand-in for the video trimmer view library (not served). It shows the video's name and length,
 * a start and an end SeekBar in whole seconds that keep the end after the start and the cut no
 * longer than the max duration, and Save and Cancel buttons. Save cuts every track of the MP4
 * between the two times on the calling thread and writes the result as
 * trimmed_&lt;millis&gt;.mp4 in the destination folder.
 */
public class K4LVideoTrimmer extends LinearLayout {

    private TextView infoText;
    private TextView rangeText;
    private SeekBar startBar;
    private SeekBar endBar;
    private Button saveButton;
    private Button cancelButton;

    private int maxDuration;
    private String destinationPath;
    private Uri source;
    private OnTrimVideoListener trimListener;
    private OnK4LVideoListener videoListener;

    public K4LVideoTrimmer(Context context) {
        super(context);
        init();
    }

    public K4LVideoTrimmer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);

        infoText = new TextView(getContext());
        addView(infoText);
        rangeText = new TextView(getContext());
        addView(rangeText);

        startBar = new SeekBar(getContext());
        addView(startBar);
        endBar = new SeekBar(getContext());
        addView(endBar);

        startBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // The start stays a second before the length, and the end is pushed to stay
                    // after the start and within the max duration.
                    int start = Math.min(progress, startBar.getMax() - 1);
                    startBar.setProgress(start);
                    endBar.setProgress(Math.min(Math.max(endBar.getProgress(), start + 1),
                            start + maxDuration));
                }
                showRange();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        endBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // The end stays at least a second in, and the start is pushed to stay before
                    // the end and within the max duration.
                    int end = Math.max(progress, 1);
                    endBar.setProgress(end);
                    startBar.setProgress(Math.max(Math.min(startBar.getProgress(), end - 1),
                            end - maxDuration));
                }
                showRange();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        LinearLayout buttons = new LinearLayout(getContext());
        buttons.setOrientation(HORIZONTAL);
        cancelButton = new Button(getContext());
        cancelButton.setText("Cancel");
        buttons.addView(cancelButton);
        saveButton = new Button(getContext());
        saveButton.setText("Save");
        buttons.addView(saveButton);
        addView(buttons);

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                trimListener.cancelAction();
            }
        });
        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                trim();
            }
        });
    }

    /**
     * Longest cut, in seconds.
     */
    public void setMaxDuration(int seconds) {
        maxDuration = seconds;
    }

    public void setOnTrimVideoListener(OnTrimVideoListener listener) {
        trimListener = listener;
    }

    public void setOnK4LVideoListener(OnK4LVideoListener listener) {
        videoListener = listener;
    }

    /**
     * Folder the cut is written to.
     */
    public void setDestinationPath(String path) {
        destinationPath = path;
    }

    /**
     * Reads the length of the MP4 file at the Uri and sets the SeekBars to it: the start at 0 and
     * the end at the length or the max duration, whichever is less. The video listener is told
     * when it is read, the trim listener if reading fails.
     */
    public void setVideoURI(Uri uri) {
        source = uri;
        double seconds;
        try {
            seconds = readLength(uri.getPath());
        } catch (IOException | RuntimeException e) {
            trimListener.onError(e.toString());
            return;
        }
        int length = Math.max(1, (int) Math.ceil(seconds));
        startBar.setMax(length);
        endBar.setMax(length);
        startBar.setProgress(0);
        endBar.setProgress(Math.min(length, maxDuration));
        infoText.setText(uri.getLastPathSegment() + "  " + formatTime(length));
        showRange();
        videoListener.onVideoPrepared();
    }

    public void setVideoInformationVisibility(boolean visible) {
        infoText.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Forgets the video and disables the buttons, so nothing is trimmed after a cancel.
     */
    public void destroy() {
        source = null;
        saveButton.setEnabled(false);
        cancelButton.setEnabled(false);
    }

    private void showRange() {
        rangeText.setText(formatTime(startBar.getProgress()) + " - "
                + formatTime(endBar.getProgress()));
    }

    /**
     * Cuts the source between the chosen seconds and reports the new file, or the error.
     */
    private void trim() {
        trimListener.onTrimStarted();
        File result = new File(destinationPath,
                "trimmed_" + System.currentTimeMillis() + ".mp4");
        try {
            cut(source.getPath(), startBar.getProgress(), endBar.getProgress(), result);
        } catch (IOException | RuntimeException e) {
            trimListener.onError(e.toString());
            return;
        }
        trimListener.getResult(Uri.fromFile(result));
    }

    /**
     * Length in seconds of the longest track of the MP4 file.
     */
    private static double readLength(String path) throws IOException {
        Movie movie = MovieCreator.build(path);
        double seconds = 0;
        try {
            for (Track track : movie.getTracks()) {
                seconds = Math.max(seconds,
                        (double) track.getDuration() / track.getTrackMetaData().getTimescale());
            }
        } finally {
            for (Track track : movie.getTracks()) {
                track.close();
            }
        }
        return seconds;
    }

    /**
     * Writes to the result file each track of the MP4 file, cropped to the samples that start
     * from start seconds up to before end seconds.
     */
    private static void cut(String path, int start, int end, File result) throws IOException {
        Movie movie = MovieCreator.build(path);
        List<Track> tracks = movie.getTracks();
        try {
            List<Track> cropped = new ArrayList<>();
            for (Track track : tracks) {
                long[] durations = track.getSampleDurations();
                long timescale = track.getTrackMetaData().getTimescale();
                cropped.add(new CroppedTrack(track,
                        sampleAt(durations, timescale, start),
                        sampleAt(durations, timescale, end)));
            }
            // The movie keeps its matrix, so a rotated video stays rotated.
            movie.setTracks(cropped);
            DefaultMp4Builder builder = new DefaultMp4Builder();
            // The builder's own fragmenter finds no chunk in a track shorter than its 2 second
            // target, which leaves the file without sample offsets.
            builder.setFragmenter(new DefaultFragmenterImpl(2));
            Container output = builder.build(movie);
            FileOutputStream stream = new FileOutputStream(result);
            try {
                output.writeContainer(stream.getChannel());
            } finally {
                stream.close();
            }
        } finally {
            for (Track track : tracks) {
                track.close();
            }
        }
    }

    /**
     * Index of the first sample that starts at or after the given second, or the sample count
     * when none does.
     */
    private static long sampleAt(long[] durations, long timescale, int seconds) {
        long limit = seconds * timescale;
        long time = 0;
        for (int i = 0; i < durations.length; i++) {
            if (time >= limit) {
                return i;
            }
            time += durations[i];
        }
        return durations.length;
    }

    /**
     * Seconds as hh:mm:ss.
     */
    private static String formatTime(int seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d",
                seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
