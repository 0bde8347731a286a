/*
 * Handles each request on the IntentService worker thread. It reads the item's audio from an app
 * asset, a local file or a URL, and registers a media-store entry flagged for the requested sound
 * type. It then copies the bytes into that entry and sets it as the system default for the type.
 * The item, asset folder and type come from PREFIX-keyed extras. Any IOException or
 * RuntimeException on the way leaves the result at ERROR, and one local broadcast of the result
 * action follows either way.
 */
package net.mivorio.dev459376.app948098;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies an item's audio file to external storage, adds it to the media store and makes it the
 * default ringtone, notification or alarm sound; then broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "net.mivorio.dev459376.app948098.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item makes item.isAsset() throw NullPointerException, which the
        // RuntimeException catch turns into an ERROR broadcast.
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type extra the file becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The result stays ERROR unless every step through setActualDefaultRingtoneUri succeeds.
        String result = PREFIX + "ERROR";
        try {
            // An asset is looked up under the folder only when one is given; for example, folder
            // "tones" and uri "bell.mp3" open "tones/bell.mp3". A local file opens the path of the
            // parsed URI, and anything else is fetched as a URL.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
                    : item.isLocalFile() ? new FileInputStream(Uri.parse(item.uri).getPath())
                    : new URL(item.uri).openStream();
            // Notification and alarm types go to their own public folders; any other type value,
            // TYPE_RINGTONE included, goes to Ringtones.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            String name = Uri.parse(item.uri).getLastPathSegment();
            // The MIME type is guessed from the file name's extension; when it is unknown, the
            // column is left out rather than stored as null.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            if (mimeType != null) {
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            }
            // For the three known types exactly one of these flags is true, and the entry is never
            // marked as music.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            Uri uri;
            OutputStream out;
            // From Android Q the entry is inserted first and written through the resolver. Older
            // versions write the file straight into the public folder and point the entry's DATA
            // column at it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store keeps the file itself.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = resolver.openOutputStream(uri);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                String path = new File(dir, name).getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                // A copy set before replaces its old entry.
                resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = new FileOutputStream(path);
            }
            try {
                // Copies in 8 KB chunks until read reports end of stream with -1.
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
            // The default is set only after the whole file is written, so the system never points
            // at a partial copy.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = PREFIX + "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            // On failure only the stack trace is logged, and the ERROR broadcast below still goes
            // out.
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }
}
