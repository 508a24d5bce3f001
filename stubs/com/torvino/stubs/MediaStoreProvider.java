// Stand-in for the device's MediaStore content provider (authority "media"), for running the app
// on a host (tests, the start): it serves the video and audio collections from folders of real
// files. The host sets the folders (setFolders) and registers the provider (Robolectric).
package com.torvino.stubs;

import static org.bytedeco.ffmpeg.global.avformat.avformat_close_input;
import static org.bytedeco.ffmpeg.global.avformat.avformat_find_stream_info;
import static org.bytedeco.ffmpeg.global.avformat.avformat_open_input;
import static org.bytedeco.ffmpeg.global.avutil.av_dict_get;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;

import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avutil.AVDictionaryEntry;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.PointerPointer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MediaStoreProvider extends ContentProvider {

    public static final String AUTHORITY = "media";

    private static final int VIDEO = 1;
    private static final int VIDEO_ID = 2;
    private static final int AUDIO = 3;
    private static final int AUDIO_ID = 4;

    // MediaStore's own column names (MediaColumns.SIZE is "_size", DISPLAY_NAME "_display_name")
    private static final String COLUMNS =
            "_id, _data, title, artist, duration, _size, date_added, mime_type, _display_name";

    private static final Map<String, String> VIDEO_TYPES = new HashMap<>();
    private static final Map<String, String> AUDIO_TYPES = new HashMap<>();

    static {
        VIDEO_TYPES.put("mp4", "video/mp4");
        VIDEO_TYPES.put("3gp", "video/3gpp");
        VIDEO_TYPES.put("mkv", "video/x-matroska");
        VIDEO_TYPES.put("webm", "video/webm");
        VIDEO_TYPES.put("avi", "video/avi");
        VIDEO_TYPES.put("mov", "video/quicktime");
        AUDIO_TYPES.put("mp3", "audio/mpeg");
        AUDIO_TYPES.put("m4a", "audio/mp4");
        AUDIO_TYPES.put("aac", "audio/aac");
        AUDIO_TYPES.put("wav", "audio/x-wav");
        AUDIO_TYPES.put("ogg", "audio/ogg");
    }

    private static volatile File videoFolder;
    private static volatile File audioFolder;

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteOpenHelper helper;

    /**
     * The folders scanned (with their subfolders) for media files; either may be null. A file's
     * extension decides whether it is a video or an audio file, whichever folder holds it.
     */
    public static void setFolders(File videoFolder, File audioFolder) {
        MediaStoreProvider.videoFolder = videoFolder;
        MediaStoreProvider.audioFolder = audioFolder;
    }

    @Override
    public boolean onCreate() {
        // Only the video and audio media collections are matched here. Other MediaStore paths,
        // such as images, throw IllegalArgumentException, while the device's MediaStore serves
        // them.
        matcher.addURI(AUTHORITY, "*/video/media", VIDEO);
        matcher.addURI(AUTHORITY, "*/video/media/#", VIDEO_ID);
        matcher.addURI(AUTHORITY, "*/audio/media", AUDIO);
        matcher.addURI(AUTHORITY, "*/audio/media/#", AUDIO_ID);
        // no name: an in-memory database, filled from the folders
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " kind TEXT NOT NULL, _data TEXT NOT NULL UNIQUE, title TEXT, artist TEXT,"
                        + " duration INTEGER, _size INTEGER, date_added INTEGER, mime_type TEXT,"
                        + " _display_name TEXT, modified INTEGER)");
                db.execSQL("CREATE VIEW video AS SELECT " + COLUMNS + " FROM files WHERE kind = 'video'");
                db.execSQL("CREATE VIEW audio AS SELECT " + COLUMNS + " FROM files WHERE kind = 'audio'");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public void shutdown() {
        helper.close();
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
                                     String[] selectionArgs, String sortOrder) {
        int match = match(uri);
        // Every query first rescans the folders and drops rows whose file has gone. On a device,
        // rows come from the media scanner, not from the query.
        scan(true);
        Cursor cursor = select(uri, match, projection, selection, selectionArgs, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public synchronized String getType(Uri uri) {
        switch (match(uri)) {
            case VIDEO:
                return "vnd.android.cursor.dir/video";
            case AUDIO:
                return "vnd.android.cursor.dir/audio";
            default:
                Cursor cursor = query(uri, new String[]{"mime_type"}, null, null, null);
                try {
                    return cursor.moveToFirst() ? cursor.getString(0) : null;
                } finally {
                    cursor.close();
                }
        }
    }

    /** Adds the row of the file named by "_data" (as a media scan would); other values win. */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        if (match != VIDEO && match != AUDIO || values == null || !values.containsKey("_data")) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        scan(false);
        File file = new File(values.getAsString("_data"));
        ContentValues row = describe(file, match == VIDEO ? "video" : "audio");
        row.putAll(values);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("files", "_data = ?", new String[]{file.getPath()});
        long id = db.insert("files", null, row);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    /** Deletes the matched rows and, as on a device, their files. */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        scan(false);
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor = select(uri, match, new String[]{"_id", "_data"}, selection, selectionArgs, null);
        int count = 0;
        try {
            while (cursor.moveToNext()) {
                new File(cursor.getString(1)).delete();
                count += db.delete("files", "_id = ?", new String[]{cursor.getString(0)});
            }
        } finally {
            cursor.close();
        }
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /**
     * Updates the matched rows. A new "_data", or a new "_display_name" in the same folder, moves
     * the file when it is still at the old path (the app may have moved it itself already).
     */
    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        scan(false);
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor = select(uri, match, new String[]{"_id", "_data"}, selection, selectionArgs, null);
        int count = 0;
        try {
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                File oldFile = new File(cursor.getString(1));
                File newFile = oldFile;
                if (values.containsKey("_data")) {
                    newFile = new File(values.getAsString("_data"));
                } else if (values.containsKey("_display_name")) {
                    newFile = new File(oldFile.getParentFile(), values.getAsString("_display_name"));
                }
                ContentValues row = new ContentValues(values);
                if (!newFile.equals(oldFile)) {
                    if (oldFile.exists() && !newFile.exists()) {
                        oldFile.renameTo(newFile);
                    }
                    row.put("_data", newFile.getPath());
                    if (!values.containsKey("_display_name")) {
                        row.put("_display_name", newFile.getName());
                    }
                    if (!values.containsKey("title")) {
                        row.put("title", title(newFile));
                    }
                    // a scan may have listed the file under its new path already
                    db.delete("files", "_data = ? AND _id <> ?", new String[]{newFile.getPath(), id});
                }
                count += db.update("files", row, "_id = ?", new String[]{id});
            }
        } finally {
            cursor.close();
        }
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    private int match(Uri uri) {
        int match = matcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    private Cursor select(Uri uri, int match, String[] projection, String selection,
                          String[] selectionArgs, String sortOrder) {
        if (match == VIDEO_ID || match == AUDIO_ID) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                    new String[]{String.valueOf(ContentUris.parseId(uri))});
        }
        String table = match == VIDEO || match == VIDEO_ID ? "video" : "audio";
        return helper.getReadableDatabase().query(table, projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    /**
     * Brings the table in line with the folders: adds new files, refreshes changed ones and, with
     * prune, drops rows whose file is gone. Row ids stay as they were.
     */
    private void scan(boolean prune) {
        SQLiteDatabase db = helper.getWritableDatabase();
        Set<String> known = new HashSet<>();
        List<String> gone = new ArrayList<>();
        Cursor cursor = db.query("files", new String[]{"_data", "modified", "_size"}, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                File file = new File(cursor.getString(0));
                if (!file.isFile()) {
                    gone.add(file.getPath());
                } else if (file.lastModified() == cursor.getLong(1) && file.length() == cursor.getLong(2)) {
                    known.add(file.getPath());
                }
            }
        } finally {
            cursor.close();
        }
        for (int i = 0; prune && i < gone.size(); i++) {
            db.delete("files", "_data = ?", new String[]{gone.get(i)});
        }
        scanFolder(db, videoFolder, known);
        scanFolder(db, audioFolder, known);
    }

    private void scanFolder(SQLiteDatabase db, File folder, Set<String> known) {
        File[] files = folder == null ? null : folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                scanFolder(db, file, known);
                continue;
            }
            String extension = extension(file);
            String kind = VIDEO_TYPES.containsKey(extension) ? "video"
                    : AUDIO_TYPES.containsKey(extension) ? "audio" : null;
            if (kind == null || known.contains(file.getPath())) {
                continue;
            }
            ContentValues row = describe(file, kind);
            if (db.update("files", row, "_data = ?", new String[]{file.getPath()}) == 0) {
                db.insert("files", null, row);
            }
            known.add(file.getPath());
        }
    }

    private static ContentValues describe(File file, String kind) {
        ContentValues row = new ContentValues();
        row.put("kind", kind);
        row.put("_data", file.getPath());
        row.put("title", title(file));
        row.put("_display_name", file.getName());
        row.put("_size", file.length());
        row.put("modified", file.lastModified());
        row.put("date_added", file.lastModified() / 1000);
        String type = ("video".equals(kind) ? VIDEO_TYPES : AUDIO_TYPES).get(extension(file));
        row.put("mime_type", type);
        row.put("duration", 0L);
        row.put("artist", MediaStore.UNKNOWN_STRING);
        readMedia(file, row);
        return row;
    }

    /** Duration (ms) and artist tag as FFmpeg reads them; left as they are when it cannot. */
    private static void readMedia(File file, ContentValues row) {
        Loader.load(org.bytedeco.ffmpeg.global.avformat.class);
        AVFormatContext ctx = new AVFormatContext(null);
        if (avformat_open_input(ctx, file.getPath(), null, null) < 0) {
            return;
        }
        try {
            if (avformat_find_stream_info(ctx, (PointerPointer<?>) null) < 0) {
                return;
            }
            if (ctx.duration() > 0) {
                row.put("duration", ctx.duration() / 1000);
            }
            AVDictionaryEntry artist = av_dict_get(ctx.metadata(), "artist", null, 0);
            if (artist != null && artist.value() != null) {
                row.put("artist", artist.value().getString());
            }
        } finally {
            avformat_close_input(ctx);
        }
    }

    private static String title(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String extension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
