/*
 * Static helpers that turn an Action and a file path into an Intent and start it from the given
 * Activity. The editing and details screens are started for a result, with the action's ordinal as
 * the request code, so the caller's onActivityResult can map the code back to an Action. Playback,
 * squaring and sharing are started without a result. The two pickers use the same scheme with the
 * SELECT_EXTERNAL_* ordinals. saveMp3 opens a progress screen and then hands that same Intent to
 * Mp3Saver.
 */
package com.torvino.VidTrimPro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Toast;

import com.torvino.events.PlaybackEvents;
import com.torvino.ffmpeg.VideoInfo;
import com.torvino.export.FileRenamer;
import com.torvino.media.Mp3Saver;
import com.torvino.ui.dialogs.AboutDialog;
import com.torvino.utils.FileName;
import com.torvino.utils.Logger;
import com.ipaulpro.afilechooser.utils.FileUtils;

public class MediaActions {

	/**
	 * Request codes come from ordinal(), so reordering or inserting constants changes the codes
	 * seen in onActivityResult; for example, TRIM_VIDEO is 0 and ROTATE is 1.
	 */
	public enum Action{TRIM_VIDEO, ROTATE, SHARE_VIDEO, SHOW_DETAILS_VIDEO,
									GRAB_FRAME, TRANSCODE_VIDEO, VIDEO_EFFECTS, VIDEO_MERGE,
									SELECT_EXTERNAL_VIDEO, SELECT_EXTERNAL_AUDIO, PLAY_VIDEO,
	                PLAY_AUDIO, SQUARE_VIDEO};

	/**
	 * Passes no shared-element view, so SHOW_DETAILS_VIDEO falls back to a plain
	 * startActivityForResult.
	 */
	public static void launchAction(Activity activity, Action action, String videoPath) {
		launchActionWithTransition(activity, action, videoPath, null);
	}

