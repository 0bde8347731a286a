/*
 * End-to-end Robolectric tests of podcast downloads. Screens start through ActivityController,
 * user actions go through menus, context items and clicks, and a local HttpServer serves the
 * episode bytes. Robolectric only records service starts, so runServices hands each recorded
 * intent to its service. FileDownloader work runs on chained threads so downloads go one at a
 * time. The gate latch holds a big episode mid-transfer so a test can observe progress or cancel
 * before it finishes. Assertions read status text, notification extras, cache state, files on disk
 * and local broadcasts.
 */
package net.mivorio.dev459376.app948098;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloads, run from the list and episode screens against an episode server on
 * 127.0.0.1. The test stands in for Android's service starts: it hands each started intent to
 * its service, and runs downloads on a thread of their own.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Prefix of the app's actions, extras and class names; runServices strips it from component
     * names to switch on simple names.
     */
    static final String NS = "net.mivorio.dev459376.app948098.";
    static final int MIB = 1024 * 1024;

    private HttpServer server;
    private String base;
    /** When set, a /big episode (4 MiB) stops after 3 MiB until it is counted down. */
    private volatile CountDownLatch gate;
    private Application app;
    private ServiceController<AudioCacheService> cacheController;
    private AudioCacheService cache;
    private FileDownloader downloader;
    /**
     * The newest download thread; each new one joins it before starting its own work.
     */
    private Thread download;
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    /**
     * Starts for services this test does not run, such as the player's PLAY, kept so tests can
     * inspect them.
     */
    private final List<Intent> otherStarts = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        // Reports external storage as mounted to any code that checks its state before writing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 takes any free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        // A thread pool keeps one request blocked on the gate from holding up the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        app = RuntimeEnvironment.getApplication();
        startCacheService();
    }

    @After
    public void tearDown() {
        // Releases a server thread still waiting on the gate so it can finish before the server
        // stops.
        if (gate != null) {
            gate.countDown();
        }
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        for (ActivityController<?> screen : screens) {
            // Screens are paused, stopped and destroyed in lifecycle order so their receivers and
            // bindings are released.
            screen.pause().stop().destroy();
        }
        cacheController.destroy();
        server.stop(0);
    }

    /**
     * /error answers 500 with no body and /page answers a small HTML page. Every other path
     * answers audio/mpeg: 4 MiB for /big paths and 64 KiB otherwise.
     */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/error")) {
            exchange.sendResponseHeaders(500, -1);
        } else if (path.startsWith("/page")) {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // 13 is the byte length of "<html></html>".
            exchange.sendResponseHeaders(200, 13);
            exchange.getResponseBody().write("<html></html>".getBytes("UTF-8"));
        } else {
            byte[] body = new byte[path.startsWith("/big") ? 4 * MIB : 64 * 1024];
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            try {
                // Writes and flushes at most the first 3 MiB so the client sees progress. Only a 4
                // MiB body goes on to wait, for up to 20 s, on a set gate and then sends its last
                // 1 MiB.
                out.write(body, 0, Math.min(body.length, 3 * MIB));
                out.flush();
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
        // Closing ends the response, including the bodiless 500.
        exchange.close();
    }

    /** The cache service of a freshly started app: no cache map is in memory yet. */
    private void startCacheService() {
        if (cacheController != null) {
            // An earlier service is destroyed first so only one holds the cache at a time.
            cacheController.destroy();
        }
        // Registering null for both index files leaves no map in memory, so the new service has to
        // load them from disk.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Podcast_1580881094_acec5876d8_cache.dat", null);
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
        // The screens bind with START, the player with no action; both reach this one service.
        for (String action : new String[] {NS + "AudioCache.action.START", null}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, AudioCacheService.class),
                    new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        }
    }

    /** Hands every started intent to its service, as Android would. */
    private void runServices() {
        idle();
        // After each dispatch the main looper idles, so broadcasts and the starts they trigger
        // join the queue; the loop ends only when no started intent is left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            final Intent request = intent;
            switch (intent.getComponent().getClassName().substring(NS.length())) {
                case "AudioCacheService":
                    // Only starts with an action reach onStartCommand; an intent with no action is
                    // skipped.
                    if (intent.getAction() != null) {
                        cache.onStartCommand(intent, 0, 0);
                    }
                    break;
                case "FileDownloader":
                    // One FileDownloader instance is reused so a cancel reaches the same object
                    // that is downloading.
                    if (downloader == null) {
                        downloader = Robolectric.buildService(FileDownloader.class, intent).create().get();
                    }
                    // A cancel runs at once on the test thread so it can reach a download already
                    // in progress on a worker thread.
                    if (FileDownloader.ACTION_CANCEL_DOWNLOAD.equals(intent.getAction())) {
                        downloader.onStartCommand(intent, 0, 0);
                    } else {
                        // One worker takes the downloads in turn.
                        FileDownloader service = downloader;
                        // Each new thread first joins the previous one, so queued downloads run
                        // one at a time in the order they were started.
                        Thread previous = download;
                        download = new Thread(() -> {
                            try {
                                if (previous != null) {
                                    previous.join();
                                }
                                service.onHandleIntent(request);
                            } catch (InterruptedException ignored) {
                                // The test ended.
                            }
                        });
                        download.start();
                    }
                    break;
                case "AudioCacheLoader":
                    // Loader, saver, updater and playlist-manager work runs synchronously on the
                    // test thread.
                    Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
                    break;
                case "AudioCacheSaver":
                    Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
                    break;
                case "AudioCacheUpdater":
                    Robolectric.buildService(AudioCacheUpdater.class, intent).create().get().onHandleIntent(intent);
                    break;
                case "Podcast_1580881094_acec5876d8_PlaylistManager":
                    Robolectric.buildService(Podcast_1580881094_acec5876d8_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
                    break;
                default:
                    otherStarts.add(intent);
            }
        }
    }

    private void awaitDownload() throws InterruptedException {
        // Waits up to 20 s for the last download thread, fails if it is still running, then
        // handles the starts it made.
        download.join(20000);
        assertFalse("download still running", download.isAlive());
        runServices();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 20 s, idling the main looper each time so work posted from
        // download threads runs before the condition is checked.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out");
    }

    /** The download notification, once it shows progress. */
    private Notification awaitProgressNotification() throws InterruptedException {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A progress above 0 shows bytes have arrived, not just that the notification was posted.
        waitFor(() -> shadowOf(nm).getNotification(R.id.audio_download_notification) != null
                && shadowOf(nm).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        return shadowOf(nm).getNotification(R.id.audio_download_notification);
    }

    /** What each local broadcast of the action gives, once the screens have handled it. */
    private <T> List<T> record(String action, Function<Intent, T> what) {
        // The returned list fills as broadcasts arrive; each receiver is kept so tearDown can
        // unregister it.
        List<T> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(what.apply(intent));
            }
        };
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        return seen;
    }

    private Playlist playlist(String... files) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Podcast_1580881094_acec5876d8/podcast_playlist_5";
        builder.items = new ArrayList<>();
        for (String file : files) {
            AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
            item.file = file;
            item.title = "Episode";
            item.kind = AudioItem.AudioKind.PODCAST;
            builder.items.add(item.build());
        }
        builder.timestamp = System.currentTimeMillis();
        builder.className = Podcast_1580881094_acec5876d8_Episode.class.getName();
        return builder.build();
    }

    private <T extends Activity> T start(ActivityController<T> screen) {
        // setup takes the screen through its start-up lifecycle, and runServices then handles the
        // services it started before the test goes on.
        screens.add(screen.setup());
        runServices();
        return screen.get();
    }

    private Podcast_1580881094_acec5876d8_Episode startEpisode(String file) {
        // The episode screen reads the shared playlist, so it is set before the screen is built;
        // TRACK_INDEX 0 picks its single episode.
        Podcast_1580881094_acec5876d8_PlaylistManager.setSharedPlaylist(playlist(file));
        return start(Robolectric.buildActivity(Podcast_1580881094_acec5876d8_Episode.class,
                new Intent(app, Podcast_1580881094_acec5876d8_Episode.class).putExtra("TRACK_INDEX", 0)));
    }

    /** Starts the list on a saved playlist of the episodes, which it loads. */
    private Podcast_1580881094_acec5876d8 startList(String... files) throws IOException {
        // The saved file is what the list screen loads when it starts.
        new Playlist.PlaylistStore(playlist(files)).save(app, "Podcast_1580881094_acec5876d8_playlist.json");
        return start(Robolectric.buildActivity(Podcast_1580881094_acec5876d8.class));
    }

    /** A tap on the list's context menu item of the group, for the row. */
    private void listContextItem(Podcast_1580881094_acec5876d8 list, int group, int row) {
        // The item's id carries the row and its group picks the action, as used by the calls to
        // this helper.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        list.onContextItemSelected(item);
        runServices();
    }

    private static String statusLine(Activity episode) {
        return ((TextView) episode.findViewById(R.id.status_text)).getText().toString();
    }

    private static String rowStatus(Podcast_1580881094_acec5876d8 list) {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // A holder is created and bound for row 0 on the spot, so the status can be read without a
        // laid-out list.
        RecyclerView.ViewHolder holder = recycler.getAdapter().createViewHolder(recycler, 0);
        recycler.getAdapter().bindViewHolder(holder, 0);
        return ((TextView) holder.itemView.findViewById(R.id.item_status)).getText().toString();
    }

    @Test
    public void episodeOptionsDownloadShowsProgressThenDownloaded() throws Exception {
        // The 4 MiB episode stalls at 3 MiB until the gate opens.
        gate = new CountDownLatch(1);
        String uri = base + "big1.mp3";
        Podcast_1580881094_acec5876d8_Episode episode = startEpisode(uri);
        List<String> lines = record(NS + "FileDownloader.broadcast.PROGRESS", intent -> statusLine(episode));

        shadowOf(episode).clickMenuItem(R.id.download);
        runServices();
        Notification progress = awaitProgressNotification();
        // The maximum is the server's full 4 MiB content length.
        assertEquals(4 * MIB, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        int bytes = progress.extras.getInt(Notification.EXTRA_PROGRESS);
        // While the transfer is held there is exactly one PROGRESS broadcast, and the status line
        // then shows the same byte count as the notification.
        assertEquals(Collections.singletonList(FormatUtils.formatByteProgress(episode, bytes, 4 * MIB,
                episode.getString(R.string.downloading_x_of_y_bytesize))), lines);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.download_progress).getVisibility());
        // During the download the cache service is in the foreground with the download
        // notification.
        assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());

        // Opening the gate lets the server send the last 1 MiB.
        gate.countDown();
        awaitDownload();
        assertEquals("Downloaded", statusLine(episode));
        assertEquals(CacheItem.DownloadStatus.DOWNLOADED, cache.getStatus(uri));
        assertEquals(4 * MIB, new File(cache.getFilePath(uri)).length());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadFirstPlayDownloadsThenAsksThePlayerToPlay() throws Exception {
        // commit writes synchronously, so the screen sees DOWNLOAD mode before play is clicked.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("playback_mode", PlaybackMode.DOWNLOAD.name()).commit();
        String uri = base + "episode2.mp3";
        Podcast_1580881094_acec5876d8_Episode episode = startEpisode(uri);

        episode.findViewById(R.id.play).performClick();
        runServices();
        awaitDownload();
        assertTrue(cache.isFileCached(uri));
        // get() fails the test if no PLAY start was recorded.
        Intent play = otherStarts.stream().filter(i -> (NS + "audio.action.PLAY").equals(i.getAction())).findFirst().get();
        assertEquals(0, play.getIntExtra(NS + "extra.TRACK_INDEX", -1));
    }

    @Test
    public void cancelStopsTheDownloadAndDropsThePartialFile() throws Exception {
        gate = new CountDownLatch(1);
        String uri = base + "big3.mp3";
        Podcast_1580881094_acec5876d8_Episode episode = startEpisode(uri);
        List<String> statuses = record(NS + "AudioCache.broadcast.STATUS_CHANGE", intent -> intent.getStringExtra(NS + "extra.STATUS"));
        episode.onContextItemSelected(new RoboMenuItem(12));
        runServices();
        awaitProgressNotification();

        episode.onContextItemSelected(new RoboMenuItem(13));
        runServices();
        // The gate opens only after the cancel, so the cancel always lands mid-transfer.
        gate.countDown();
        awaitDownload();
        assertEquals("Cancelled", statusLine(episode));
        // The failure message shows every status broadcast seen.
        assertFalse(statuses.toString(), statuses.contains("ERROR"));
        assertEquals(CacheItem.DownloadStatus.CANCELLED, cache.getStatus(uri));
        // The partial file is removed, not left at 3 MiB.
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void listDownloadStaysAfterRestartUntilDeleted() throws Exception {
        String uri = base + "episode4.mp3";
        listContextItem(startList(uri), 12, 0);
        awaitDownload();
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());
        // The cache index was written to disk, which the restart below depends on.
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // The new service has no map in memory, so every check after this line proves the download
        // state came back from disk.
        startCacheService();
        Menu options = ((Toolbar) startEpisode(uri).findViewById(R.id.toolbar)).getMenu();
        assertTrue(options.findItem(R.id.delete).isVisible());
        assertFalse(options.findItem(R.id.download).isVisible());
        Podcast_1580881094_acec5876d8 list = startList(uri);
        assertEquals("Downloaded", rowStatus(list));
        // A request for the cached file answers at once, without a foreground download.
        assertTrue(cache.requestDownload(uri, false));
        assertNull(shadowOf(cache).getLastForegroundNotification());

        // Deleting a downloaded file needs no network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        listContextItem(list, 19, 0);
        // Deletion finishes asynchronously, so the test waits for the cache to drop the file.
        waitFor(() -> !cache.isFileCached(uri));
        assertFalse(file.exists());
        assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        assertFalse("Downloaded".equals(rowStatus(list)));
    }

    @Test
    public void serverErrorAndHtmlAnswerEndInError() throws Exception {
        String failing = base + "error.mp3";
        Podcast_1580881094_acec5876d8_Episode episode = startEpisode(failing);
        shadowOf(episode).clickMenuItem(R.id.download);
        runServices();
        awaitDownload();
        assertEquals(CacheItem.DownloadStatus.ERROR, cache.getStatus(failing));
        // The status line shows the HTTP status code and reason from the server.
        assertEquals(episode.getString(R.string.error_message, "HTTP 500 Internal Server Error"), statusLine(episode));

        String page = base + "page.mp3";
        listContextItem(startList(page), 12, 0);
        awaitDownload();
        assertEquals(CacheItem.DownloadStatus.ERROR, cache.getStatus(page));
        // The list reports the HTML answer as an unacceptable content type, and no file is left
        // behind.
        assertEquals("Unacceptable content-type.", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(cache.getFilePath(page)).exists());
    }

    @Test
    public void aCancelForAnotherDownloadIsIgnoredAndOneNamingNoneStopsTheRunningOne() throws Exception {
        gate = new CountDownLatch(1);
        String uri = base + "big7.mp3";
        Podcast_1580881094_acec5876d8_Episode episode = startEpisode(uri);
        List<String> errors = record(NS + "FileDownloader.broadcast.ERROR", intent -> intent.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        shadowOf(episode).clickMenuItem(R.id.download);
        runServices();
        awaitProgressNotification();

        // A cancel naming another URI leaves the running download alone; the following cancel
        // names no URI and stops it.
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL_DOWNLOAD).putExtra(FileDownloader.EXTRA_FROM_URI, base + "other.mp3"), 0, 0);
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL_DOWNLOAD), 0, 0);
        gate.countDown();
        awaitDownload();
        // Cancelling sends no ERROR broadcast.
        assertEquals(Collections.emptyList(), errors);
        assertEquals(CacheItem.DownloadStatus.CANCELLED, cache.getStatus(uri));
    }

    @Test
    public void cancelLeavesTheQueuedDownloadToRun() throws Exception {
        gate = new CountDownLatch(1);
        String first = base + "big6.mp3";
        String second = base + "episode6.mp3";
        Podcast_1580881094_acec5876d8 list = startList(first, second);
        List<String> cancelled = record(NS + "FileDownloader.broadcast.CANCELLED", intent -> intent.getStringExtra(FileDownloader.EXTRA_FROM_URI));
        // On each DOWNLOADING broadcast this records whether the cache service had left the
        // foreground; two false values mean it stayed in the foreground from one download to the
        // next.
        List<Boolean> foregroundStopped = record(NS + "FileDownloader.broadcast.DOWNLOADING", intent -> shadowOf(cache).isForegroundStopped());
        listContextItem(list, 12, 0);
        // The second download queues behind the first thread.
        listContextItem(list, 12, 1);
        awaitProgressNotification();

        // Only row 0's download is cancelled.
        listContextItem(list, 13, 0);
        gate.countDown();
        awaitDownload();
        assertEquals(Collections.singletonList(first), cancelled);
        assertEquals(Arrays.asList(false, false), foregroundStopped);
        // The queued second episode still downloads after the first is cancelled, and the service
        // leaves the foreground only after that.
        assertEquals(CacheItem.DownloadStatus.DOWNLOADED, cache.getStatus(second));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }
}
