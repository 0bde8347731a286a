/*
 * Keeps an in-memory audio cache map for one current cache file and coordinates the worker
 * services that load, save and update cache files and download audio into them. Requests arrive
 * either as intents through onStartCommand or as calls on a bound instance. Each worker reports
 * back by local broadcast, and the four inner receivers registered in onCreate turn those reports
 * into changes of currentMap, currentFile, loadingFilename, savingFilename and queuedFile, and
 * into this service's own AudioCache broadcasts. A process-wide static registry maps cache file
 * names to maps. Downloads raise activeDownloads and hold the service in the foreground; when a
 * tracked download ends, the count drops, and at zero the map is saved if it has unsaved changes
 * and foreground state ends.
 */
package net.mivorio.dev459376.app948098;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All accessor methods read currentMap, which is set to null in onDestroy, so each accessor checks
 * it for null and returns a fixed default instead.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Handles results from AudioCacheLoader for two kinds of load. A MERGE_AND_DELETE load,
     * started by loadIfNotNotFound, folds another file's map into the current one and removes that
     * file. A plain load, started by startLoader, makes the loaded file's map current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Only LOADED broadcasts that carry a non-empty FILENAME do anything; a missing or
            // empty name is ignored.
            if ("net.mivorio.dev459376.app948098.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("net.mivorio.dev459376.app948098.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    if (intent.getBooleanExtra("net.mivorio.dev459376.app948098.extra.MERGE_AND_DELETE", false))
                    {
                        // Merging the current file into itself is skipped. Merge loads never touch
                        // loadingFilename, so a plain load that is in progress is left alone.
                        if (filename.length() > 0 && !filename.equals(currentFile))
                        {
                            // Get cache map for the file we just got, if it exists.
                            final AudioCacheMap map = findCacheMap(filename);
                            // Only a map already present in the static registry under this name is
                            // merged. Without one, the broadcast changes nothing: the file is
                            // neither deleted nor marked as not found.
                            if (map != null)
                            {
                                if (map != null)
                                {
                                    // The listeners are reattached so that evictions and status
                                    // changes in the map that becomes current still reach this
                                    // service's broadcasts.
                                    map.evictionListener = evictionListener;
                                    map.statusListener = statusListener;
                                    // Merge this map with the current one and make it
                                    // the current map.
                                    if (map != currentMap && currentMap != null)
                                        map.merge(currentMap);
                                    // currentFile is not changed here, so the loaded map, now
                                    // holding the old current entries as well, is what later saves
                                    // of currentFile write.
                                    currentMap = map;
                                    // Register it under the current file name.
                                    registerCacheMap(currentFile, currentMap);
                                }

                                // Delete the loaded file in the background; the result
                                // is ignored.
                                final File f = getFileStreamPath(filename);
                                // getFileStreamPath resolves the bare name inside the app's
                                // private files directory, so the merged-in file is looked up
                                // there.
                                final String path = f.getAbsolutePath();
                                if (f.exists())
                                {
                                    // Deletion runs in a FileDeleteTask, and its callback does
                                    // nothing with the result.
                                    final FileDeleteTask task = new FileDeleteTask(
                                        new FileDeleteTask.DeleteCallback()
                                        {
                                            @Override
                                            public void onDeleted(boolean success)
                                            {
                                            }
                                        });
                                    task.execute(path);
                                }

                                // Create a notfound notice for this file.
                                markNotFound(AudioCacheService.this, filename);

                                // Remove the registration of the loaded file.
                                if (filename.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(filename);

                                // Moving lastChangeTime forward makes hasUnsavedChanges true, so
                                // the next saveIfChanged or ONLY_IF_CHANGED save writes the merged
                                // map.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else if (filename.equals(currentFile))
                    {
                        // Switch to this file's map (the one we loaded).
                        switchCurrentFile(filename, true);

                        // If this was the queued file, remove it from the queue.
                        if (filename.equals(queuedFile))
                            queuedFile = "";

                        // Send out a broadcast that we loaded the file.
                        lastChangeTime = System.currentTimeMillis();
                        // On this branch switchCurrentFile ran with rememberMap true, so a
                        // registered map for this file took in the previous map's entries first.
                        // loadingFilename is cleared only after that call. If no map was
                        // registered, the startLoader inside switchCurrentFile sees the same name
                        // still loading and does not start a second load.
                        broadcastLoaded(filename);

                        // Mark as done loading.
                        loadingFilename = "";
                    }
                    // A load of a file that is not current ends too, so a later request for it
                    // starts a new load.
                    else if (filename.equals(loadingFilename))
                        loadingFilename = "";
                }
            }
            else if ("net.mivorio.dev459376.app948098.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("net.mivorio.dev459376.app948098.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("net.mivorio.dev459376.app948098.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                final String filename = intent.getStringExtra("net.mivorio.dev459376.app948098.extra.FILENAME");
                // A merge-load file that is missing is recorded in preferences, so
                // loadIfNotNotFound will not request it again. A missing file on a plain load is
                // reported as a generic error instead.
                if (intent.getBooleanExtra("net.mivorio.dev459376.app948098.extra.MERGE_AND_DELETE", false))
                {
                    // Create a notfound notice for this file.
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("net.mivorio.dev459376.app948098.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("net.mivorio.dev459376.app948098.extra.FILENAME");
                // Errors from merge loads are dropped without any broadcast. Only a failure of the
                // tracked plain load is reported, and it ends that load.
                if (!intent.getBooleanExtra("net.mivorio.dev459376.app948098.extra.MERGE_AND_DELETE", false))
                {
                    if (filename != null && filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver outcomes for the save named in savingFilename. Success, cancel and
     * error all clear savingFilename and then start the load of queuedFile, if it names a file, so
     * that load only begins after the save has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("net.mivorio.dev459376.app948098.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String filename = intent.getStringExtra("net.mivorio.dev459376.app948098.extra.FILENAME");
                // Outcomes for any other file name, such as a save that onDestroy stopped
                // tracking, are ignored.
                if (filename != null && filename.equals(savingFilename))
                {
                    // Setting lastSaveTime to now makes hasUnsavedChanges false until a later
                    // status change or merge moves lastChangeTime past it.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (queuedFile != null && queuedFile.length() > 0)
                    {
                        // Load the queued file now that the save is done.
                        startLoader(queuedFile);
                        // startLoader already clears queuedFile when it starts that load. This
                        // line also clears it when startLoader skips because the same file is
                        // already loading.
                        queuedFile = "";
                    }
                }
            }
            else if ("net.mivorio.dev459376.app948098.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("net.mivorio.dev459376.app948098.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFile != null && queuedFile.length() > 0)
                    {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("net.mivorio.dev459376.app948098.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("net.mivorio.dev459376.app948098.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFile != null && queuedFile.length() > 0)
                    {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater outcomes for downloads that were recorded into a cache file other
     * than the current one. Keys tracked in pendingDownloads are removed from it and lower the
     * active download count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("net.mivorio.dev459376.app948098.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                final String key = intent.getStringExtra("net.mivorio.dev459376.app948098.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    final String path = intent.getStringExtra("net.mivorio.dev459376.app948098.extra.PATH");
                    // The autoplay PendingIntent is fired before the bookkeeping. A PendingIntent
                    // that has already been cancelled is skipped silently.
                    if (intent.getBooleanExtra("net.mivorio.dev459376.app948098.extra.AUTOPLAY", false))
                    {
                        final PendingIntent pendingIntent = intent.getParcelableExtra("net.mivorio.dev459376.app948098.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null)
                        {
                            try
                            {
                                pendingIntent.send();
                            } catch (final PendingIntent.CanceledException ignored)
                            {
                            }
                        }
                    }
                    // A key that is not pending is still reported as downloaded, but it does not
                    // change activeDownloads.
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            // The set is dropped when it becomes empty. addPending creates it
                            // again and isPending treats null as empty, so both states mean no
                            // pending downloads.
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        // The clamp at zero keeps the count from going negative. When the last
                        // download ends, the map is saved if it changed and stopForeground(true)
                        // also removes the download notification.
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(key, path);
                }
            }
            else if ("net.mivorio.dev459376.app948098.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // A cancel reported by the updater only does the bookkeeping; it sends no
                // broadcast of its own.
                final String key = intent.getStringExtra("net.mivorio.dev459376.app948098.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("net.mivorio.dev459376.app948098.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                final String key = intent.getStringExtra("net.mivorio.dev459376.app948098.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts, whether the download was started here or elsewhere. A
     * download counts as this service's when its AUDIO_CACHE_FILENAME is the current file or its
     * key is already in currentMap.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("net.mivorio.dev459376.app948098.extra.AUDIO_CACHE_FILENAME");
            // downloadFile stores currentFile in AUDIO_CACHE_FILENAME, so isCurrent is true for
            // downloads started while the same cache file was current.
            final boolean isCurrent = filename != null && filename.equals(currentFile);
            if ("net.mivorio.dev459376.app948098.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String key = intent.getStringExtra("net.mivorio.dev459376.app948098.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || currentMap.contains(key)))
                {
                    final String path = intent.getStringExtra("net.mivorio.dev459376.app948098.extra.TO_PATH");
                    currentMap.setStatus(key, CacheItem.DownloadStatus.DOWNLOADING);
                    // Marking the key pending lets the later DOWNLOADED, CANCELLED or ERROR
                    // broadcast lower activeDownloads for it. The count itself is raised only in
                    // downloadFile.
                    addPending(key);
                    broadcastDownloading(key, path);
                }
            }
            // This is a plain if, not an else-if. Because an action matches at most one of the
            // strings, the effect is the same, and the later else-if branches belong to this test.
            if ("net.mivorio.dev459376.app948098.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String key = intent.getStringExtra("net.mivorio.dev459376.app948098.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || currentMap.contains(key)))
                {
                    final String path = intent.getStringExtra("net.mivorio.dev459376.app948098.extra.TO_PATH");
                    currentMap.setDownloaded(key, true);
                    currentMap.setStatus(key, CacheItem.DownloadStatus.DOWNLOADED);
                    if (intent.getBooleanExtra("net.mivorio.dev459376.app948098.extra.AUTOPLAY", false))
                    {
                        final PendingIntent pendingIntent = intent.getParcelableExtra("net.mivorio.dev459376.app948098.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null)
                        {
                            try
                            {
                                pendingIntent.send();
                            } catch (final PendingIntent.CanceledException ignored)
                            {
                            }
                        }
                    }
                    // This must be worked out before the key is removed from pendingDownloads just
                    // below; after the removal isPending would always be false for it.
                    final boolean shouldDecrement = isCurrent || isPending(key);
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(key, path);

                    if (shouldDecrement)
                    {
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // A download for another cache file is also passed to AudioCacheUpdater, even when
                // its key is in currentMap and was updated above.
                if (!isCurrent)
                {
                    // The download belongs to another cache file, so let
                    // AudioCacheUpdater record it in that file.
                    final String path = intent.getStringExtra("net.mivorio.dev459376.app948098.extra.TO_PATH");
                    // Without a file name, key and path the updater cannot record anything, so the
                    // broadcast ends here.
                    if (filename == null || filename.isEmpty() || key == null || key.isEmpty() ||
                            path == null || path.isEmpty())
                        return;

                    final Intent svc = new Intent("net.mivorio.dev459376.app948098.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    // Copy over all the existing extras, then override some with the correct filename.
                    if (intent != null)
                        svc.putExtras(intent.getExtras());
                    svc.putExtra("net.mivorio.dev459376.app948098.extra.AUDIO_CACHE_FILENAME", filename);
                    svc.putExtra("net.mivorio.dev459376.app948098.extra.KEY", key);
                    svc.putExtra("net.mivorio.dev459376.app948098.extra.PATH", path);
                    // The updater is started as a foreground service so it may run while the app
                    // is in the background on newer platform versions.
                    ContextCompat.startForegroundService(AudioCacheService.this, svc);
                }
            }
            else if ("net.mivorio.dev459376.app948098.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String key = intent.getStringExtra("net.mivorio.dev459376.app948098.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || currentMap.contains(key)))
                {
                    // Missing byte counts default to 0.
                    final long progress = intent.getLongExtra("net.mivorio.dev459376.app948098.extra.PROGRESS_BYTES", 0);
                    final long total = intent.getLongExtra("net.mivorio.dev459376.app948098.extra.TOTAL_BYTES", 0);
                    final String path = intent.getStringExtra("net.mivorio.dev459376.app948098.extra.TO_PATH");
                    String basename = "";
                    if (path != null)
                    {
                        // The shown name is the part after the last '/' or, failing that, the last
                        // '\\'. For example, "/x/y/song.mp3" gives "song.mp3" and "song.mp3" stays
                        // as it is.
                        int lastIndex = path.lastIndexOf('/');
                        if (lastIndex < 0)
                            lastIndex = path.lastIndexOf('\\');
                        if (lastIndex >= 0)
                            basename = path.substring(lastIndex + 1);
                        else
                            basename = path;
                    }
                    // The shared builder is reused, so the title, icon and ongoing flag set in
                    // getNotificationBuilder carry over. Both byte counts are cast to int for
                    // setProgress.
                    final Notification notification = getNotificationBuilder()
                            .setContentText(basename)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    // This uses the same id as startForeground, so it updates the foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("net.mivorio.dev459376.app948098.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String key = intent.getStringExtra("net.mivorio.dev459376.app948098.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || currentMap.contains(key)))
                {
                    currentMap.setStatus(key, CacheItem.DownloadStatus.CANCELLED);
                    // Downloads for the current file lower the count even when their key is not
                    // pending; other keys do so only while pending.
                    if (isCurrent || isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("net.mivorio.dev459376.app948098.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String key = intent.getStringExtra("net.mivorio.dev459376.app948098.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || currentMap.contains(key)))
                {
                    currentMap.setStatus(key, CacheItem.DownloadStatus.ERROR);
                    final String err = intent.getStringExtra("net.mivorio.dev459376.app948098.extra.ERROR_MESSAGE");
                    // A message from the downloader goes out in the ERROR_MESSAGE extra of an ERROR
                    // broadcast. Without one, broadcastError sends ERROR with an empty FILE.
                    if (err != null && err.length() > 0)
                    {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("net.mivorio.dev459376.app948098.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // FILE carries the download's key, here the source URI, not a cache file
                        // name.
                        errorIntent.putExtra("net.mivorio.dev459376.app948098.extra.FILE", key);
                        errorIntent.putExtra("net.mivorio.dev459376.app948098.extra.ERROR_MESSAGE", err);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                        broadcastError();
                    if (isCurrent || isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * This registry is static and shared by every instance in the process. It is created on the
     * first registration and holds one map per non-empty cache file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Passing a null map removes the name from the registry, and an empty or null name is ignored.
     * Registering the same name again replaces the earlier map.
     */
    public static void registerCacheMap(final String filename, final AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0)
        {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if (cacheMaps != null)
            {
                if (map != null)
                    cacheMaps.put(filename, map);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    public static AudioCacheMap findCacheMap(final String filename)
    {
        // Returns null for a null or empty name, before any registration, or for a name that is
        // not registered.
        return (filename != null && filename.length() > 0 && cacheMaps != null) ? cacheMaps.get(filename) : null;
    }

    /**
     * Set in onCreate; every receiver registration and outgoing broadcast goes through this local
     * manager, so nothing leaves the app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * The number of downloads handed to FileDownloader by downloadFile that have not yet ended.
     * Receivers lower it and clamp it at zero.
     */
    private int activeDownloads;
    /**
     * lastChangeTime and lastSaveTime are wall-clock milliseconds. hasUnsavedChanges compares
     * them, and both start at 0.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Keys of downloads in progress; null stands for an empty set.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * An empty string means no cache file is selected, and saves with no file name are then
     * skipped.
     */
    private String currentFile = "";
    /**
     * The file of the plain load in progress, or "" when none is running. It is null until
     * onCreate sets it.
     */
    private String loadingFilename;

    private String queuedFile = "";

    /**
     * The file of the save in progress, or "". startSaver uses it to avoid starting the same save
     * twice.
     */
    private String savingFilename;
    private AudioCacheSaverReceiver saverReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Sets up the notification channel, makes sure there is a usable current map, and registers
     * the four receivers. Each registration is guarded by a null check, so a receiver is never
     * registered twice.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Notification manager used for the download progress updates.
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // On API 26 and later a notification must name a channel. "audio_cache" matches the id
            // used by getNotificationBuilder. Low importance keeps it silent, and the other
            // settings hide it from the lock screen and from badges.
            final NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // currentMap already has a map from its field initializer; it is only replaced when it is
        // null or the shared EMPTY map.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
            currentMap = new AudioCacheMap(defaultCacheSize(), evictionListener);
        // The field initializer of currentMap runs before statusListener is assigned, so the
        // listener can only be attached here.
        currentMap.statusListener = statusListener;
        if (downloaderReceiver == null)
        {
            final IntentFilter downloaderIntentFilter = new IntentFilter("net.mivorio.dev459376.app948098.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("net.mivorio.dev459376.app948098.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("net.mivorio.dev459376.app948098.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("net.mivorio.dev459376.app948098.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("net.mivorio.dev459376.app948098.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
        }
        if (saverReceiver == null)
        {
            final IntentFilter saverIntentFilter = new IntentFilter("net.mivorio.dev459376.app948098.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("net.mivorio.dev459376.app948098.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("net.mivorio.dev459376.app948098.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                // Starting as "" rather than null lets startSaver's equals test treat "no save
                // running" like any name that does not match.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null)
        {
            final IntentFilter loaderIntentFilter = new IntentFilter("net.mivorio.dev459376.app948098.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("net.mivorio.dev459376.app948098.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("net.mivorio.dev459376.app948098.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("net.mivorio.dev459376.app948098.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null)
        {
            final IntentFilter updaterIntentFilter = new IntentFilter("net.mivorio.dev459376.app948098.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("net.mivorio.dev459376.app948098.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("net.mivorio.dev459376.app948098.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
        }
    }

    /**
     * Handles intents by action name. Every action returns START_NOT_STICKY, so the system does
     * not recreate the service after killing it unless new intents are delivered.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();
        if (action.equals("net.mivorio.dev459376.app948098.AudioCache.action.START"))
        {
            // This is just a no-op that is used to start the service up.
        }
        else if (action.equals("net.mivorio.dev459376.app948098.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("net.mivorio.dev459376.app948098.extra.FILENAME");
            // Without a FILENAME extra, the current file is used. If both are empty, startSaver
            // ignores the request.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            final boolean onlyIfChanged = intent.getBooleanExtra("net.mivorio.dev459376.app948098.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED, the save happens only when a change is newer than the last
            // save; without it, the save always runs.
            if (!onlyIfChanged || hasUnsavedChanges())
            {
                saveFile(filename);
            }
        }
        else if (action.equals("net.mivorio.dev459376.app948098.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("net.mivorio.dev459376.app948098.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            // startLoader ignores an empty name and a file that is already loading.
            startLoader(filename);
        }
        else if (action.equals("net.mivorio.dev459376.app948098.AudioCache.action.SET_ITEM"))
        {
            // Nothing is done for this action.
        }
        else if (action.equals("net.mivorio.dev459376.app948098.AudioCache.action.DOWNLOAD"))
        {
            final String fromUri = intent.getStringExtra("net.mivorio.dev459376.app948098.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("net.mivorio.dev459376.app948098.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("net.mivorio.dev459376.app948098.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev459376.app948098.extra.AUTOPLAY_INTENT");
            // The boolean result of downloadFile is dropped here; outcomes reach clients only
            // through broadcasts.
            downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("net.mivorio.dev459376.app948098.AudioCache.action.DELETE"))
        {
            final String fromUri = intent.getStringExtra("net.mivorio.dev459376.app948098.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Each call adds one to the count and refreshes the foreground notification under the same id
     * that progress updates use.
     */
    private void startDownloadForeground(final Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves currentMap under currentFile. Nothing is saved when there are no unsaved changes, when
     * currentFile is empty, or when a save of that file is already running.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges())
        {
            startSaver(currentFile, currentMap);
        }
    }

    /**
     * The given name only chooses where the save goes; the content saved is always currentMap.
     */
    private void saveFile(final String filename)
    {
        startSaver(filename, currentMap);
    }

    /**
     * The map is registered under the file name before AudioCacheSaver starts, because the saver
     * receives only the name in FILENAME. savingFilename is set before the start so that the
     * SAVED, CANCELLED or ERROR broadcast for this file can be matched.
     */
    private void startSaver(final String filename, final AudioCacheMap map)
    {
        // A save of the same file that is already in progress is not started again.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename))
        {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, map);
            intent.putExtra("net.mivorio.dev459376.app948098.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * loadingFilename is set before the loader starts so the loader receiver can match its
     * broadcasts. A load of the queued file also removes it from the queue.
     */
    final void startLoader(final String filename)
    {
        // A load of the same file that is already in progress is not started again.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
        {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("net.mivorio.dev459376.app948098.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedFile))
                queuedFile = "";
        }
    }

    /**
     * Starts a merge-and-delete load of another cache file unless preferences mark it as not found
     * or it is the current file. filename must not be null, because length() is called on it.
     * Because loadingFilename is not set, several such loads can run at once.
     */
    public final void loadIfNotNotFound(final String filename)
    {
        if (filename.length() > 0)
        {
            boolean notfound = false;
            if (filename.length() > 0)
            {
                final SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null)
                    notfound = prefs.getBoolean("notfound_" + filename, false);
            }
            if (notfound || filename.equals(currentFile))
            {
                // It was notfound, or it is the current file; in either case,
                // no file loading is needed.
            }
            else
            {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("net.mivorio.dev459376.app948098.extra.FILENAME", filename);
                intent.putExtra("net.mivorio.dev459376.app948098.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Makes filename current. For example, with "b" registered, b's map becomes current and, when
     * rememberMap is true, first merges in the old map. With "b" not registered, a fresh empty map
     * is registered under "b" and a plain load of "b" starts, and rememberMap has no effect.
     */
    private void switchCurrentFile(final String filename, final boolean rememberMap)
    {
        final AudioCacheMap map = findCacheMap(filename);
        if (map == null)
        {
            currentMap = new AudioCacheMap(defaultCacheSize(), evictionListener);
            currentMap.statusListener = statusListener;
            registerCacheMap(filename, currentMap);
            startLoader(filename);
        } else
        {
            map.evictionListener = evictionListener;
            map.statusListener = statusListener;
            // Merge with the previous map only when asked to.
            if (rememberMap && currentMap != null && map != currentMap)
                map.merge(currentMap);
            currentMap = map;
        }
        currentFile = filename;
    }

    /**
     * Switches the current cache file, saving the old one first. For example, going from "a" to
     * "b" registers and saves a's map under "a", then switches to "b" without merging. Selecting
     * the current file does nothing, and filename must not be null.
     */
    public final void selectFile(final String filename)
    {
        if (filename.length() > 0)
        {
            // The current map may have unsaved changes, so save it before switching.
            if (currentMap != null)
            {
                // If this is the one we are already caching, then no need to do anything anyhow.
                if (filename.equals(currentFile))
                    return;
                // Without a current file name there is nothing to save the map to,
                // so switch and keep its entries.
                if (currentFile == null || currentFile.length() <= 0)
                {
                    // The old entries are kept only when a map is already registered for the new
                    // name; otherwise switchCurrentFile begins with a fresh empty map.
                    switchCurrentFile(filename, true);
                    return;
                }
                registerCacheMap(currentFile, currentMap);
                saveFile(currentFile);
            }
            // Also reached when currentMap is null, for example after onDestroy; in that case
            // nothing is saved first.
            switchCurrentFile(filename, false);
        }
    }

    private boolean hasUnsavedChanges()
    {
        // The test is strictly greater than, so with both times still 0 a new service reports no
        // unsaved changes.
        return lastChangeTime > lastSaveTime;
    }

    private void addPending(final String key)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        // Adding a key that is already present leaves the set unchanged.
        pendingDownloads.add(key);
    }

    final boolean isPending(final String key)
    {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Neither overwrites nor passes an autoplay intent. It returns the same value as downloadFile.
     */
    public final boolean requestDownload(final String fromUri, final boolean autoplay)
    {
        return downloadFile(fromUri, false, autoplay, null);
    }

    /**
     * Creates the builder once and reuses it. Anything one caller sets, such as content text or a
     * progress bar, stays on it for later builds unless the next caller sets it again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, when it is served from the cache, or when it
     * is handed to FileDownloader. It returns false for a null map, a null or empty URI, or no
     * network. Only the hand-off raises activeDownloads and marks the URI pending.
     */
    public final boolean downloadFile(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent)
    {
        // A null URI is never pending, so it falls through to the checks below and gets false.
        if (isPending(fromUri))
        {
            // It seems we are already downloading this file, so do not bother starting
            // the download anew.
            return true;
        }
        // Keep the service in the foreground while downloading.
        final Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Foreground state and the count increment wait until the download is handed to
        // FileDownloader, since every return before that would leave the count raised.
        if (currentMap != null && fromUri != null && fromUri.length() > 0)
        {
            // Unless overwriting, use the file that is already in the cache.
            if (!overwrite && currentMap.isDownloaded(fromUri))
            {
                // The downloaded flag alone is not enough: if the stored file has gone, the code
                // falls through and downloads it again.
                final String toPath = currentMap.getFilePath(fromUri);
                final File f = new File(toPath);
                if (f.exists())
                {
                    currentMap.setStatus(fromUri, CacheItem.DownloadStatus.READY);
                    broadcastAlreadyCached(fromUri, toPath);
                    return true;
                }
            }

            // Download the file if downloading is possible.
            if (NetworkChecker.isAvailable())
            {
                // mkdirs gives false when the directory already exists, and its result is not
                // checked.
                currentMap.setStatus(fromUri, CacheItem.DownloadStatus.QUEUED);
                // Ensure the directory exists.
                new File(currentMap.getCacheDirectory()).mkdirs();
                // The new path is stored in the map first, and the intent then reads it back from
                // the map.
                final String toPath = currentMap.createFilePath(fromUri);
                currentMap.setFilePath(fromUri, toPath);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("net.mivorio.dev459376.app948098.extra.FROM_URI", fromUri);
                intent.putExtra("net.mivorio.dev459376.app948098.extra.TO_PATH", currentMap.getFilePath(fromUri));
                intent.putExtra("net.mivorio.dev459376.app948098.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("net.mivorio.dev459376.app948098.extra.AUTOPLAY", autoplay);
                intent.putExtra("net.mivorio.dev459376.app948098.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("net.mivorio.dev459376.app948098.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("net.mivorio.dev459376.app948098.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("net.mivorio.dev459376.app948098.extra.OVERWRITE", false);
                final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("net.mivorio.dev459376.app948098.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Going to the foreground comes before starting the downloader, and the key is
                // marked pending after it. The DOWNLOADING broadcast also calls addPending, and
                // adding the key twice has no effect.
                startDownloadForeground(notification);
                startService(intent);
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Only a URI in QUEUED or DOWNLOADING status gets a cancel request. The bookkeeping happens
     * later when FileDownloader broadcasts CANCELLED.
     */
    public final void cancelDownload(final String fromUri)
    {
        if (currentMap != null && fromUri != null && fromUri.length() > 0)
        {
            final CacheItem.DownloadStatus status = currentMap.getStatus(fromUri);
            if (status == CacheItem.DownloadStatus.QUEUED ||
                    status == CacheItem.DownloadStatus.DOWNLOADING)
            {
                final Intent intent = new Intent("net.mivorio.dev459376.app948098.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("net.mivorio.dev459376.app948098.extra.FROM_URI", fromUri);
                intent.putExtra("net.mivorio.dev459376.app948098.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("net.mivorio.dev459376.app948098.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the item is flagged as downloaded, even if its path is empty or the
     * background delete later fails. Failures are reported only through an ERROR broadcast.
     */
    public final boolean deleteCachedFile(final String fromUri)
    {
        if (currentMap != null && fromUri != null && fromUri.length() > 0)
        {
            if (currentMap.isDownloaded(fromUri))
            {
                final String path = currentMap.getFilePath(fromUri);
                if (path != null && path.length() > 0)
                {
                    final File f = new File(path);
                    if (f.exists())
                    {
                        final FileDeleteTask task = new FileDeleteTask(
                                new FileDeleteTask.DeleteCallback()
                                {
                                    @Override
                                    public void onDeleted(boolean success)
                                    {
                                        // The callback runs after the background delete. On
                                        // success the item goes back to READY and is no longer
                                        // downloaded; on failure the map is left as it was.
                                        if (success)
                                        {
                                            // Update internal state of the item
                                            currentMap.setDownloaded(fromUri, false);
                                            currentMap.setStatus(fromUri, CacheItem.DownloadStatus.READY);

                                            broadcastDeleted(fromUri, path);
                                        } else
                                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                });
                        task.execute(path);
                    } else
                    {
                        currentMap.setDownloaded(fromUri, false);
                        currentMap.setStatus(fromUri, CacheItem.DownloadStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public final String getCacheDirectory()
    {
        return currentMap != null ? currentMap.getCacheDirectory() : "";
    }

    public final CacheItem getCacheItem(final String key)
    {
        return currentMap != null ? currentMap.getCacheItem(key) : CacheItem.empty();
    }

    public final boolean isInCache(final String key)
    {
        return currentMap != null ? currentMap.contains(key) : false;
    }

    public final boolean isFileCached(final String key)
    {
        return currentMap != null ? currentMap.isDownloaded(key) : false;
    }

    public final void setDownloadedFlag(final String key, final boolean downloaded)
    {
        if (currentMap != null)
            currentMap.setDownloaded(key, downloaded);
    }

    @Override
    public final int getProgress(final String fromUri)
    {
        // Returns -1 when there is no current map.
        return currentMap != null ? currentMap.getProgress(fromUri) : -1;
    }

    public final void setProgress(final String fromUri, final int progress)
    {
        if (currentMap != null)
            currentMap.setProgress(fromUri, progress);
    }

    @Override
    public final CacheItem.DownloadStatus getStatus(final String fromUri)
    {
        // Returns NONE when there is no current map.
        return currentMap != null ? currentMap.getStatus(fromUri) : CacheItem.DownloadStatus.NONE;
    }

    public final void setStatus(final String fromUri, final CacheItem.DownloadStatus status)
    {
        if (currentMap != null)
            currentMap.setStatus(fromUri, status);
    }

    public final void setProgressStatus(final String fromUri, final int progress, final CacheItem.DownloadStatus status)
    {
        if (currentMap != null)
            currentMap.setProgressStatus(fromUri, progress, status);
    }

    public final String getFilePath(final String fromUri)
    {
        return currentMap != null ? currentMap.getFilePath(fromUri) : "";
    }

    /**
     * The full path of a path stored in a cache item: itself when absolute, else taken as
     * relative to the cache directory.
     */
    public final String getCachedFilePath(final String path)
    {
        // For example, "music/a.mp3" with a cache directory of "/data/c" gives
        // "/data/c/music/a.mp3". With no current map the directory is "", so a relative path is
        // resolved against "".
        return new File(path).isAbsolute() ? path : new File(getCacheDirectory(), path).getPath();
    }

    public final String getFileName(final String fromUri)
    {
        return currentMap != null ? currentMap.getFileName(fromUri) : "";
    }

    /**
     * This must be declared before currentMap, because field initializers run in order and
     * currentMap's initializer passes this listener to the map.
     */
    private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener(){
        @Override
        public void onFileDeleted(final String key, final String path, final boolean success)
        {
            if (success)
            {
                broadcastDeleted(key, path);
            }
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * The field initializer gives every instance a map before onCreate runs. statusListener is not
     * assigned yet at this point, which is why onCreate attaches it.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(defaultCacheSize(), evictionListener);
    /**
     * Every status change marks the map as changed, which drives saveIfChanged. It is announced as
     * STATUS_CHANGE and is also passed to listener when one is set.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener()
    {
        @Override
        public void onStatusChanged(final String key, final CacheItem.DownloadStatus status)
        {
            lastChangeTime = System.currentTimeMillis();

            final Intent intent = new Intent();
            intent.setAction("net.mivorio.dev459376.app948098.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent as its enum constant name, so receivers must turn it back with
            // valueOf.
            intent.putExtra("net.mivorio.dev459376.app948098.extra.STATUS", status.name());
            intent.putExtra("net.mivorio.dev459376.app948098.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.listener != null)
                AudioCacheService.this.listener.onStatusChanged(key, status);
        }
    };
    /**
     * An optional direct listener called after each STATUS_CHANGE broadcast; when it is null, only
     * the broadcast is sent.
     */
    private AudioCacheApi.StatusListener listener;

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new LocalBinder wrapping this instance, so clients call the public
        // methods directly.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    /**
     * All outgoing broadcasts use the default category and go through broadcastManager. Download
     * events carry the source URI in FROM_URI and the target path in TO_PATH.
     */
    void broadcastDownloading(final String fromUri, final String toPath)
    {
        final Intent intent = new Intent();
        intent.setAction("net.mivorio.dev459376.app948098.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev459376.app948098.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev459376.app948098.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String fromUri, final String toPath)
    {
        final Intent intent = new Intent();
        intent.setAction("net.mivorio.dev459376.app948098.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev459376.app948098.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev459376.app948098.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of DOWNLOADED when downloadFile finds the file already cached.
     */
    private void broadcastAlreadyCached(final String fromUri, final String toPath)
    {
        final Intent intent = new Intent();
        intent.setAction("net.mivorio.dev459376.app948098.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev459376.app948098.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev459376.app948098.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction("net.mivorio.dev459376.app948098.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev459376.app948098.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction("net.mivorio.dev459376.app948098.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev459376.app948098.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction("net.mivorio.dev459376.app948098.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev459376.app948098.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String fromUri, final String toPath)
    {
        final Intent intent = new Intent();
        intent.setAction("net.mivorio.dev459376.app948098.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev459376.app948098.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev459376.app948098.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE and no ERROR_MESSAGE.
     */
    final void broadcastError()
    {
        final Intent intent = new Intent();
        intent.setAction("net.mivorio.dev459376.app948098.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev459376.app948098.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same action as broadcastError, but with the item's key and a message.
     */
    final void broadcastErrorMessage(final String fromUri, final String message)
    {
        final Intent intent = new Intent();
        intent.setAction("net.mivorio.dev459376.app948098.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev459376.app948098.extra.ERROR_MESSAGE", message);
        intent.putExtra("net.mivorio.dev459376.app948098.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * With a bound instance, saveIfChanged runs at once. Otherwise a SAVE_CACHE intent with
     * ONLY_IF_CHANGED starts or reaches the service, and with no FILENAME extra it falls back to
     * currentFile.
     */
    static void requestSave(final Context context, final AudioCacheService service)
    {
        // Save directly through a running service; otherwise ask the service
        // to save if there are changes.
        if (service != null)
        {
            service.saveIfChanged();
        } else
        {
            final Intent intent = new Intent("net.mivorio.dev459376.app948098.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("net.mivorio.dev459376.app948098.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * Writes the "notfound_" flag to the "AudioCacheService" preferences. apply() writes to disk
     * in the background.
     */
    private static void markNotFound(final Context context, final String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
            {
                final SharedPreferences.Editor ed = prefs.edit();
                if (ed != null)
                {
                    ed.putBoolean("notfound_" + filename, true);
                    ed.apply();
                }
            }
        }
    }

    static int defaultCacheSize()
    {
        // The capacity given to every AudioCacheMap this service creates.
        return 1024;
    }

    /**
     * Receivers are unregistered first, so no broadcast arrives while the service shuts down.
     * savingFilename is reset before the final saveIfChanged, so a save of currentFile that was
     * still running does not block it. After this, currentMap is null and the accessors return
     * their defaults.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentMap != null)
        {
            // Detaching the listeners stops the map from calling back into this destroyed service
            // if other code still holds it through the static registry.
            currentMap.statusListener = null;
            currentMap.evictionListener = null;
        }
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }
}
