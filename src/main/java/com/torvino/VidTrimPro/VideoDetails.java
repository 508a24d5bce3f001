/*
 * Presents one video opened from an intent. It resolves the intent's URI to a canonical file path,
 * shows the name, folder and title, builds a toolbar of tool buttons, and starts an ImageLoader
 * for the header image. Technical fields arrive later through a VideoInfoEvent on the EventBus,
 * handled on the main thread, which also fills videoInfo for the action logging in onToolSelected.
 * Tool buttons and menu items hand videoPath to MediaActions or to delete and rename dialogs; the
 * rename dialog reports back through onRenamed, which rewrites videoPath and the shown name. setUp
 * runs only after the checks in onCreate pass, and it returns early when no path can be resolved.
 */
package com.torvino.VidTrimPro;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torvino.base.LicensedActivity;
import com.torvino.cache.TimedCache;
import com.torvino.events.PlaybackEvents.ExportParams;
import com.torvino.events.PlaybackEvents.VideoInfoEvent;
import com.torvino.ffmpeg.VideoInfo;
import com.torvino.export.FileRenamer;
import com.torvino.layout.PageLayout;
import com.torvino.permissions.PermissionsChecker;
import com.torvino.ui.VidTrimApplication;
import com.torvino.ui.dialogs.DeleteConfirmDialog;
import com.torvino.ui.dialogs.ExportMp3ConfirmDialog;
import com.torvino.ui.dialogs.MessageDialog;
import com.torvino.ui.dialogs.OngoingOperationDialog;
import com.torvino.ui.dialogs.RenameDialog;
import com.torvino.ui.merge.ToolItem;
import com.torvino.utils.AudioExtractor;
import com.torvino.utils.DurationFormatter;
import com.torvino.utils.FileName;
import com.torvino.utils.IconChecker;
import com.torvino.utils.ImageLoader;
import com.torvino.utils.Logger;
import com.torvino.utils.StorageChecker;
import com.torvino.utils.TrackerConfig;

import java.io.File;

