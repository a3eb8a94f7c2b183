/*
 * Shows the app's preference screen and fills three of its entries at run time from stored values
 * and the file system. The activity only hosts SettingFragment. The fragment loads the XML
 * preferences and replaces the video resolution choices with a comma-separated list read from
 * shared preferences. It also lists external storage folders as save locations and wires the
 * bubble menu scale slider to ScreenService. Each changed value updates the matching summary text,
 * and a slider change also sends an intent to ScreenService. The activity finishes itself whenever
 * it is paused or stopped, so reopening settings always builds a fresh screen.
 */
package com.syrafen.ezscreencorder.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.syrafen.ezscreencorder.screenrecorder.ScreenService;
import com.syrafen.ezscreencorder.utilities.AppLog;
import com.tealite.ezscreencorder.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.jayschwa.android.preference.SliderPreference;

/**
 * SettingActivity
 */
public class SettingActivity extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replacing android.R.id.content puts the fragment in the activity's root view, so the
        // activity needs no layout of its own.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingFragment())
                .commit();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.finish();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Finishing on pause means that leaving the screen for any reason, even briefly, closes
        // settings instead of keeping it in the back stack.
        this.finish();
    }

    @Override
    public void onResume() {
         super.onResume();
    }


    @Override
    public void onStop() {
        super.onStop();
        this.finish();
    }

    /**
     * Preference Detail
     */
    public static class SettingFragment extends PreferenceFragment {

        /**
         * Chooses the source of the resolution list: "mediaCodec_info" when false, "cam_info" when
         * true. It starts as false and nothing in this class changes it.
         */
        boolean useCamInfo = false;
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The resolution strings come from the app's default shared preferences, not from the
            // XML resource loaded below.
            final SharedPreferences settings = android.support.v7.preference.PreferenceManager
                    .getDefaultSharedPreferences(this.getActivity().getApplicationContext());

            // Load the preferences from an XML resource
            addPreferencesFromResource(R.xml.preference);
            // This lookup must come after addPreferencesFromResource, since findPreference finds
            // only preferences already added to the screen.
            ListPreference video_res = (ListPreference) findPreference("pf_cat_video_res");

            // resolutions stored from the camera info
            if (useCamInfo){
                String onStoredList = settings.getString("cam_info", null);
                // A missing or empty string leaves the resolution list with whatever entries the
                // XML defines.
                if (onStoredList != null && !onStoredList.equals("")) {

                    AppLog.debug("SettingActivity", "Successfully retrieve CamInfo");
                    // Example: "1920x1080,1280x720,640x480" gives three entries and defaultSelect
                    // 1. If "1280x720" is absent, index 0 is the default. If it appears twice, the
                    // later index wins.
                    String[] stored_list = onStoredList.split(",");
                    String Default = "1280x720";
                    int defaultSelect = 0;
                    for (int i = 0; i< stored_list.length; i++){
                        if (stored_list[i].equals(Default)) defaultSelect = i;
                    }
                    video_res.setEntries(stored_list);
                    video_res.setEntryValues(stored_list);
                    // The default applies only when no value has been saved, so an earlier user
                    // choice is kept on reload even if it is no longer among the entries.
                    if (video_res.getValue() == null)
                        video_res.setValueIndex(defaultSelect);

                    video_res.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // The summary shows the chosen resolution, and returning true lets the
                            // new value be saved.
                            preference.setSummary(newValue.toString() );
                            return true;
                        }
                    });
                }
            }
            else{

                String mediaCodecInfo = settings.getString("mediaCodec_info", null);

                if (mediaCodecInfo != null && !mediaCodecInfo.equals("")) {

                    AppLog.debug("SettingActivity", "Successfully retrieve mediaCodec_info");
                    // Same parsing as the camera branch; each token is logged so the stored list
                    // can be checked against the default it searches for.
                    String[] stored_list = mediaCodecInfo.split(",");
                    String Default = "1280x720";
                    int defaultSelect = 0;
                    for (int i = 0; i< stored_list.length; i++){
                        AppLog.debug("SettingActivity", "get stored_list:"+stored_list[i]);
                        if (stored_list[i].equals(Default)){
                            AppLog.debug("SettingActivity", "Successfully find 1280x720");
                            defaultSelect = i;
                        }
                    }
                    video_res.setEntries(stored_list);
                    video_res.setEntryValues(stored_list);
                    if (video_res.getValue() == null)
                        video_res.setValueIndex(defaultSelect);

                    video_res.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            preference.setSummary(newValue.toString() );
                            return true;
                        }
                    });
                }
            }

            ListPreference dir_list = (ListPreference) findPreference("pf_cat_dir_list");
            List<String> file_list = new ArrayList<>();

            File fileRoot = new File(Environment.getExternalStorageDirectory().toString());

            File[] files = fileRoot.listFiles();
            // The default folder is always entry 0, which setValueIndex(0) below relies on when
            // nothing has been chosen yet.
            file_list.add(ScreenService.defaultFolderName);
            // listFiles returns null when the storage root cannot be read, which leaves only the
            // default folder in the list.
            if (files != null) {
                for (File file : files) {
                    // Only directories are listed, and any whose name contains "ScreenCorder" is
                    // left out.
                    if (file.isDirectory() && !file.getName().contains("ScreenCorder"))
                        file_list.add(file.getName());
                }
            }

            // Entries and values are the same folder names, so the saved value is a bare name, not
            // a full path.
            CharSequence[] filesSequence = file_list.toArray(new CharSequence[file_list.size()]);

            dir_list.setEntries(filesSequence);
            dir_list.setEntryValues(filesSequence);
            if (dir_list.getValue() == null)
                dir_list.setValueIndex(0);

            // Example: with storage root "/storage/emulated/0" and value "Movies", the summary
            // reads "/storage/emulated/0/Movies".
            dir_list.setSummary(Environment.getExternalStorageDirectory().toString() + "/"
                    + dir_list.getValue().toString());
            dir_list.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    preference.setSummary(Environment.getExternalStorageDirectory().toString() + "/"
                            + newValue.toString());
                    return true;
                }
            });

            // the slider value is shown as a percentage, scaled by 200
            SliderPreference slider = (SliderPreference) findPreference("pf_cat_scale_bubble_menu");
            // Example: a stored value of 0.5 shows "100%" and 0.25 shows "50%"; Math.round drops
            // any fraction.
            slider.setSummary(Math.round(slider.getValue()  * 200)+"%");
            slider.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    preference.setSummary(Math.round(Float.valueOf(newValue.toString()) * 200)+"%");
                    // Each accepted slider change starts ScreenService with this action. setClass
                    // makes the intent explicit so that it reaches ScreenService.
                    Intent scaleMenuIntent = new Intent ("com.example.app.screenrecorder.action.scale_menu");
                    scaleMenuIntent.setClass(getActivity(), ScreenService.class);
                    getActivity().startService(scaleMenuIntent);
                    return true;
                }
            });
        }

    }
}