	public static void launchActionWithTransition(Activity activity, Action action, String videoPath, View transitionView) {
		// Built for every action, but only SHARE_VIDEO reads it, for the subject and the text.
		FileName fileName = new FileName(videoPath);

		switch (action) {
			case TRIM_VIDEO:
				Intent trimIntent=new Intent(Intent.ACTION_VIEW,Uri.parse("file://"+ videoPath),
						activity.getApplicationContext(), VideoTrimmer.class);
				activity.startActivityForResult(trimIntent,action.ordinal());
				break;

			case ROTATE:
				Intent rotateIntent=new Intent(Intent.ACTION_VIEW,Uri.parse("file://"+ videoPath),
						activity.getApplicationContext(), VideoRotate.class);
				activity.startActivityForResult(rotateIntent,action.ordinal());
				break;

			case GRAB_FRAME:
				Intent grabFrameIntent=new Intent(Intent.ACTION_VIEW,Uri.parse("file://"+ videoPath),
						activity.getApplicationContext(), VideoFrameGrabber.class);
				activity.startActivityForResult(grabFrameIntent,action.ordinal());
				break;

			case TRANSCODE_VIDEO:
				Intent transcodeIntent=new Intent(Intent.ACTION_VIEW,Uri.parse("file://"+ videoPath),
				activity.getApplicationContext(), VideoTranscoder.class);
				activity.startActivityForResult(transcodeIntent,action.ordinal());
				break;

			case VIDEO_EFFECTS:
				Intent effectsIntent=new Intent(Intent.ACTION_VIEW,Uri.parse("file://"+ videoPath),
						activity.getApplicationContext(), VideoEffects.class);
				activity.startActivityForResult(effectsIntent,action.ordinal());
				break;

			case VIDEO_MERGE:
				Intent mergeIntent=new Intent(Intent.ACTION_VIEW,Uri.parse("file://"+ videoPath),
						activity.getApplicationContext(), VideoMerger.class);
				activity.startActivityForResult(mergeIntent,action.ordinal());
				break;

      case PLAY_VIDEO: {
        Uri uri = FileRenamer.getUri(activity, videoPath);

        Intent playIntent = new Intent(Intent.ACTION_VIEW, uri,
            activity.getApplicationContext(), VideoPlayer.class);

        String mediaMime = FileRenamer.getMimeType(videoPath);
        if (mediaMime == null) {
          playIntent.setDataAndType(uri, "video/*");
        } else {
          playIntent.setDataAndType(uri, mediaMime);
        }

        activity.startActivity(playIntent);
        break;
      }

      case PLAY_AUDIO: {

        // The intent names no target class, so any installed audio app may handle it.
        // resolveActivity is checked first because startActivity throws ActivityNotFoundException
        // when nothing matches; in that case the toast is shown instead.
        Uri uri = FileRenamer.getAudioUri(activity, videoPath);

        Intent playAudioIntent = new Intent(Intent.ACTION_VIEW, uri);

        String mediaMime = FileRenamer.getMimeType(videoPath);

        if (mediaMime == null) {
          playAudioIntent.setDataAndType(uri, "audio/*");
        } else {
          playAudioIntent.setDataAndType(uri, mediaMime);
        }

        if (playAudioIntent.resolveActivity(activity.getPackageManager()) != null) {
          activity.startActivity(playAudioIntent);
        } else {
          Toast.makeText(activity, R.string.no_audio_player, Toast.LENGTH_SHORT).show();
        }
        break;
      }

      case SQUARE_VIDEO:
        // This case has no block, so uri and mediaMime stay in scope for the rest of the switch,
        // and no later case may declare those names. The MIME fallback is the same as in
        // PLAY_VIDEO.
        Uri uri = FileRenamer.getUri(activity, videoPath);

        Intent squareIntent = new Intent(Intent.ACTION_VIEW, uri,
            activity.getApplicationContext(), VideoSquarer.class);

        String mediaMime = FileRenamer.getMimeType(videoPath);
        if (mediaMime == null) {
          squareIntent.setDataAndType(uri, "video/*");
        } else {
          squareIntent.setDataAndType(uri, mediaMime);
        }
        activity.startActivity(squareIntent);
        break;


			case SHARE_VIDEO:
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("video/*");
				// The grant flag lets the receiving app read the URI from FileRenamer when that
				// URI is a content URI.
				shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_STREAM, FileRenamer.getUri(activity.getApplicationContext(), videoPath));
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, fileName.getTitle());
				// The text is the FileName name, a space, a blank line, then the hashtag.
				shareIntent.putExtra(Intent.EXTRA_TEXT, fileName.getName() + " " + "\n\n#VidTrim");
				// ActivityNotFoundException is caught, so a device that cannot start the chooser
				// shows a toast rather than crashing.
				try {
					activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share_video)));
				} catch (ActivityNotFoundException e) {
					Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.sharing_not_supported), Toast.LENGTH_SHORT).show();
				}
				break;

			case SHOW_DETAILS_VIDEO:
				Intent showDetailsIntent=new Intent(Intent.ACTION_VIEW,Uri.parse("file://"+ videoPath),
						activity.getApplicationContext(), VideoDetails.class);

				// With a view, the details screen animates a shared element named by the
				// fabHeaderImageTransition string, and the target view must carry the same
				// transition name. Without a view the screen opens normally. Both paths use the
				// same request code.
				if (transitionView != null) {
          ActivityOptionsCompat options = ActivityOptionsCompat.
              makeSceneTransitionAnimation(activity, transitionView,
                  activity.getString(R.string.fabHeaderImageTransition));
					ActivityCompat.startActivityForResult(activity, showDetailsIntent, action.ordinal(), options.toBundle());
				}
				else
					activity.startActivityForResult(showDetailsIntent, action.ordinal());
				break;
		}
	}

	public static void showAboutDialog(FragmentManager fragmentManager) {
		final AboutDialog aboutDialog = new AboutDialog();
		aboutDialog.show(fragmentManager, null);
	}

	public static void pickVideo(Activity activity) {
		// The aFileChooser GET_CONTENT intent is narrowed to video; the choice comes back in
		// onActivityResult under the SELECT_EXTERNAL_VIDEO ordinal.
		final Intent getContentIntent = FileUtils.createGetContentIntent();
		getContentIntent.setType("video/*");
		activity.startActivityForResult(Intent.createChooser(getContentIntent, "Select video"), MediaActions.Action.SELECT_EXTERNAL_VIDEO.ordinal());
	}

	public static void pickAudio(Activity activity) {
		final Intent getContentIntent = FileUtils.createGetContentIntent();
		getContentIntent.setType("audio/*");
		activity.startActivityForResult(Intent.createChooser(getContentIntent, "Select audio"), MediaActions.Action.SELECT_EXTERNAL_AUDIO.ordinal());
	}

	public static void saveMp3(Activity activity, PlaybackEvents.ExportParams params) {
    // startActivity returns at once, so the save starts while the progress screen is still
    // opening. The same Intent object is then passed to Mp3Saver.save with the name, path and
    // start/end range.
    Intent intent = new Intent(activity, ProgressActivity.class);
    intent.putExtra("title", activity.getString(R.string.saving_mp3));
    activity.startActivity(intent);

    Mp3Saver mp3Saver = new Mp3Saver(activity);
    mp3Saver.save(intent, params.name, params.path, params.start, params.end);
  }

  public static void logAction(Action action, String path, VideoInfo videoInfo) {
		// Records the last action under the last_action key, together with the path and
		// FileRenamer's description of the media.
		Logger.log("last_action", "Action: " + action.name() + " Video path: " + path + " Media Info: " + FileRenamer.describe(path, videoInfo));
	}
}
