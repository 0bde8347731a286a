package net.mivorio.dev459376.app948098;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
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

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * Puts the saver or the updater in the foreground, on the channel that AudioCacheService
     * creates.
     */
    static void startInForeground(final IntentService service)
    {
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build());
    }

    /**
     * Sends the result broadcast of a loader, saver or updater with all the request's extras.
     */
    static void sendResult(final Context context, final String action, final Intent request)
    {
        final Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null)
            broadcast.putExtras(request.getExtras());
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        startInForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent == null)
            return;
        final String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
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
        sendResult(this, BROADCAST_PREFIX + result, intent);
    }
}
