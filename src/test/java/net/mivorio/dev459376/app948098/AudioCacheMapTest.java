package net.mivorio.dev459376.app948098;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private static final String PREFIX = "net.mivorio.dev459376.app948098.";

    private static AudioCacheMap map(String key, boolean downloaded, String path, CacheItem.DownloadStatus status) {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        map.setFilePath(key, path);
        map.setDownloaded(key, downloaded);
        map.setStatus(key, status);
        return map;
    }

    @Test
    public void mergeTakesTheOtherMapsEntriesButKeepsADownloadedOne() {
        AudioCacheMap mine = map("a", true, "/cache/a.mp3", CacheItem.DownloadStatus.DOWNLOADED);
        mine.setStatus("b", CacheItem.DownloadStatus.QUEUED);
        AudioCacheMap other = map("a", false, "", CacheItem.DownloadStatus.CANCELLED);
        other.setFilePath("b", "/cache/b.mp3");
        other.setDownloaded("b", true);
        other.setStatus("c", CacheItem.DownloadStatus.QUEUED);

        mine.merge(other);
        assertTrue(mine.isDownloaded("a"));
        assertEquals("/cache/a.mp3", mine.getFilePath("a"));
        assertEquals(CacheItem.DownloadStatus.DOWNLOADED, mine.getStatus("a"));
        assertTrue(mine.isDownloaded("b"));
        assertEquals(CacheItem.DownloadStatus.NONE, mine.getStatus("b"));
        assertEquals(CacheItem.DownloadStatus.QUEUED, mine.getStatus("c"));
    }

    @Test
    public void onlyARealStatusChangeIsTold() {
        List<String> told = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        map.statusListener = (key, status) -> told.add(key + "=" + status);
        map.setStatus("a", CacheItem.DownloadStatus.QUEUED);
        map.setProgress("a", 500);
        map.setStatus("a", CacheItem.DownloadStatus.QUEUED);
        map.setProgressStatus("a", 600, CacheItem.DownloadStatus.PLAYING);
        assertEquals("[a=QUEUED, a=PLAYING]", told.toString());
        assertEquals(600, map.getProgress("a"));
        assertEquals(-1, map.getProgress("unknown"));
    }

    @Test
    public void savedMapLoadsAgainWithARunningDownloadQueued() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AudioCacheMap map = map("a", true, "/cache/a.mp3", CacheItem.DownloadStatus.DOWNLOADED);
        map.setProgressStatus("b", 1200, CacheItem.DownloadStatus.DOWNLOADING);
        map.write(app, "test_cache.dat");

        AudioCacheMap loaded = AudioCacheMap.read(app, "test_cache.dat");
        assertTrue(loaded.isDownloaded("a"));
        assertEquals("/cache/a.mp3", loaded.getFilePath("a"));
        assertEquals(CacheItem.DownloadStatus.DOWNLOADED, loaded.getStatus("a"));
        assertEquals(CacheItem.DownloadStatus.QUEUED, loaded.getStatus("b"));
        assertEquals(1200, loaded.getProgress("b"));
    }

    @Test
    public void aMissingIndexFileIsReportedAndNotAskedForAgain() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction().substring(PREFIX.length()) + " "
                        + intent.getStringExtra(PREFIX + "extra.FILENAME") + " "
                        + intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
            }
        }, filter);
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();

        cache.loadIfNotNotFound("old_cache.dat");
        Intent load = shadowOf(app).getNextStartedService();
        Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[AudioCacheLoader.broadcast.FILE_NOT_FOUND old_cache.dat true]", heard.toString());
        assertNull(AudioCacheService.findCacheMap("old_cache.dat"));

        cache.loadIfNotNotFound("old_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(cache.isFileCached("x"));
    }
}
