/*
 * Lists the device's videos from the MediaStore in a GridView, fed by a CursorLoader whose sort
 * order and adapter the host sets through setSortOrder and setViewMode; both restart the loader so
 * the list is queried again. Each row's Video view asks for its thumbnail through
 * thumbnailCallback, which serves it from the application's cache or queues it on an ImageLoader
 * started in setup with a Handler. A tap opens the details screen for that file, while a long
 * press opens a contextual action mode whose callback keeps the pressed path and dispatches the
 * chosen menu item. setViewMode must have run before the first load finishes, since onLoadFinished
 * and onLoaderReset use the adapter it creates.
 */
package com.torvino.VidTrimPro;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.Loader;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torvino.cache.TimedCache;
import com.torvino.ui.VidTrimApplication;
import com.torvino.ui.dialogs.DeleteConfirmDialog;
import com.torvino.ui.dialogs.OngoingOperationDialog;
import com.torvino.ui.dialogs.RenameDialog;
import com.torvino.utils.FileName;
import com.torvino.utils.GridThumbnailAdapter;
import com.torvino.utils.ImageLoader;
import com.torvino.utils.ListThumbnailAdapter;
import com.torvino.utils.ThumbnailCallback;
import com.torvino.utils.Video;

import java.io.File;

public class VideoChooserFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private Handler handler;
    private ImageLoader thumbnailLoader;

    /**
     * Path and view of the last tapped or long-pressed item; getSelectedPath exposes the path, and
     * it stays set after the action mode ends.
     */
    private String selectedPath;
    private Video selectedVideo;
    /**
     * The contextual mode from the latest long press; onItemClick finishes it so a tap never
     * leaves it open.
     */
    private ActionMode actionMode;

    private ProgressBar progressBar;
    private ViewGroup emptyView;
    private GridView gridView;
    /**
     * SQL ORDER BY clause for the loader; it is null until setSortOrder runs, and then the
     * provider uses its default order.
     */
    private String sortOrder;

    private CursorAdapter adapter;
    /**
     * Obtained from the application in setup, so the same object may also be held elsewhere; this
     * fragment clears it in onDestroy.
     */
    private TimedCache thumbnailCache;

    /**
     * Called by the adapters as rows bind. On a cache hit, keyed by file path, the bitmap is set
     * at once. On a miss the view is blanked first, so a reused row does not keep an earlier
     * video's image, and then the path is queued on thumbnailLoader, which holds the same cache.
     */
    private final ThumbnailCallback thumbnailCallback = new ThumbnailCallback() {
        @Override
        public void onThumbnailRequested(Video video) {
            Bitmap bitmap = thumbnailCache.get(video.getPath());
            if (bitmap != null) {
                video.setImageBitmap(bitmap);
            } else {
                video.setImageBitmap(null);
                thumbnailLoader.load(video.getPath(), video);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.video_chooser_fragment, container, false);
        setup(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (thumbnailLoader != null) {
            thumbnailLoader.stopLoading();
        }

        // Clearing drops every cached thumbnail, not only the ones this fragment loaded.
        thumbnailCache.clear();
    }

    /**
     * Must run before the views are used. It creates the cache, loader and handler that
     * thumbnailCallback depends on, binds the views, and then starts loader 0. The Handler belongs
     * to the thread calling onCreateView.
     */
    protected void setup(View view) {
        thumbnailCache = ((VidTrimApplication) getActivity().getApplication()).getCache();

        handler = new Handler();
        thumbnailLoader = new ImageLoader(getActivity(), handler, thumbnailCache);
        thumbnailLoader.start();

        bindViews(view);

        // initLoader reuses an existing loader 0 if one survives, so only setSortOrder and
        // setViewMode force a new query.
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * The message is picked by precedence: an existing /emmc path wins over the storage-state
     * check, and mounted storage with no /emmc keeps the plain no-videos text.
     */
    public void showEmptyView(boolean show) {
        if (show) {
            String message = getString(R.string.no_videos_found);
            if (new File("/emmc").exists()) {
                message = getString(R.string.no_videos_found_htc);
            } else if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                message = getString(R.string.storage_not_mounted);
            }

            ((TextView) emptyView.findViewById(R.id.emptyTextView)).setText(message);

            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    public void bindViews(View view) {
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        emptyView = (ViewGroup) view.findViewById(R.id.emptyView);

        gridView = (GridView) view.findViewById(R.id.chooserContentView);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap ends any open contextual mode, so its menu cannot act on the earlier long-pressed
        // file.
        if (actionMode != null) {
            actionMode.finish();
        }

        // The clicked cell holds a Video view with id videoThumbnail, which carries the file path
        // and is passed to the transition launch.
        selectedVideo = (Video) view.findViewById(R.id.videoThumbnail);
        selectedPath = selectedVideo.getPath();

        MediaActions.launchActionWithTransition(getActivity(),
                MediaActions.Action.SHOW_DETAILS_VIDEO, selectedPath, selectedVideo);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        selectedVideo = (Video) view.findViewById(R.id.videoThumbnail);
        selectedPath = selectedVideo.getPath();
        // The callback captures the path now, so its menu keeps acting on this file even if
        // selectedPath changes later. Returning true consumes the press, so no click follows.
        actionMode = ((AppCompatActivity) getActivity())
                .startSupportActionMode(new ActionModeCallback(selectedPath));
        return true;
    }

    public String getSelectedPath() {
        return selectedPath;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.DATE_ADDED
        };

        // Queries external video media with the current sortOrder and no selection, so every
        // indexed video is listed.
        return new android.support.v4.content.CursorLoader(
                getActivity(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor hands the new cursor to the adapter without closing the old one, which the
        // loader owns. This needs the adapter that setViewMode creates.
        adapter.swapCursor(data);

        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }

        // Show the empty view only when no videos were found
        if (data == null || data.getCount() == 0) {
            showEmptyView(true);
        } else {
            showEmptyView(false);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor reference before the loader closes it, so the grid no longer
        // reads from it.
        adapter.swapCursor(null);
    }

    /**
     * Maps a menu index to a column: 0 or any unknown value is date added, 1 is title, 2 is size
     * and 3 is duration. For example, (1, true) yields title COLLATE NOCASE DESC, a
     * case-insensitive Z to A order. The loader is restarted because initLoader would keep the old
     * query.
     */
    public void setSortOrder(int sortItem, boolean reverse) {
        switch (sortItem) {
            case 0:
                sortOrder = MediaStore.Video.VideoColumns.DATE_ADDED;
                break;
            case 1:
                sortOrder = MediaStore.Video.VideoColumns.TITLE + " COLLATE NOCASE";
                break;
            case 2:
                sortOrder = MediaStore.Video.VideoColumns.SIZE;
                break;
            case 3:
                sortOrder = MediaStore.Video.VideoColumns.DURATION;
                break;
            default:
                sortOrder = MediaStore.Video.VideoColumns.DATE_ADDED;
        }

        sortOrder = sortOrder + " " + (reverse ? "DESC" : "ASC");
        getLoaderManager().restartLoader(0, null, this);

    }

    /**
     * Index 0 installs the grid adapter with its column width and 1 installs the list adapter with
     * its own width; any other value keeps the current adapter. A fresh adapter has no cursor, so
     * the loader is restarted to deliver one.
     */
    public void setViewMode(int viewMode) {
        switch (viewMode) {
            case 0:
                adapter = new GridThumbnailAdapter(getActivity(), thumbnailCallback);
                gridView.setAdapter(adapter);
                gridView.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.chooser_column_width_grid));
                break;
            case 1:
                adapter = new ListThumbnailAdapter(getActivity(), thumbnailCallback);
                gridView.setAdapter(adapter);
                gridView.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.chooser_column_width_list));
                break;
        }

        adapter.notifyDataSetChanged();
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Holds the path of the long-pressed file for the life of one action mode; the mode's title
     * and subtitle show its name and folder.
     */
    private final class ActionModeCallback implements ActionMode.Callback {
        public String path;

        public ActionModeCallback(String path) {
            this.path = path;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            getActivity().getMenuInflater().inflate(R.menu.vid_chooser_action_menu, menu);
            mode.setTitle(new FileName(path).getTitle());
            mode.setSubtitle(new FileName(path).getDirectory());
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        /**
         * Tools that start work launch only when OngoingOperationDialog.showIfOngoingOperation
         * returns false; share, delete and rename skip that check. Delete and rename receive the
         * path under the key "path". Any handled item closes the mode, while an unknown id returns
         * false and leaves it open.
         */
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            Bundle args = new Bundle();
            switch (item.getItemId()) {
                case R.id.menu_extract_mp3:
                    if (!OngoingOperationDialog.showIfOngoingOperation(getActivity().getSupportFragmentManager())) {
                        ((VideoChooser) getActivity()).extractMp3(path);
                    }
                    break;
                case R.id.menu_share:
                    MediaActions.launchAction(getActivity(),
                            MediaActions.Action.SHARE_VIDEO, path);
                    break;
                case R.id.menu_trim:
                    if (!OngoingOperationDialog.showIfOngoingOperation(getActivity().getSupportFragmentManager())) {
                        MediaActions.launchAction(getActivity(),
                                MediaActions.Action.TRIM_VIDEO, path);
                    }
                    break;
                case R.id.menu_transcode:
                    if (!OngoingOperationDialog.showIfOngoingOperation(getActivity().getSupportFragmentManager())) {
                        MediaActions.launchAction(getActivity(),
                                MediaActions.Action.TRANSCODE_VIDEO, path);
                    }
                    break;
                case R.id.menu_merge:
                    if (!OngoingOperationDialog.showIfOngoingOperation(getActivity().getSupportFragmentManager())) {
                        MediaActions.launchAction(getActivity(),
                                MediaActions.Action.VIDEO_MERGE, path);
                    }
                    break;
                case R.id.menu_frame_grab:
                    if (!OngoingOperationDialog.showIfOngoingOperation(getActivity().getSupportFragmentManager())) {
                        MediaActions.launchAction(getActivity(),
                                MediaActions.Action.GRAB_FRAME, path);
                    }
                    break;
                case R.id.menu_effects:
                    if (!OngoingOperationDialog.showIfOngoingOperation(getActivity().getSupportFragmentManager())) {
                        MediaActions.launchAction(getActivity(),
                                MediaActions.Action.VIDEO_EFFECTS, path);
                    }
                    break;
                case R.id.menu_rotate:
                    if (!OngoingOperationDialog.showIfOngoingOperation(getActivity().getSupportFragmentManager())) {
                        MediaActions.launchAction(getActivity(),
                                MediaActions.Action.ROTATE, path);
                    }
                    break;
                case R.id.menu_delete:
                    DeleteConfirmDialog deleteDialog = new DeleteConfirmDialog();
                    args.putString("path", path);
                    deleteDialog.setArguments(args);
                    deleteDialog.show(getActivity().getSupportFragmentManager(), "chooserDeleteDialog");
                    break;
                case R.id.menu_rename:
                    RenameDialog renameDialog = new RenameDialog();
                    args.putString("path", path);
                    renameDialog.setArguments(args);
                    renameDialog.show(getActivity().getSupportFragmentManager(), "chooserRenameDialog");
                    break;
                default:
                    return false;
            }

            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

        }
    }

}
