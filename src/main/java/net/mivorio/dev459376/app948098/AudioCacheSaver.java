package net.mivorio.dev459376.app948098;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that cache index file, in the
 * foreground, and broadcasts SAVED, CANCELLED (no such map) or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    static final String BROADCAST_PREFIX = "net.mivorio.dev459376.app948098.AudioCacheSaver.broadcast.";
    static final String EXTRA_FILENAME = "net.mivorio.dev459376.app948098.extra.FILENAME";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * The foreground notification shared by the saver and the updater, on the channel that
     * AudioCacheService creates.
     */
    static Notification createNotification(final IntentService service)
    {
        return new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        startForeground(R.id.audio_cache_notification, createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent == null)
            return;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.findCacheMap(filename);
        String result = "CANCELLED";
        if (map != null)
        {
            try
            {
                map.write(this, filename);
                result = "SAVED";
            } catch (final IOException e)
            {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        final Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
