/*
 * Drives playback end to end through the list screen, the episode screen and the bound
 * AudioService. setUp mounts storage, gives every media source a fixed length, starts the list
 * activity and binds the service. Each test then clicks views or menu items, and run passes the
 * service-start intents that Robolectric only records on to onStartCommand before letting clock
 * time pass. Checks read both the service state and the labels on screen, so the order is always
 * act, run, then assert.
 */
package net.mivorio.dev459376.app948098;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.content.ServiceConnection;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback driven from the list and episode screens, with the real services bound (the build sets
 * robolectric.bindRealServices); the MediaPlayer shadow describes every source as a 60 s episode.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackScreensTest {

    private Application app;
    private Podcast_1580881094_acec5876d8 list;
    private AudioService audio;
    private String[] titles;
    private String[] files;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 60000 is the length in milliseconds that the seek bar maximum and the 61000 ms runs rely
        // on; 10 is the prepare delay in milliseconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        app = RuntimeEnvironment.getApplication();
        // titles and files are parallel arrays, so titles[i] and files[i] describe the same
        // episode and the service's track index selects from both.
        titles = app.getResources().getStringArray(R.array.Podcast_1580881094_acec5876d8_track_titles);
        files = app.getResources().getStringArray(R.array.Podcast_1580881094_acec5876d8_track_files);
        list = Robolectric.buildActivity(Podcast_1580881094_acec5876d8.class).setup().get();
        AudioServiceTest.idle(10);
        // The holder array lets the connection callback hand back the service. It stays null until
        // the bind is delivered, which is why audio is assigned only after the next idle.
        final AudioService[] bound = new AudioService[1];
        app.bindService(new Intent(app, AudioService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound[0] = (AudioService) ((LocalBinder) service).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        AudioServiceTest.idle(10);
        audio = bound[0];
    }

    /** Hands the intents the screens started to the player, as Android would, then plays on. */
    private void run(long millis) {
        AudioServiceTest.idle(10);
        Intent intent;
        // Drains every recorded start request and passes only those aimed at AudioService to
        // onStartCommand, with flags 0 and start id 1; any other intent is dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                audio.onStartCommand(intent, 0, 1);
            }
        }
        AudioServiceTest.idle(millis);
    }

    /**
     * Clicks a view on the list screen, then delivers the resulting commands and lets 100 ms pass.
     */
    private void click(int id) {
        list.findViewById(id).performClick();
        run(100);
    }

    private String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // RecyclerView creates no view holders until it is measured and laid out, so a fixed 480
        // by 1600 pixel box does both. A row that does not fit gets a null holder, and the next
        // line then throws.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void listButtonsPlayPauseStepAndStop() {
        click(R.id.play);
        run(2500);
        assertTrue(audio.isPlaying());
        assertEquals(titles[0], text(list, R.id.track_title));
        // About 2.6 s has passed since the click (100 ms plus 2500 ms), and the label shows whole
        // seconds as 0:02.
        assertEquals("0:02", text(list, R.id.time_current));

        click(R.id.pause);
        assertTrue(audio.isPaused());
        click(R.id.next);
        assertTrue(audio.isPlaying());
        assertEquals(titles[1], text(list, R.id.track_title));
        // Previous, after next, lands back on the first track.
        click(R.id.prev);
        assertEquals(titles[0], audio.getCurrentItem().title);
        click(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, audio.getPlayerState());
        assertEquals(app.getString(R.string.no_track), text(list, R.id.track_title));
    }

    /** The Stream entry of the row's context menu, or null when it offers none. */
    private MenuItem streamItem(int position) {
        // ContextMenuBuilder collects the items the row adds so they can be searched by title.
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        row(position).createContextMenu(menu);
        MenuItem stream = null;
        // If several entries share the Stream title, the last one is kept; with none, null is
        // returned.
        for (int i = 0; i < menu.size(); i++) {
            if (app.getString(R.string.audio_context_menu_stream).contentEquals(menu.getItem(i).getTitle())) {
                stream = menu.getItem(i);
            }
        }
        return stream;
    }

    @Test
    public void contextMenuPlaysTheRow() {
        // An episode not in the cache is offered Stream.
        list.onContextItemSelected(streamItem(2));
        // After one second the service plays row 2's own URI, so the menu acted on that row and
        // not on the current track.
        run(1000);
        assertTrue(audio.isPlaying());
        assertEquals(files[2], audio.getCurrentItem().uri);
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
        click(R.id.play);
        // 61000 ms is just past the 60 s length, so the track ends once, and under single repeat
        // it starts over at index 0.
        run(61000);
        assertTrue(audio.isPlaying());
        assertEquals(0, audio.currentTrackIndex);

        shadowOf(list).clickMenuItem(R.id.repeat_mode_off);
        // With repeat off, the next end 60 s later moves on to index 1 and keeps playing.
        run(60000);
        assertTrue(audio.isPlaying());
        assertEquals(1, audio.currentTrackIndex);
    }

    @Test
    public void notificationShowsTrackAndItsActionsDriveTheService() {
        click(R.id.play);
        Notification notification = shadowOf(audio).getLastForegroundNotification();
        assertEquals(titles[0], notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(4, notification.actions.length);
        for (int action : new int[] {1, 3, 0}) {
            // getSavedIntent pulls the Intent out of the action's PendingIntent, which is handed
            // straight to onStartCommand. The notification is fetched again after each action so
            // the next action comes from the newest one.
            audio.onStartCommand(shadowOf(notification.actions[action].actionIntent).getSavedIntent(), 0, 1);
            AudioServiceTest.idle(100);
            notification = shadowOf(audio).getLastForegroundNotification();
        }
        // Pause, next and previous lead back to the first track.
        assertEquals(titles[0], audio.getCurrentItem().title);
        audio.onStartCommand(shadowOf(notification.actions[2].actionIntent).getSavedIntent(), 0, 1);
        // The Stopped state is checked right after the stop action, with no idle in between.
        assertEquals(AudioService.PlayerState.Stopped, audio.getPlayerState());
    }

    @Test
    public void cachedEpisodePlaysFromItsFile() throws IOException {
        // Registering a file in the cache map and marking it downloaded should make play use it
        // instead of streaming. An empty file is enough, because the media info set up in setUp
        // ignores the source.
        AudioCacheMap map = AudioCacheService.findCacheMap("audio_cache.dat");
        String path = map.createFilePath(files[0]);
        // Parent folders are made first, because FileOutputStream does not create them.
        new File(path).getParentFile().mkdirs();
        new FileOutputStream(path).close();
        map.setFilePath(files[0], path);
        map.setDownloaded(files[0], true);
        click(R.id.play);
        assertTrue(audio.isPlayingFromCache());
        assertFalse(audio.isStreaming());
    }

    private Podcast_1580881094_acec5876d8_Episode openEpisode(int position) {
        // Clicking a row only records the start of the episode activity, so the activity is built
        // from that recorded intent and gets the row's extras.
        row(position).performClick();
        Podcast_1580881094_acec5876d8_Episode episode = Robolectric.buildActivity(
                Podcast_1580881094_acec5876d8_Episode.class, shadowOf(list).getNextStartedActivity()).setup().get();
        AudioServiceTest.idle(10);
        return episode;
    }

    @Test
    public void episodeScreenPlaysSeeksStopsAndResumes() {
        Podcast_1580881094_acec5876d8_Episode episode = openEpisode(0);
        episode.findViewById(R.id.play).performClick();
        run(2500);
        assertTrue(audio.isPlaying());
        assertEquals("0:02", text(episode, R.id.time_current));

        episode.findViewById(R.id.pause).performClick();
        run(100);
        assertTrue(audio.isPaused());
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        // setProgress alone reports the change as not coming from the user, so the listener is
        // called by hand with fromUser set to true, as a drag would. 30000 is halfway through the
        // maximum of 60000.
        seekBar.setProgress(30000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        run(10);
        assertEquals(30000, audio.getCurrentPosition());
        // Rewind brings the position back to 0.
        shadowOf(episode).clickMenuItem(R.id.rewind);
        run(10);
        assertEquals(0, audio.getCurrentPosition());

        episode.findViewById(R.id.play).performClick();
        // Five seconds of play before the stop sets the lower bound that the resume check relies
        // on.
        run(5000);
        shadowOf(episode).clickMenuItem(R.id.stop);
        run(100);
        assertEquals(AudioService.PlayerState.Stopped, audio.getPlayerState());

        // Opened again, the episode plays on from where it stopped.
        episode = openEpisode(0);
        episode.findViewById(R.id.play).performClick();
        run(100);
        assertTrue(audio.isPlaying());
        assertTrue(audio.getCurrentPosition() >= 5000);
    }

    @Test
    public void finishedEpisodePlaysAgainFromTheStart() {
        Podcast_1580881094_acec5876d8_Episode episode = openEpisode(files.length - 1);
        episode.findViewById(R.id.play).performClick();
        // Running past the 60 s length on the last row ends playback with no track after it, which
        // leaves the player Stopped.
        run(61000);
        assertEquals(AudioService.PlayerState.Stopped, audio.getPlayerState());

        // Opened again, the episode starts from the beginning.
        episode = openEpisode(files.length - 1);
        assertEquals("0:00", text(episode, R.id.time_current));
        episode.findViewById(R.id.play).performClick();
        run(1000);
        assertTrue(audio.isPlaying());
        // A position of at most 1000 after 1000 ms of play shows that playback restarted from 0
        // and not from the remembered end.
        assertTrue(audio.getCurrentPosition() <= 1000);
    }

    @Test
    public void episodeStatusFollowsPauseAndPlay() {
        Podcast_1580881094_acec5876d8_Episode episode = openEpisode(1);
        episode.findViewById(R.id.play).performClick();
        run(1500);
        episode.findViewById(R.id.pause).performClick();
        run(100);
        assertEquals(app.getString(R.string.status_paused), text(episode, R.id.status_text));

        episode.findViewById(R.id.play).performClick();
        run(1500);
        assertEquals(app.getString(R.string.status_streaming), text(episode, R.id.status_text));
        // While row 1 is streaming, its context menu offers no Stream entry, so streamItem returns
        // null.
        assertNull(streamItem(1));
    }
}
