/*
 * Keeps CacheItem records in an access-ordered LinkedHashMap, so each get or put moves a key to
 * the most recently used end, and trim() cuts from the other end. Getters return plain values or
 * copies under the instance lock. Every setter goes through update(), which changes the entry and
 * collects evicted entries under the lock, then deletes their files and calls the listeners after
 * leaving it. read() and write() turn the map into and from a JSON object with an items array,
 * stored through AtomicFile and kept apart across all instances by FILE_LOCK.
 */
package net.mivorio.dev459376.app948098;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries of one cache index file, keyed by audio URI. All access is synchronized, as
 * the screens read and write it from background tasks too. Past its capacity the least recently
 * used entries are dropped, and their downloaded files deleted. A status change is told to
 * statusListener outside the lock.
 */
public class AudioCacheMap
{
    interface EvictionListener
    {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * With capacity 0, any entry an update adds is evicted again in the same call, so this map
     * stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Static and shared by read() and write() of every instance, so reads and writes of index
     * files in this process never overlap.
     */
    private static final Object FILE_LOCK = new Object();

    /**
     * Both listeners are volatile because they are set without the lock; callers copy each into a
     * local before the null check and the call.
     */
    volatile EvictionListener evictionListener;
    volatile AudioCacheApi.StatusListener statusListener;

    private final int capacity;
    /**
     * The third argument turns on access order. Example with capacity 2: put A, put B, get A gives
     * order B, A; putting C then makes trim() evict B.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    AudioCacheMap(final int capacity, final EvictionListener evictionListener)
    {
        this.capacity = capacity;
        this.evictionListener = evictionListener;
    }

    /**
     * Downloads go to the shared podcasts folder of external storage.
     */
    String getCacheDirectory()
    {
        // Only builds the path; nothing here creates the folder.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS), "audio_cache").getAbsolutePath();
    }

