/*
 * Builds a list of video clips to merge and exports it. The list starts from the file URI in the
 * launching intent and grows with clips picked through `onActivityResult`. Each path is probed by
 * `MediaInfoTask`, and its result is added to a `VideoMergeAdapter` that the user can reorder by
 * dragging. On save, adjacent clips are compared stream by stream: matching lists post an
 * `ExportOptionsEvent` at once, and other lists show `ExportOptionsDialog`. The `@Subscribe`
 * handler starts `ProgressActivity`, hands the clips to `MergeExporter` and finishes, which is why
 * the activity stays registered on `EventBus` from `onCreate` until `onDestroy`.
 */
package com.torvino.VidTrimPro;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.torvino.base.BaseActivity;
import com.torvino.cache.TimedCache;
import com.torvino.events.PlaybackEvents.ExportOptionsEvent;
import com.torvino.export.EffectHelper;
import com.torvino.export.MergeExporter;
import com.torvino.layout.ActivityLayout;
import com.torvino.permissions.PermissionsChecker;
import com.torvino.ui.VidTrimApplication;
import com.torvino.ui.dialogs.ExportOptionsDialog;
import com.torvino.ui.dialogs.MessageDialog;
import com.torvino.ui.drag.ClipTouchCallback;
import com.torvino.ui.drag.DragStartListener;
import com.torvino.ui.merge.VideoMergeAdapter;
import com.torvino.utils.IconChecker;
import com.torvino.utils.ImageLoader;
import com.torvino.utils.Logger;
import com.torvino.utils.MediaInfoTask;
import com.torvino.utils.StorageChecker;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Acts as the `DragStartListener` given to the adapter, so that a drag start reaches
 * `itemTouchHelper` through `onStartDrag`.
 */
