package net.mivorio.dev459376.app948098;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache index file that is not the current one: SET_DOWNLOADED
 * marks KEY as downloaded to PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the
 * file's contents) and writes the file, in the foreground. The SAVED, CANCELLED or ERROR broadcast
 * carries all the request's extras, so AUTOPLAY and AUTOPLAY_INTENT come back with it.
 */
public class AudioCacheUpdater extends IntentService
{
    static final String ACTION_SET_DOWNLOADED = "net.mivorio.dev459376.app948098.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_PREFIX = "net.mivorio.dev459376.app948098.AudioCacheUpdater.broadcast.";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "net.mivorio.dev459376.app948098.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "net.mivorio.dev459376.app948098.extra.KEY";
    static final String EXTRA_PATH = "net.mivorio.dev459376.app948098.extra.PATH";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        AudioCacheSaver.startInForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent == null)
            return;
        final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        final String path = intent.getStringExtra(EXTRA_PATH);
        String result = "CANCELLED";
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction()) && filename != null && filename.length() > 0
                && key != null && key.length() > 0 && path != null && path.length() > 0)
        {
            try
            {
                AudioCacheMap map = AudioCacheService.findCacheMap(filename);
                if (map == null)
                {
                    try
                    {
                        map = AudioCacheMap.read(this, filename);
                    } catch (final FileNotFoundException e)
                    {
                        map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                }
                map.setFilePath(key, path);
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.DownloadStatus.DOWNLOADED);
                map.write(this, filename);
                result = "SAVED";
            } catch (final IOException e)
            {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        AudioCacheSaver.sendResult(this, BROADCAST_PREFIX + result, intent);
    }
}
