/*
 * Background worker that loads, expands and saves a playlist held in a static field, and reports
 * each outcome through local broadcasts. Clients start it with LOAD, EXPAND, SAVE or CANCEL
 * intents. IntentService handles them one at a time on its worker thread, but CANCEL is acted on
 * at once in onStartCommand by flagging the running store or expander. Each handled action records
 * its progress through setStatus, which also writes it to SharedPreferences so the static
 * getStatus helpers can read it from other components. Loaded and expanded playlists are handed to
 * AudioService and replace sharedPlaylist before their broadcast goes out.
 */
package net.mivorio.dev459376.app948098;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1580881094_acec5876d8_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Local broadcast actions that receivers register for; the not-loaded and error broadcasts
     * carry the current status name in EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "net.mivorio.dev459376.app948098.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev459376.app948098.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev459376.app948098.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev459376.app948098.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev459376.app948098.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev459376.app948098.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev459376.app948098.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev459376.app948098.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "net.mivorio.dev459376.app948098.PlaylistManager.extra.STATUS";

    /**
     * Preferences file name: the action prefix without its trailing dot, since lastIndexOf('.')
     * finds that final dot; a prefix "a.b." would give "a.b".
     */
    private static final String PREFS = getActionPrefix().substring(0, getActionPrefix().lastIndexOf('.'));
    private static final String PREFS_STATUS = "STATUS";

    private LocalBroadcastManager broadcaster;
    /**
     * Static, so the playlist outlives a single intent or service instance; EXPAND and SAVE read
     * it, and the loaded and expanded broadcasts replace it.
     */
    private static Playlist sharedPlaylist;
    /**
     * Mirrors the last value passed to setStatus; the broadcast helpers copy its name, and
     * onDestroy checks it so that a save is not aborted.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public Podcast_1580881094_acec5876d8_PlaylistManager() {
        super("Podcast_1580881094_acec5876d8_PlaylistManager");
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast helper runs, because each of them sends through this
        // manager.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is loading or saving is marked ABORTED unless the service status is SAVING,
        // so a save underway at teardown is not flagged as aborted.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.status == Playlist.PlaylistStore.StoreState.LOADING || playlistStore.status == Playlist.PlaylistStore.StoreState.SAVING)) {
            playlistStore.status = Playlist.PlaylistStore.StoreState.ABORTED;
        }
        // An expander that is still expanding or saving is cancelled, so onHandleIntent can see
        // isCancelled and report CANCELLED_EXPANDING.
        if (playlistExpander != null && (playlistExpander.status == Playlist.PlaylistExpander.ExpanderState.EXPANDING || playlistExpander.status == Playlist.PlaylistExpander.ExpanderState.SAVING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, before it is queued for
        // onHandleIntent, so a CANCEL can reach a load or expand still running on the worker
        // thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null)
                    playlistStore.status = Playlist.PlaylistStore.StoreState.ABORTED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        // The intent is still passed on, so a CANCEL also enters the queue, where onHandleIntent
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the age limit is one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // 1 day
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation takes priority over any result: the flag, an aborted store or a
                    // cancelled expander left in this instance all give CANCELLED_LOADING and an
                    // error broadcast, even if a playlist was read.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // Reached when loadPlaylist returned null with STALE, NOT_FOUND or
                        // ERROR_LOADING; the broadcast carries that status name.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whichever playlist the last load or expansion published; with
                // none, the outer else reports ERROR_EXPANDING with no id.
                Playlist playlist = sharedPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // All four IDs must name string array resources; a missing extra leaves 0, and
                    // getStringArray throws Resources.NotFoundException for an ID that does not
                    // exist.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs a non-empty name plus the boolean extra; a null filename passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpansion = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                playlistExpander.author = playlist.author;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.description = playlist.description;
                                playlistExpander.link = playlist.link;
                                final String[] files = r.getStringArray(filesResId);
                                final String[] titles = r.getStringArray(titlesResId);
                                final String[] descriptions = r.getStringArray(descriptionsResId);
                                final String[] trackTypes = r.getStringArray(trackTypesResId);
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }
                    // Checked before the result, so a cancelled expansion is reported as cancelled
                    // even if expand produced a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, and the broadcast then publishes the result
                        // as sharedPlaylist, so receivers calling getSharedPlaylist see the
                        // expanded list.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpansion) {
                            // Runs on this worker thread after the expanded broadcast, so the
                            // SAVED or error broadcast always follows PLAYLIST_EXPANDED.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the current shared playlist; a null playlist or a missing or empty name
                // ends in ERROR_SAVING.
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /*************** Private Methods ***************/

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns a Playlist only when the stored copy loads and is fresh enough; every other
        // outcome returns null and leaves the reason in status.
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                // The time is taken before loading, so the load's own duration is not counted in
                // the age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && playlistStore.status != Playlist.PlaylistStore.StoreState.FAILED) {
                    long age = now - playlistStore.timestamp;
                    // A limit of 0 or less, as createLoadIntent sends, disables the check;
                    // otherwise a future timestamp (negative age) also counts as stale. Example:
                    // with the one-day default, a copy stored 36 hours earlier gives age 129600000
                    // > 86400000, so the status becomes STALE and null is returned.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(playlistStore, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, an empty or null name, or an IOException all fall through to ERROR_SAVING
     * and an error broadcast; only success returns early, after SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so CANCEL and onDestroy can reach the store while it writes.
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field feeds this instance's broadcasts; the preference lets other components read
        // the status through getStatus.
        this.status = status;
        putStatusPref(PREFS_STATUS, status);
    }

    private void putStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is stored before the caller moves on
                // to its next step or broadcast.
                editor.commit();
            }
        }
    }

    /*************** Static Methods ***************/

    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            // valueOf needs the stored string to be an enum constant name; setStatus only writes
            // name() values.
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        return  status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        return  status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1580881094_acec5876d8_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns staleness off, so a load started from this intent accepts a stored
        // playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /*************** Private Methods for Handling Broadcast Feedback  ***************/

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Published before sending, so receivers that call getSharedPlaylist get this
            // playlist.
            sharedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            sharedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell cancelled, not-found and failed cases apart; the
        // filename and id are added only when known, so receivers must allow either to be missing.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Prefix of the action and broadcast names used by this service.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev459376.app948098.Podcast_1580881094_acec5876d8.PlaylistManager.";
    }

}
