/*
 * Plays a local video and lets the user select a start and end position on a trimmer view, then
 * exports that range as a trimmed clip or an audio file. onCreate registers on the event bus and,
 * after the permission, icon and storage checks, initVideo resolves the VIEW intent's content or
 * file URI to a canonical path, wires the trimmer, touch and player listeners, and sets the video
 * path. Player preparation fills in the end position, sets the trimmer range and marks the video
 * as loaded; until then the listeners and menu actions do nothing or show a wait message. While
 * playing, PositionUpdater polls every 50 ms to move the trimmer's marker and pauses at the end
 * position. Dialog callbacks lead to startTrimming or saveMp3, and each of these paths finishes
 * the activity.
 */
package com.torvino.VidTrimPro;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.torvino.base.BaseActivity;
import com.torvino.events.PlaybackEvents;
import com.torvino.layout.ActivityLayout;
import com.torvino.export.FileRenamer;
import com.torvino.export.TrimLauncher;
import com.torvino.permissions.PermissionsChecker;
import com.torvino.ui.QueuedDialogFragment;
import com.torvino.ui.dialogs.CantPlayVideoDialog;
import com.torvino.ui.dialogs.ExportMp3ConfirmDialog;
import com.torvino.ui.dialogs.StorageLowDialog;
import com.torvino.ui.dialogs.TrimChoiceDialog;
import com.torvino.ui.dialogs.TrimOriginalDialog;
import com.torvino.ui.dialogs.TrimWarningDialog;
import com.torvino.ui.views.TrimmerView;
import com.torvino.utils.AudioExtractor;
import com.torvino.utils.DurationFormatter;
import com.torvino.utils.IconChecker;
import com.torvino.utils.StorageChecker;
import com.torvino.utils.TrimListener;
import com.torvino.utils.VideoViewKeepAspectRatio;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VideoTrimmer extends BaseActivity implements ExportMp3ConfirmDialog.ExportMp3Listener,
                                                                 TrimChoiceDialog.TrimChoiceListener,
                                                                 TrimOriginalDialog.TrimOriginalListener
{
   /**
    * Holds the canonical path when canonicalisation succeeds.
    */
   String videoPath;
   VideoViewKeepAspectRatio videoView;
   Handler handler;
   /**
    * Reposts itself on handler every 50 ms while the video plays.
    */
   PositionUpdater positionUpdater;
   ImageView playImage;
   /**
    * Read once in initVideo and passed to the progress screen as the "size" extra; File.length
    * gives 0 for a missing file.
    */
   long fileSize;

   private TrimmerView trimmerView;
   private ActivityLayout activityLayout;

   /**
    * Set only in onPrepared after a positive duration; the trimmer, touch, play and menu handlers
    * all check it first.
    */
   boolean videoLoaded = false;
   /**
    * Positions are in milliseconds, as MediaPlayer reports them.
    */
   int startPos = 0;
   /**
    * Zero means not yet known: onPrepared replaces it with the duration, so a nonzero value
    * restored from saved state is kept.
    */
   int endPos = 0;
   /**
    * Starts true so a freshly opened video plays as soon as it is prepared.
    */
   boolean wasPlaying = true;
   /**
    * Set when playback reaches the end, so the next play restarts from startPos.
    */
   boolean playbackCompleted = false;

   @Override
   protected void onSaveInstanceState(Bundle outState)
   {
      // Saving the selection lets a recreated activity reopen with the same range.
      outState.putInt("startPos", startPos);
      outState.putInt("endPos", endPos);
      // The player's live state is saved rather than the field, so a restore resumes whatever was
      // actually happening. Without a player (no permission yet, or the cannot-play dialog) the
      // field is kept.
      outState.putBoolean("wasPlaying", videoView != null ? videoView.isPlaying() : wasPlaying);

      super.onSaveInstanceState(outState);
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Registering before the checks gives onDestroy's unconditional unregister a matching
      // registration even when initVideo never runs.
      EventBus.getDefault().register(this);

      if (PermissionsChecker.ensureStoragePermission(this) &&
            IconChecker.check(this, R.drawable.ic_launcher_high) &&
            new StorageChecker(this).check())
      {
         initVideo(savedInstanceState);
      }
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();
      EventBus.getDefault().unregister(this);
   }

   @Override
   public void onPostCreate(Bundle savedInstanceState)
   {
      super.onPostCreate(savedInstanceState);
   }

   protected void initVideo(final Bundle savedInstanceState)
   {
      activityLayout = new ActivityLayout(this, R.layout.video_trimmer);

      Intent intent = getIntent();
      // The caller sees this result unless something later changes it.
      setResult(RESULT_FIRST_USER);
      String action = intent.getAction();

      // Only VIEW intents are handled; any other action logs and finishes.
      if (Intent.ACTION_VIEW.equals(action))
      {
         Uri uri = intent.getData();

         // Content URIs are resolved through FileUtils, which may return null; file URIs use their
         // path; any other scheme leaves videoPath null and shows the cannot-play dialog.
         if (uri.getScheme().equals("content"))
         {
            videoPath = FileUtils.getPath(this, uri);
         }
         else if (uri.getScheme().equals("file"))
         {
            videoPath = uri.getPath();
         }

         if (videoPath != null)
         {
            try
            {
               File file = new File(videoPath);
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

         // Returning here leaves the player, handler and trimmer fields null.
         if (videoPath == null)
         {
            new CantPlayVideoDialog().show(getSupportFragmentManager(), null);
            return;
         }

         File file = new File(videoPath);

         fileSize = file.length();

         getSupportActionBar().setDisplayHomeAsUpEnabled(true);

         handler = new Handler();
         positionUpdater = new PositionUpdater();

         videoView = (VideoViewKeepAspectRatio) findViewById(R.id.videoView);
         playImage = (ImageView) findViewById(R.id.playImage);
         trimmerView = (TrimmerView) findViewById(R.id.trimmerView);

         // Restored values overwrite the defaults before onPrepared reads them.
         if (savedInstanceState != null)
         {
            startPos = savedInstanceState.getInt("startPos");
            endPos = savedInstanceState.getInt("endPos");
            wasPlaying = savedInstanceState.getBoolean("wasPlaying");
         }

         // Handle moves before the video loads are ignored. Moving a handle seeks to it and puts
         // the marker there, so the frame shown matches the edited bound.
         trimmerView.setListener(new TrimListener()
         {
            @Override
            public void onStartChanged(int startTime, boolean fromUser)
            {
               if (videoLoaded)
               {
                  startPos = startTime;
                  videoView.seekTo(startPos);
                  trimmerView.setCurrentPosition(startPos);
               }
            }

            @Override
            public void onEndChanged(int endTime, boolean fromUser)
            {
               if (videoLoaded)
               {
                  endPos = endTime;
                  videoView.seekTo(endPos);
                  trimmerView.setCurrentPosition(endPos);
               }
            }

            @Override
            public void onPositionChanged(int position, boolean fromUser)
            {
               if (videoLoaded)
               {
                  videoView.seekTo(position);
               }
            }
         });

         // Returning false leaves the touch event unconsumed.
         videoView.setOnTouchListener(new View.OnTouchListener()
         {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
               if (videoLoaded)
               {
                  if (videoView.isPlaying())
                  {
                     pause();
                  }
                  else
                  {
                     play();
                  }
               }

               return false;
            }
         });

         playImage.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               if (videoLoaded)
               {
                  play();
               }
            }
         });

         videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
         {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
               // A non-positive duration means the file cannot be trimmed, so the dialog is shown
               // and videoLoaded stays false.
               if (mp.getDuration() <= 0)
               {
                  new CantPlayVideoDialog().show(getSupportFragmentManager(), null);
                  return;
               }

               // For example, a fresh 90 s clip gets endPos 90000.
               if (endPos == 0)
               {
                  endPos = mp.getDuration();
               }

               // On tablets the orientation follows the video's shape: a 1080x1920 video locks
               // portrait, 1920x1080 locks landscape.
               if (DurationFormatter.isTablet(VideoTrimmer.this))
               {
                  if (mp.getVideoHeight() > mp.getVideoWidth())
                  {
                     setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                  }
                  else
                  {
                     setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                  }
               }

               trimmerView.setRange(startPos, endPos, mp.getDuration());

               videoView.setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
               videoView.seekTo(startPos);

               // Set after the range and seek and before play or pause, both of which do nothing
               // until it is true.
               videoLoaded = true;

               if (wasPlaying)
               {
                  play();
               }
               else
               {
                  pause();
               }
            }
         });

         videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
         {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
               Log.v("VidTrim.Trimmer", "current pos: " + mp.getCurrentPosition() + " end pos: " + endPos);
               // The marker snaps to endPos, and the flag makes the next play rewind to startPos.
               trimmerView.setCurrentPosition(endPos);

               playbackCompleted = true;
               playImage.setVisibility(View.VISIBLE);
            }
         });

         videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
         {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
               // With no state fragment found under that tag, or with it paused, the activity just
               // finishes; otherwise the cannot-play dialog is shown.
               QueuedDialogFragment fragment = (QueuedDialogFragment) getSupportFragmentManager().findFragmentByTag("VidTrim.FragmentState");

               if (fragment == null || fragment.isPaused())
               {
                  VideoTrimmer.this.finish();
               }
               else
               {
                  new CantPlayVideoDialog().show(getSupportFragmentManager(), null);
               }

               // Returning true marks the error as handled, so MediaPlayer does not also call the
               // completion listener.
               return true;
            }
         });

         // Loading runs asynchronously and ends in onPrepared or onError.
         videoView.setVideoPath(videoPath);
      }
      else
      {
         Log.e("VidTrim.Trimmer", "Unknown action, exiting");
         finish();
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      getMenuInflater().inflate(R.menu.vid_trimmer_menu, menu);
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

         case R.id.menu_trim:
            // Playback is paused before the trim dialog appears.
            if (videoLoaded)
            {
               pause();
               showTrimChoice();
            }
            else
            {
               Toast.makeText(this, R.string.wait_for_the_video_load, Toast.LENGTH_SHORT).show();
            }
            break;

         case R.id.menu_extract_mp3:
            if (videoLoaded)
            {
               pause();
               extractAudio();
            }
            else
            {
               Toast.makeText(this, R.string.wait_for_the_video_load, Toast.LENGTH_SHORT).show();
            }
            break;

         default:
            return super.onOptionsItemSelected(item);
      }

      return true;
   }

   /**
    * Only when not already playing, a position outside [startPos, endPos] or a completed run
    * rewinds to startPos first: with start 5000, end 20000 and position 25000, playback resumes at
    * 5000.
    */
   private void play()
   {
      if (videoLoaded)
      {
         if (!videoView.isPlaying())
         {
            if (videoView.getCurrentPosition() < startPos ||
                  videoView.getCurrentPosition() > endPos ||
                  playbackCompleted)
            {
               videoView.seekTo(startPos);
               trimmerView.setCurrentPosition(startPos);
            }
         }

         playbackCompleted = false;
         videoView.start();
         videoView.requestFocus();
         playImage.setVisibility(View.INVISIBLE);
         // The first position poll runs 50 ms after playback starts.
         handler.postDelayed(positionUpdater, 50);
      }
   }

   private void showTrimChoice()
   {
      // The check gets the selected length and the full duration, e.g. 10000 to 40000 gives 30000
      // ms out of the whole clip.
      if (!FileRenamer.hasStorageFor(videoPath, endPos - startPos, videoView.getDuration()))
      {
         new StorageLowDialog().show(getSupportFragmentManager(), "noStorageDialog");
         return;
      }

      // A selection covering the whole video shows a warning instead of the save choices.
      if (startPos == 0 && endPos == videoView.getDuration())
      {
         new TrimWarningDialog().show(getSupportFragmentManager(), "trimSelectionWarningDialog");
      }
      else
      {
         new TrimChoiceDialog().show(getSupportFragmentManager(), "trimChoiceDialog");
      }
   }

   private void extractAudio()
   {
      // Same storage check as trimming, for the selected range.
      if (!FileRenamer.hasStorageFor(videoPath, endPos - startPos, videoView.getDuration()))
      {
         new StorageLowDialog().show(getSupportFragmentManager(), "noStorageDialog");
         return;
      }

      AudioExtractor.extract(this, videoPath, startPos, endPos);
   }

   private void pause()
   {
      if (videoLoaded)
      {
         videoView.pause();
         playImage.setVisibility(View.VISIBLE);
      }
   }

   @Override
   public void onSaveAsNewClip()
   {
      // false keeps the original file and writes a new clip.
      startTrimming(false);
   }

   @Override
   public void onTrimOriginal()
   {
      // If the original cannot be replaced, the user is told and a new clip is written instead.
      if (FileRenamer.canTrimOriginal(videoPath))
      {
         startTrimming(true);
      }
      else
      {
         Toast.makeText(this, R.string.cant_perform_trim_original, Toast.LENGTH_SHORT).show();
         startTrimming(false);
      }
   }

   @Override
   public void onConfirm(String path, String title, long start, long end)
   {
      // The dialog's path, title and range are wrapped into ExportParams for saveMp3.
      MediaActions.saveMp3(this, new PlaybackEvents.ExportParams(path, title, start, end));
      finish();
   }

   /**
    * The progress screen starts first, and the launcher receives that same intent plus a
    * VideoDetails intent along with the range and the replace flag.
    */
   public void startTrimming(boolean replaceOriginal)
   {
      Intent progressIntent = new Intent(this, ProgressActivity.class);
      progressIntent.putExtra("title", getString(R.string.trimming));
      progressIntent.putExtra("path", videoPath);
      progressIntent.putExtra("size", fileSize);
      startActivity(progressIntent);

      TrimLauncher trimmerLauncher = new TrimLauncher(this);
      trimmerLauncher.launch(progressIntent, new Intent(this, VideoDetails.class), videoPath, startPos, endPos, replaceOriginal);

      finish();
   }

   /**
    * Handles ExportParams posted on the bus the same way as onConfirm, but on an EventBus
    * background thread.
    */
   @Subscribe(threadMode = ThreadMode.ASYNC)
   public void onEventAsync(PlaybackEvents.ExportParams msg)
   {
      MediaActions.saveMp3(this, msg);
      finish();
   }

   /**
    * Each run updates the marker and reposts itself only while the video plays, so the polling
    * chain ends by itself once playback stops.
    */
   private class PositionUpdater implements Runnable
   {
      @Override
      public void run()
      {
         if (videoView.isPlaying())
         {
            int pos = videoView.getCurrentPosition();

            trimmerView.setCurrentPosition(pos);
            handler.postDelayed(this, 50);

            // The next run is already posted but sees the player paused and stops; e.g. with
            // endPos 20000, a poll reading 20030 pauses and snaps the marker back to 20000.
            if (pos >= endPos)
            {
               pause();
               trimmerView.setCurrentPosition(endPos);
            }
         }
      }
   }
}
