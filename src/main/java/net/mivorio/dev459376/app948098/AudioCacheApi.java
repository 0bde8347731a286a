package net.mivorio.dev459376.app948098;

/**
 * Read access to the per-URI cache state that lists and screens show: the download or playback
 * status and the stored playback position.
 */
public interface AudioCacheApi
{
    /**
     * Told of every status change of a cache entry, on the thread that made the change.
     */
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.DownloadStatus status);
    }

    /**
     * The stored playback position in milliseconds, or -1 when none is stored.
     */
    int getProgress(String key);

    CacheItem.DownloadStatus getStatus(String key);
}
