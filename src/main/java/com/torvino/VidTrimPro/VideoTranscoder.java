/*
 * Shows a screen where the user picks an output frame size, a quality level and an audio source
 * for a local video, then hands those choices to an export launcher and a progress screen.
 * onCreate registers with the event bus and builds the content only after the permission, icon and
 * storage checks pass. The content setup resolves the intent's file URI to a canonical path, fills
 * the labels and spinners, and starts a thumbnail loader that onDestroy stops. The audio controls
 * get their click and toggle listeners only when a VideoInfoEvent aimed at this activity arrives
 * on the main thread. An external track chosen in the picker comes back through onActivityResult,
 * which stores the path that startTranscode later passes on.
 */
package com.torvino.VidTrimPro;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.torvino.base.BaseActivity;
import com.torvino.cache.TimedCache;
import com.torvino.events.PlaybackEvents;
import com.torvino.layout.PageLayout;
import com.torvino.export.EffectHelper;
import com.torvino.export.ExportLauncher;
import com.torvino.export.FileRenamer;
import com.torvino.ffmpeg.VideoInfo;
import com.torvino.permissions.PermissionsChecker;
import com.torvino.ui.VidTrimApplication;
import com.torvino.ui.dialogs.MessageDialog;
import com.torvino.utils.DurationFormatter;
import com.torvino.utils.FileName;
import com.torvino.utils.IconChecker;
import com.torvino.utils.ImageLoader;
import com.torvino.utils.Logger;
import com.torvino.utils.StorageChecker;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VideoTranscoder extends BaseActivity
{
   private Uri videoUri;
   private String videoPath;
   private ImageView headerImage;
   /**
    * Null means no external audio track is chosen; it is set in onActivityResult, cleared by the
    * remove action, and copied into the EffectHelper at transcode time.
    */
   private String externalAudioPath;
   private TextView videoDuration;
   private TextView audioTrackDescription;
   private TextView keepOriginalAudioDescription;
   private CheckBox keepOriginalAudioToggle;
   private ImageView addRemoveAudioIcon;
   private Spinner frameSizeSpinner;
   private Spinner qualitySpinner;
   private ImageLoader thumbnailLoader;
   /**
    * Selects what the add/remove audio action does: true opens the audio picker, false drops the
    * chosen external track. Along the shown paths it is false exactly when externalAudioPath is
    * set.
    */
   private boolean useOriginalAudio = true;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Registering before the checks means the unconditional unregister in onDestroy always has a
      // matching registration, even when initContent never runs.
      EventBus.getDefault().register(this);

      // The checks short-circuit, so each one runs only if the previous one passed; if any fails,
      // no content is built and the view fields stay null.
      if (PermissionsChecker.ensureStoragePermission(this) &&
          IconChecker.check(this, R.drawable.ic_launcher_high) &&
          new StorageChecker(this).check())
      {
         initContent();
      }
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();
      EventBus.getDefault().unregister(this);

      // thumbnailLoader is still null when initContent returned early or never ran.
      if (thumbnailLoader != null)
      {
         thumbnailLoader.stopLoading();

         thumbnailLoader = null;
      }
   }

   @Override
   public void onPostCreate(Bundle savedInstanceState)
   {
      super.onPostCreate(savedInstanceState);
   }

   protected void initContent()
   {
      PageLayout headerLayout = new PageLayout(this, R.layout.video_transcoder, R.layout.transcoder_header);

      getSupportActionBar().setDisplayHomeAsUpEnabled(true);

      headerImage = (ImageView) findViewById(R.id.image_header);

      Intent intent = getIntent();
      videoUri = intent.getData();

      // Only file URIs yield a path here; content or other schemes leave videoPath null, which
      // leads to the not-supported dialog below.
      if (videoUri != null && videoUri.getScheme().equals("file"))
      {
         videoPath = videoUri.getPath();

         try
         {
            File file = new File(videoPath);
            // The canonical form resolves symbolic links and "." or ".." segments. If it throws,
            // the uncanonical path from the URI is kept.
            String path = file.getCanonicalPath();

            if (!path.equals(videoPath))
            {
               videoPath = path;
            }
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }

      // Returning here skips all view lookups, spinner setup and the thumbnail loader.
      if (videoPath == null)
      {
         MessageDialog.newInstance(getString(R.string.not_supported), getString(R.string.not_supported_dialog_message), false, true)
               .show(getSupportFragmentManager(), "notSupportedDialog");

         return;
      }

      videoDuration = (TextView) findViewById(R.id.videoDuration);
      audioTrackDescription = (TextView) findViewById(R.id.audioTrackDescription);
      keepOriginalAudioDescription = (TextView) findViewById(R.id.keepOriginalAudioDescription);
      keepOriginalAudioToggle = (CheckBox) findViewById(R.id.keepOriginalAudioToggle);
      addRemoveAudioIcon = (ImageView) findViewById(R.id.addRemoveAudio);

      TextView videoName = (TextView) findViewById(R.id.videoName);

      FileName file = new FileName(videoPath);
      videoName.setText(file.getName());

      headerLayout.setTitle(file.getName());

      View root = findViewById(R.id.rootTranscoderLayout);
      setUpSpinners(root);

      // The loader shares the application-wide image cache rather than keeping its own.
      TimedCache imageCache = ((VidTrimApplication) getApplication()).getCache();

      // The Handler is created on the main thread here. The loader is started before its first
      // load request and is stopped and released in onDestroy.
      thumbnailLoader = new ImageLoader(this, new Handler(), imageCache);
      thumbnailLoader.start();
      thumbnailLoader.load(videoPath, headerImage);

      FileRenamer.onVideoOpened(this, videoPath);
   }

   @Override
   protected void onPause()
   {
      super.onPause();
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Only a successful result for the request whose code equals the SELECT_EXTERNAL_AUDIO
      // ordinal is handled; cancelled picks and other codes go straight to super.
      if (requestCode == MediaActions.Action.SELECT_EXTERNAL_AUDIO.ordinal() && resultCode == RESULT_OK)
      {
         if (data != null)
         {
            Uri uri = data.getData();
            String path = null;

            if (uri != null)
            {
               Logger.log(Log.DEBUG, "VidTrim.Transcoder", "Opening uri: " + uri.toString());

               try
               {
                  // Any exception from resolving the URI is logged and leaves path null, so the
                  // user gets the cannot-open toast instead of a crash.
                  path = FileUtils.getPath(this, uri);
               }
               catch (Exception e)
               {
                  Logger.logException(e);
               }
            }

            if (path != null)
            {
               File file = new File(path);
               String shortName = file.getName();

               // Storing the path and clearing useOriginalAudio switches the add/remove action
               // into remove mode, which the delete icon shows.
               externalAudioPath = path;
               audioTrackDescription.setText(shortName);
               useOriginalAudio = false;
               addRemoveAudioIcon.setImageResource(R.drawable.ic_action_delete_dark);
            }
            else
            {
               Toast.makeText(this, getString(R.string.cant_open_file), Toast.LENGTH_SHORT).show();
            }
         }

      }

      // super runs for every result, handled or not.
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      getMenuInflater().inflate(R.menu.vid_transcoder_menu, menu);
      super.onCreateOptionsMenu(menu);

      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      int id = item.getItemId();

      switch (id)
      {
         case android.R.id.home:
            NavUtils.navigateUpFromSameTask(this);
            break;

         case R.id.menu_about:
            MediaActions.showAboutDialog(getSupportFragmentManager());
            break;

         case R.id.menu_transcode:
            startTranscode();
            break;

         default:
            return super.onOptionsItemSelected(item);
      }

      return true;
   }

   /**
    * Frame sizes come from EffectHelper and are shown with a "p" suffix, e.g. 720 becomes "720p".
    * Only spinner positions, not labels, reach EffectHelper later, so both lists must stay in the
    * order EffectHelper expects.
    */
   private void setUpSpinners(View root)
   {
      final Context context = root.getContext();

      int[] frameSizes = EffectHelper.frameSizes();
      ArrayAdapter<String> frameSize = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
      frameSize.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

      for (int i = 0; i < frameSizes.length; ++i)
      {
         frameSize.add(frameSizes[i] + "p");
      }

      frameSizeSpinner = (Spinner) findViewById(R.id.videoFrameSize);
      frameSizeSpinner.setAdapter(frameSize);
      // Defaults to the fourth frame size, so frameSizes needs at least four entries.
      frameSizeSpinner.setSelection(3);

      ArrayAdapter<String> quality = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
      quality.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      quality.add(context.getString(R.string.transcode_quality_low));
      quality.add(context.getString(R.string.transcode_quality_medium));
      quality.add(context.getString(R.string.transcode_quality_high));

      qualitySpinner = (Spinner) findViewById(R.id.videoQuality);
      qualitySpinner.setAdapter(quality);
      // Index 1 is the medium entry added above.
      qualitySpinner.setSelection(1);
   }

   /**
    * The progress screen is started first, and the launcher gets that same intent plus a
    * VideoDetails intent. finish then removes this screen.
    */
   private void startTranscode()
   {
      Intent progressIntent = new Intent(this, ProgressActivity.class);
      progressIntent.putExtra("title", getString(R.string.transcoding));
      progressIntent.putExtra("path", videoPath);
      startActivity(progressIntent);

      ExportLauncher exportLauncher = new ExportLauncher(this);

      // With untouched defaults this is built from positions (3, 1).
      EffectHelper eff = new EffectHelper(frameSizeSpinner.getSelectedItemPosition(), qualitySpinner.getSelectedItemPosition());
      // The keep-original flag comes from the checkbox alone and is set independently of whether
      // an external track was chosen; a null externalAudioPath means none was.
      eff.keepOriginalAudio = keepOriginalAudioToggle.isChecked();
      eff.externalAudioPath = externalAudioPath;

      exportLauncher.launch(progressIntent, new Intent(this, VideoDetails.class), videoPath, eff);

      finish();
   }

   @Subscribe(threadMode = ThreadMode.MAIN)
   public void onEventMainThread(PlaybackEvents.VideoInfoEvent e)
   {
      // Events go to every subscriber of this type on the bus, so only a non-null info aimed at
      // this instance is used.
      if (e.info != null && e.target == this)
      {
         VideoInfo info = e.info;

         // The label joins the formatted duration, formatted size and full file name with " | ".
         videoDuration.setText(DurationFormatter.format(info.getDuration()) + " | "
                               + DurationFormatter.formatSize(info.getFileSize()) + " | "
                               + (new FileName(videoPath)).getFullName());

         // Each matching event sets these listeners again, replacing any set earlier.
         findViewById(R.id.addRemoveAudioAction).setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               if (useOriginalAudio)
               {
                  // In original-audio mode the picker opens; its result comes back through
                  // onActivityResult.
                  MediaActions.pickAudio(VideoTranscoder.this);
               }
               else
               {
                  // drop the selected external track
                  useOriginalAudio = true;
                  // The icon and text go back to their add state.
                  externalAudioPath = null;
                  addRemoveAudioIcon.setImageResource(R.drawable.ic_action_audiotrack_dark);
                  audioTrackDescription.setText(R.string.press_to_add_audio);
               }
            }
         });

         keepOriginalAudioToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
         {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
               // Reads the box itself rather than isChecked; both give the new state.
               if (keepOriginalAudioToggle.isChecked())
               {
                  keepOriginalAudioDescription.setText(R.string.original_audio_will_remain);
               }
               else
               {
                  keepOriginalAudioDescription.setText(R.string.original_audio_will_be_removed);
               }
            }
         });

         findViewById(R.id.keepOriginalAudioAction).setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               // Tapping the whole row toggles the box, which fires the listener above and updates
               // the description.
               keepOriginalAudioToggle.setChecked(!keepOriginalAudioToggle.isChecked());
            }
         });
      }
   }
}
