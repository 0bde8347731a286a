/*
 * Holds one mutable cache entry, whose status constants each carry a string resource id for
 * display. empty() gives an entry with the default field values, and copy() gives a separate entry
 * with the same four fields.
 */
package net.mivorio.dev459376.app948098;

import android.content.Context;

/**
 * One entry of an AudioCacheMap. flagged tells that the file at path holds the whole download;
 * progress is the stored playback position in milliseconds (-1 for none).
 */
public class CacheItem
{
    public enum DownloadStatus
    {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        READY(R.string.status_ready),
        STREAMING(R.string.status_streaming),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        private final int textId;

        DownloadStatus(final int textId)
        {
            this.textId = textId;
        }

        /**
         * The text is looked up through the given context each time, so it follows that context's
         * current language.
         */
        public CharSequence getDisplayText(final Context context)
        {
            return context.getText(textId);
        }
    }

    public boolean flagged;
    public String path = "";
    public DownloadStatus status = DownloadStatus.NONE;
    public int progress = -1;

    public static CacheItem empty()
    {
        return new CacheItem();
    }

    /**
     * Assigns the four fields one by one; sharing path is harmless because Java strings cannot
     * change.
     */
    CacheItem copy()
    {
        final CacheItem item = new CacheItem();
        item.flagged = flagged;
        item.path = path;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
