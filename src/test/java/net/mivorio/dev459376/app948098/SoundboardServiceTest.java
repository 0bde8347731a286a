/*
 * Tests the soundboard service by calling onStartCommand with soundboard actions and checking the
 * player state after each. setUp gives the shadow media player a known clip, loads a playlist from
 * AudioServiceTest.twoTracks, and keeps the audio manager shadow for focus checks. send() builds
 * each action intent, adds the clip URI only for URL, and then idles. The tests run in a fixed
 * sequence where each step starts from the state the last one left.
 */
package net.mivorio.dev459376.app948098;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    private static final String ACTION = "net.mivorio.dev459376.app948098.soundboard.action.";
    private static final String CLIP = "http://localhost/clip.mp3";

    private Application app;
    private SoundboardService service;
    private ShadowAudioManager audioManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registers the clip with a 10000 ms duration and a 10 ms preparation delay, so the shadow
        // player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CLIP), new ShadowMediaPlayer.MediaInfo(10000, 10));
        service = Robolectric.buildService(SoundboardService.class).create().get();
        service.setPlaylist(AudioServiceTest.twoTracks(app));
        audioManager = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
    }

    private void send(String action, int trackIndex) {
        // -1 is passed for actions that do not pick a track; PLAY passes the index to play.
        Intent intent = new Intent(ACTION + action).putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        // Only URL plays the intent's data URI instead of a playlist track.
        if (action.equals("URL")) {
            intent.setData(Uri.parse(CLIP));
        }
        service.onStartCommand(intent, 0, 1);
        // Idling for 1500 is well past the 10 ms preparation delay, so playback has begun and its
        // position is above zero.
        AudioServiceTest.idle(1500);
    }

    @Test
    public void answersEachSoundboardAction() {
        // Playing takes audio focus and stopping gives it back.
        send("URL", -1);
        assertTrue(service.isPlaying());
        assertEquals(CLIP, service.getCurrentItem().uri);
        assertTrue(service.getCurrentPosition() > 0);
        assertNotNull(audioManager.getLastAudioFocusRequest());
        assertNull(audioManager.getLastAbandonedAudioFocusRequest());
        send("STOP", -1);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertNotNull(audioManager.getLastAbandonedAudioFocusRequest());

        send("PLAY", 0);
        assertEquals(AudioServiceTest.URIS[0], service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        send("PAUSE_IF_PLAYING", -1);
        assertTrue(service.isPaused());
        send("PLAY_IF_PAUSED", -1);
        assertTrue(service.isPlaying());
        send("PAUSE", -1);
        assertTrue(service.isPaused());
        send("SKIP", -1);
        // SKIP moves from track 0 to 1 and REWIND moves back to 0.
        assertEquals(1, service.currentTrackIndex);
        send("REWIND", -1);
        assertEquals(0, service.currentTrackIndex);
        // PLAY while playing starts the track over.
        AudioServiceTest.idle(3000);
        send("PLAY", 0);
        // The position is below the 3000 just played through, so PLAY restarted from the start
        // instead of carrying on.
        assertTrue(service.getCurrentPosition() < 3000);
    }

    @Test
    public void pausesWhenHeadphonesAreUnplugged() {
        send("PLAY", 0);
        assertTrue(service.isPlaying());
        // Sent as a normal broadcast, not a local one, so the service must have registered for it
        // itself.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        AudioServiceTest.idle(10);
        assertTrue(service.isPaused());
    }
}
