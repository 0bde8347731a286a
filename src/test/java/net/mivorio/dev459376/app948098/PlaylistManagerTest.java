/*
 * Tests the playlist manager service by sending its actions through onHandleIntent and recording
 * the local broadcasts it replies with. setUp registers one receiver for all five reply names, and
 * run() clears that record before each action, so each call returns only that action's replies.
 * The LOAD tests write a playlist file with a chosen age and vary the maximum age. The SAVE,
 * EXPAND and CANCEL tests also read or set the static shared playlist, so the order of calls
 * inside each test matters.
 */
package net.mivorio.dev459376.app948098;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String ACTION = "net.mivorio.dev459376.app948098.Podcast_1580881094_acec5876d8.PlaylistManager.action.";
    private static final String BROADCAST = "net.mivorio.dev459376.app948098.Podcast_1580881094_acec5876d8.PlaylistManager.broadcast.";
    private static final String EXTRA = "net.mivorio.dev459376.app948098.PlaylistManager.extra.";
    /**
     * Every test reads and writes this one file in the app's files directory, so a test that
     * deletes or rewrites it changes what later LOAD calls in that test see.
     */
    private static final String FILE = "Podcast_1580881094_acec5876d8_playlist.json";
    private static final String PATH = "Podcast_1580881094_acec5876d8/podcast_playlist_5";
    private static final long DAY = 86400000L;

    private Application app;
    private Podcast_1580881094_acec5876d8_PlaylistManager manager;
    /** Each broadcast as "NAME" or "NAME STATUS". */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = Robolectric.buildService(Podcast_1580881094_acec5876d8_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        // Local broadcast matching needs every category an intent carries to be in the filter, so
        // this lets replies that carry the default category through; without it they would not be
        // heard.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Strips the shared prefix, so a stale load is recorded as "PLAYLIST_NOT_LOADED
                // STALE" and a plain reply as "PLAYLIST_LOADED".
                heard.add(intent.getAction().substring(BROADCAST.length()) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    /**
     * The LOAD test checks that the loaded playlist's id equals PATH, so the builder's path is
     * what later identifies the playlist.
     */
    private Playlist template() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = PATH;
        builder.className = Podcast_1580881094_acec5876d8_Episode.class.getName();
        return builder.build();
    }

    private void saveWithAge(long ageMillis) throws Exception {
        Playlist playlist = template();
        // A negative age puts the timestamp in the future; for example -DAY/24 means one hour
        // ahead.
        playlist.timestamp = System.currentTimeMillis() - ageMillis;
        new Playlist.PlaylistStore(playlist).save(app, FILE);
    }

    private String run(String action, long maxAgeMillis) {
        Intent intent = new Intent(ACTION + action).putExtra(EXTRA + "FILENAME", FILE);
        // Pass -1 to leave the extra out, as SAVE and EXPAND do, so the service uses its own
        // default.
        if (maxAgeMillis >= 0) {
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        }
        heard.clear();
        manager.onHandleIntent(intent);
        // Local broadcasts are delivered through the main looper, so nothing reaches heard until
        // it is idled.
        shadowOf(getMainLooper()).idle();
        return String.join(", ", heard);
    }

    @Test
    public void loadReportsFreshStaleAndMissingFiles() throws Exception {
        // Half a day old against a one-day limit loads; two days old against the same limit is
        // stale.
        saveWithAge(DAY / 2);
        assertEquals("PLAYLIST_LOADED", run("LOAD", DAY));
        assertEquals(PATH, Podcast_1580881094_acec5876d8_PlaylistManager.getSharedPlaylist().id);
        saveWithAge(2 * DAY);
        assertEquals("PLAYLIST_NOT_LOADED STALE", run("LOAD", DAY));
        app.getFileStreamPath(FILE).delete();
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run("LOAD", DAY));
    }

    @Test
    public void futureIsStaleAnyAgeAtZeroAndABadFileIsAnError() throws Exception {
        // A file stamped one hour ahead is reported stale even though its age is below the limit.
        saveWithAge(-DAY / 24);
        assertEquals("PLAYLIST_NOT_LOADED STALE", run("LOAD", DAY));
        saveWithAge(30 * DAY);
        // A maximum age of zero turns the age check off, so a 30-day-old file still loads.
        assertEquals("PLAYLIST_LOADED", run("LOAD", 0));
        try (FileOutputStream out = new FileOutputStream(app.getFileStreamPath(FILE))) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", run("LOAD", DAY));
        // After a failed load the service must not report itself as still loading or expanding.
        assertFalse(Podcast_1580881094_acec5876d8_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void saveWritesTheSharedPlaylist() throws Exception {
        Playlist playlist = template();
        playlist.timestamp = System.currentTimeMillis();
        Podcast_1580881094_acec5876d8_PlaylistManager.setSharedPlaylist(playlist);
        assertEquals("PLAYLIST_SAVED", run("SAVE", -1));
        // Clearing the shared playlist means the ownerClassName checked below can only have come
        // back from the saved file.
        Podcast_1580881094_acec5876d8_PlaylistManager.setSharedPlaylist(null);
        assertEquals("PLAYLIST_LOADED", run("LOAD", DAY));
        assertEquals(playlist.ownerClassName, Podcast_1580881094_acec5876d8_PlaylistManager.getSharedPlaylist().ownerClassName);
    }

    @Test
    public void expandHandsThePlayerTheExpandedPlaylist() {
        // The player is created before EXPAND runs, because the test expects the expanded playlist
        // to reach this service instance.
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        Podcast_1580881094_acec5876d8_PlaylistManager.setSharedPlaylist(template());
        manager.onHandleIntent(new Intent(ACTION + "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast_1580881094_acec5876d8_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast_1580881094_acec5876d8_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast_1580881094_acec5876d8_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast_1580881094_acec5876d8_track_types));
        shadowOf(getMainLooper()).idle();
        assertEquals(app.getResources().getStringArray(R.array.Podcast_1580881094_acec5876d8_track_files).length,
                player.getPlaylist().size());
    }

    @Test
    public void cancelStopsLaterWork() throws Exception {
        saveWithAge(0);
        // CANCEL goes through onStartCommand rather than onHandleIntent, and it still makes the
        // later LOAD and EXPAND fail with a cancelled status.
        manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
        assertEquals("ERROR CANCELLED_LOADING", run("LOAD", DAY));
        Podcast_1580881094_acec5876d8_PlaylistManager.setSharedPlaylist(template());
        assertEquals("ERROR CANCELLED_EXPANDING", run("EXPAND", -1));
    }
}
