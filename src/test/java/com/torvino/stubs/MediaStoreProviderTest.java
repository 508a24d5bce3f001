package com.torvino.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.ipaulpro.afilechooser.utils.FileUtils;
import com.torvino.testing.TestMedia;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaStoreProviderTest {
    @Test
    public void answersQueryWithSortAndSelection() throws Exception {
        File dir = Files.createTempDirectory("media").toFile();
        File a = TestMedia.makeVideo(new File(dir, "a.mp4"), 1, 160, 120, true);
        File b = TestMedia.makeSolidVideo(new File(dir, "sub/B.mp4"), 3, 160, 120, "red", false);
        File m = TestMedia.makeMp3(new File(dir, "song.mp3"), 2);
        TestMedia.registerMediaStore(dir, dir);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        Cursor c = resolver.query(videos, new String[]{"_id", "_data", "title", "duration", "_size"},
                "duration > ?", new String[]{"0"}, "title COLLATE NOCASE DESC");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("B", c.getString(2));
        assertEquals(b.getPath(), c.getString(1));
        assertEquals(3000, c.getLong(3), 100);
        assertEquals(b.length(), c.getLong(4));
        long idB = c.getLong(0);
        c.moveToNext();
        assertEquals(1000, c.getLong(3), 100);
        c.close();

        c = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(m.getPath(), c.getString(c.getColumnIndex("_data")));
        assertEquals("audio/mpeg", c.getString(c.getColumnIndex("mime_type")));
        c.close();

        Uri itemB = Uri.withAppendedPath(videos, String.valueOf(idB));
        assertEquals(b.getPath(), FileUtils.getPath(RuntimeEnvironment.getApplication(), itemB));
        assertEquals("video/mp4", resolver.getType(itemB));

        // rename as FileRenamer does: file first, then the row; the id stays
        File c2 = new File(b.getParentFile(), "C.mp4");
        assertTrue(b.renameTo(c2));
        ContentValues v = new ContentValues();
        v.put("_data", c2.getPath());
        assertEquals(1, resolver.update(videos, v, "_data=?", new String[]{b.getPath()}));
        assertEquals(c2.getPath(), FileUtils.getPath(RuntimeEnvironment.getApplication(), itemB));

        assertEquals(1, resolver.delete(videos, "_data=?", new String[]{a.getPath()}));
        assertFalse(a.exists());
        c = resolver.query(videos, null, null, null, null);
        assertEquals(1, c.getCount());
        c.close();
    }
}
