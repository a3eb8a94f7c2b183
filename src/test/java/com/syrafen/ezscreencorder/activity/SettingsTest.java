/*
 * Robolectric test of the settings screen working with a running ScreenService. It seeds stored
 * encoder resolutions and several folders, starts the service so the bubble exists, then checks
 * the resolution and folder lists and changes the bubble scale through the slider dialog. The
 * slider sends a scale_menu intent, which the test delivers to the service by hand, and the
 * bubble's width must grow by the same factor.
 */
package com.syrafen.ezscreencorder.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SeekBar;

import com.syrafen.ezscreencorder.Host;
import com.syrafen.ezscreencorder.screenrecorder.ScreenService;

import net.jayschwa.android.preference.SliderPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsListStoredResolutionsAndFoldersAndRescaleTheBubble() throws IOException {
        Application app = Host.ready(4096);
        // Resolutions are stored as one comma-separated string; the list must keep their order and
        // default to the last entry, 1280x720.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("mediaCodec_info", "1920x1080,1280x720").commit();
        Host.folder("Ez ScreenCorder");
        Host.folder("Old ScreenCorder");
        Host.folder("Movies");
        // Only "Ez ScreenCorder" and "Movies" must be offered as folders: the other folder and the
        // plain file at the storage root are both left out.
        new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "notes.txt")).close();
        ScreenService service = Robolectric.buildService(ScreenService.class,
                new Intent("com.example.app.screenrecorder.action.startforeground")).create().startCommand(0, 1).get();
        View bubble = bubble(service);
        // At 100% the bubble is expected to be 37.5 dp wide.
        assertEquals(dp(app, 37.5f), bubble.getLayoutParams().width);

        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        ListPreference resolution = (ListPreference) fragment.findPreference("pf_cat_video_res");
        assertArrayEquals(new CharSequence[]{"1920x1080", "1280x720"}, resolution.getEntries());
        assertEquals("1280x720", resolution.getValue());
        ListPreference folder = (ListPreference) fragment.findPreference("pf_cat_dir_list");
        assertArrayEquals(new CharSequence[]{"Ez ScreenCorder", "Movies"}, folder.getEntries());
        assertEquals(Environment.getExternalStorageDirectory() + "/Ez ScreenCorder", folder.getSummary());

        SliderPreference slider = (SliderPreference) fragment.findPreference("pf_cat_scale_bubble_menu");
        assertEquals("100%", slider.getSummary());
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // The slider's dialog opens only through an item click on the preference list, so the row
        // showing this preference is found and clicked.
        int position = positionOf(list, slider);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((SeekBar) shadowOf(dialog).getView()).setProgress(75);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("150%", slider.getSummary());

        Intent scale = shadowOf(app).getNextStartedService();
        assertEquals("com.example.app.screenrecorder.action.scale_menu", scale.getAction());
        assertEquals(ScreenService.class.getName(), scale.getComponent().getClassName());
        // Robolectric does not deliver started-service intents, so the scale intent is passed to
        // the running service directly.
        service.onStartCommand(scale, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // 37.5 dp × 1.5 = 56.25 dp, so the bubble is rescaled by the same factor the summary
        // shows.
        assertEquals(dp(app, 56.25f), bubble.getLayoutParams().width);
    }

    private static View bubble(ScreenService service) {
        WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
        return windows.get(windows.size() - 1);
    }

    private static int dp(Context context, float dp) {
        // The (int) cast drops the fraction, so the assertions expect the app to turn dp into
        // pixels the same way.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    private static int positionOf(ListView list, Object item) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Adapter items are compared by identity with the preference object itself; if none
            // matches, the test fails with AssertionError.
            if (list.getAdapter().getItem(i) == item) {
                return i;
            }
        }
        throw new AssertionError(item + " not listed");
    }
}
