/*
 * Builds its screen only when the storage permission, icon and storage checks all pass. Setup then
 * inflates the layout, finds the fragment, starts the license check, restores the view mode and
 * applies the sort order stored in the default shared preferences. The listener field reapplies
 * that order whenever either sort key changes. The options menu flips the reverse flag in the
 * preferences, toggles the view mode between 0 and 1, and opens the sort, settings and about
 * screens. Because setup can be skipped, fragment and preferences may stay null, and the later
 * handlers check for that.
 */
package com.torvino.VidTrimPro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.torvino.base.LicensedActivity;
import com.torvino.events.PlaybackEvents;
import com.torvino.layout.ActivityLayout;
import com.torvino.permissions.PermissionsChecker;
import com.torvino.ui.PreferencesHoneycomb;
import com.torvino.ui.dialogs.ExportMp3ConfirmDialog;
import com.torvino.ui.dialogs.RenameDialog;
import com.torvino.ui.dialogs.SortOrderDialog;
import com.torvino.utils.AudioExtractor;
import com.torvino.utils.IconChecker;
import com.torvino.utils.StorageChecker;

/**
 * Launcher screen: lists the device's videos through VideoChooserFragment, in the stored sort
 * order, as a grid (view mode 0) or a list (1).
 */
public class VideoChooser extends LicensedActivity
        implements ExportMp3ConfirmDialog.ExportMp3Listener, RenameDialog.RenameListener {

    /**
     * Preference keys; the order is stored as a string and the reverse flag as a boolean.
     */
    private static final String SORT_ORDER = "ui.sort.order";
    private static final String SORT_REVERSE = "ui.sort.reverse";

    private VideoChooserFragment fragment;
    private SharedPreferences preferences;
    /**
     * Survives recreation through the "viewMode" entry of the saved state.
     */
    private int viewMode = 0;

    // Kept in a field: the preferences hold their listeners only weakly.
    private final SharedPreferences.OnSharedPreferenceChangeListener sortOrderListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    // Changes to any other preference are ignored.
                    if (SORT_ORDER.equals(key) || SORT_REVERSE.equals(key)) {
                        applySortOrder();
                    }
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If any check returns false, setup never runs and fragment and preferences stay null.
        if (PermissionsChecker.ensureStoragePermission(this)) {
            if (IconChecker.check(this, R.drawable.ic_launcher_high)) {
                if (new StorageChecker(this).check()) {
                    setup(savedInstanceState);
                }
            }
        }
    }

    private void setup(Bundle savedInstanceState) {
        new ActivityLayout(this, R.layout.video_chooser);
        fragment = (VideoChooserFragment) getSupportFragmentManager()
                .findFragmentById(R.id.video_chooser_fragment);

        startLicenseCheck();

        if (savedInstanceState != null) {
            // With no saved value the mode falls back to 0, the grid.
            viewMode = savedInstanceState.getInt("viewMode", 0);
        }
        // The adapter is made here, before the first load can finish.
        fragment.setViewMode(viewMode);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.registerOnSharedPreferenceChangeListener(sortOrderListener);
        // The listener only fires on later changes, so the stored order is applied once here.
        applySortOrder();
    }

    private void applySortOrder() {
        // The string is parsed, e.g. "2" gives sort item 2; a missing value gives item 0,
        // unreversed.
        int sortItem = Integer.parseInt(preferences.getString(SORT_ORDER, "0"));
        fragment.setSortOrder(sortItem, preferences.getBoolean(SORT_REVERSE, false));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("viewMode", viewMode);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when setup was skipped, in which case nothing was registered.
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(sortOrderListener);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.vid_chooser_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The title names the mode a tap switches to, e.g. in grid mode (0) it offers the list.
        menu.findItem(R.id.menu_view_mode).setTitle(viewMode == 0 ? R.string.view_as_list : R.string.view_as_grid);
        if (preferences != null) {
            // The check mark mirrors the stored reverse flag.
            menu.findItem(R.id.menu_sort_reverse).setChecked(preferences.getBoolean(SORT_REVERSE, false));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_sort_order:
                new SortOrderDialog().show(getSupportFragmentManager(), "sortOrderDialog");
                return true;
            case R.id.menu_sort_reverse:
                if (preferences != null) {
                    // Writing the flipped flag fires the listener, which re-sorts the list;
                    // invalidating the menu refreshes the check mark.
                    preferences.edit().putBoolean(SORT_REVERSE, !preferences.getBoolean(SORT_REVERSE, false)).apply();
                    supportInvalidateOptionsMenu();
                }
                return true;
            case R.id.menu_view_mode:
                if (fragment != null) {
                    // Toggles 0 to 1 and 1 to 0.
                    viewMode = viewMode == 0 ? 1 : 0;
                    fragment.setViewMode(viewMode);
                    supportInvalidateOptionsMenu();
                }
                return true;
            case R.id.menu_settings:
                startActivity(new Intent(this, PreferencesHoneycomb.class));
                return true;
            case R.id.menu_about:
                MediaActions.showAboutDialog(getSupportFragmentManager());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void extractMp3(String path) {
        AudioExtractor.extract(this, path, 0, 0);
    }

    @Override
    public void onConfirm(String path, String title, long startMs, long endMs) {
        // The confirmed range and title are handed on unchanged as export parameters.
        MediaActions.saveMp3(this, new PlaybackEvents.ExportParams(path, title, startMs, endMs));
    }

    /**
     * The list is queried again so the renamed file shows under its new name.
     */
    @Override
    public void onRenamed(String name) {
        if (fragment != null) {
            // Reapplying the sort order makes the fragment query the list again.
            applySortOrder();
        }
    }
}