    /**
     * A new path in the cache directory for the URI: its last path segment, prefixed with a hash
     * of the whole URI so that equal names from different feeds do not clash.
     */
    String createFilePath(final String key)
    {
        String name = Uri.parse(key).getLastPathSegment();
        // A key with no path gives null and becomes audio; other characters outside letters,
        // digits, dot, underscore and dash become underscores, so a segment ep 1.mp3 turns into
        // ep_1.mp3.
        name = (name == null || name.isEmpty()) ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        // A negative hash prints as eight hex digits in two's complement, e.g. -1 gives ffffffff,
        // so the prefix is never signed.
        return new File(getCacheDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
    }

    synchronized boolean contains(final String key)
    {
        // containsKey is not an access, so this check leaves the eviction order alone.
        return key != null && items.containsKey(key);
    }

    /**
     * A copy of the entry, or an empty item when the key is not in the map.
     */
    synchronized CacheItem getCacheItem(final String key)
    {
        final CacheItem item = items.get(key);
        // Callers get item.copy() instead of the stored object, which update() keeps changing
        // under the lock.
        return item != null ? item.copy() : CacheItem.empty();
    }

    synchronized CacheItem.DownloadStatus getStatus(final String key)
    {
        final CacheItem item = items.get(key);
        // Getters never add an entry; a missing key reads as NONE, and only update() creates
        // entries.
        return item != null ? item.status : CacheItem.DownloadStatus.NONE;
    }

    synchronized boolean isDownloaded(final String key)
    {
        final CacheItem item = items.get(key);
        // Only the flagged field counts here; a status of DOWNLOADED alone does not make this
        // true.
        return item != null && item.flagged;
    }

    synchronized String getFilePath(final String key)
    {
        final CacheItem item = items.get(key);
        // An empty string rather than null, so getFileName can test it with isEmpty.
        return item != null ? item.path : "";
    }

    String getFileName(final String key)
    {
        final String path = getFilePath(key);
        // Not synchronized itself; the lock is taken inside getFilePath.
        return path.isEmpty() ? "" : new File(path).getName();
    }

    synchronized int getProgress(final String key)
    {
        final CacheItem item = items.get(key);
        // -1 is also what read() stores when an entry has no progress field.
        return item != null ? item.progress : -1;
    }

    /**
     * Each setter passes null for the fields it leaves as they are, which is why update() takes
     * boxed values; setProgressStatus changes two fields in one locked pass with at most one
     * listener call.
     */
    void setStatus(final String key, final CacheItem.DownloadStatus status)
    {
        update(key, null, null, null, status);
    }

    void setDownloaded(final String key, final boolean downloaded)
    {
        update(key, downloaded, null, null, null);
    }

    void setFilePath(final String key, final String path)
    {
        update(key, null, path, null, null);
    }

    void setProgress(final String key, final int progress)
    {
        update(key, null, null, progress, null);
    }

    void setProgressStatus(final String key, final int progress, final CacheItem.DownloadStatus status)
    {
        update(key, null, null, progress, status);
    }

    /**
     * Sets the given values of the key's entry, adding the entry when needed.
     */
    private void update(final String key, final Boolean flagged, final String path, final Integer progress, final CacheItem.DownloadStatus status)
    {
        // Null or empty keys are ignored, so no entry is made for them.
        if (key == null || key.isEmpty())
            return;
        boolean changed = false;
        final List<Map.Entry<String, CacheItem>> evicted;
        synchronized (this)
        {
            // The get counts as an access and moves an existing key to the most recently used end.
            CacheItem item = items.get(key);
            if (item == null)
            {
                item = new CacheItem();
                items.put(key, item);
            }
            if (flagged != null)
                item.flagged = flagged;
            if (path != null)
                item.path = path;
            if (progress != null)
                item.progress = progress;
            // Only a status that differs marks a change, so setting PLAYING twice in a row
            // notifies once.
            if (status != null && status != item.status)
            {
                item.status = status;
                changed = true;
            }
            // Trimming happens under the lock, but the file deletion and the listener calls that
            // follow run without holding it.
            evicted = trim();
        }
        deleteEvicted(evicted);
        final AudioCacheApi.StatusListener listener = statusListener;
        // The listener is given the status argument, which equals the stored status when changed
        // is true.
        if (changed && listener != null)
            listener.onStatusChanged(key, status);
    }

    /**
     * Folds the other map's entries into this one. The other map's entry wins for a shared key,
     * unless only this map's entry has its file downloaded.
     */
    void merge(final AudioCacheMap other)
    {
        if (other == null || other == this)
            return;
        // The other map is copied under its own lock before this lock is taken, so the two locks
        // are never held together and two maps merging into each other cannot deadlock.
        final List<Map.Entry<String, CacheItem>> theirs = other.snapshot();
        final List<Map.Entry<String, CacheItem>> evicted;
        synchronized (this)
        {
            for (final Map.Entry<String, CacheItem> entry : theirs)
            {
                final CacheItem mine = items.get(entry.getKey());
                // Example: if only this map's entry is flagged it stays; if neither or both are
                // flagged, the other map's copy replaces it. Each put moves the key to the most
                // recently used end, so the trim after the loop evicts this map's older keys
                // first.
                if (mine == null || !mine.flagged || entry.getValue().flagged)
                    items.put(entry.getKey(), entry.getValue());
            }
            evicted = trim();
        }
        deleteEvicted(evicted);
    }

    /**
     * Copies of the entries, least recently used first.
     */
    private synchronized List<Map.Entry<String, CacheItem>> snapshot()
    {
        final List<Map.Entry<String, CacheItem>> list = new ArrayList<Map.Entry<String, CacheItem>>(items.size());
        for (final Map.Entry<String, CacheItem> entry : items.entrySet())
            list.add(new AbstractMap.SimpleEntry<String, CacheItem>(entry.getKey(), entry.getValue().copy()));
        return list;
    }

    /**
     * Must run with the lock held or before the map is shared, as read() does. Example: capacity 3
     * and 5 entries removes the two eldest; returns null when nothing was removed.
     */
    private List<Map.Entry<String, CacheItem>> trim()
    {
        List<Map.Entry<String, CacheItem>> evicted = null;
        final Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (items.size() > capacity && it.hasNext())
        {
            final Map.Entry<String, CacheItem> eldest = it.next();
            if (evicted == null)
                evicted = new ArrayList<Map.Entry<String, CacheItem>>();
            evicted.add(eldest);
            it.remove();
        }
        return evicted;
    }

    private void deleteEvicted(final List<Map.Entry<String, CacheItem>> evicted)
    {
        if (evicted == null)
            return;
        for (final Map.Entry<String, CacheItem> entry : evicted)
        {
            final CacheItem item = entry.getValue();
            // A file is deleted only for an entry marked downloaded with a path; any other entry's
            // file stays on disk.
            if (item.flagged && item.path != null && !item.path.isEmpty())
            {
                final File f = new File(item.path);
                // A file that is already gone counts as deleted.
                final boolean success = !f.exists() || f.delete();
                final EvictionListener listener = evictionListener;
                if (listener != null)
                    listener.onFileDeleted(entry.getKey(), item.path, success);
            }
        }
    }

    /**
     * Reads the named index file from the app's private files. Throws FileNotFoundException when
     * there is none.
     */
    static AudioCacheMap read(final Context context, final String filename) throws IOException
    {
        final byte[] data;
        synchronized (FILE_LOCK)
        {
            // A FileNotFoundException from readFully passes up unchanged, which AudioCacheLoader
            // and AudioCacheUpdater handle apart from other IOExceptions.
            data = new AtomicFile(context.getFileStreamPath(filename)).readFully();
        }
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try
        {
            // The text must be an object with an items array; anything else becomes a
            // JSONException and then an IOException.
            final JSONArray array = new JSONObject(new String(data, StandardCharsets.UTF_8)).getJSONArray("items");
            for (int i = 0; i < array.length(); i++)
            {
                final JSONObject o = array.getJSONObject(i);
                final CacheItem item = new CacheItem();
                // Missing fields read as not downloaded, an empty path and progress -1.
                item.flagged = o.optBoolean("downloaded");
                item.path = o.optString("path");
                item.progress = o.optInt("progress", -1);
                try
                {
                    // A missing status gives an empty string, which valueOf rejects like any
                    // unknown name, so both become NONE.
                    item.status = CacheItem.DownloadStatus.valueOf(o.optString("status"));
                } catch (final IllegalArgumentException e)
                {
                    item.status = CacheItem.DownloadStatus.NONE;
                }
                // A missing key fails the whole read. Entries are put in file order, and write()
                // saves eldest first, so the eviction order of the saved map is rebuilt.
                map.items.put(o.getString("key"), item);
            }
        } catch (final JSONException e)
        {
            throw new IOException(filename + ": " + e.getMessage(), e);
        }
        // The evicted list is dropped here, so entries over capacity leave the map but their files
        // stay on disk.
        map.trim();
        return map;
    }

    /**
     * Writes the map to the named index file, replacing it whole. A download still running is
     * stored as queued, so that it is started again after a restart.
     */
    void write(final Context context, final String filename) throws IOException
    {
        final JSONArray array = new JSONArray();
        try
        {
            // JSON is built from copies, so the instance lock is not held while encoding.
            for (final Map.Entry<String, CacheItem> entry : snapshot())
            {
                final CacheItem item = entry.getValue();
                // Example: an entry saved while DOWNLOADING is read back as QUEUED.
                final CacheItem.DownloadStatus status = item.status == CacheItem.DownloadStatus.DOWNLOADING ? CacheItem.DownloadStatus.QUEUED : item.status;
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("path", item.path)
                        .put("status", status.name())
                        .put("downloaded", item.flagged)
                        .put("progress", item.progress));
            }
        } catch (final JSONException e)
        {
            throw new IOException(filename + ": " + e.getMessage(), e);
        }
        // The wrapper object matches the items array that read() expects.
        final byte[] data = ("{\"items\":" + array.toString() + "}").getBytes(StandardCharsets.UTF_8);
        synchronized (FILE_LOCK)
        {
            final AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
            final FileOutputStream out = file.startWrite();
            try
            {
                out.write(data);
                // finishWrite commits the new file; on a write error failWrite drops it, keeping
                // the previous file, and the exception goes on so AudioCacheSaver reports ERROR.
                file.finishWrite(out);
            } catch (final IOException e)
            {
                file.failWrite(out);
                throw e;
            }
        }
    }
}
