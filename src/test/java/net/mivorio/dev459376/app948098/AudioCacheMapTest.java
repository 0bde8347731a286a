/*
 * Robolectric tests for the audio cache. They check how AudioCacheMap.merge combines two maps, and
 * how AudioCacheService asks AudioCacheLoader for an index file and remembers one reported
 * missing. The service tests take the next started intent from the shadow application and run the
 * loader's onHandleIntent directly in place of Android. They then idle the main looper so queued
 * local broadcasts reach their receivers.
 */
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
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private static final String PREFIX = "net.mivorio.dev459376.app948098.";

    @Test
    public void mergeTakesTheOtherMapsEntriesButKeepsADownloadedOne() {
        // Both maps use the service's default size, so only their entries differ.
        AudioCacheMap mine = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        mine.setFilePath("a", "/cache/a.mp3");
        mine.setDownloaded("a", true);
        mine.setStatus("a", CacheItem.DownloadStatus.DOWNLOADED);
        mine.setStatus("b", CacheItem.DownloadStatus.QUEUED);
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        other.setStatus("a", CacheItem.DownloadStatus.CANCELLED);
        other.setFilePath("b", "/cache/b.mp3");
        other.setDownloaded("b", true);
        other.setStatus("c", CacheItem.DownloadStatus.QUEUED);

        // For "a", mine holds a downloaded file and other only a CANCELLED status. For "b", mine
        // has only QUEUED and other has a downloaded file. "c" exists only in other.
        mine.merge(other);
        // Mine's downloaded "a" keeps its path and DOWNLOADED status instead of taking other's
        // CANCELLED.
        assertTrue(mine.isDownloaded("a"));
        assertEquals("/cache/a.mp3", mine.getFilePath("a"));
        assertEquals(CacheItem.DownloadStatus.DOWNLOADED, mine.getStatus("a"));
        assertTrue(mine.isDownloaded("b"));
        // "b" takes other's downloaded file together with its status NONE, which replaces mine's
        // QUEUED.
        assertEquals(CacheItem.DownloadStatus.NONE, mine.getStatus("b"));
        assertEquals(CacheItem.DownloadStatus.QUEUED, mine.getStatus("c"));
    }

    @Test
    public void aMissingIndexFileIsReportedAndNotAskedForAgain() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        // Adding CATEGORY_DEFAULT lets a broadcast that carries that category still match the
        // filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getStringExtra(PREFIX + "extra.FILENAME") + " "
                        + intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
            }
        }, filter);
        ServiceController<AudioCacheService> service = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService cache = service.get();

        // The file was never written, so the loader reports it missing.
        cache.loadIfNotNotFound("old_cache.dat");
        Intent load = shadowOf(app).getNextStartedService();
        Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        // Delivers the FILE_NOT_FOUND broadcast queued on the main looper before the receiver's
        // list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The loader names the file and asks for merge-and-delete, and no map is registered for it
        // afterwards.
        assertEquals("[old_cache.dat true]", heard.toString());
        assertNull(AudioCacheService.findCacheMap("old_cache.dat"));

        cache.loadIfNotNotFound("old_cache.dat");
        // The second request for the same file starts no loader.
        assertNull(shadowOf(app).getNextStartedService());
        service.destroy();
    }

    @Test
    public void aFinishedLoadOfAnotherFileCanBeAskedForAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Writing an empty map first makes the file exist, so each load succeeds instead of being
        // reported missing.
        new AudioCacheMap(AudioCacheService.defaultCacheSize(), null).write(app, "other_cache.dat");
        ServiceController<AudioCacheService> service = Robolectric.buildService(AudioCacheService.class).create();
        Intent request = new Intent(PREFIX + "AudioCache.action.LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "other_cache.dat");
        // Two rounds show that a completed load of this file does not block the next LOAD_CACHE
        // request for it; each round must start a loader.
        for (int i = 0; i < 2; i++) {
            service.get().onStartCommand(request, 0, 0);
            Intent load = shadowOf(app).getNextStartedService();
            assertNotNull(load);
            Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
            shadowOf(Looper.getMainLooper()).idle();
        }
        service.destroy();
    }
}
