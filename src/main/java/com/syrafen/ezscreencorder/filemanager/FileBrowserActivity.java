/*
 * Hosts the gallery screen, with a toolbar menu and three swipeable tabs for recordings, images
 * and trimmed videos. On start it may show a rate-the-app dialog, once a day has passed since the
 * dialog's review-later time, and a low storage warning. On stop it dismisses both dialogs. It
 * also finishes on every stop unless the static internalNavigation flag was set just before
 * another screen was opened from the menu. In that case the flag is cleared and the activity stays
 * alive.
 */
package com.syrafen.ezscreencorder.filemanager;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.syrafen.ezscreencorder.UI.LowStorageDialog;
import com.syrafen.ezscreencorder.UI.PageTransformer;
import com.syrafen.ezscreencorder.UI.RateAppDialog;
import com.syrafen.ezscreencorder.activity.SettingActivity;
import com.syrafen.ezscreencorder.utilities.AppLog;
import com.syrafen.ezscreencorder.utilities.PrivacyPolicy;
import com.syrafen.ezscreencorder.utilities.StorageUtils;
import com.tealite.ezscreencorder.R;

/**
 * FileBrowserActivity
 * <p/>
 * Activity to browse and preview files
 */
public class FileBrowserActivity extends AppCompatActivity {

    /**
     * Builds a new fragment for tab indexes 0 to 2. Any other index falls back to the recordings
     * fragment, though getCount keeps the pager from asking for one.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            switch (index) {
                case 0:
                    return RecordingsFragment.newInstance();
                case 1:
                    return FileDragSelectImageFragment.newInstance();
                case 2:
                    return FileTrimmedVideoFragment.newInstance();
                default:
                    return RecordingsFragment.newInstance();
            }
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same order as getItem, and any other position has no title.
            switch (position) {
                case 0:
                    return getResources().getString(R.string.activity_tab_1);
                case 1:
                    return getResources().getString(R.string.activity_tab_2);
                case 2:
                    return getResources().getString(R.string.gallery_trim);
            }
            return null;
        }
    }

    /**
     * Sometime we navigate to other activity within this app, like SettingActivity and PrivacyPolicy.
     * It will be wrong to destroy FileBrowserActivity in this case.
     * <p>
     * Therefore we introduce this internalNavigation to prevent Activity from exiting.
     */
    public static void setInternalNavigation(boolean internalNavigation) {
        FileBrowserActivity.internalNavigation = internalNavigation;
    }

    public static boolean isInternalNavigation(){
        return internalNavigation;
    }

    /**
     * onStop clears this flag after one use, so each set covers exactly one trip away from the
     * activity.
     */
    private static boolean internalNavigation = false;

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
     */
    private final long reviewIntervalMs = 1000 * 60 * 60 * 24;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private SharedPreferences prefs;
    private TabPagerAdapter pagerAdapter;
    private RateAppDialog rateDialog;
    private LowStorageDialog lowStorageDialog;

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLog.info("FileBrowserActivity", "onCreate");

        setTitle(getResources().getString(R.string.activity_gallery));
        setContentView(R.layout.activity_file_browser);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        pagerAdapter = new TabPagerAdapter(getFragmentManager());

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageTransformer(true, new PageTransformer());

        tabLayout = (TabLayout) findViewById(R.id.main_tab);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(myToolbar);

        // setupWithViewPager builds the tabs from the adapter's page titles, which is why
        // getPageTitle needs text for each of the three indexes.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_file_browser, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.debug("FileBrowserActivity", "onDestroy");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_settings) {
            // The flag is set before the new screen starts, so the onStop that follows does not
            // finish this activity. The rate item opens a dialog, not a screen, so it leaves the
            // flag alone.
            setInternalNavigation(true);
            Intent intent = new Intent(FileBrowserActivity.this, SettingActivity.class);
            startActivity(intent);
        } else if (id == R.id.action_rate_this_app) {
            rateDialog = new RateAppDialog(this);
            rateDialog.show();
        } else if (id == R.id.action_share_this_app) {
            setInternalNavigation(true);
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            // The share text is the app's share string followed by the store listing link built
            // from this package name.
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app) + "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_select)));
        } else if (id == R.id.action_privacy_policy) {
            setInternalNavigation(true);
            Intent intent = new Intent(this, PrivacyPolicy.class);
            startActivity(intent);
        }

        // Every item, matched or not, is passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        AppLog.debug("FileBrowserActivity", "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug("FileBrowserActivity", "onResume");
    }


    @Override
    public void onStart() {
        super.onStart();
        AppLog.debug("FileBrowserActivity", "onStart");


        // Let's see whether user decided to give review
        if (!prefs.getBoolean("GIVE_REVIEW", false)) {
            rateDialog = new RateAppDialog(this);
            // Example: with review-later time T, the dialog shows only once the clock passes T +
            // 86,400,000 ms. Until then the skip is just logged.
            if (System.currentTimeMillis() > rateDialog.getReviewLaterTime() + reviewIntervalMs) {
                rateDialog.show();
            } else {
                AppLog.debug("FileBrowserActivity", "we just get rejected before:" + (System.currentTimeMillis() - rateDialog.getReviewLaterTime()));
            }
        }

        if (StorageUtils.isStorageAvailable(this)) {

            float avaStorageSpace = StorageUtils.getAvailableStorage(this);

            // The warning is checked only when storage is available, and it opens when the value
            // is below 1024 in the units getAvailableStorage returns.
            if (avaStorageSpace < 1024.0F) {
                lowStorageDialog = new LowStorageDialog(this, avaStorageSpace);
                lowStorageDialog.show();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        AppLog.debug("FileBrowserActivity", "onStop");

        // Both dialogs are dismissed so neither outlives the visible activity. Each field keeps
        // its last dialog, so dismiss may also run on one that is already closed.
        if (rateDialog != null) {
            rateDialog.dismiss();
        }

        if (lowStorageDialog != null) {
            lowStorageDialog.dismiss();
        }

        // An internal trip uses up the flag. Any other stop, such as leaving the app, finishes the
        // browser.
        if (isInternalNavigation()) {
            setInternalNavigation(false);
        } else {
            AppLog.debug("FileBrowserActivity", "kill browser instance");
            finish();
        }
    }
}