public class VideoMerger extends BaseActivity
        implements DragStartListener {
    private static final String TAG = "VidTrim.VideoMerger";

    private VideoMergeAdapter clipAdapter;
    private RecyclerView clipList;
    private ActivityLayout activityLayout;

    /**
     * Both indexes are copied from the last `ExportOptionsEvent`. A compatible list gets 0 and 0
     * without showing the dialog.
     */
    private int frameSizeIndex;
    private int qualityIndex;

    /**
     * Built over `ClipTouchCallback` for this adapter, and used by `onStartDrag` to begin a drag.
     */
    private ItemTouchHelper itemTouchHelper;
    private ImageLoader mediaLoader;
    /**
     * The application-wide cache from `VidTrimApplication`, handed to `ImageLoader`.
     */
    private TimedCache thumbnailCache;

    private Uri inputUri;
    /**
     * The canonical path of the launching file URI. It stays null when the intent has no data or
     * the scheme is not `file`, and that makes `setUp` stop early.
     */
    private String filePath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens before the checks, so it always pairs with the unregister in
        // `onDestroy` even when `setUp` never runs.
        EventBus.getDefault().register(this);
        // The checks short-circuit, so a failing one skips the rest and `setUp`. In that case no
        // layout, adapter or loader is created.
        if (PermissionsChecker.ensureStoragePermission(this) &&
                IconChecker.check(this, R.drawable.ic_launcher_high) &&
                new StorageChecker(this).check()) {
            setUp();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // `mediaLoader` is null when `setUp` was skipped or returned before creating it.
        if (mediaLoader != null) {
            mediaLoader.stopLoading();
        }
    }

    private void setUp() {
        activityLayout = new ActivityLayout(this, R.layout.video_merger);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        inputUri = intent.getData();
        // Only `file` URIs give a path here. Any other scheme leaves `filePath` null and leads to
        // the not-supported dialog.
        if (inputUri != null) {
            String scheme = inputUri.getScheme();
            if (scheme.equals("file")) {
                filePath = inputUri.getPath();
                //Resolve path in case it is a symlink.
                File file = new File(filePath);
                try {
                    String candicate = file.getCanonicalPath();
                    if (!candicate.equals(filePath)) {
                        filePath = candicate;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Returning here leaves the list, loader and click handler unset.
        if (filePath == null) {
            Log.e(TAG, "Unknown data, exiting");
            MessageDialog.newInstance(getString(R.string.not_supported),
                    getString(R.string.not_supported_dialog_message), false, true).
                    show(getSupportFragmentManager(), "notSupportedDialog");
            return;
        }

        thumbnailCache = ((VidTrimApplication) getApplication()).getCache();
        // The loader is given a `Handler` made on the main thread, and it is started before the
        // adapter that uses it is created.
        mediaLoader = new ImageLoader(this, new Handler(), thumbnailCache);
        mediaLoader.start();
        clipList = (RecyclerView) findViewById(R.id.videoListView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        clipList.setLayoutManager(linearLayoutManager);
        clipAdapter = new VideoMergeAdapter(mediaLoader, this);
        clipList.setAdapter(clipAdapter);

        ClipTouchCallback mCallback = new ClipTouchCallback(clipAdapter);
        itemTouchHelper = new ItemTouchHelper(mCallback);
        itemTouchHelper.attachToRecyclerView(clipList);

        //Get media info
        MediaInfoTask infoTask = new MediaInfoTask(new MediaInfoTask.Callback() {
            @Override
            public void onResult(MediaInfoTask.MediaItem item) {
                if (item != null) {
                    clipAdapter.addItem(item);
                } else {
                    Snackbar.make(clipList, R.string.cant_open_file, Snackbar.LENGTH_SHORT).show();
                }
            }
        });
        infoTask.execute(filePath);

        findViewById(R.id.addVideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaActions.pickVideo(VideoMerger.this);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult req: " + requestCode + " res: " + resultCode);
        //Adding a picked video to the merge list
        if (requestCode == MediaActions.Action.SELECT_EXTERNAL_VIDEO.ordinal()
                && resultCode == RESULT_OK && data != null) {
            String source = null;
            Uri uri = data.getData();
            if (uri != null) {
                Logger.log(Log.DEBUG,
                        TAG, "Opening uri: " + uri.toString());
                try {
                    // Any exception from the URI-to-path lookup is logged, and `source` stays
                    // null, which leads to the toast below.
                    source = FileUtils.getPath(this, uri);
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }

            // Unlike the launching file, a picked path is used as returned, without being made
            // canonical.
            if (source != null) {
                //Get media info
                MediaInfoTask infoTask = new MediaInfoTask(
                        new MediaInfoTask.Callback() {
                            @Override
                            public void onResult(MediaInfoTask.MediaItem item) {
                                if (item != null) {
                                    clipAdapter.addItem(item);
                                } else {
                                    Snackbar.make(clipList,
                                            R.string.cant_open_file, Snackbar.LENGTH_SHORT).show();
                                }
                            }
                        });
                infoTask.execute(source);
            } else {
                Toast.makeText(this,
                        getString(R.string.cant_open_file), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * With zero or one clip the loop never runs, so the result is true. Only neighbours are
     * compared, which is enough because every property must be equal. For clips A, B and C, the
     * checks are (A,B) then (B,C), and the loop stops at the first mismatch.
     */
    private boolean allClipsCompatible() {
        List<MediaInfoTask.MediaItem> items = clipAdapter.getItems();
        int clipCount = items.size();
        boolean clipsCompatible = true;
        for (int i = 0; i < clipCount - 1; i++) {
            if (!areClipsCompatible(items.get(i), items.get(i + 1))) {
                clipsCompatible = false;
                break;
            }
        }
        return clipsCompatible;
    }
    
    /**
     * Each property is turned into a string with `"" +` and compared with `equals`, so a null
     * codec becomes the text "null". Frame rates match only if their text forms are the same.
     */
    private boolean areClipsCompatible(MediaInfoTask.MediaItem clip1,
                                       MediaInfoTask.MediaItem clip2) {
        boolean compatible = true;

        String w1 = "" + clip1.info.getWidth();
        String h1 = "" + clip1.info.getHeight();
        String c1 = "" + clip1.info.getVideoCodec();
        String a1 = "" + clip1.info.getAudioCodec();
        String r1 = "" + clip1.info.getFrameRate();
        // Taking the remainder makes, for example, 450 and 90 compare as equal.
        int rot1 = clip1.info.getRotation() % 360;

        String w2 = "" + clip2.info.getWidth();
        String h2 = "" + clip2.info.getHeight();
        String c2 = "" + clip2.info.getVideoCodec();
        String a2 = "" + clip2.info.getAudioCodec();
        String r2 = "" + clip2.info.getFrameRate();
        int rot2 = clip2.info.getRotation() % 360;

        //Only these video codecs qualify
        if (!c1.toLowerCase().contains("h264") &&
                !c1.toLowerCase().contains("h263") &&
                !c1.toLowerCase().contains("mpeg4") &&
                !c1.toLowerCase().contains("mpeg2")) {
            compatible = false;
        }

        //All stream properties must match exactly.
        if (!w1.equals(w2) || !h1.equals(h2) || !c1.equals(c2) || !a1.equals(a2) ||
                !r1.equals(r2) || rot1 != rot2) {
            compatible = false;
        }
        return compatible;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.video_merger_menu, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                break;

            case R.id.menu_save:
                // Compatible clips skip ExportOptionsDialog and export straight away with both
                // export options at 0.
                if (clipAdapter.getItemCount() > 0) {
                    if (!allClipsCompatible()) {
                        ExportOptionsDialog dialog = new ExportOptionsDialog();
                        dialog.show(
                                getSupportFragmentManager(), "exportOptionsDialog");
                    } else {
                        EventBus.getDefault().post(new ExportOptionsEvent(0, 0));
                    }
                } else {
                    Snackbar.make(clipList, R.string.please_add_video, Snackbar.LENGTH_SHORT).show();
                }
                break;

            case R.id.menu_about:
                MediaActions.showAboutDialog(getSupportFragmentManager());
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Receives the event whether it was posted directly from the save item or arrives by any other
     * route. A null event does nothing.
     */
    @Subscribe
    public void onEvent(ExportOptionsEvent event) {
        if (event != null) {
            frameSizeIndex = event.frameSizeIndex;
            qualityIndex = event.qualityIndex;

            // The same intent that starts `ProgressActivity` is also handed to `merge`.
            Intent mergingIntent = new Intent(this, ProgressActivity.class);
            mergingIntent.putExtra("title", getString(R.string.merging));
            startActivity(mergingIntent);

            MergeExporter mClipExporter = new MergeExporter(this);
            EffectHelper effects = new EffectHelper(frameSizeIndex, qualityIndex);
            // Compatibility is worked out again here and passed to the exporter as a flag.
            // `finish` then closes this screen while the export continues.
            mClipExporter.merge(mergingIntent, clipAdapter.getItems(), effects, allClipsCompatible());
            finish();
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }
}
