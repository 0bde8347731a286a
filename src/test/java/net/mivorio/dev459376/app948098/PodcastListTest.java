/*
 * Drives the podcast list screen through Robolectric to check what it shows and what it starts.
 * Rows are read after forcing a layout of the RecyclerView. Started activities and services are
 * taken from the shadow queues, and context menus are answered through the latest dialog. Private
 * fields of the screen are read by reflection. The last two tests write a saved playlist, start
 * the list, run the manager's LOAD and EXPAND requests on a service they create, and idle the main
 * looper so the replies reach the screen.
 */
package net.mivorio.dev459376.app948098;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PodcastListTest {

    /**
     * The same playlist file the manager uses; the saved-playlist tests write it before starting
     * the list.
     */
    private static final String FILE = "Podcast_1580881094_acec5876d8_playlist.json";

    private Podcast_1580881094_acec5876d8 list;
    private RecyclerView recycler;

    private void startList() {
        list = Robolectric.buildActivity(Podcast_1580881094_acec5876d8.class).setup().get();
        // Idling runs work the activity posted during setup, such as filling the adapter, before
        // rows are looked up.
        shadowOf(getMainLooper()).idle();
        recycler = (RecyclerView) list.findViewById(R.id.recycler);
    }

    private String[] array(int id) {
        return list.getResources().getStringArray(id);
    }

    private View row(int position) {
        // A RecyclerView creates no view holders until it is measured and laid out, so each row
        // lookup forces a fixed 480 by 1600 pixel layout first.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        // findViewHolderForAdapterPosition returns null for a position not laid out, so a row off
        // the bottom of this area would fail here with a NullPointerException.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private Intent nextStarted() {
        // Removes the intent from the shadow's queue, so each call returns the next started
        // activity and a second call does not return it again.
        return shadowOf(list).getNextStartedActivity();
    }

    @Test
    public void listShowsOneRowPerTrack() {
        startList();
        String[] titles = array(R.array.Podcast_1580881094_acec5876d8_track_titles);
        assertEquals(titles.length, recycler.getAdapter().getItemCount());
        assertEquals(titles[0], ((TextView) row(0).findViewById(R.id.item_title)).getText().toString());
    }

    @Test
    public void rowTapOpensThatEpisode() {
        startList();
        row(1).performClick();
        Intent intent = nextStarted();
        assertEquals(Podcast_1580881094_acec5876d8_Episode.class.getName(), intent.getComponent().getClassName());
        // TRACK_INDEX is zero-based: tapping row 1 passes 1.
        assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));

        // A publication date is set on the shared item before the episode screen opens, so the
        // date line has something to show.
        Podcast_1580881094_acec5876d8_PlaylistManager.getSharedPlaylist().getItem(1).pubDate = "Mon, 02 Jan 2023 10:00:00 +0000";
        Podcast_1580881094_acec5876d8_Episode episode =
                Robolectric.buildActivity(Podcast_1580881094_acec5876d8_Episode.class, intent).setup().get();
        String[] titles = array(R.array.Podcast_1580881094_acec5876d8_track_titles);
        assertEquals(titles[1], text(episode, R.id.title_text));
        // The track line counts from one: index 1 is shown as "2 of N".
        assertEquals("2 of " + titles.length, text(episode, R.id.track_text));
        assertEquals(array(R.array.Podcast_1580881094_acec5876d8_track_descriptions)[1], text(episode, R.id.description_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.date_text).getVisibility());
        assertFalse(text(episode, R.id.date_text).isEmpty());
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks the context menu entry with that label. */
    private void contextMenu(int position, int label) {
        assertTrue(row(position).performLongClick());
        // The long click shows its menu as an AlertDialog; entries are found by matching each
        // adapter item's text against the label's string.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (list.getString(label).equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no context menu entry " + list.getString(label));
    }

    /** The next intent the list started for the playlist manager with that action. */
    private static Intent managerIntent(Application app, String action) {
        Intent intent;
        // Drains the started-services queue: intents with other actions are consumed and lost, and
        // the first match is returned.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getAction() != null && intent.getAction().endsWith("PlaylistManager.action." + action)) {
                return intent;
            }
        }
        throw new AssertionError("no " + action);
    }

    @Test
    public void shareFromContextMenuAndOptionsMenu() {
        startList();
        String[] titles = array(R.array.Podcast_1580881094_acec5876d8_track_titles);
        String[] files = array(R.array.Podcast_1580881094_acec5876d8_track_files);

        contextMenu(2, R.string.audio_context_menu_share);
        Intent sent = nextStarted();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is the listening_to string filled with the row's title, a space and its
        // file URL.
        assertEquals(list.getString(R.string.listening_to, titles[2] + " " + files[2]), sent.getStringExtra(Intent.EXTRA_TEXT));

        // Streaming row 0 makes it the item that the toolbar's share action then shares, as the
        // second assertion checks.
        contextMenu(0, R.string.audio_context_menu_stream);
        assertTrue(shadowOf(list).clickMenuItem(R.id.share));
        sent = nextStarted();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(list.getString(R.string.listening_to, titles[0] + " " + files[0]), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void repeatCyclesAndShuffleToggles() {
        startList();
        View repeat = list.findViewById(R.id.indicator_repeat);
        // Each click moves repeat one step: current song, then all songs, then off. The indicator
        // is selected or activated in every state except off.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        for (int toast : toasts) {
            repeat.performClick();
            assertEquals(list.getString(toast), ShadowToast.getTextOfLatestToast());
            assertEquals(toast != R.string.repeat_is_off, repeat.isSelected() || repeat.isActivated());
        }

        View shuffle = list.findViewById(R.id.indicator_shuffle);
        shuffle.performClick();
        assertEquals(list.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertTrue(shuffle.isSelected());
        // The toggle must change the screen's own playlist, which is private, so it is read
        // through reflection.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlistOf(list).shuffleMode);
        shuffle.performClick();
        assertEquals(list.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertFalse(shuffle.isSelected());
    }

    private static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the runtime class, so a field declared in a
            // superclass would not be found; any reflection failure fails the test.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Playlist playlistOf(Podcast_1580881094_acec5876d8 screen) {
        return (Playlist) field(screen, "playlist");
    }

    @Test
    public void preferencesChangeThePlaybackMode() {
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        // Position 0 opens the first preference's dialog, and choice 1 is expected to store
        // DOWNLOAD.
        preferences.getPreferenceScreen().onItemClick(null, null, 0, 0);
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        choices.getListView().performItemClick(null, 1, 1);
        // The pick commits when the dialog closes; Robolectric leaves the closing to the test.
        choices.dismiss();
        shadowOf(getMainLooper()).idle();
        assertEquals(PlaybackMode.DOWNLOAD, PodcastPreferences.getPlaybackMode(preferences));
        // A list started after the change must read the stored mode into its playbackMode field.
        startList();
        assertEquals(PlaybackMode.DOWNLOAD, field(list, "playbackMode"));
    }

    /** Starts the list on a saved playlist of one episode, which the manager then loads. */
    private Podcast_1580881094_acec5876d8_PlaylistManager startListOnSavedPlaylist(Application app) throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Podcast_1580881094_acec5876d8/podcast_playlist_5";
        builder.items = new ArrayList<>();
        AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
        item.file = "https://example.org/saved.mp3";
        item.title = "Saved";
        item.kind = AudioItem.AudioKind.PODCAST;
        builder.items.add(item.build());
        builder.timestamp = System.currentTimeMillis();
        // A timestamp of now keeps the file well inside any age limit, so the LOAD below finds it
        // fresh.
        new Playlist.PlaylistStore(builder.build()).save(app, FILE);

        startList();
        Podcast_1580881094_acec5876d8_PlaylistManager manager =
                Robolectric.buildService(Podcast_1580881094_acec5876d8_PlaylistManager.class).create().get();
        // The list asks for LOAD when it starts. That request is taken from the queue and run on a
        // manager created here, and idling then delivers the reply to the list.
        manager.onHandleIntent(managerIntent(app, "LOAD"));
        shadowOf(getMainLooper()).idle();
        return manager;
    }

    @Test
    public void savedPlaylistLoadsAndRefreshExpandsAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Podcast_1580881094_acec5876d8_PlaylistManager manager = startListOnSavedPlaylist(app);
        // Only the one saved episode is shown, not the tracks from the resource arrays.
        assertEquals(1, recycler.getAdapter().getItemCount());

        MenuItem refresh = ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertNotNull(refresh);
        long saved = app.getFileStreamPath(FILE).lastModified();
        assertTrue(shadowOf(list).clickMenuItem(R.id.refresh));
        // While the refresh is running its menu item is shown expanded, and the finished expand
        // collapses it again.
        assertTrue(refresh.isActionViewExpanded());
        Intent expand = managerIntent(app, "EXPAND");
        // The file's time is moved back ten seconds so that a rewrite during EXPAND gives a newer
        // time, even with coarse file timestamps.
        app.getFileStreamPath(FILE).setLastModified(saved - 10000);
        manager.onHandleIntent(expand);
        shadowOf(getMainLooper()).idle();
        // After the refresh the list holds every track from the resource arrays instead of the
        // single saved one.
        assertEquals(array(R.array.Podcast_1580881094_acec5876d8_track_files).length, recycler.getAdapter().getItemCount());
        assertFalse(refresh.isActionViewExpanded());
        assertTrue(app.getFileStreamPath(FILE).lastModified() > saved - 10000);
    }

    @Test
    public void repeatIndicatorShowsTheModeInForceAfterRefresh() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Podcast_1580881094_acec5876d8_PlaylistManager manager = startListOnSavedPlaylist(app);
        View repeat = list.findViewById(R.id.indicator_repeat);
        repeat.performClick();
        // Two clicks move repeat from off through current song to all songs.
        repeat.performClick();
        assertTrue(repeat.isSelected());

        shadowOf(list).clickMenuItem(R.id.refresh);
        manager.onHandleIntent(managerIntent(app, "EXPAND"));
        shadowOf(getMainLooper()).idle();
        // The refreshed playlist starts with repeat off, and the indicator must follow it rather
        // than keep the earlier all-songs state.
        assertEquals(Playlist.RepeatMode.OFF, playlistOf(list).repeatMode);
        assertFalse(repeat.isSelected() || repeat.isActivated());
    }
}
