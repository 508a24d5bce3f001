/*
 * Keeps each bitmap together with the elapsedRealtime time it was put. get treats an entry as
 * missing once its age reaches the limit and removes it. put first sweeps out every expired entry,
 * so the map only shrinks when it is accessed. All public methods are synchronized on the cache,
 * so the map stays consistent across threads.
 */
package com.torvino.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Bitmaps by key, each kept for the given number of seconds after it was put.
 */
public class TimedCache {
    private final long maxAgeMs;
    private final Map<String, Entry> entries = new HashMap<>();

    public TimedCache(Context context, long seconds) {
        // For example, 60 seconds gives a limit of 60000 ms.
        this.maxAgeMs = seconds * 1000;
    }

    public synchronized Bitmap get(String key) {
        Entry entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (isExpired(entry)) {
            entries.remove(key);
            return null;
        }
        return entry.bitmap;
    }

    public synchronized void put(String key, Bitmap bitmap) {
        Iterator<Entry> it = entries.values().iterator();
        while (it.hasNext()) {
            if (isExpired(it.next())) {
                it.remove();
            }
        }
        // Putting a key again replaces its entry and restarts its age.
        entries.put(key, new Entry(bitmap, SystemClock.elapsedRealtime()));
    }

    public synchronized void clear() {
        entries.clear();
    }

    private boolean isExpired(Entry entry) {
        // The elapsed clock keeps running through sleep and ignores wall-clock changes. An age
        // equal to the limit already counts as expired: with a limit of 5000 ms, an entry put at
        // 1000 is gone at 6000, and a limit of 0 expires every entry at once.
        return SystemClock.elapsedRealtime() - entry.time >= maxAgeMs;
    }

    private static class Entry {
        final Bitmap bitmap;
        final long time;

        Entry(Bitmap bitmap, long time) {
            this.bitmap = bitmap;
            this.time = time;
        }
    }
}
