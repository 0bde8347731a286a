package net.mivorio.dev459376.app948098;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache index file into a new map, registers it with AudioCacheService under the file
 * name and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the FILENAME and MERGE_AND_DELETE
 * extras of the request.
 */
public class AudioCacheLoader extends IntentService
{
    static final String BROADCAST_PREFIX = "net.mivorio.dev459376.app948098.AudioCacheLoader.broadcast.";
    static final String EXTRA_FILENAME = "net.mivorio.dev459376.app948098.extra.FILENAME";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent == null)
            return;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "ERROR";
        if (filename != null && filename.length() > 0)
        {
            try
            {
                AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(this, filename));
                result = "LOADED";
            } catch (final FileNotFoundException e)
            {
                result = "FILE_NOT_FOUND";
            } catch (final IOException e)
            {
                e.printStackTrace();
            }
        }
        AudioCacheSaver.sendResult(this, BROADCAST_PREFIX + result, intent);
    }
}
