/*
 * Robolectric tests for TrimmerActivity. Before each test a clip.mp4 test resource is copied into
 * the default recording folder as rec.mp4. The tests move the start and end seek bars by D-pad
 * keys and press Save or Cancel, then check what appears in the "edit" subfolder and, with
 * mp4parser, how long the saved clip is. Invalid paths must finish the activity with a toast and
 * write nothing.
 */
package com.syrafen.ezscreencorder.activity;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.syrafen.ezscreencorder.Host;
import com.tealite.ezscreencorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrimmerTest {
    private File clip;
    private File edit;

    @Before
    public void setUp() throws Exception {
        Host.ready(4096);
        File dir = Host.folder("Ez ScreenCorder");
        clip = new File(dir, "rec.mp4");
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("clip.mp4")) {
            Files.copy(in, clip.toPath());
        }
        // The output folder is only named here; the tests expect the activity to write into it.
        edit = new File(dir, "edit");
    }

    @Test
    public void saveWritesTheChosenSpanIntoEditFolderAndFinishes() throws Exception {
        TrimmerActivity trimmer = open(clip.getPath());
        ViewGroup view = trimmer.findViewById(R.id.timeLine);
        SeekBar start = all(view, SeekBar.class).get(0);
        SeekBar end = all(view, SeekBar.class).get(1);
        // The end bar starts at 4, its maximum; a D-pad press moves each bar one step, so the span
        // becomes 1 to 3.
        assertEquals(4, end.getProgress());
        start.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        end.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(1, start.getProgress());
        assertEquals(3, end.getProgress());

        button(view, "Save").performClick();

        File[] saved = edit.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".mp4"));
        // With one step per second, 3 − 1 = 2 s, allowing 0.15 s because a cut can only land on
        // frame or sample edges.
        assertEquals(2.0, seconds(saved[0]), 0.15);
        assertEquals("Saved at " + saved[0].getPath(), ShadowToast.getTextOfLatestToast());
        // The saved file must also be handed to the media scanner so it appears in the gallery.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getPath()));
        assertTrue(trimmer.isFinishing());
    }

    @Test
    public void cancelAndInvalidPathFinishWithoutWriting() {
        TrimmerActivity trimmer = open(clip.getPath());
        button(trimmer.findViewById(R.id.timeLine), "Cancel").performClick();
        assertTrue(trimmer.isFinishing());
        assertEquals(0, edit.list().length);

        // Null, empty and a path not ending in .mp4 are each rejected with an "Invalid Path"
        // toast.
        for (String path : new String[] {null, "", clip.getPath().replace(".mp4", ".txt")}) {
            // Resetting first makes the toast check see only the toast from this open.
            ShadowToast.reset();
            assertTrue(open(path).isFinishing());
            assertEquals("Invalid Path", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(0, edit.list().length);
    }

    private static TrimmerActivity open(String path) {
        Intent intent = new Intent().putExtra("EXTRA_VIDEO_PATH", path);
        return Robolectric.buildActivity(TrimmerActivity.class, intent).setup().get();
    }

    private static <T extends View> List<T> all(View root, Class<T> type) {
        // Depth-first walk that includes the root itself, so results follow view order and the
        // first SeekBar found is the start bar.
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    private static Button button(View root, String label) {
        // Matches on the exact label text and fails the test if no button has it.
        for (Button button : all(root, Button.class)) {
            if (label.equals(button.getText().toString())) {
                return button;
            }
        }
        throw new AssertionError("no button " + label);
    }

    private static double seconds(File video) throws Exception {
        Movie movie = MovieCreator.build(video.getPath());
        Track track = movie.getTracks().get(0);
        // Duration is in the track's timescale units, for example 180000 units at a timescale of
        // 90000 gives 2.0 s; every track is closed before returning.
        double length = (double) track.getDuration() / track.getTrackMetaData().getTimescale();
        for (Track t : movie.getTracks()) {
            t.close();
        }
        return length;
    }
}
