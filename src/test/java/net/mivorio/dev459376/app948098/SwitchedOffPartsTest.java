/*
 * Tests the ringtone service and three metadata tasks. The tasks run through load(), which waits
 * for the background result and then idles the main looper so the listener can store what it
 * received. File metadata comes from Robolectric's metadata retriever shadow, keyed by path or
 * data source, not from the file's bytes. The Shoutcast test serves a status page from a local
 * HTTP server.
 */
package net.mivorio.dev459376.app948098;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SwitchedOffPartsTest {
    private static final String PREFIX = "net.mivorio.dev459376.app948098.SetRingtoneService.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A one-element array, because the listener lambda cannot assign a local variable; it holds
     * the most recent result.
     */
    private final StreamMetadata[] loaded = new StreamMetadata[1];
    private final AsyncLoader.Listener listener = metadata -> loaded[0] = metadata;

    @SafeVarargs
    private final <P> StreamMetadata load(AsyncLoader<P> task, P... params) throws Exception {
        // Reset first, so a task that never calls back leaves null rather than the previous test's
        // value.
        loaded[0] = null;
        // get blocks until the background work ends and throws TimeoutException after ten seconds.
        task.execute(params).get(10, TimeUnit.SECONDS);
        // The result is delivered through the main looper, so loaded[0] is read only after idling
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        return loaded[0];
    }

    private File write(String name) throws Exception {
        // The file content is a fixed ten-byte stub; the tags the tests expect are registered with
        // the shadow separately.
        File file = folder.newFile(name);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{'I', 'D', '3', 4, 0, 0, 0, 0, 0, 0});
        }
        return file;
    }

    @Test
    public void ringtoneServiceSetsTheDefaultSoundOrReportsAnError() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
        AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
        builder.file = write("tone.mp3").getAbsolutePath();
        builder.title = "Tone";
        builder.kind = AudioItem.AudioKind.LOCAL_FILE;
        AudioItem item = builder.build();
        // The first pass uses the real file's URI and the second a path that does not exist, which
        // should produce RINGTONE_SET and then ERROR in that order.
        for (String uri : new String[]{item.uri, item.uri + ".missing"}) {
            item.uri = uri;
            Intent intent = new Intent(app, SetRingtoneService.class)
                    .putExtra(PREFIX + "AUDIO_ITEM", item)
                    .putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            // handleIntent runs the service's work on the test thread, so both passes finish
            // before the looper is idled.
            Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(PREFIX + "RINGTONE_SET", PREFIX + "ERROR"), actions);
        // The successful pass must leave a default ringtone in the system settings.
        assertNotNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void tagTasksReadTheTagsOfAFile() throws Exception {
        File file = write("episode.mp3");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote title");
        StreamMetadata remote = load(new RemoteTagTask(listener), file.getPath());
        assertEquals("Remote title", remote.getSongTitle());

        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // The data source must use the same descriptor, offset and length that the task gives the
        // retriever, or the shadow will not find these tags.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Asset title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");
        StreamMetadata local = load(new AssetTagTask(listener), asset);
        assertEquals("Asset title", local.getSongTitle());
        // The bitrate is stored as 128000 and read back as 128, so the task divides by 1000.
        assertEquals(128, local.bitrate);

        // A path with no registered tags gives the shared StreamMetadata.empty() instance itself,
        // which assertSame checks.
        assertSame(StreamMetadata.empty(), load(new RemoteTagTask(listener), folder.getRoot() + "/untagged.mp3"));
    }

    @Test
    public void shoutcastTaskReadsTheStatusPage() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when building the stream
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>12,1,45,100,10,128,Artist - Song</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            // The stream URL uses the server's host and port with the path "/;stream.mp3", while
            // the only handler is at "/7.html", so the task has to ask the same host and port for
            // that page.
            String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
            StreamMetadata metadata = load(new ShoutcastInfoTask(listener), stream);
            // The page body is split on commas, in order: current listeners 12, server status 1,
            // peak 45, maximum 100, unique 10, bitrate 128, then the song title.
            assertEquals("Artist - Song", metadata.getSongTitle());
            assertEquals(12, metadata.currentListeners);
            assertEquals(1, metadata.serverStatus);
            assertEquals(45, metadata.peakListeners);
            assertEquals(100, metadata.maxListeners);
            assertEquals(10, metadata.uniqueListeners);
            assertEquals(128, metadata.bitrate);
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
