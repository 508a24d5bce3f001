/*
 * Lists the device's external audio tracks, sorted by title with case ignored, and returns the
 * chosen track's content URI to the caller as the activity result. onCreate runs three gates in
 * order: storage permission, an icon check and a storage check. It builds the list only if all
 * three pass. When the permission gate fails, the activity has already been finished. A single
 * cursor field backs both the adapter that draws title and artist rows and the click handler that
 * reads the tapped row's id.
 */
package com.torvino.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torvino.base.BaseActivity;
import com.torvino.ffmpeg.R;
import com.torvino.layout.ActivityLayout;
import com.torvino.permissions.PermissionsChecker;
import com.torvino.ui.dialogs.AboutDialog;
import com.torvino.utils.IconChecker;
import com.torvino.utils.StorageChecker;

public class AudioPicker extends BaseActivity {

    /**
     * Shared by the adapter and the click listener. The listener moves it to the tapped row, so
     * both see the same row order.
     */
    private Cursor cursor;
    private ListView audioList;

    private ActivityLayout activityLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each check returns false to stop setup. When storage permission is missing,
        // PermissionsChecker has already finished this activity and started the request screen.
        if (PermissionsChecker.ensureStoragePermission(this)) {
            if (IconChecker.check(this, R.drawable.ic_launcher_high)) {
                if (new StorageChecker(this).check()) {
                    initList();
                }
            }
        }
    }

    private void initList() {
        // The layout object is built before the list view is looked up, and queryAudio fills the
        // cursor before the adapter is created from it.
        activityLayout = new ActivityLayout(this, R.layout.audio_picker_main);
        queryAudio();
        audioList = findViewById(R.id.audioListId);
        AudioCursorAdapter audioAdapter = new AudioCursorAdapter(this, cursor);
        audioList.setAdapter(audioAdapter);
        audioList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position matches the cursor row because the adapter draws rows straight
                // from this cursor. For example, tapping the third row moves to position 2, reads
                // that track's _ID, say 57, and appends 57 to EXTERNAL_CONTENT_URI.
                cursor.moveToPosition(position);
                long cursor_id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                Uri uri =
                        ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                cursor_id);

                // The caller gets only the URI, as the intent data; no title or artist is
                // returned.
                setResult(Activity.RESULT_OK, (new Intent()).setData(uri));
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_picker_menu, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The about item is consumed here; every other item falls through to BaseActivity.
        if (id == R.id.menu_about) {
            new AboutDialog().show(getSupportFragmentManager(), null);
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    private void queryAudio() {
        // The first call runs the query. Later calls refresh the existing cursor in place instead
        // of opening a new one.
        if (cursor == null) {
            final String[] cols = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ARTIST};
            // managedQuery ties the cursor's lifecycle to the activity. Only the id, title and
            // artist columns are fetched, which is all the adapter and click handler read.
            cursor =
                    managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols, null, null,
                            MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC");
            if (cursor != null) {
                int count = cursor.getCount();
            }
        } else {
            cursor.requery();
        }
    }

    /**
     * Draws each cursor row with its title and artist, looking up the column indexes by name on
     * every call instead of caching them.
     */
    private class AudioCursorAdapter extends CursorAdapter {

        public AudioCursorAdapter(Context context, Cursor cursor) {
            super(context, cursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.audio_list_item, parent, false);
            int titleColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int artistColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            TextView title = v.findViewById(R.id.audioTitleId);
            TextView artist = v.findViewById(R.id.audioArtistId);
            title.setText(cursor.getString(titleColumnIndex));
            artist.setText(cursor.getString(artistColumnIndex));
            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            int titleColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int artistColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            TextView title = view.findViewById(R.id.audioTitleId);
            TextView artist = view.findViewById(R.id.audioArtistId);
            title.setText(cursor.getString(titleColumnIndex));
            artist.setText(cursor.getString(artistColumnIndex));
        }
    }
}
