package net.mivorio.dev459376.app948098;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download jobs, run from the list and episode screens against an episode server on
 * 127.0.0.1. The test stands in for Android's service starts: it hands each started intent to
 * the service, and runs downloads on a thread of their own.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    static final int MIB = 1024 * 1024;
    static final String START = "net.mivorio.dev459376.app948098.AudioCache.action.START";

    private HttpServer server;
    private String base;
    /** When set, a /big episode (4 MiB) stops after 3 MiB until it is counted down. */
    private volatile CountDownLatch gate;
    private Application app;
    private AudioCacheService cache;
    private FileDownloader downloader;
    private Thread download;
    private final List<Intent> otherStarts = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        System.setProperty("robolectric.bindRealServices", "true");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        app = RuntimeEnvironment.getApplication();
        startCacheService();
    }

    @After
    public void tearDown() {
        if (gate != null) {
            gate.countDown();
        }
        server.stop(0);
        System.clearProperty("robolectric.bindRealServices");
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/error")) {
            exchange.sendResponseHeaders(500, -1);
        } else if (path.startsWith("/page")) {
            byte[] page = "<html><body>Moved</body></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
        } else {
            byte[] body = new byte[path.startsWith("/big") ? 4 * MIB : 64 * 1024];
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body, 0, Math.min(body.length, 3 * MIB));
            out.flush();
            try {
                if (body.length > 3 * MIB) {
                    if (gate != null) {
                        gate.await(20, TimeUnit.SECONDS);
                    }
                    out.write(body, 3 * MIB, body.length - 3 * MIB);
                }
            } catch (IOException | InterruptedException ignored) {
                // The client hung up.
            }
        }
        exchange.close();
    }

    /** The cache service of a freshly started app: no cache map is in memory yet. */
    private void startCacheService() {
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Podcast_1580881094_acec5876d8_cache.dat", null);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The screens bind with START, the player with no action; both reach this one service.
        for (String action : new String[] {START, null}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, AudioCacheService.class),
                    new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        }
    }

    /** Hands every started intent to its service, as Android would. */
    private void runServices() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
            if (name.equals(AudioCacheService.class.getName())) {
                if (intent.getAction() != null) {
                    cache.onStartCommand(intent, 0, 0);
                }
            } else if (name.equals(FileDownloader.class.getName())) {
                if (FileDownloader.ACTION_CANCEL_DOWNLOAD.equals(intent.getAction())) {
                    downloader.onStartCommand(intent, 0, 0);
                } else {
                    final Intent request = intent;
                    final FileDownloader service = Robolectric.buildService(FileDownloader.class, intent).create().get();
                    downloader = service;
                    download = new Thread(() -> service.onHandleIntent(request));
                    download.start();
                }
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                Robolectric.buildService(AudioCacheUpdater.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(Podcast_1580881094_acec5876d8_PlaylistManager.class.getName())) {
                Robolectric.buildService(Podcast_1580881094_acec5876d8_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            } else {
                otherStarts.add(intent);
            }
            idle();
        }
    }

    private void awaitDownload() throws InterruptedException {
        download.join(20000);
        assertFalse("download still running", download.isAlive());
        runServices();
    }

    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out");
    }

    private Playlist playlist(String file) {
        AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
        item.file = file;
        item.title = "Episode";
        item.description = "An episode";
        item.kind = AudioItem.AudioKind.PODCAST;
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Podcast_1580881094_acec5876d8/podcast_playlist_5";
        builder.items = Collections.singletonList(item.build());
        builder.timestamp = System.currentTimeMillis();
        builder.className = Podcast_1580881094_acec5876d8_Episode.class.getName();
        return builder.build();
    }

    private Podcast_1580881094_acec5876d8_Episode startEpisode(String file) {
        Podcast_1580881094_acec5876d8_PlaylistManager.setSharedPlaylist(playlist(file));
        Intent intent = new Intent(app, Podcast_1580881094_acec5876d8_Episode.class).putExtra("TRACK_INDEX", 0);
        Podcast_1580881094_acec5876d8_Episode episode = Robolectric.buildActivity(Podcast_1580881094_acec5876d8_Episode.class, intent).setup().get();
        runServices();
        return episode;
    }

    /** Starts the list on a saved playlist of one episode, which it loads. */
    private Podcast_1580881094_acec5876d8 startList(String file) throws IOException {
        new Playlist.PlaylistStore(playlist(file)).save(app, "Podcast_1580881094_acec5876d8_playlist.json");
        Podcast_1580881094_acec5876d8 list = Robolectric.buildActivity(Podcast_1580881094_acec5876d8.class).setup().get();
        runServices();
        return list;
    }

    private static boolean contextItem(android.app.Activity activity, int group) {
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(group);
        return activity.onContextItemSelected(item);
    }

    private static String statusLine(android.app.Activity activity) {
        return ((TextView) activity.findViewById(R.id.status_text)).getText().toString();
    }

    private static String rowStatus(Podcast_1580881094_acec5876d8 list) {
        RecyclerView.Adapter adapter = ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder((RecyclerView) list.findViewById(R.id.recycler), 0);
        adapter.bindViewHolder(holder, 0);
        return ((TextView) holder.itemView.findViewById(R.id.item_status)).getText().toString();
    }

    @Test
    public void episodeOptionsDownloadShowsProgressThenDownloaded() throws Exception {
        gate = new CountDownLatch(1);
        String uri = base + "big1.mp3";
        Podcast_1580881094_acec5876d8_Episode episode = startEpisode(uri);

        shadowOf(episode).clickMenuItem(R.id.download);
        runServices();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).getNotification(R.id.audio_download_notification) != null
                && shadowOf(nm).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        Notification progress = shadowOf(nm).getNotification(R.id.audio_download_notification);
        assertEquals(4 * MIB, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        int bytes = progress.extras.getInt(Notification.EXTRA_PROGRESS);
        assertEquals(FormatUtils.formatByteProgress(episode, bytes, 4 * MIB, episode.getString(R.string.downloading_x_of_y_bytesize)),
                statusLine(episode));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.download_progress).getVisibility());
        assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());

        gate.countDown();
        awaitDownload();
        assertEquals("Downloaded", statusLine(episode));
        assertEquals(CacheItem.DownloadStatus.DOWNLOADED, cache.getStatus(uri));
        assertEquals(4 * MIB, new File(cache.getFilePath(uri)).length());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadFirstPlayDownloadsThenPlays() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("playback_mode", PlaybackMode.DOWNLOAD.name()).commit();
        String uri = base + "episode2.mp3";
        Podcast_1580881094_acec5876d8_Episode episode = startEpisode(uri);

        episode.findViewById(R.id.play).performClick();
        runServices();
        awaitDownload();
        assertTrue(cache.isFileCached(uri));
        Intent play = null;
        for (Intent intent : otherStarts) {
            if ("net.mivorio.dev459376.app948098.audio.action.PLAY".equals(intent.getAction())) {
                play = intent;
            }
        }
        assertTrue("no PLAY sent", play != null);
        assertEquals(0, play.getIntExtra("net.mivorio.dev459376.app948098.extra.TRACK_INDEX", -1));

        // The player the screen is bound to takes the PLAY and plays the downloaded file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        AudioService[] player = new AudioService[1];
        app.bindService(new Intent("net.mivorio.dev459376.app948098.audio.action.START", null, app, AudioService.class),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        player[0] = (AudioService) ((LocalBinder) service).serviceRef.get();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        idle();
        player[0].onStartCommand(play, 0, 0);
        idle();
        assertTrue(player[0].isPlaying());
        assertTrue(player[0].isPlayingFromCache());
    }

    @Test
    public void cancelStopsTheDownloadAndDropsThePartialFile() throws Exception {
        gate = new CountDownLatch(1);
        String uri = base + "big3.mp3";
        Podcast_1580881094_acec5876d8_Episode episode = startEpisode(uri);
        episode.onContextItemSelected(new RoboMenuItem(12));
        runServices();
        waitFor(() -> cache.getStatus(uri) == CacheItem.DownloadStatus.DOWNLOADING && statusLine(episode).startsWith("Downloading "));

        episode.onContextItemSelected(new RoboMenuItem(13));
        runServices();
        gate.countDown();
        awaitDownload();
        assertEquals("Cancelled", statusLine(episode));
        assertEquals(CacheItem.DownloadStatus.CANCELLED, cache.getStatus(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void listDeletesADownloadedEpisode() throws Exception {
        String uri = base + "episode4.mp3";
        Podcast_1580881094_acec5876d8 list = startList(uri);
        contextItem(list, 12);
        runServices();
        awaitDownload();
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());
        assertEquals("Downloaded", rowStatus(list));

        contextItem(list, 19);
        waitFor(() -> !cache.isFileCached(uri));
        assertFalse(file.exists());
        assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        assertFalse("Downloaded".equals(rowStatus(list)));
    }

    @Test
    public void downloadedEpisodeIsStillDownloadedAfterRestart() throws Exception {
        String uri = base + "episode5.mp3";
        Podcast_1580881094_acec5876d8 list = startList(uri);
        contextItem(list, 12);
        runServices();
        awaitDownload();
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        startCacheService();
        Podcast_1580881094_acec5876d8_Episode episode = startEpisode(uri);
        Menu options = ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu();
        assertTrue(options.findItem(R.id.delete).isVisible());
        assertFalse(options.findItem(R.id.download).isVisible());
        Podcast_1580881094_acec5876d8 restarted = startList(uri);
        assertEquals("Downloaded", rowStatus(restarted));
        // A request for the cached file answers at once, without a foreground download.
        assertTrue(cache.requestDownload(uri, false));
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void serverErrorAndHtmlAnswerEndInError() throws Exception {
        String failing = base + "error.mp3";
        Podcast_1580881094_acec5876d8_Episode episode = startEpisode(failing);
        shadowOf(episode).clickMenuItem(R.id.download);
        runServices();
        awaitDownload();
        assertEquals(CacheItem.DownloadStatus.ERROR, cache.getStatus(failing));
        assertEquals(episode.getString(R.string.error_message, "HTTP 500 Internal Server Error"), statusLine(episode));

        String page = base + "page.mp3";
        Podcast_1580881094_acec5876d8 list = startList(page);
        contextItem(list, 12);
        runServices();
        awaitDownload();
        assertEquals(CacheItem.DownloadStatus.ERROR, cache.getStatus(page));
        assertEquals("Unacceptable content-type.", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(cache.getFilePath(page)).exists());
    }
}
