/*
 * Drives AudioService under Robolectric with a two-track playlist whose media the
 * ShadowMediaPlayer knows. PLAY intents go through onStartCommand, and the main looper's clock is
 * advanced so preparation, playback, completion and scheduled errors take place. Every ERROR and
 * STATE_CHANGED local broadcast is kept in order, so a test can read the latest error message. The
 * cases cover audio-focus handling, the player-error path, stopping at the end of a non-repeating
 * playlist, and a PLAY index outside the playlist.
 */
package net.mivorio.dev459376.app948098;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules playback rests on: audio focus, the error path, the end of the playlist and a PLAY for
 * a track the playlist does not have.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Their order is the playlist order, so index 0 is one.mp3 and index 1 is two.mp3.
     */
    static final String[] URIS = {"http://localhost/one.mp3", "http://localhost/two.mp3"};

    private Application app;
    private AudioService service;
    private Playlist playlist;
    /**
     * Filled by the receiver registered in setUp; JUnit makes a new instance per test, so each
     * test starts with an empty list.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    /** Two episodes of 10 s, each described to the MediaPlayer shadow as a device would. */
    static Playlist twoTracks(Context context) {
        List<AudioItem> items = new ArrayList<>();
        for (String uri : URIS) {
            // MediaInfo(10000, 10) gives each track a 10000 ms duration and a 10 ms preparation
            // delay, which the idle times in the tests are chosen against.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(10000, 10));
            AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
            item.file = uri;
            item.title = "Title of " + uri;
            item.kind = AudioItem.AudioKind.PODCAST;
            items.add(item.build());
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.path = "test/list";
        builder.items = items;
        return builder.build();
    }

    /**
     * Moves the main looper's clock forward by the given time and runs every task that falls due,
     * including player callbacks.
     */
    static void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = twoTracks(app);
        // The playlist is set before any PLAY, so track indices resolve against its two items.
        service.setPlaylist(playlist);
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_ERROR);
        filter.addAction(AudioService.BROADCAST_STATE_CHANGED);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Sends an explicit PLAY intent for the track index with start id 1. It then idles 100 ms,
     * more than the 10 ms preparation delay, so a playable track is already playing when this
     * returns.
     */
    private void play(int index) {
        Intent intent = new Intent(service.getPlayAction(), null, app, AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        service.onStartCommand(intent, 0, 1);
        idle(100);
    }

    /**
     * Searches from the newest broadcast back and returns null when no ERROR broadcast was sent.
     */
    private String lastError() {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (AudioService.BROADCAST_ERROR.equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i).getStringExtra("net.mivorio.dev459376.app948098.extra.ERROR_MESSAGE");
            }
        }
        return null;
    }

    @Test
    public void focusLossPausesAndRegainResumes() {
        play(0);
        assertTrue(service.isPlaying());
        assertNotNull(shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest());

        // A transient loss pauses playback, and the following gain resumes it.
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        // A lasting loss gives up focus, and a later gain does not start playback on its own.
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(service.isPaused());
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void delayedFocusStartsPlaybackWhenGranted() {
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Robolectric answers the next focus request with DELAYED, so PLAY leaves the service
        // paused until a gain arrives.
        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_DELAYED);
        play(0);
        assertTrue(service.isPaused());
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
    }

    @Test
    public void playerErrorStopsWithBroadcastAndNotification() {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 10);
        // The error fires 2000 ms into playback with what 1 (MEDIA_ERROR_UNKNOWN) and extra -1004
        // (MEDIA_ERROR_IO).
        info.scheduleErrorAtOffset(2000, 1, -1004);
        // Added after setUp, this info replaces the one registered for the first track there.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URIS[0]), info);
        play(0);
        assertTrue(service.isPlaying());
        // 3000 ms passes the 2000 ms error offset.
        idle(3000);

        // Both the service and the playlist record Stopped, so views reading either one agree.
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals(AudioService.PlayerState.Stopped, playlist.playerState);
        // The message names the failed track's title, and the error notification stays visible
        // after the service leaves the foreground.
        assertEquals(app.getString(R.string.audio_error_playback, "Title of " + URIS[0]), lastError());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(service.getErrorNotificationId()));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void endOfPlaylistWithRepeatOffStops() {
        // With repeat off, the last track's completion has no next track to go to.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // Index 1 is the last track.
        play(1);
        assertTrue(service.isPlaying());
        // 11000 ms is past the 10000 ms duration, so the track completes.
        idle(11000);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        // After stopping, the now-playing text falls back to the no-track string and the player is
        // no longer prepared.
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        assertFalse(service.isPrepared());
    }

    @Test
    public void playForAnIndexOutOfRangeReportsAnError() {
        // Index 5 lies outside the two-track playlist.
        play(5);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals(app.getString(R.string.audio_error_no_track), lastError());
        // No track is selected afterwards, shown by position -1.
        assertEquals(-1, service.getCurrentPosition());
    }
}
