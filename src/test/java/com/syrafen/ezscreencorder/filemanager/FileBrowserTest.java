/*
 * Robolectric tests that drive the file browser as a user would, over files they write into a
 * folder on the emulated storage. Each test first creates videos and screenshots with chosen sizes
 * and modification times, then opens FileBrowserActivity through a lifecycle controller and reads
 * the rows that its pages (recordings, screenshots, trimmed videos) lay out. They press rows,
 * popup menus, dialogs, the selection toolbar and the main toolbar, then check the intents
 * started, the files left on disk and the lists after the change. Helpers share the activity,
 * controller and folder kept in fields, and run the main looper after each action so that posted
 * work has finished before the next assertion.
 */
package com.syrafen.ezscreencorder.filemanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syrafen.ezscreencorder.Host;
import com.syrafen.ezscreencorder.device.DeviceStandIns;
import com.syrafen.ezscreencorder.device.ShadowMediaScanner;
import com.syrafen.ezscreencorder.activity.SettingActivity;
import com.syrafen.ezscreencorder.activity.TrimmerActivity;
import com.syrafen.ezscreencorder.utilities.PrivacyPolicy;
import com.tealite.ezscreencorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {
    /**
     * One day in milliseconds, 24 × 3600 × 1000 = 86,400,000, used to set modification times a
     * whole day apart.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * Base modification time for the written files; adding or subtracting DAY decides which file
     * sorts as newer.
     */
    private static final long JAN_2_2021_NOON_UTC = 1609588800000L;

    private Context app;
    private SharedPreferences prefs;
    private File dir;
    /**
     * Replaced on every open(); staysOpenWhenLeft() and the lifecycle calls in the tests act on
     * the latest activity only.
     */
    private ActivityController<FileBrowserActivity> controller;
    private FileBrowserActivity browser;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the storage root of the first test that used it in a static cache.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        DeviceStandIns.install();
        app = Host.ready(4096);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Marks the rating question as already answered so that no rate dialog opens over the
        // browser; the rate test clears this to see the dialog.
        prefs.edit().putBoolean("GIVE_REVIEW", true).commit();
        FileBrowserActivity.setInternalNavigation(false);
        // Default save folder; tests that write paths like "edit/..." put them in its subfolder,
        // which the third tab lists.
        dir = Host.folder("Ez ScreenCorder");
    }

    @Test
    public void tabsListTheirFilesNewestFirstWithSizeDateAndDuration() throws Exception {
        // Points the browser at another folder; the "../" file written below lands in the default
        // folder and must not show up in this list.
        prefs.edit().putString("pf_cat_dir_list", "MyRecs").commit();
        dir = Host.folder("MyRecs");
        // 100000 bytes / 1024 = 97.656, shown as "97.66 KB"; no duration is registered, so its
        // second row reads "00:00:00".
        file("old.mp4", 100000, JAN_2_2021_NOON_UTC);
        // 2 × 1024 × 1024 bytes gives exactly "2.00 MB"; dated one day after the others, it sorts
        // first.
        File recent = file("a_new.mp4", 2 * 1024 * 1024, JAN_2_2021_NOON_UTC + DAY);
        // Only 65536 bytes; the recordings list ends up with two entries, so this one is left out
        // while the 100000-byte old.mp4 stays.
        file("tiny.mp4", 64 * 1024, JAN_2_2021_NOON_UTC);
        file("notes.txt", 100000, JAN_2_2021_NOON_UTC);
        file("Screenshot_20210101.jpg", 10, JAN_2_2021_NOON_UTC - DAY);
        file("Screenshot_20210102.jpg", 10, JAN_2_2021_NOON_UTC);
        // Not named like a screenshot, so the screenshot grid counts only the two Screenshot_
        // files.
        file("logo.png", 10, JAN_2_2021_NOON_UTC);
        file("edit/trimmed_1.mp4", 2000, JAN_2_2021_NOON_UTC);
        file("edit/trimmed_2.mp4", 2000, JAN_2_2021_NOON_UTC + DAY);
        // Registers a 5000 ms duration, which the row shows as "00:00:05" once its background job
        // has finished.
        readable(recent, "5000");
        file("../Ez ScreenCorder/default.mp4", 100000, JAN_2_2021_NOON_UTC);

        open();
        RecyclerView recordings = list(RecordingsFragment.class);
        // Of the .mp4 files in the chosen folder only a_new.mp4 and old.mp4 remain; notes.txt,
        // tiny.mp4 and the default folder's file are left out.
        assertEquals(2, recordings.getAdapter().getItemCount());
        assertEquals("a_new.mp4", text(recordings, 0, R.id.text_name));
        assertEquals("2.00 MB", text(recordings, 0, R.id.text_size));
        assertEquals("2021-01-03", text(recordings, 0, R.id.text_date));
        assertEquals("old.mp4", text(recordings, 1, R.id.text_name));
        assertEquals("97.66 KB", text(recordings, 1, R.id.text_size));
        assertEquals("00:00:00", text(recordings, 1, R.id.text_second_row));
        // Durations arrive from a worker thread, so this polls up to 300 times with a 10 ms sleep
        // (about 3 s), running the main looper each time.
        for (int i = 0; i < 300 && !"00:00:05".equals(text(recordings, 0, R.id.text_second_row)); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals("00:00:05", text(recordings, 0, R.id.text_second_row));

        FileGridAdapter shots = (FileGridAdapter) list(FileDragSelectImageFragment.class).getAdapter();
        assertEquals(2, shots.getItemCount());
        // Newest first: the screenshot dated one day later is at index 0.
        assertEquals(new File(dir, "Screenshot_20210102.jpg").getPath(), shots.getImagePath(0));

        RecyclerView trimmed = tab(2, FileTrimmedVideoFragment.class);
        assertEquals(2, trimmed.getAdapter().getItemCount());
        assertEquals("trimmed_2.mp4", text(trimmed, 0, R.id.text_name));
        // 2000 / 1024 = 1.953, shown as "1.95 KB", for the older trimmed video in row 1.
        assertEquals("1.95 KB", text(trimmed, 1, R.id.text_size));
    }

    @Test
    public void playOpensViewerThroughFileProvider() throws Exception {
        file("rec.mp4", 100000, JAN_2_2021_NOON_UTC);
        file("Screenshot_1.jpg", 10, JAN_2_2021_NOON_UTC);
        file("edit/cut.mp4", 2000, JAN_2_2021_NOON_UTC);
        open();

        row(list(RecordingsFragment.class), 0).performClick();
        Intent view = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.syrafen.ezscreencorder.provider", view.getData().getAuthority());
        assertTrue(view.getData().getPath().endsWith("/Ez ScreenCorder/rec.mp4"));
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Leaving for the viewer and coming back must not finish the browser.
        staysOpenWhenLeft();

        row(list(FileDragSelectImageFragment.class), 0).performClick();
        Intent image = shadowOf(browser).getNextStartedActivity();
        assertEquals("image/*", image.getType());
        assertTrue(image.getData().getPath().endsWith("/Screenshot_1.jpg"));
        staysOpenWhenLeft();

        // Tab index 2 is the trimmed-video page; its files live under the edit subfolder.
        row(tab(2, FileTrimmedVideoFragment.class), 0).performClick();
        Intent cut = shadowOf(browser).getNextStartedActivity();
        assertEquals("video/mp4", cut.getType());
        assertTrue(cut.getData().getPath().endsWith("/edit/cut.mp4"));
        staysOpenWhenLeft();
    }

    @Test
    @Config(shadows = ShadowMediaScanner.class)
    public void shareSendsTheScannedVideoThroughChooser() throws Exception {
        file("rec.mp4", 100000, JAN_2_2021_NOON_UTC);
        file("edit/cut.mp4", 2000, JAN_2_2021_NOON_UTC);
        open();

        // The same share flow runs on the recordings page and on the trimmed page, each on its
        // first row.
        for (RecyclerView list : Arrays.asList(list(RecordingsFragment.class), tab(2, FileTrimmedVideoFragment.class))) {
            String name = text(list, 0, R.id.text_name);
            popup(list, 0, R.id.share);
            Intent chooser = shadowOf(browser).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("video/*", send.getType());
            assertEquals("media", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
            // The chooser's send intent carries the file name shown in the row as its subject.
            assertEquals(name, send.getStringExtra(Intent.EXTRA_SUBJECT));
            staysOpenWhenLeft();
        }
    }

    @Test
    public void renameIgnoresEmptyNameAndOtherwiseRenamesToMp4() throws Exception {
        File video = file("rec.mp4", 100000, JAN_2_2021_NOON_UTC);
        file("edit/cut.mp4", 2000, JAN_2_2021_NOON_UTC);
        open();
        RecyclerView recordings = list(RecordingsFragment.class);

        popup(recordings, 0, R.id.rename);
        // An empty name must be ignored: the file and its row stay as they were.
        answer(AlertDialog.BUTTON_POSITIVE, "");
        assertTrue(video.exists());
        assertEquals("rec.mp4", text(recordings, 0, R.id.text_name));

        popup(recordings, 0, R.id.rename);
        // The typed name gets ".mp4" added, the old file is gone and the row shows the new name.
        answer(AlertDialog.BUTTON_POSITIVE, "trip");
        assertFalse(video.exists());
        assertTrue(new File(dir, "trip.mp4").exists());
        assertEquals("trip.mp4", text(recordings, 0, R.id.text_name));

        RecyclerView trimmed = tab(2, FileTrimmedVideoFragment.class);
        popup(trimmed, 0, R.id.rename);
        answer(AlertDialog.BUTTON_POSITIVE, "best");
        // Renaming on the trimmed page keeps the file in the edit subfolder.
        assertTrue(new File(dir, "edit/best.mp4").exists());
        assertEquals("best.mp4", text(trimmed, 0, R.id.text_name));
    }

    @Test
    public void deleteRemovesTheFileOnlyAfterConfirming() throws Exception {
        File video = file("rec.mp4", 100000, JAN_2_2021_NOON_UTC);
        file("other.mp4", 100000, JAN_2_2021_NOON_UTC - DAY);
        File cut = file("edit/cut.mp4", 2000, JAN_2_2021_NOON_UTC);
        open();
        RecyclerView recordings = list(RecordingsFragment.class);

        popup(recordings, 0, R.id.delete);
        // Cancelling the confirmation keeps both the file and its row.
        answer(AlertDialog.BUTTON_NEGATIVE, null);
        assertTrue(video.exists());
        assertEquals(2, recordings.getAdapter().getItemCount());

        popup(recordings, 0, R.id.delete);
        answer(AlertDialog.BUTTON_POSITIVE, null);
        assertFalse(video.exists());
        List<ShadowContentResolver.DeleteStatement> unindexed =
                shadowOf(app.getContentResolver()).getDeleteStatements();
        // Besides deleting the file, the browser issues a content-resolver delete whose first
        // selection argument is the file's path, so its media-store entry goes too.
        assertEquals(video.getPath(), unindexed.get(unindexed.size() - 1).getSelectionArgs()[0]);
        assertEquals(1, recordings.getAdapter().getItemCount());
        // With the newer file gone, the older other.mp4 moves up to row 0.
        assertEquals("other.mp4", text(recordings, 0, R.id.text_name));

        RecyclerView trimmed = tab(2, FileTrimmedVideoFragment.class);
        popup(trimmed, 0, R.id.delete);
        answer(AlertDialog.BUTTON_POSITIVE, null);
        assertFalse(cut.exists());
        assertEquals(0, trimmed.getAdapter().getItemCount());
    }

    @Test
    public void deletingWhileDurationJobsWaitStillGivesTheOtherVideoItsDuration() throws Exception {
        // Per page, a newer and an older video, one day apart, so row 0 is the newer one before
        // the delete.
        File[][] videos = {{file("new.mp4", 100000, JAN_2_2021_NOON_UTC), file("old.mp4", 100000, JAN_2_2021_NOON_UTC - DAY)},
                {file("edit/cut_new.mp4", 2000, JAN_2_2021_NOON_UTC), file("edit/cut_old.mp4", 2000, JAN_2_2021_NOON_UTC - DAY)}};
        open();
        Class<?>[] pages = {RecordingsFragment.class, FileTrimmedVideoFragment.class};
        for (int i = 0; i < 2; i++) {
            RecyclerView list = i == 0 ? list(RecordingsFragment.class) : tab(2, FileTrimmedVideoFragment.class);
            CountDownLatch gate = new CountDownLatch(1);
            // Duration jobs queued from here on wait behind the gate, so they are still pending
            // when the delete runs.
            ExecutorService held = holdJobs(page(pages[i]), gate);
            readable(videos[i][0], "5000");
            readable(videos[i][1], "7000");
            // Rebinding the rows queues a duration job for each video behind the closed gate.
            list.getAdapter().notifyDataSetChanged();
            idle();

            // Deletes the newer video while its job and the older video's job are still queued.
            popup(list, 0, R.id.delete);
            answer(AlertDialog.BUTTON_POSITIVE, null);
            // Opening the gate lets the queued jobs run; awaiting termination makes sure they have
            // finished before the rows are checked.
            gate.countDown();
            held.shutdown();
            assertTrue(held.awaitTermination(5, TimeUnit.SECONDS));
            idle();
            list.getAdapter().notifyDataSetChanged();
            assertEquals(videos[i][1].getName(), text(list, 0, R.id.text_name));
            // The older video, now in row 0, must show its own 7000 ms as "00:00:07".
            assertEquals("00:00:07", text(list, 0, R.id.text_second_row));
        }
    }

    @Test
    public void trimOpensTrimmerOnlyForReadableVideoLongerThanTwoSeconds() throws Exception {
        // Names run against date order (c_ is newest), so row order proves sorting by date, not by
        // name.
        File longer = file("c_long.mp4", 100000, JAN_2_2021_NOON_UTC);
        File twoSeconds = file("b_two.mp4", 100000, JAN_2_2021_NOON_UTC - DAY);
        File broken = file("a_broken.mp4", 100000, JAN_2_2021_NOON_UTC - 2 * DAY);
        readable(longer, "2001");
        // Exactly 2000 ms is refused, so only a duration above 2000 ms opens the trimmer.
        readable(twoSeconds, "2000");
        // Reading this file's metadata throws, as for a file that is not a video.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getPath()),
                new IllegalArgumentException("not a video"));
        open();
        RecyclerView recordings = list(RecordingsFragment.class);

        popup(recordings, 0, R.id.trim);
        Intent trim = shadowOf(browser).getNextStartedActivity();
        assertEquals(TrimmerActivity.class.getName(), trim.getComponent().getClassName());
        // The trimmer gets the file path as a plain string extra, not a URI.
        assertEquals(longer.getPath(), trim.getStringExtra("EXTRA_VIDEO_PATH"));
        staysOpenWhenLeft();

        popup(recordings, 1, R.id.trim);
        MaterialDialog tooShort = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Video too short", tooShort.getTitleView().getText().toString());
        tooShort.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertFalse(tooShort.isShowing());

        // The unreadable video shows a different MaterialDialog and starts nothing.
        popup(recordings, 2, R.id.trim);
        Dialog error = ShadowDialog.getLatestDialog();
        assertNotSame(tooShort, error);
        assertTrue(error instanceof MaterialDialog && error.isShowing());
        assertNull(shadowOf(browser).getNextStartedActivity());
    }

    @Test
    public void screenshotSelectionSharesOneOrSeveralAndDeletes() throws Exception {
        // All three share one time, and the rows then run Screenshot_3, _2, _1, so row 0 is first
        // and row 2 is third.
        File first = file("Screenshot_3.jpg", 10, JAN_2_2021_NOON_UTC);
        file("Screenshot_2.jpg", 10, JAN_2_2021_NOON_UTC);
        File third = file("Screenshot_1.jpg", 10, JAN_2_2021_NOON_UTC);
        open();
        RecyclerView grid = list(FileDragSelectImageFragment.class);

        // A long press starts selection mode and shows the contextual toolbar with a count.
        row(grid, 0).performLongClick();
        idle();
        Toolbar cab = browser.findViewById(R.id.cab_stub);
        assertEquals(View.VISIBLE, cab.getVisibility());
        assertEquals("1 selected", cab.getTitle().toString());
        View second = row(grid, 1);
        float x = second.getX() + second.getWidth() / 2f;
        float y = second.getY() + second.getHeight() / 2f;
        // Dragging from the long-pressed item over the next one adds it to the selection.
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        assertEquals("2 selected", cab.getTitle().toString());
        // While selecting, a plain click toggles the item instead of opening a viewer, so no
        // activity starts.
        row(grid, 2).performClick();
        idle();
        assertEquals("3 selected", cab.getTitle().toString());
        assertNull(shadowOf(browser).getNextStartedActivity());

        // Three items are shared as one ACTION_SEND_MULTIPLE with three FileProvider URIs, and the
        // selection ends.
        cab.getMenu().performIdentifierAction(R.id.share, 0);
        Intent several = shadowOf(browser).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
        assertEquals("image/jpeg", several.getType());
        ArrayList<Uri> streams = several.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(3, streams.size());
        assertTrue(streams.get(0).toString().startsWith("content://com.syrafen.ezscreencorder.provider/"));
        idle();
        assertEquals(View.GONE, cab.getVisibility());
        staysOpenWhenLeft();

        // A selection of one item is shared with plain ACTION_SEND.
        row(grid, 2).performLongClick();
        idle();
        cab.getMenu().performIdentifierAction(R.id.share, 0);
        Intent one = shadowOf(browser).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, one.getAction());
        assertEquals("image/jpeg", one.getType());
        assertTrue(((Uri) one.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/Screenshot_1.jpg"));

        // Selects rows 0 and 2 (Screenshot_3 and Screenshot_1) and deletes them after confirming,
        // leaving one item.
        row(grid, 0).performLongClick();
        row(grid, 2).performClick();
        idle();
        cab.getMenu().performIdentifierAction(R.id.del, 0);
        answer(AlertDialog.BUTTON_POSITIVE, null);
        assertFalse(first.exists());
        assertFalse(third.exists());
        assertEquals(1, grid.getAdapter().getItemCount());
    }

    @Test
    public void menuOpensSettingsShareAndPrivacyPolicyWithoutClosingBrowser() {
        open();
        Toolbar toolbar = browser.findViewById(R.id.main_toolbar);

        // Menu items are fired straight through the toolbar's menu, with no popup shown.
        toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0);
        assertEquals(SettingActivity.class.getName(),
                shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
        staysOpenWhenLeft();

        toolbar.getMenu().performIdentifierAction(R.id.action_share_this_app, 0);
        Intent chooser = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("https://play.google.com/store/apps/details?id=" + app.getPackageName()));
        staysOpenWhenLeft();

        toolbar.getMenu().performIdentifierAction(R.id.action_privacy_policy, 0);
        Intent policy = shadowOf(browser).getNextStartedActivity();
        assertEquals(PrivacyPolicy.class.getName(), policy.getComponent().getClassName());
        staysOpenWhenLeft();
        // After the privacy policy has been opened, stopping the browser does finish it, unlike
        // after the other menu items.
        controller.pause().stop();
        assertTrue(browser.isFinishing());

        PrivacyPolicy shown = Robolectric.buildActivity(PrivacyPolicy.class, policy).setup().get();
        // The policy text is read from the first child of the first view under the content root.
        TextView text = (TextView) ((ViewGroup) ((ViewGroup) shown.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(0);
        assertEquals(app.getString(R.string.privacy_policy_text), text.getText().toString());
    }

    @Test
    public void rateDialogAsksUntilAnsweredAndYesNeedsAStore() {
        // With no saved answer, opening the browser asks for a rating.
        prefs.edit().clear().commit();
        open();
        MaterialDialog asked = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Enjoying the app?", asked.getTitleView().getText().toString());
        asked.getActionButton(DialogAction.NEGATIVE).performClick();
        idle();
        // "Later" saves a positive timestamp and leaves GIVE_REVIEW false.
        assertTrue(prefs.getLong("GIVE_REVIEW_LATER", 0) > 0);
        assertFalse(prefs.getBoolean("GIVE_REVIEW", false));

        open();
        // Opening again straight away shows no new dialog: the latest one is still the first.
        assertEquals(asked, ShadowDialog.getLatestDialog());

        Toolbar toolbar = browser.findViewById(R.id.main_toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_rate_this_app, 0);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        // Without any activity resolving the store intent, "yes" starts nothing and the question
        // stays unanswered.
        assertNull(shadowOf(browser).getNextStartedActivity());
        assertFalse(prefs.getBoolean("GIVE_REVIEW", false));

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName()));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);
        toolbar.getMenu().performIdentifierAction(R.id.action_rate_this_app, 0);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        Intent opened = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(market.getData(), opened.getData());
        // Once the store opens, the question counts as answered.
        assertTrue(prefs.getBoolean("GIVE_REVIEW", false));
        staysOpenWhenLeft();
    }

    @Test
    public void lowStorageDialogShowsGigabytesLeftOnlyBelowOneGigabyte() {
        // 512 gives "Only 0.50 GB left.", so the helper's value is read as megabytes: 512 / 1024 =
        // 0.50.
        Host.freeSpace(512);
        open();
        MaterialDialog low = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Storage is running out", low.getTitleView().getText().toString());
        assertTrue(low.getContentView().getText().toString().startsWith("Only 0.50 GB left."));

        Host.freeSpace(1024);
        open();
        // At 1024, a whole gigabyte, no new dialog opens.
        assertEquals(low, ShadowDialog.getLatestDialog());
    }

    private void open() {
        // setup() runs create, start, post-create, resume and makes the activity visible.
        controller = Robolectric.buildActivity(FileBrowserActivity.class).setup();
        browser = controller.get();
        idle();
    }

    private void staysOpenWhenLeft() {
        // Leaves the activity as another app's screen would, checks it is not finishing, then
        // returns and lets posted work run.
        controller.pause().stop();
        assertFalse(browser.isFinishing());
        controller.restart().resume();
        idle();
    }

    private static void idle() {
        // Runs every task already due on the main looper; work posted from other threads is picked
        // up only on later calls.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes a file of the given number of zero bytes, creating its parent folders so paths like
     * "edit/x.mp4" or "../Folder/x.mp4" work.
     */
    private File file(String name, int bytes, long modified) throws IOException {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        // Set after the write, since closing the stream would otherwise leave the current time.
        file.setLastModified(modified);
        return file;
    }

    /** Robolectric's getFrameAtTime() reads the frame registered at 1 microsecond. */
    private static void readable(File video, String durationMs) {
        // Duration in milliseconds as a string, the form MediaMetadataRetriever returns.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1,
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
    }

    private RecyclerView list(Class<? extends Fragment> page) {
        Fragment fragment = page(page);
        // Lets the fragment's pending work finish so its view and adapter exist.
        idle();
        return (RecyclerView) fragment.getView().findViewById(
                page == FileDragSelectImageFragment.class ? R.id.list : R.id.recyclerview);
    }

    private Fragment page(Class<?> type) {
        // Returns the first attached fragment of the wanted type; if none is attached the test
        // fails with the class name.
        for (Fragment fragment : browser.getFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /** Lets the page's queued jobs finish, then queues its next jobs behind the closed gate. */
    private static ExecutorService holdJobs(Fragment page, CountDownLatch gate) throws Exception {
        // Reads the page's private "executor" field; the page must have one, or getDeclaredField
        // throws.
        Field field = page.getClass().getDeclaredField("executor");
        field.setAccessible(true);
        ExecutorService running = (ExecutorService) field.get(page);
        // Shutting the old executor and awaiting it first means jobs queued before the call still
        // complete.
        running.shutdown();
        assertTrue(running.awaitTermination(5, TimeUnit.SECONDS));
        ExecutorService held = Executors.newSingleThreadExecutor();
        // A single thread runs tasks in order, so this gate task blocks every later job until the
        // latch is counted down.
        held.submit(() -> {
            gate.await();
            return null;
        });
        field.set(page, held);
        return held;
    }

    private RecyclerView tab(int index, Class<? extends Fragment> page) {
        ((TabLayout) browser.findViewById(R.id.main_tab)).getTabAt(index).select();
        idle();
        return list(page);
    }

    private static View row(RecyclerView list, int position) {
        // Idles first so the list is laid out; a position without a bound view holder ends in a
        // NullPointerException.
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    private static void popup(RecyclerView list, int position, int itemId) {
        // Opens the row's overflow popup, then calls its listener directly with the wanted item.
        row(list, position).findViewById(R.id.more_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle();
    }

    private static void answer(int button, String typed) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A null text is for dialogs without an input field; otherwise the EditText is the first
        // child of the dialog's FrameLayout view.
        if (typed != null) {
            ((EditText) ((FrameLayout) shadowOf(dialog).getView()).getChildAt(0)).setText(typed);
        }
        dialog.getButton(button).performClick();
        idle();
    }
}
