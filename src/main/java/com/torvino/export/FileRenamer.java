/*
 * Static helpers resolve a path to its media store URI, falling back to a file: URI, and map
 * extensions to MIME types. Others describe a file for logs, start media scans, read video info on
 * a worker thread for delivery over EventBus, and check free space and write access. The instance
 * methods use the held context's content resolver. rename moves the file and then updates its
 * media store row. saveBitmap writes a PNG to the public pictures folder and scans it in.
 */
package com.torvino.export;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.torvino.events.PlaybackEvents;
import com.torvino.ffmpeg.FFmpegDecoder;
import com.torvino.ffmpeg.FFmpegLoader;
import com.torvino.ffmpeg.VideoInfo;
import com.torvino.utils.FileName;
import com.torvino.utils.Logger;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The app's file work on media: names, URIs, the media store, free space, renames and saved frames.
 */
public class FileRenamer {

    private final Context context;

    public FileRenamer(Context context) {
        this.context = context;
    }

    public static Uri getUri(Context context, String path) {
        return findUri(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, path);
    }

    public static Uri getAudioUri(Context context, String path) {
        return findUri(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, path);
    }

    /** The media store's URI of the file, or its file: URI when the store doesn't list it. */
    private static Uri findUri(Context context, Uri table, String path) {
        // Matches the row whose DATA column equals the path exactly.
        Cursor cursor = context.getContentResolver().query(table, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // The first matching row's id is appended to the table URI.
                    return ContentUris.withAppendedId(table, cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }
        // Also reached when the query returns no cursor.
        return Uri.fromFile(new File(path));
    }

    public static String getMimeType(String path) {
        // Lower-casing lets an upper-case extension still match, e.g. "MP4" is looked up as "mp4";
        // an unknown extension gives null.
        String extension = new FileName(path).getExtension().toLowerCase();
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    public static String describe(String path, VideoInfo info) {
        if (info == null) {
            return path + " (no info)";
        }
        return path + " " + info.getDuration() + " ms " + info.getPictureSize() + " " + info.getVideoCodec()
                + "/" + info.getAudioCodec() + " rotation " + info.getRotation();
    }

    public static Uri getContentUri(String path) {
        // The path isn't consulted: every call gets the external video table.
        return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    public static void notifyMediaScanner(Context context, String path, MediaScannerConnection.OnScanCompletedListener listener) {
        // With a null MIME type array the scanner works the type out from the file itself.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, listener);
    }

    /** Reads the file's info on a worker thread and posts it for the activity that opened it. */
    public static void onVideoOpened(final Activity activity, final String path) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                VideoInfo info = null;
                // If the library doesn't load or the file doesn't open, info stays null and the
                // null event still goes out, so the opener always hears back.
                if (FFmpegLoader.load()) {
                    FFmpegDecoder decoder = new FFmpegDecoder();
                    if (decoder.open(path)) {
                        // A file without a video stream is no video to open.
                        if (decoder.getVideoStream() >= 0) {
                            info = new VideoInfo();
                            decoder.readInfo(info);
                        }
                        decoder.close();
                    }
                }
                // The activity goes in the event as its target so that each subscriber can tell
                // whether the info is for it.
                EventBus.getDefault().post(new PlaybackEvents.VideoInfoEvent(info, activity));
            }
        }, "VidTrim.VideoInfo").start();
    }

    /** Whether the file's folder has room for the part of it that selectionMs of durationMs takes. */
    public static boolean hasStorageFor(String path, long selectionMs, long durationMs) {
        File file = new File(path);
        // Space is scaled to the share selected, e.g. a 100 MB file with 30000 of 120000 ms
        // selected needs 25 MB. A zero duration asks for the whole file size.
        long needed = durationMs > 0 ? file.length() * selectionMs / durationMs : file.length();
        // Free space must be strictly greater than the estimate.
        return file.getAbsoluteFile().getParentFile().getUsableSpace() > needed;
    }

    public static boolean canTrimOriginal(String path) {
        File file = new File(path);
        // Both the file and its folder must be writable before the original may be replaced.
        return file.canWrite() && file.getAbsoluteFile().getParentFile().canWrite();
    }

    /** Renames the file and its media store row; the extension is kept once whether typed or not. */
    public boolean rename(String path, String newName) {
        FileName fileName = new FileName(path);
        // A typed extension is stripped without regard to case, e.g. "Holiday.MP4" for clip.mp4
        // gives title "Holiday" and target Holiday.mp4.
        String extension = "." + fileName.getExtension();
        String title = newName.trim();
        if (title.toLowerCase().endsWith(extension.toLowerCase())) {
            title = title.substring(0, title.length() - extension.length());
        }
        File target = new File(fileName.getDirectory(), title + extension);
        // An empty title, an existing target or a failed rename returns false before the media
        // store is touched, so no file is overwritten.
        if (title.isEmpty() || target.exists() || !new File(path).renameTo(target)) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, target.getPath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, target.getName());
        // The row is found by its old path; true is returned once the file is renamed, whatever
        // the update reports.
        context.getContentResolver().update(getContentUri(path), values, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        return true;
    }

    /** Saves the bitmap as a PNG named after the video in the pictures folder; null when it fails. */
    public String saveBitmap(String videoPath, Bitmap bitmap) {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // If the folder can't be made, opening the stream throws and the method returns null.
        folder.mkdirs();
        // The millisecond timestamp keeps repeated saves from the same video apart.
        File file = new File(folder, new FileName(videoPath).getTitle() + "_" + System.currentTimeMillis() + ".png");
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                // A failed encode returns null; the finally block still closes the stream.
                return null;
            }
        } catch (IOException e) {
            Logger.logException(e);
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignore) {
                    // nothing left to save
                }
            }
        }
        // Only a successfully written file is scanned in.
        notifyMediaScanner(context, file.getPath(), null);
        return file.getPath();
    }
}