import org.a.a.c_2;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VideoDetails extends LicensedActivity
    implements ExportMp3ConfirmDialog.ExportMp3Listener, RenameDialog.RenameListener {

    Fragment fragment;
    ProgressBar progressBar;

    /**
     * Kept so onRenamed can show the new file name.
     */
    TextView fileNameView;

    Uri videoUri;
    /**
     * Canonical file path of the video; it is null until setUp resolves it and is rewritten by
     * onRenamed after a rename.
     */
    String videoPath;
    /**
     * Null until a VideoInfoEvent aimed at this activity arrives, so tools chosen before then log
     * with null info.
     */
    VideoInfo videoInfo;

    ImageView headerImage;
    ImageLoader thumbnailLoader;
    Handler handler;
    PageLayout pageLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the EventBus.getDefault().unregister(this) call in onDestroy.
        EventBus.getDefault().register(this);

        // setUp runs only if all three checks pass, in this order. If one fails, the views are
        // never bound, and onDestroy copes through its null check.
        if (PermissionsChecker.ensureStoragePermission(this)) {
            if(IconChecker.check(this, R.drawable.ic_launcher_high)) {
                if (new StorageChecker(this).check()) {
                    setUp();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);

        // The loader exists only if setUp got past the path check, hence the null test.
        if (thumbnailLoader != null) {
            thumbnailLoader.stopLoading();
            thumbnailLoader = null;
        }
    }

    protected void setUp() {

        pageLayout = new PageLayout(this, R.layout.video_details, R.layout.details_header);
        headerImage = (ImageView) findViewById(R.id.image_header);

        Intent intent = getIntent();
        // Set before any early exit, so even the unknown-action finish below reports
        // RESULT_FIRST_USER.
        setResult(RESULT_FIRST_USER);
        final String action = intent.getAction();
        final String type = intent.getType();

        // VIEW and EDIT carry the URI as data, and SEND carries it as the EXTRA_STREAM extra, read
        // only for video/ MIME types. A SEND with another type leaves videoUri null and ends in
        // the not supported dialog, while a SEND with no type falls to the unknown-action branch.
        if (Intent.ACTION_VIEW.equals(action)
                || Intent.ACTION_EDIT.equals(action)) {
            videoUri = intent.getData();
        } else if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("video/")) {
                videoUri = intent
                        .getParcelableExtra(Intent.EXTRA_STREAM);
            }
        } else {
            // Any other action is not supported
            Log.e("VidTrim.Details", "Unknown action, exiting");
            finish();
            return;
        }

        if (videoUri != null) {
            Logger.log(Log.DEBUG, "VidTrim.Details",
                    "Opening uri: " + videoUri.toString());

            videoPath = null;
            // A failed lookup is logged and leaves videoPath null, which the check below turns
            // into the dialog.
            try {
                videoPath = com.ipaulpro.afilechooser.utils.FileUtils.getPath(this, videoUri);
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        // Resolve to the canonical path
        if (videoPath != null) {
            try {
                // The canonical form resolves symbolic links and drops . and .. segments; for
                // example, /x/./y/../clip.mp4 becomes /x/clip.mp4. If this throws, the original
                // path is kept.
                String canonicalPath = new File(videoPath).getCanonicalPath();
                if (!canonicalPath.equals(videoPath)) {
                    videoPath = canonicalPath;
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        // Returning here leaves the toolbar, header image and thumbnailLoader unset.
        if (videoPath == null) {
            Logger.logException(new Exception("Video path is null!" +
                    " Showing not supported dialog."));

            MessageDialog dialog = MessageDialog.newInstance(
                    getString(R.string.not_supported),
                    getString(R.string.not_supported_dialog_message),
                    false, true);

            dialog.show(getSupportFragmentManager(), "notSupportedDialog");
            return;
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The details fragment comes from the layout, and its root view holds the progress bar.
        fragment = getSupportFragmentManager().findFragmentById(R.id.video_details_fragment);
        progressBar = (ProgressBar) fragment.getView().findViewById(R.id.progressBar);

        // FileName splits the path: the name goes into one text view, the folder into another, and
        // the title into the page header.
        FileName fileName = new FileName(videoPath);
        fileNameView = setTextViewText(R.id.fileName, fileName.getName());
        setTextViewText(R.id.filePath, fileName.getDirectory());
        pageLayout.setTitle(fileName.getTitle());

        createToolItems();

        // The header image loads through the cache the application hands out, keyed by path, and
        // the loader is started before the load is queued.
        handler = new Handler();
        final TimedCache thumbnailCache = ((VidTrimApplication) getApplication()).getCache();
        thumbnailLoader = new ImageLoader(this, handler,
                thumbnailCache);
        thumbnailLoader.start();
        thumbnailLoader.load(videoPath, headerImage);

        FileRenamer.notifyMediaScanner(getApplicationContext(), videoPath, null);

        FileRenamer.onVideoOpened(this, videoPath);

        c_2.a(this).a(new TrackerConfig())
                .a()
                .a();
    }

    /**
     * Looks up a TextView by id, sets its text, and returns it so callers can keep the view.
     */
    private TextView setTextViewText(int id, String text) {
        TextView view = (TextView) findViewById(id);
        view.setText(text);
        return view;
    }

    /**
     * Adds one inflated cell per item, in array order. Inflating with a null root gives each cell
     * no layout params, so addView applies the LinearLayout defaults. Each listener captures its
     * own final toolItem, so every cell sends its own tool to onToolSelected.
     */
    private void addToolbarItems(ToolItem [] toolItems) {

        LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.toolbarLayout);

        LayoutInflater inflater = getLayoutInflater();

        for (final ToolItem toolItem : toolItems) {
            View view = inflater.inflate(R.layout.tools_item, null);

            ImageView imageView = (ImageView) view
                    .findViewById(R.id.imageView);

            TextView textView = (TextView) view.findViewById(R.id.textView);

            imageView.setImageResource(toolItem.iconRes);
            textView.setText(toolItem.label);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onToolSelected(toolItem.tool);
                }
            });

            toolbarLayout.addView(view);
        }
    }

    /**
     * Ten tools in display order; each pairs an enum value with its label and icon.
     */
    private void createToolItems() {

        ToolItem[] toolItems = new ToolItem[] {
                new ToolItem(ToolItem.Tool.TRIM, getString(R.string.menu_trim), R.drawable.tool_icon_trim),
                new ToolItem(ToolItem.Tool.TRANSCODE, getString(R.string.menu_transcode), R.drawable.tool_icon_transcode),
                new ToolItem(ToolItem.Tool.MERGE, getString(R.string.menu_merge), R.drawable.tool_icon_join),
                new ToolItem(ToolItem.Tool.EXTRACT_MP3, getString(R.string.menu_extract_mp3), R.drawable.tool_icon_extract_mp3),
                new ToolItem(ToolItem.Tool.GRAB_FRAME, getString(R.string.menu_grab_frame), R.drawable.tool_icon_extract_frame),
                new ToolItem(ToolItem.Tool.EFFECTS, getString(R.string.menu_effects), R.drawable.tool_icon_effects),
                new ToolItem(ToolItem.Tool.ROTATE, getString(R.string.menu_rotate), R.drawable.tool_icon_rotate),
                new ToolItem(ToolItem.Tool.SHARE, getString(R.string.menu_share), R.drawable.tool_icon_share),
                new ToolItem(ToolItem.Tool.RENAME, getString(R.string.menu_rename), R.drawable.tool_icon_rename),
                new ToolItem(ToolItem.Tool.DELETE, getString(R.string.menu_delete), R.drawable.tool_icon_delete) };

        addToolbarItems(toolItems);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.vid_details_menu, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    // This activity is NOT part of this app's task, so create
                    // a new task
                    // when navigating up, with a synthesized back stack.
                    TaskStackBuilder.create(this)
                            // Add all of this activity's parents to the back
                            // stack
                            .addNextIntentWithParentStack(upIntent)
                                // Navigate up to the closest parent
                            .startActivities();
                } else {
                    // This activity is part of this app's task, so simply
                    // navigate up to the logical parent activity.
                    NavUtils.navigateUpTo(this, upIntent);
                }
                // The activity finishes after either navigation path, so it does not stay behind
                // the parent.
                finish();
                return true;
            case R.id.menu_play:
                MediaActions.launchAction(this,
                        MediaActions.Action.PLAY_VIDEO, videoPath);
                return true;
            case R.id.menu_about:
                MediaActions.showAboutDialog(getSupportFragmentManager());
                return true;
            default:
                break;
        }
        // Unhandled ids go to the superclass, which may still handle them.
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Tools that start work run only when showIfOngoingOperation returns false. Seven of these
     * eight log the action with the current videoInfo, launch it with videoPath and finish this
     * screen. Extract MP3 instead hands the path to AudioExtractor and keeps the screen open.
     * Share, rename and delete also keep it open and skip the ongoing-operation check. Rename's
     * result returns through onRenamed.
     */
    public void onToolSelected(ToolItem.Tool tool) {
        Bundle args = new Bundle();

        switch (tool) {

            case TRIM:
                if (!OngoingOperationDialog.showIfOngoingOperation(getSupportFragmentManager())) {
                    MediaActions.logAction(MediaActions.Action.TRIM_VIDEO, videoPath, videoInfo);
                    MediaActions.launchAction(this, MediaActions.Action.TRIM_VIDEO, videoPath);
                    finish();
                }
                break;

            case SQUARE:
                if (!OngoingOperationDialog.showIfOngoingOperation(getSupportFragmentManager())) {
                    MediaActions.logAction(MediaActions.Action.SQUARE_VIDEO, videoPath, videoInfo);
                    MediaActions.launchAction(this, MediaActions.Action.SQUARE_VIDEO, videoPath);
                    finish();
                }
                break;

            case EXTRACT_MP3:
                if (!OngoingOperationDialog.showIfOngoingOperation(getSupportFragmentManager())) {
                    AudioExtractor.extract(this, videoPath, 0, 0);
                }
                break;

            case TRANSCODE:
                if (!OngoingOperationDialog.showIfOngoingOperation(getSupportFragmentManager())) {
                    MediaActions.logAction(MediaActions.Action.TRANSCODE_VIDEO, videoPath, videoInfo);
                    MediaActions.launchAction(this, MediaActions.Action.TRANSCODE_VIDEO, videoPath);
                    finish();
                }
                break;

            case MERGE:
                if (!OngoingOperationDialog.showIfOngoingOperation(getSupportFragmentManager())) {
                    MediaActions.logAction(MediaActions.Action.VIDEO_MERGE, videoPath, videoInfo);
                    MediaActions.launchAction(this, MediaActions.Action.VIDEO_MERGE, videoPath);
                    finish();
                }
                break;

            case GRAB_FRAME:
                if (!OngoingOperationDialog.showIfOngoingOperation(getSupportFragmentManager())) {
                    MediaActions.logAction(MediaActions.Action.GRAB_FRAME, videoPath, videoInfo);
                    MediaActions.launchAction(this, MediaActions.Action.GRAB_FRAME, videoPath);
                    finish();
                }
                break;

            case EFFECTS:
                if (!OngoingOperationDialog.showIfOngoingOperation(getSupportFragmentManager())) {
                    MediaActions.logAction(MediaActions.Action.VIDEO_EFFECTS, videoPath, videoInfo);
                    MediaActions.launchAction(this, MediaActions.Action.VIDEO_EFFECTS, videoPath);
                    finish();
                }
                break;

            case ROTATE:
                if (!OngoingOperationDialog.showIfOngoingOperation(getSupportFragmentManager())) {
                    MediaActions.logAction(MediaActions.Action.ROTATE, videoPath, videoInfo);
                    MediaActions.launchAction(this, MediaActions.Action.ROTATE, videoPath);
                    finish();
                }
                break;

            case SHARE:
                MediaActions.launchAction(this, MediaActions.Action.SHARE_VIDEO, videoPath);
                break;

            case RENAME:
                RenameDialog renameDialog = new RenameDialog();
                args.putString("path", videoPath);
                renameDialog.setArguments(args);
                renameDialog.show(getSupportFragmentManager(), "detailsRenameDialog");
                break;

            case DELETE:
                DeleteConfirmDialog deleteDialog = new DeleteConfirmDialog();
                args.putString("path", videoPath);
                deleteDialog.setArguments(args);
                deleteDialog.show(getSupportFragmentManager(), "detailsDeleteDialog");
                break;
        }

    }

    /**
     * Rebuilds the path from the old directory and extension. For example, "/x/clip.mp4" renamed
     * to "holiday" gives "/x/holiday.mp4". An extension typed in newName is dropped, as FileRenamer
     * drops it, and the title shows the name without one.
     */
    @Override
    public void onRenamed(String newName) {
        // The dialog calls this after failed renames too: the file is then still there
        if (new File(videoPath).exists()) {
            return;
        }
        FileName fileName = new FileName(videoPath);
        newName = newName.trim();
        // For example, with videoPath /x/clip.mp4 and a newName of " Trip.MP4 ", trimming gives
        // "Trip.MP4", which ends in ".mp4" when case is ignored. 8 - 3 - 1 = 4 characters remain,
        // giving "Trip", and the path becomes /x/Trip.mp4.
        if (newName.toLowerCase().endsWith("." + fileName.getExtension().toLowerCase())) {
            newName = newName.substring(0, newName.length() - fileName.getExtension().length() - 1);
        }
        videoPath = fileName.getDirectory() + "/" + newName
                + "." + fileName.getExtension();

        // The shown name gets the old extension back, while the page title shows the bare name.
        fileNameView.setText(newName + "." + fileName.getExtension());

        pageLayout.setTitle(newName);
    }

    /**
     * Called by the MP3 export dialog. The save goes to MediaActions with the title and time
     * range, and then this screen closes.
     */
    @Override
    public void onConfirm(final String path, final String title, long startMs,
                          long endMs) {
        MediaActions.saveMp3(this,
                new ExportParams(path, title, startMs, endMs));

        finish();
    }

    /**
     * Events for other targets are ignored by both branches. A null info for this activity shows
     * the not supported dialog; otherwise the info is stored for later action logging and each
     * field is formatted into its text view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(VideoInfoEvent event) {

        if (event.info == null && event.target == this) {
            MessageDialog dialog = MessageDialog.newInstance(
                    getString(R.string.not_supported),
                    getString(R.string.not_supported_dialog_message),
                    false, true);

            dialog.show(getSupportFragmentManager(), "notSupportedDialog");
        } else if (event.info != null && event.target == this) {
            videoInfo = event.info;

            setTextViewText(R.id.duration,
                    DurationFormatter.format(videoInfo.getDuration()));

            setTextViewText(R.id.pictureSize, videoInfo.getPictureSize());

            setTextViewText(R.id.fileSize,
                    DurationFormatter.formatSize(videoInfo.getFileSize()));
            // The rotation is shown as its raw value followed by " CW", so 90 becomes "90 CW".
            setTextViewText(R.id.rotation, videoInfo.getRotation() + " CW");

            setTextViewText(R.id.frameRate,
                    DurationFormatter.format(videoInfo.getFrameRate(), 2) + " fps");

            setTextViewText(R.id.audioCodec, videoInfo.getAudioCodec());

            setTextViewText(R.id.videoCodec, videoInfo.getVideoCodec());

            setTextViewText(R.id.videoBitrate, videoInfo.getVideoBitrate());

            setTextViewText(R.id.audioBitrate, videoInfo.getAudioBitrate());
        }
    }
}
