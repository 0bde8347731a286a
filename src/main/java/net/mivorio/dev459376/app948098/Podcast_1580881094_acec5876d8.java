/*
 * Shows a podcast playlist in a RecyclerView and drives playback and offline caching of its tracks
 * through two bound services: AudioService plays audio and AudioCacheService downloads and tracks
 * files. onCreate builds the playlist from four parallel resource arrays on first run, or asks the
 * playlist manager service to load the saved one. onStart binds both services and registers four
 * local broadcast receivers, and onStop saves, unbinds and unregisters them in the reverse role.
 * Results from the services come back as local broadcasts or connection callbacks, which swap in a
 * new playlist, refresh the adapter and restart a background CacheStatusTask that reconciles cache
 * records with files on storage. A per-track context menu offers play, pause, stop, rewind,
 * download, stream, delete and share, and the ringtone actions pass through a write-settings
 * screen, a storage permission request and SetRingtoneService in turn.
 */
package net.mivorio.dev459376.app948098;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for the transport buttons and as both listener interfaces of
 * PlaylistAdapter. refreshAdapter passes this activity to the adapter constructor three times,
 * once for each role.
 */
public class Podcast_1580881094_acec5876d8 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnContextMenuListener {

    /**
     * Static, so every instance of the activity shares it. It is not reassigned anywhere in this
     * class, and populateContextMenu reads it before adding the download entries for an uncached
     * remote podcast.
     */
    private static boolean downloadEnabled = true;
    /**
     * Shared helper that isParentReachable queries with the fixed key "material".
     */
    private static MivorioActivity.ActivityHelper reachability = new MivorioActivity.ActivityHelper();

    /**
     * Set only by audioConnection.onServiceConnected from the binder's service reference and
     * cleared in onDestroy. It stays null until the binding completes, so callers check it before
     * use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * serviceBound becomes true in the connection callback. serviceBinding becomes true when
     * bindService is called. onStop unbinds on serviceBinding, so a binding whose callback has not
     * arrived yet is still undone.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Cache service reference from cacheConnection. onStop sets it to null after unbinding, and
     * the adapter is detached from it first so the list stops querying a released service.
     */
    private AudioCacheService audioCacheService;
    /**
     * Same bound/binding pair as for the audio service: cacheBinding guards against a second bind
     * in onStart and decides whether onStop unbinds.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one status task is tracked. startCacheStatusTask cancels the previous one before
     * starting a new one, and onStop cancels whichever is current.
     */
    private CacheStatusTask statusTask;

    // Track info dialog state
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. onSaveInstanceState reads it from the live
     * scroll view, and onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are filled by setTrackInfo and read by onPrepareDialog. They are
     * also written to and read from the saved state, so the dialog text survives recreation
     * without a new fetch.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose track info is being fetched. It is non-null only while the progress dialog is up.
     * It is saved as a parcelable only when non-null, which lets onCreate tell whether a fetch was
     * in flight.
     */
    AudioItem pendingItem;
    /**
     * Running metadata loader. It is cancelled by the progress dialog's cancel listener and by
     * onDestroy, and cleared in onTrackInfoLoaded.
     */
    AsyncLoader trackInfoTask;
    /**
     * A stream URL equal to this value is not queried again by shouldFetchStreamInfo. It is
     * carried through the saved state under the key "LastBad7Html". volatile makes a write on any
     * thread visible to the UI-thread check.
     */
    volatile String lastBadHtml;
    /**
     * True when a saved playlist exists. It gates the reload in onRestart and the save in onStop,
     * and it is saved so a recreation keeps the value.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshAdapter or audio service connection plays track 0 once and clears
     * it. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean activityRecreating;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Menu item whose action view serves as the refresh progress indicator. It is null before the
     * menu exists and when the refresh item has been removed from the menu.
     */
    private MenuItem refreshItem;
    /**
     * Records a request for the refresh animation made while refreshItem was still null.
     * onCreateOptionsMenu replays the request once the item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true whenever a saved
     * playlist exists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be visible. The dialog's OK and cancel handlers
     * clear it, and onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The list's playlist. It is replaced by the first-run build, by the playlist manager
     * broadcasts, and by the service's own instance when audioConnection finds a matching one.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi playlistSource;

    private SeekBar seekBar;
    /**
     * The text views are looked up lazily on first use. They are set to null in onStop, and
     * trackTitleView also in playTrack, so the next use finds them again in the current layout.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * -1 means not resolved yet. onCreate fills it from ResourceNames.getParentIndex, and the
     * share actions use it to pick the style name for fallback text.
     */
    int artStyle = -1;

    /**
     * Last toolbar swatch colour reported. A reported -1 leaves the previous value in place.
     */
    private int toolbarColor;
    /**
     * Last text shown as the track title. It is saved so onCreate can put the same text back after
     * recreation.
     */
    private String statusText;

    /**
     * -1 in either field means no ringtone request is pending. The codes 1, 2 and 3 and the item
     * position travel through the settings screen, the rationale dialog and the permission
     * callback in these two fields.
     */
    private int pendingRequestCode = -1;
    private int pendingItemPosition = -1;
    /**
     * Re-read from PodcastPreferences on every onStart, so preference changes apply when the
     * activity returns to the foreground.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * A single Toast reused by setRepeatMode, so repeated taps on the repeat indicator replace the
     * text instead of queueing several toasts.
     */
    private Toast toast = null;
    private int lastFlags = -536870913;
    private int lastFlagsBackup = -536870913;

    /**
     * Each flag gates the matching ringtone handler in onContextItemSelected. While a flag is
     * false, that menu selection is consumed and does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Flipped on every blinkTimer run to alternate the visibility of the current-time view.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread. Background loader callbacks post dialog work
     * through it, so removeDialog and showDialog run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra; -1 means none. Whichever of refreshAdapter and
     * audioConnection has both a playlist and the service first consumes it once.
     */
    private int autoPlayTrack = -1;

    /**
     * Ids for the legacy showDialog API. onCreateDialog and onPrepareDialog switch on these two
     * values.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected boolean isParentReachable() {
        // The base activity calls this to check whether its parent activity can be reached. The
        // answer comes from the shared helper for the key "material".
        return reachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities, taken from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1580881094_acec5876d8_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 is treated as "no colour", so the previously stored colour stays.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void setContentView() {
        // Called by the base activity, which chooses when to inflate audio_main. Every
        // findViewById in onCreate depends on that layout.
        setContentView(R.layout.audio_main);
    }

    // BEGIN ACTIVITY LIFECYCLE
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base activity's onCreate runs first. The view lookups below assume its content view
        // is already set.
        super.onCreate(savedInstanceState);
        // Obtain handle to broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1580881094_acec5876d8_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's item count does not change the RecyclerView's own size, so it can skip a full
        // relayout when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only a value still at -1 is resolved. Any value already set is kept.
        if (artStyle == -1) {
            artStyle = ResourceNames.getParentIndex(this);
        }

        // Remembers whether a track-info fetch was in progress at save time. Together with
        // showingTrackInfo it picks a maximum age of 0 instead of one day for the playlist load
        // below.
        boolean fetchingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys must match those written in onSaveInstanceState exactly. A missing key
            // yields null, false or the given default of 0.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                fetchingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title text is pushed back into the view so the status line looks the
            // same after rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no track is to auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the playlist manager is already loading or expanding, its broadcast will deliver the
        // playlist, so this branch only decides what to start when the manager is idle.
        if (!Podcast_1580881094_acec5876d8_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasSaved(this);
            if (playlistExpandable) {
                // A playlist has been saved.
                needRefreshAction = true;
                // A day is 86,400,000 ms. When a track-info dialog was showing or being fetched at
                // save time, 0 is passed to the manager's load request instead.
                long maxAgeMillis;
                if (!showingTrackInfo && !fetchingTrackInfo) {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                } else {
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // No playlist has ever been saved.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Podcast_1580881094_acec5876d8/podcast_playlist_5";
                builder.state = Playlist.PlaylistBuilder.BuildState.STARTED;
                Resources res = getResources();
                String[] files = res.getStringArray(R.array.Podcast_1580881094_acec5876d8_track_files);
                String[] titles = res.getStringArray(R.array.Podcast_1580881094_acec5876d8_track_titles);
                String[] descriptions = res.getStringArray(R.array.Podcast_1580881094_acec5876d8_track_descriptions);
                String[] types = res.getStringArray(R.array.Podcast_1580881094_acec5876d8_track_types);
                // items starts as null, so if the four arrays differ in length the playlist is
                // built with null items. The timestamp and FINISHED state are still set in that
                // case. Example: 5 files, 5 titles, 4 descriptions gives null items.
                builder.items = null;
                builder.state = Playlist.PlaylistBuilder.BuildState.STARTED;
                buildItems:
                {
                    if (files != null && titles != null && descriptions != null && types != null
                            && files.length == titles.length
                            && files.length == descriptions.length
                            && files.length == types.length) {
                        builder.items = new ArrayList<>(files.length);

                        // One AudioItem per index i, from files[i], titles[i], descriptions[i] and
                        // types[i].
                        for (int i = 0, n = files.length; i < n; ++i) {
                            if (builder.state == Playlist.PlaylistBuilder.BuildState.CANCELLED) {
                                // A cancelled build leaves timestamp and state untouched.
                                break buildItems;
                            }

                            String file = files[i];
                            // valueOf throws IllegalArgumentException if a type string is not
                            // exactly the name of an AudioKind constant.
                            AudioItem.AudioKind kind = AudioItem.AudioKind.valueOf(types[i]);
                            AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
                            itemBuilder.file = file;
                            itemBuilder.title = titles[i];
                            itemBuilder.description = descriptions[i];
                            itemBuilder.kind = kind;
                            AudioItem item = itemBuilder.build();
                            builder.items.add(item);
                        }
                    }

                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.PlaylistBuilder.BuildState.FINISHED;
                }

                // During onCreate of a new instance audioService is still null, because only the
                // connection callback sets it after onStart binds, and playlist is null too.
                // getShuffleMode therefore returns SEQUENTIAL here.
                builder.advanceMode = Playlist.AdvanceMode.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                // Fully qualified name of the episode activity, stored with the playlist.
                builder.className = "net.mivorio.dev459376.app948098.Podcast_1580881094_acec5876d8_Episode";
                playlist = builder.build();
                // Creates the adapter on this first run. The auto-play part of refreshAdapter does
                // nothing yet, because the service is not bound.
                refreshAdapter();
            }
        } else {
            // Manager busy: on a fresh start the flags are derived from whether a saved playlist
            // exists; on recreation the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasSaved(this);
                needRefreshAction = playlistExpandable;
            }

            // The options menu does not exist yet at this point, so startRefreshAnimation only
            // sets startProgressWhenReady, and onCreateOptionsMenu starts the animation later.
            if (Podcast_1580881094_acec5876d8_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConstants.AdPlacement.BANNER);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    private static String analyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlaybackMode(this);
        Intent intent;

        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before bindService, so onStop unbinds even if the connection
            // callback never arrives.
            serviceBinding = true;
            intent = new Intent("net.mivorio.dev459376.app948098.audio.action.START", null,
                    this, AudioService.class);
            // Player type 2 is the same value this class assigns to audioService.playerType
            // everywhere.
            intent.putExtra("net.mivorio.dev459376.app948098.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            // startService keeps the cache service running beyond the binding. BIND_IMPORTANT asks
            // the system to treat it as important as this client. The application context is used
            // as the intent's context.
            intent = new Intent("net.mivorio.dev459376.app948098.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadIfNotNotFound("Podcast_1580881094_acec5876d8_cache.dat");
        }

        // Each receiver is registered only while its field is null. onStop unregisters it and sets
        // the field back to null, so registrations and unregistrations stay paired.
        if (cacheReceiver == null) {
            // Cache service events: download finished or already cached, status change, deletion,
            // cache file loaded, cancellation and error.
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev459376.app948098.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.mivorio.dev459376.app948098.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.mivorio.dev459376.app948098.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.mivorio.dev459376.app948098.AudioCache.broadcast.DELETED");
            filter.addAction("net.mivorio.dev459376.app948098.AudioCache.broadcast.LOADED");
            filter.addAction("net.mivorio.dev459376.app948098.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev459376.app948098.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioReceiver == null) {
            // Playback events from the audio service. AudioServiceReceiver drops all of them
            // unless the service holds this playlist.
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev459376.app948098.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev459376.app948098.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev459376.app948098.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev459376.app948098.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev459376.app948098.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Outcome broadcasts of SetRingtoneService, started by setAsRingtone.
            IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app948098.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev459376.app948098.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Results of the playlist manager's load, save and expand requests, plus its error
            // report.
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev459376.app948098.Podcast_1580881094_acec5876d8.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev459376.app948098.Podcast_1580881094_acec5876d8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev459376.app948098.Podcast_1580881094_acec5876d8.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev459376.app948098.Podcast_1580881094_acec5876d8.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev459376.app948098.Podcast_1580881094_acec5876d8.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Runs only when a saved playlist exists. An EXPANDED status triggers a new expand, a
        // SAVED status reloads with a one-day maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Podcast_1580881094_acec5876d8_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the list scroll position and playback state, so restoreListPosition can scroll
        // back when the adapter is next refreshed.
        savePlaybackState();
        activityRecreating = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConstants.AdPlacement.BANNER);
    }

    @Override
    public void onStop() {
        // Saves the playlist, stops the status task, unbinds both services, unregisters every
        // receiver and clears cached views. The steps run in this order because requestSave still
        // needs the cache service reference that is cleared further down.
        super.onStop();

        if (playlistExpandable) {
            // The save is skipped while the manager is saving or expanding, because an expand is
            // started with SAVE_AFTER_EXPANDING and saves its own result.
            if (Podcast_1580881094_acec5876d8_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylist();
            }
        }

        if (statusTask != null) {
            statusTask.cancel(true);
            statusTask = null;
        }

        if (serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The adapter loses its cache API before audioCacheService is set to null, so the list
        // stops querying a service this activity no longer holds.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            ((PlaylistAdapter) adapter).setCacheApi(null);
        }

        // Called before the unbind below, while audioCacheService still refers to the bound
        // service (or is null if it never connected).
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so the next lookup happens again against the current layout after a restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled and the pending item cleared before the base teardown, so no
        // fetch result is posted into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being torn down to be recreated. onPause clears the mark
        // again.
        activityRecreating = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // END ACTIVITY LIFECYCLE

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when non-null, so onCreate's null check on this key shows whether a fetch
        // was in flight.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // key is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist() {
        // Asks the playlist manager to rebuild the playlist from the four resource arrays, passing
        // their resource ids instead of their contents. The result comes back as a
        // PLAYLIST_EXPANDED broadcast, and PlaylistManagerReceiver picks up the shared playlist.
        Intent intent = new Intent("net.mivorio.dev459376.app948098.Podcast_1580881094_acec5876d8.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast_1580881094_acec5876d8_PlaylistManager.class);
        // The builder carries only the path, the modes and the episode class name, with no items.
        // The manager receives it through the static shared-playlist slot.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Podcast_1580881094_acec5876d8/podcast_playlist_5";
        builder.advanceMode = Playlist.AdvanceMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = "net.mivorio.dev459376.app948098.Podcast_1580881094_acec5876d8_Episode";
        Playlist emptyPlaylist = builder.build();
        // The slot is filled before startService, so it already holds this playlist when the
        // service handles the intent later on the main thread.
        Podcast_1580881094_acec5876d8_PlaylistManager.setSharedPlaylist(emptyPlaylist);
        intent.putExtra("net.mivorio.dev459376.app948098.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1580881094_acec5876d8_track_files);
        intent.putExtra("net.mivorio.dev459376.app948098.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1580881094_acec5876d8_track_titles);
        intent.putExtra("net.mivorio.dev459376.app948098.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1580881094_acec5876d8_track_descriptions);
        intent.putExtra("net.mivorio.dev459376.app948098.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1580881094_acec5876d8_track_types);
        intent.putExtra("net.mivorio.dev459376.app948098.PlaylistManager.extra.FILENAME", "Podcast_1580881094_acec5876d8_playlist.json");
        // Tells the manager to save after expanding, which is why onStop skips its own save while
        // an expand is running.
        intent.putExtra("net.mivorio.dev459376.app948098.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call. Later calls swap in the current playlist, and also
     * the cache API when the service is bound, so an existing cache API is never replaced by null.
     * Then the list scrolls to the saved position and any pending auto-play is handled.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService));
        } else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
                if (audioCacheService != null) {
                    ((PlaylistAdapter) adapter).setCacheApi(audioCacheService);
                }
            }
        }

        restoreListPosition();

        // Auto-play needs both the playlist and the service. An explicit autoPlayTrack takes
        // precedence over autoPlayPending, and the track plays only when the service is preparing
        // or is paused on a different playlist. Example: autoPlayTrack 3 with the service paused
        // on a matching playlist plays nothing, but autoPlayTrack still resets to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean alreadyMatches = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !alreadyMatches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayPending) {
                // Nothing was requested, so autoPlayPending, which is false on this path, is left
                // as it is.
                return;
            } else {
                boolean alreadyMatches = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !alreadyMatches)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    @Override
    public final void openEpisode(int position) {
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast_1580881094_acec5876d8_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast_1580881094_acec5876d8_PlaylistManager.setSharedPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    private void playTrack(int index) {
        // The playlist's current index is set even if the lookup below fails and nothing is
        // played.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The item comes from the adapter, so the index must be valid there. A missing adapter, a
        // null item or an unbound service ends the method without starting playback.
        AudioItem item = (adapter != null) ? ((PlaylistAdapter) adapter).getItem(index) : null;
        if (item == null || audioService == null) {
            return;
        }

        // The service is given the whole playlist and prepared before the play intent, so
        // TRACK_INDEX refers to this playlist.
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.prepare(true);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("net.mivorio.dev459376.app948098.extra.TRACK_INDEX", index);
        if (audioCacheService != null) {
            // Resumes from the position the cache service saved for this track. A negative result
            // is not passed on, so playback starts from the service's default position.
            int seekTo = audioCacheService.getProgress(item.uri);
            if (seekTo >= 0) {
                intent.putExtra("net.mivorio.dev459376.app948098.extra.SEEK_TO", seekTo);
            }
        }

        startService(intent);
        // Cleared so the next setTrackTitle looks the view up again.
        trackTitleView = null;

        // Binds with the same play intent if the connection is not up yet. serviceBinding is set
        // so onStop unbinds later.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Applies the mode to the service and the playlist, updates the indicator and persists the
     * mode name under REPEAT_MODE. ALL_TRACKS marks the indicator selected, ONE_TRACK marks it
     * activated, and OFF clears both.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        View repeatIndicator = findViewById(R.id.indicator_repeat);
        repeatIndicator.setSelected(repeatMode == Playlist.RepeatMode.ALL_TRACKS);
        repeatIndicator.setActivated(repeatMode == Playlist.RepeatMode.ONE_TRACK);

        // A named preferences file shared by name with any other component that opens it. commit
        // writes synchronously on the calling thread.
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev459376.app948098.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // A toast appears only for a non-empty message. The menu paths pass null, so they change
        // the mode silently.
        if (message != null && message.length() > 0 &&
                message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Returns false and changes nothing when there is no playlist, which lets
     * onOptionsItemSelected fall back to the base class. The mode is stored on the playlist only
     * and is not sent to the service here.
     */
    private boolean setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist == null) {
            return false;
        }
        playlist.shuffleMode = shuffleMode;
        findViewById(R.id.indicator_shuffle).setSelected(shuffleMode == Playlist.ShuffleMode.SHUFFLE);
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * Precedence: the playlist's mode, then the service's mode, then SEQUENTIAL when neither is
     * available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void restoreListPosition() {
        // Reads "listIndex" from this activity's private preferences, default 0, written by
        // savePlaybackState.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Saves the first fully visible row. NO_POSITION, as with an empty or not yet laid out
            // list, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The player state name and current index are stored only when a playlist
                        // exists; the list index is stored regardless.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to a base-class overload that also receives the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // "Go to current track" is visible only when the service holds a playlist matching this
        // one and that playlist has a current index other than -1.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if (playlist != null && audioService != null) {
                boolean isSame = playlist.matches(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                item.setVisible(isSame && index != -1);
            } else {
                item.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unhandled ids, and cases that leave handled false, fall through to the base
        // implementation.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Same condition as in onPrepareOptionsMenu. Any failure shows the
                // no-current-track toast instead of opening the episode screen.
                if (playlist != null && audioService != null) {
                    boolean isSame = playlist.matches(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (isSame && index != -1) {
                        Intent intent = new Intent(this, Podcast_1580881094_acec5876d8_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast_1580881094_acec5876d8_PlaylistManager.setSharedPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        handled = true;
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            case R.id.preferences:
                Intent prefsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefsIntent);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position and state are saved before re-expanding, so the list can
                // scroll back when the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Without a playlist the repeat items are not marked handled and go to the base
                // class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Builds the share text from the service's now-playing text plus the current
                // item's URI, or else from the playlist's current item. Example: now-playing "Ep
                // 1" and URI "u" give listening_to("Ep 1") + " u".
                String nowPlayingText = "";
                if (audioService != null && audioService.isNowPlaying()) {
                    String trackName = audioService.getNowPlayingText();
                    // The placeholder no_track text is not shared as a track name.
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlayingText = buildListeningText(currentItem);
                }

                // Fallback when nothing usable was found: the text names the current art style
                // instead.
                if (nowPlayingText.length() == 0) {
                    String styleName = ResourceNames.getStyleName(this, artStyle);
                    nowPlayingText = getString(R.string.listening_to, styleName);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // handled is false when there is no playlist, so the base class sees the event.
                handled = setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                handled = setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                // Stop is sent to the service when it is bound, and the item counts as handled
                // either way.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlaylistPlaying() {
        // True whenever the service holds a playlist matching this one, whatever its player state.
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Context-menu group ids. onContextItemSelected dispatches on the group id, and the item id
     * carries the playlist position.
     */
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION_RINGTONE = 2;
    private static final int CONTEXT_GROUP_ALARM_RINGTONE = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;

    // Cache menu items
    private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_STREAM = 14;
    // Playlist menu items
    private static final int CONTEXT_GROUP_PLAY_TRACK = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_REWIND = 18;
    private static final int CONTEXT_GROUP_DELETE = 19;

    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        // Positions outside the playlist add nothing, not even a header.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        boolean isCurrent = false;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCacheService != null) {
            if (item == null || !item.isPodcast() || item.isLocal() ||
                    audioCacheService.isFileCached(item.uri)) {
                // The row counts as current only when the service holds a matching playlist and
                // the position is playable.
                isCurrent = (audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position));
                AudioService.PlayerState playerState = playlist.playerState;
                // Play is offered unless this row is current and already playing.
                if (!isCurrent || playerState != AudioService.PlayerState.Playing) {
                    menu.add(CONTEXT_GROUP_PLAY_TRACK, position, 0,
                            R.string.audio_context_menu_play);
                }
                if (isCurrent) {
                    // For the current row, pause is offered while playing or preparing, stop in
                    // any state except stopped, and rewind when the service position is past 0.
                    if (playerState == AudioService.PlayerState.Playing ||
                            playerState == AudioService.PlayerState.Preparing) {
                        menu.add(CONTEXT_GROUP_PAUSE, position, 0,
                                R.string.audio_context_menu_pause);
                    }

                    if (playerState != AudioService.PlayerState.Stopped) {
                        menu.add(CONTEXT_GROUP_STOP, position, 0,
                                R.string.audio_context_menu_stop);
                    }

                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(CONTEXT_GROUP_REWIND, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(CONTEXT_GROUP_REWIND, position, 0,
                            R.string.audio_context_menu_rewind);
                }

                if (item != null && audioCacheService.isFileCached(item.uri)) {
                    menu.add(CONTEXT_GROUP_DELETE, position, 0,
                            R.string.audio_context_menu_delete);
                }
            } else {
                // Download entries appear only when the cache service does not already report the
                // track as queued, downloading, downloaded or playing. Example: a STREAMING track
                // gets "download" but not "download and play".
                if (downloadEnabled) {
                    String uri = item.uri;
                    int action;
                    if (audioCacheService == null) {
                        action = 0;
                    } else {
                        CacheItem.DownloadStatus downloadStatus = audioCacheService.getStatus(uri);
                        if (downloadStatus == CacheItem.DownloadStatus.QUEUED ||
                                downloadStatus == CacheItem.DownloadStatus.DOWNLOADING ||
                                downloadStatus == CacheItem.DownloadStatus.DOWNLOADED ||
                                downloadStatus == CacheItem.DownloadStatus.PLAYING) {
                            action = 0;
                        } else {
                            action = 1;
                        }
                    }

                    if (action != 0) {
                        if (audioCacheService.getStatus(item.uri) != CacheItem.DownloadStatus.STREAMING) {
                            menu.add(CONTEXT_GROUP_DOWNLOAD_AND_PLAY, position, 0,
                                    R.string.audio_context_menu_download_and_play);
                        }

                        menu.add(CONTEXT_GROUP_DOWNLOAD, position, 0,
                                R.string.audio_context_menu_download);
                    }
                }

                // Cancel is offered only while the track is actively downloading.
                String uri = item.uri;
                boolean downloading;
                if (audioCacheService == null) {
                    downloading = false;
                } else {
                    CacheItem.DownloadStatus downloadStatus = audioCacheService.getStatus(uri);
                    if (downloadStatus == CacheItem.DownloadStatus.DOWNLOADING) {
                        downloading = true;
                    } else {
                        downloading = false;
                    }
                }

                if (downloading) {
                    menu.add(CONTEXT_GROUP_CANCEL_DOWNLOAD, position, 0,
                            R.string.audio_context_menu_cancel_download);
                }

                // Streaming is offered unless the track is streaming, downloading, downloaded or
                // playing. A QUEUED or STOPPED track still gets it.
                boolean notStreaming;
                if (audioCacheService == null) {
                    notStreaming = false;
                } else {
                    CacheItem.DownloadStatus status = audioCacheService.getStatus(uri);
                    notStreaming = (status != CacheItem.DownloadStatus.STREAMING &&
                            status != CacheItem.DownloadStatus.DOWNLOADING &&
                            status != CacheItem.DownloadStatus.DOWNLOADED &&
                            status != CacheItem.DownloadStatus.PLAYING);
                }

                if (notStreaming) {
                    menu.add(CONTEXT_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
                }

                // In this branch pause needs the service to be playing, while stop and rewind need
                // it to be playing or paused.
                isCurrent = (audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position));
                if (isCurrent && audioService.isPlaying()) {
                    menu.add(CONTEXT_GROUP_PAUSE, position, 0,
                            R.string.audio_context_menu_pause);
                }

                if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(CONTEXT_GROUP_STOP, position, 0,
                            R.string.audio_context_menu_stop);

                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(CONTEXT_GROUP_REWIND, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(CONTEXT_GROUP_REWIND, position, 0,
                            R.string.audio_context_menu_rewind);
                }
            }
        }

        // Share is appended for every valid position whenever sharing is enabled, even without a
        // cache service.
        if (shareEnabled) {
            menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem contextMenuItem) {
        AudioItem item;
        Intent sharedIntent;
        int index;
        int group;

        int contextMenuItemId = contextMenuItem.getItemId();
        if (contextMenuItemId != -1) {
            group = contextMenuItem.getGroupId();
            switch (group) {
                case CONTEXT_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        item = playlist.getItem(contextMenuItemId);
                        if (item != null) {
                            // The fetch itself starts in onPrepareDialog for the progress dialog,
                            // which reads pendingItem.
                            pendingItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;
                case CONTEXT_GROUP_SHARE:
                    if (shareEnabled) {
                        sharedIntent = null;
                        if (playlist != null) {
                            item = playlist.getItem(contextMenuItemId);
                            if (item != null) {
                                String shareText = buildListeningText(item);
                                // Fallback to the style name when the built text is empty.
                                if (shareText.length() == 0) {
                                    String styleName = ResourceNames.getStyleName(this, artStyle);
                                    shareText = getString(R.string.listening_to, styleName);
                                }

                                sharedIntent = new Intent(Intent.ACTION_SEND);
                                sharedIntent.setType("text/plain");
                                sharedIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sharedIntent != null) {
                            startActivity(sharedIntent);
                        }
                    }
                    return true;
                case CONTEXT_GROUP_RINGTONE:
                    if (ringtoneAllowed) {
                        // Write-settings access is needed before the storage permission. The
                        // request code 1, 2 or 3 selects ringtone, notification or alarm, and the
                        // item id goes along as the position.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, contextMenuItemId);
                        } else {
                            requestWriteSettings(1, contextMenuItemId);
                        }
                    }
                    return true;
                case CONTEXT_GROUP_NOTIFICATION_RINGTONE:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, contextMenuItemId);
                        } else {
                            requestWriteSettings(2, contextMenuItemId);
                        }
                    }
                    return true;
                case CONTEXT_GROUP_ALARM_RINGTONE:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, contextMenuItemId);
                        } else {
                            requestWriteSettings(3, contextMenuItemId);
                        }
                    }
                    return true;
                case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
                    // Only non-live podcasts can be downloaded.
                    if (playlist != null) {
                        item = playlist.getItem(contextMenuItemId);
                        if (item != null && item.isPodcast() &&
                                !item.kind.isLive()) {
                            // Every download-and-play gets its own request code. PendingIntents
                            // that differ only in extras would otherwise be treated as the same,
                            // and a later track's intent would replace an earlier one.
                            index = RequestCodeGenerator.next();
                            PendingIntent playbackIntent = createPlaybackPendingIntent(this, playlist, contextMenuItemId, item.title, index);
                            if (playbackIntent != null) {
                                if (audioCacheService != null) {
                                    // A bound cache service is called directly. Otherwise the same
                                    // request goes out as a DOWNLOAD intent carrying the autoplay
                                    // PendingIntent.
                                    audioCacheService.downloadFile(item.uri, false, true, playbackIntent);
                                } else {
                                    sharedIntent = new Intent("net.mivorio.dev459376.app948098.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    sharedIntent.putExtra("net.mivorio.dev459376.app948098.extra.FROM_URI", item.uri);
                                    sharedIntent.putExtra("net.mivorio.dev459376.app948098.extra.AUTOPLAY", true);
                                    sharedIntent.putExtra("net.mivorio.dev459376.app948098.extra.AUTOPLAY_INTENT", playbackIntent);
                                    startService(sharedIntent);
                                }

                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                case CONTEXT_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        item = playlist.getItem(contextMenuItemId);
                        // Plain download with AUTOPLAY false, sent by direct call or by intent
                        // depending on whether the cache service is bound.
                        if (item != null && item.isPodcast() && !item.kind.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(item.uri, false);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev459376.app948098.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev459376.app948098.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("net.mivorio.dev459376.app948098.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    return true;
                case CONTEXT_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        item = playlist.getItem(contextMenuItemId);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    return true;
                case CONTEXT_GROUP_STREAM:
                    // Streaming and play share the playTrack path, which resumes from any saved
                    // progress.
                    playTrack(contextMenuItemId);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case CONTEXT_GROUP_PLAY_TRACK:
                    playTrack(contextMenuItemId);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case CONTEXT_GROUP_PAUSE:
                    // The service must hold a matching playlist and the position must be playable.
                    // The service is prepared before the pause intent is sent.
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isPlayable(contextMenuItemId)) {
                                audioService.playerType = 2;
                                audioService.prepare(true);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    return true;
                case CONTEXT_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isPlayable(contextMenuItemId)) {
                                audioService.playerType = 2;
                                audioService.prepare(true);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    return true;
                case CONTEXT_GROUP_REWIND:
                    if (audioService != null && playlist != null) {
                        // index is used as a flag here: 1 means progress was reset and the list
                        // needs redrawing.
                        index = 0;
                        // The current track is sought to 0 in the service and its saved progress
                        // cleared. For any other track only the saved progress is cleared, which
                        // needs the cache service.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(contextMenuItemId)) {
                            audioService.playerType = 2;
                            audioService.prepare(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.pathAt(contextMenuItemId), 0);
                            }
                            index = 1;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.pathAt(contextMenuItemId), 0);
                            index = 1;
                        }

                        if (index != 0) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                case CONTEXT_GROUP_DELETE:
                    if (playlist != null) {
                        item = playlist.getItem(contextMenuItemId);
                        if (item != null) {
                            // Deletes through the bound service, or through a DELETE intent
                            // carrying the URI when it is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent deleteIntent = new Intent("net.mivorio.dev459376.app948098.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("net.mivorio.dev459376.app948098.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    return true;
                default:
                    break;
            }
        }

        return super.onContextItemSelected(contextMenuItem);
    }

    static PendingIntent createPlaybackPendingIntent(Context context,
                                                     Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    private static Intent createPlayIntent(Context context, Playlist playlist,
                                           int trackIndex, String title) {
        Intent intent = new Intent("net.mivorio.dev459376.app948098.audio.action.PLAY", null,
                context, AudioService.class);
        intent.putExtra("net.mivorio.dev459376.app948098.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("net.mivorio.dev459376.app948098.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("net.mivorio.dev459376.app948098.extra.PLAYLIST_ID", playlist.id);
        }
        String actionPrefix = Podcast_1580881094_acec5876d8_PlaylistManager.getActionPrefix();
        intent.putExtra("net.mivorio.dev459376.app948098.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);
        if (title != null && !title.isEmpty()) {
            intent.putExtra("net.mivorio.dev459376.app948098.extra.TITLE", title);
        }

        String filename = "Podcast_1580881094_acec5876d8_playlist.json";
        // Also embeds a PendingIntent that, when sent, delivers the manager's load intent for the
        // saved playlist file. It gets its own request code from RequestCodeGenerator.
        Intent loadIntent = Podcast_1580881094_acec5876d8_PlaylistManager.createLoadIntent(context, filename);
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodeGenerator.next(), loadIntent, 0);
        intent.putExtra("net.mivorio.dev459376.app948098.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    /**
     * If permission is already granted, the ringtone action runs at once: codes 1, 2 and 3 map to
     * ringtone, notification and alarm. Otherwise a rationale dialog or a direct request follows,
     * and the answer arrives in onRequestPermissionsResult.
     */
    private void requestStoragePermission(int requestCode, int position) {
        // The code and position are held in fields because the permission result callback only
        // returns the request code. The item position would otherwise be lost.
        pendingRequestCode = requestCode;
        pendingItemPosition = position;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // True when the user has denied the permission before without choosing not to be asked
            // again. In that case an explanation is shown before asking.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        boolean usePermissionRequest = false;
                        // Only the positive button goes on to the system request, using the stored
                        // code. Every other button clears the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                usePermissionRequest = true;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                        }

                        if (usePermissionRequest) {
                            ActivityCompat.requestPermissions(Podcast_1580881094_acec5876d8.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                    }
                };

                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes other than 1–3 run nothing, but the pending fields are still cleared.
            switch (requestCode) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemPosition = -1;
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // pendingItemPosition must still hold the item position from requestStoragePermission. It
        // is reset after every result, granted or not.
        switch (requestCode) {
            case 1:
                // An empty grantResults means the request was interrupted, and it is treated like
                // a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Request codes other than 1–3 belong to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    private void requestWriteSettings(int requestCode, int position) {
        // The positive button opens the system write-settings screen for this package with request
        // code 50. onActivityResult resumes the request from there.
        pendingRequestCode = requestCode;
        pendingItemPosition = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package in this URI is fixed in the code and has to match the
                        // application's package for the screen to open on this app.
                        intent.setData(Uri.parse("package:net.mivorio.dev459376.app948098"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }
        };

        showConfirmDialog(message, clickListener, cancelListener);
    }

    private boolean canWriteSettings() {
        // Before API level M no separate grant exists, so the check reports true.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private void onTrackInfoLoaded(final AudioItem item, final StreamMetadata metadata) {
        // The task and pending item are cleared on the calling thread. The dialog switch is posted
        // to the main thread: the progress dialog is removed, the fields filled, the scroll reset,
        // and the info dialog shown.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    shouldFetchStreamInfo(item.uri);
                }
            });
        }
    }

    // A stream URL is only queried again if it did not return bad HTML last time.
    private boolean shouldFetchStreamInfo(String url) {
        // A null URL returns false, so a live item without a URL goes straight to empty metadata
        // in onPrepareDialog.
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later recreation
                                // does not show the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts a running fetch and removes the dialog, so the next showDialog
                // creates and prepares a fresh one that starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider line and text are shown only when the value is
                // non-empty and hidden otherwise. The same pattern repeats for album, year, stream
                // info and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the scroll view has laid out its
                            // content; before that there is nothing to scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live items query the stream server unless their URL is the remembered one, in which
            // case they get empty metadata. Other items read their tags from an asset or from the
            // remote URI.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.kind.isLive()) {
                    if (shouldFetchStreamInfo(item.uri)) {
                        pendingItem = item;
                        AsyncLoader.Listener streamListener = new AsyncLoader.Listener() {
                            @Override
                            public void onLoaded(StreamMetadata metadata) {
                                onTrackInfoLoaded(item, metadata);
                            }
                        };
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(streamListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    onTrackInfoLoaded(item, StreamMetadata.empty());
                    return;
                }

                pendingItem = item;
                AsyncLoader.Listener tagListener = new AsyncLoader.Listener() {
                    @Override
                    public void onLoaded(StreamMetadata metadata) {
                        onTrackInfoLoaded(item, metadata);
                    }
                };
                if (item.isAsset()) {
                    AssetTagTask assetTask = new AssetTagTask(tagListener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        // Asset path: folder "pod" with URI "a.mp3" gives "pod/a.mp3". A null or
                        // empty folder gives "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException when the asset is missing or cannot be opened
                        // as a descriptor. The catch then shows the info dialog without metadata.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    setTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }

                RemoteTagTask remoteTask = new RemoteTagTask(tagListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            // Without a pending item there is nothing to fetch. The progress dialog is removed in
            // a posted task instead of inline, because this code runs while that same dialog is
            // being prepared.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    // Handle a custom activity result here, used for getting
    // permission to write settings on Marshmallow and later devices.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes from requestWriteSettings. The grant is checked directly instead of
        // through resultCode: if granted, the stored ringtone request moves on to the storage
        // permission; if not, it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemPosition != -1) {
                    requestStoragePermission(pendingRequestCode, pendingItemPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        // A null manager counts as having telephony. Only an explicit PHONE_TYPE_NONE reports a
        // device without a phone radio.
        TelephonyManager man = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (man == null || man.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void setAsRingtone(int index, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and phone capability for the ringtone type. The first failure shows a toast and stops.
        if (isExternalStorageMounted() == false) {
            String ringtoneName = ringtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.kind.isLive()) {
            String ringtoneName = ringtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_live_stream, ringtoneName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (hasTelephony() == false &&
                ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // SetRingtoneService receives the item, the playlist folder and the RingtoneManager type,
        // and reports back through the RINGTONE_SET or ERROR broadcast.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("net.mivorio.dev459376.app948098.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("net.mivorio.dev459376.app948098.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("net.mivorio.dev459376.app948098.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private String ringtoneTypeName(int ringtoneType) {
        // Callers pass only the three RingtoneManager constants. Any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only a writable mount counts here. CacheStatusTask also accepts a read-only mount,
        // because it only checks whether files exist.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private String buildListeningText(AudioItem item) {
        // Builds "title (artist, album, date) uri" from the non-empty parts, or the URI alone when
        // there is no title, and wraps the result in listening_to. Example: title "Ep 4", artist
        // "Ann", no album, a year present gives "Ep 4 (Ann, <formatted date>) <uri>".
        String listeningTo = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            // The year string is parsed as a date and formatted as an abbreviated
                            // date in the device locale.
                            long millis = DateParser.parse(year).getTime();
                            String formatted = DateUtils.formatDateTime(this, millis,
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            title += ", " + formatted;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            long millis = DateParser.parse(year).getTime();
                            String formatted = DateUtils.formatDateTime(this, millis,
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            title += ", " + formatted;
                        }
                    } else if (hasYear) {
                        long millis = DateParser.parse(year).getTime();
                        String formatted = DateUtils.formatDateTime(this, millis,
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        title += formatted;
                    }

                    title += ")";
                }

                listeningTo = title;
                if (listeningTo.length() > 0) {
                    listeningTo += " ";
                }

                listeningTo += item.uri;
            } else if (item.uri != null && item.uri.length() > 0) {
                listeningTo = item.uri;
            }
        }

        return getString(R.string.listening_to, listeningTo);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev459376.app948098.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev459376.app948098.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String msg;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    msg = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    msg = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(shuffleMode, msg);
            } else if (id == R.id.indicator_repeat) {
                // Tapping the repeat indicator cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. Without
                // a playlist the cycle starts from OFF.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void startRefreshAnimation() {
        // Expanding the item's action view shows the progress indicator. If the menu has not been
        // built yet, the request is remembered for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        // Always cleared, so a request remembered earlier is not replayed after the refresh has
        // ended.
        startProgressWhenReady = false;
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand from resources instead.
        Intent intent = new Intent("net.mivorio.dev459376.app948098.Podcast_1580881094_acec5876d8.PlaylistManager.action.LOAD", null,
                this, Podcast_1580881094_acec5876d8_PlaylistManager.class);
        String filename = "Podcast_1580881094_acec5876d8_playlist.json";
        intent.putExtra("net.mivorio.dev459376.app948098.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("net.mivorio.dev459376.app948098.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev459376.app948098.Podcast_1580881094_acec5876d8.PlaylistManager.action.SAVE", null,
                this, Podcast_1580881094_acec5876d8_PlaylistManager.class);
        String filename = "Podcast_1580881094_acec5876d8_playlist.json";
        intent.putExtra("net.mivorio.dev459376.app948098.PlaylistManager.extra.FILENAME", filename);
        // The playlist travels through the static shared slot, set before startService like in
        // expandPlaylist.
        Podcast_1580881094_acec5876d8_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    private void setTrackTitle(String text) {
        // The text is stored even when the view is missing, so the saved state can restore it
        // later.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private boolean isCachedFileOnDisk(String path) {
        // Needs a bound cache service and a non-empty path. The service resolves the path to a
        // file, which must exist on storage.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedFilePath(path)).exists();
    }

    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        // Metadata that is null, or the same reference as StreamMetadata.empty(), gives just the
        // title and an empty stream block. Otherwise the song title is added after a blank line,
        // and a five-line block reports online or offline (serverStatus not 0), current and unique
        // listeners, peak, maximum and bitrate.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(metadata.serverStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // The three metadata fields are always reset to empty here, so their dialog sections are
        // hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private static String formatTime(int millis) {
        return FormatUtils.formatMillis(millis);
    }

    private void setCurrentTime(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void startCacheStatusTask() {
        // A task still running from the other service's connection is cancelled, so onStop's
        // cancel reaches every task.
        if (statusTask != null) {
            statusTask.cancel(true);
        }
        statusTask = new CacheStatusTask();
        if (statusTask != null) {
            statusTask.execute();
        }
    }

    private static Playlist.RepeatMode defaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    // Carries the service's current track over to a newly loaded playlist and hands it to the service.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Receivers assign playlist = newPlaylist before calling this, so the equality check
        // compares the service's playlist with the new one. Only an unequal but matching service
        // playlist goes through index recovery. The player state is copied whenever the service
        // has a playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Recovery keeps the service playlist's current index if it still points at
                    // the service's current item. Otherwise it searches the new items by equality,
                    // then by URI. Example: item found at 4 gives current index 4, and an index
                    // not found stays -1 and is not applied.
                    if (index == -1 || !audioService.getCurrentItem().isSameAs(servicePlaylist.getItem(index))) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = -1;
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (current.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // The service always ends up holding the new playlist when both are non-null.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private static boolean isSeekBarEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return false;
    }

    private static boolean isAudioCacheEnabled() {
        return true;
    }

    private static boolean isAutoPlayOnLoadEnabled() {
        return false;
    }

    private DelayedRunner blinkTimer = new DelayedRunner(new Runnable() {
        // Each run flips the time view's visibility. The first run hides it, because blinkOn
        // starts false and the view is set invisible before the flag turns true.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isSeekBarEnabled();
            }
        }
    };

    // BEGIN SERVICE CONNECTIONS
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            isSeekBarEnabled();
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.prepare(isAudioCacheEnabled());
                } else if (playlist.matches(servicePlaylist)) {
                    // From here on, playlist and the service's playlist are the same object, so
                    // mode changes made through playlist also reach the service.
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.prepare(isAudioCacheEnabled());
                    isAudioCacheEnabled();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                    }
                }

                isAudioCacheEnabled();
                startCacheStatusTask();

                // Handles the case where the playlist existed before the service connected.
                // refreshAdapter covers the opposite order.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The menu is rebuilt so "go to current track" reflects the new service state.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadIfNotNotFound("Podcast_1580881094_acec5876d8_cache.dat");
            isAudioCacheEnabled();
            if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist())) {
                audioService.prepare(true);
            }

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setCacheApi(audioCacheService);
            }

            startCacheStatusTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistSource = null;
            isAudioCacheEnabled();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setCacheApi(null);
            }
        }
    };
    // END SERVICE CONNECTIONS

    // BEGIN BROADCAST RECEIVERS

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAudioCacheEnabled();
            String intentAction = intent.getAction();
            if ("net.mivorio.dev459376.app948098.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev459376.app948098.AudioCache.broadcast.DOWNLOADED".equals(intentAction)
                    || "net.mivorio.dev459376.app948098.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)) {
                String uri = intent.getStringExtra("net.mivorio.dev459376.app948098.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOf(uri);
                }
            } else if ("net.mivorio.dev459376.app948098.AudioCache.broadcast.DELETED".equals(intentAction)) {
                String uri = intent.getStringExtra("net.mivorio.dev459376.app948098.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null &&
                        playlist.indexOf(uri) != -1) {
                    Toast.makeText(Podcast_1580881094_acec5876d8.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("net.mivorio.dev459376.app948098.AudioCache.broadcast.LOADED".equals(intentAction)) {
                String filename = intent.getStringExtra("net.mivorio.dev459376.app948098.extra.FILENAME");
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast_1580881094_acec5876d8_cache.dat"))) {
                    startCacheStatusTask();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("net.mivorio.dev459376.app948098.AudioCache.broadcast.ERROR".equals(intentAction)) {
                String message = intent.getStringExtra("net.mivorio.dev459376.app948098.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast_1580881094_acec5876d8.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every playback broadcast is ignored unless the service holds a playlist matching this
         * one.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("net.mivorio.dev459376.app948098.broadcast.STATE_CHANGED".equals(intentAction)) {
                intent.getStringExtra("net.mivorio.dev459376.app948098.extra.STATE");
                intent.getIntExtra("net.mivorio.dev459376.app948098.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev459376.app948098.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // The time text is updated from the position extra, default 0, and the seek bar
                // too when one is present.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev459376.app948098.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                    return;
                }
                setCurrentTime(formatTime(intent.getIntExtra("net.mivorio.dev459376.app948098.extra.SEEK_POSITION", 0)));
            } else if ("net.mivorio.dev459376.app948098.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // The title comes from the service itself instead of an intent extra.
                setTrackTitle(audioService.getNowPlayingText());
            } else if ("net.mivorio.dev459376.app948098.broadcast.ERROR".equals(intentAction)) {
                String message = intent.getStringExtra("net.mivorio.dev459376.app948098.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev459376.app948098.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev459376.app948098.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    final class CacheStatusTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Runs on a background thread and reads playlist and audioCacheService from the activity
         * directly. It reconciles cache records with files on storage and with the current
         * playback, and returns whether anything changed so onPostExecute can redraw.
         */
        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean statusChanged = false;
            if (playlist == null || audioCacheService == null) {
                if (playlist != null) {
                    AudioCacheService cacheService = audioCacheService;
                }
            } else {
                // A read-only mount counts, because the task only checks that cached files exist.
                boolean externalMounted = false;
                String externalState = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(externalState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalState)) {
                    externalMounted = true;
                }

                // Queued downloads are requested only while NetworkChecker reports a connection.
                boolean isWifi = NetworkChecker.isConnected();
                if (audioService != null) {
                    boolean isSame = playlist.matches(audioService.getPlaylist());
                    // When the service plays a different playlist, comparisons use an empty item,
                    // so no row counts as current.
                    AudioItem currentItem = (isSame) ? audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = playlist.size();
                    statusChanged = false;

                    for (int i = 0; i < numTracks; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        String uri;
                        AudioItem item;
                        boolean isCurrent;
                        item = playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            isCurrent = item.isSameAs(currentItem);
                            if (audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // A flagged entry whose file is gone loses its flag. An unflagged
                                // DOWNLOADED entry gets the flag if its file exists, or is reset
                                // to NONE if it does not. Example: DOWNLOADED with storage
                                // unmounted becomes NONE.
                                if (cacheItem.flagged) {
                                    boolean isOnSDCard = externalMounted && isCachedFileOnDisk(cacheItem.path);
                                    if (!isOnSDCard) {
                                        audioCacheService.setDownloadedFlag(uri, false);
                                        statusChanged = true;
                                    }
                                } else {
                                    CacheItem.DownloadStatus status = cacheItem.status;
                                    if (status == CacheItem.DownloadStatus.DOWNLOADED) {
                                        boolean isOnSDCard = externalMounted && isCachedFileOnDisk(cacheItem.path);
                                        if (isOnSDCard) {
                                            audioCacheService.setDownloadedFlag(uri, true);
                                        } else {
                                            audioCacheService.setStatus(uri, CacheItem.DownloadStatus.NONE);
                                        }

                                        statusChanged = true;
                                    }
                                }

                                CacheItem.DownloadStatus status = cacheItem.status;
                                // Queued non-live podcasts are handed to the downloader. PLAYING
                                // or STREAMING entries that are not the service's current track
                                // are set to STOPPED.
                                if (isWifi && status == CacheItem.DownloadStatus.QUEUED) {
                                    if (item.isPodcast() && !item.kind.isLive()) {
                                        audioCacheService.requestDownload(item.uri, false);
                                    }
                                } else if (status == CacheItem.DownloadStatus.PLAYING || status == CacheItem.DownloadStatus.STREAMING) {
                                    if (!isSame || !isCurrent) {
                                        audioCacheService.setStatus(uri, CacheItem.DownloadStatus.STOPPED);
                                        statusChanged = true;
                                    }
                                }
                            }

                            // The current track's status mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. Other player states leave the
                            // status as it is.
                            if (isSame) {
                                if (isCurrent) {
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            audioCacheService.setStatus(uri, CacheItem.DownloadStatus.STREAMING);
                                        } else {
                                            audioCacheService.setStatus(uri, CacheItem.DownloadStatus.PLAYING);
                                        }
                                        statusChanged = true;
                                    } else if (audioService.isPaused()) {
                                        audioCacheService.setStatus(uri, CacheItem.DownloadStatus.PAUSED);
                                        statusChanged = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only file presence is reconciled, and playback
                    // statuses are left as they are.
                    int numTracks = playlist.size();
                    statusChanged = false;

                    for (int i = 0; i < numTracks; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.flagged) {
                                    boolean isOnSDCard = externalMounted && isCachedFileOnDisk(cacheItem.path);
                                    if (isOnSDCard) {
                                        // A flagged entry whose file is still present needs no
                                        // change.
                                        continue;
                                    }

                                    audioCacheService.setDownloadedFlag(uri, false);
                                    statusChanged = true;
                                } else if (cacheItem.status == CacheItem.DownloadStatus.DOWNLOADED) {
                                    boolean isOnSDCard = externalMounted && isCachedFileOnDisk(cacheItem.path);
                                    if (isOnSDCard) {
                                        audioCacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.DownloadStatus.NONE);
                                    }

                                    statusChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            return statusChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean statusChanged) {
            if (!isCancelled() && statusChanged.booleanValue() && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED compute isSame and the modes before playlist is replaced, so both
         * are taken from the old playlist. The repeat mode is reset to OFF and the shuffle mode is
         * carried over. Only LOADED saves the playlist afterwards.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            boolean isSame;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("net.mivorio.dev459376.app948098.Podcast_1580881094_acec5876d8.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                isSame = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)));
                repeatMode = defaultRepeatMode();
                // Called before the assignment below, so it returns the old playlist's shuffle
                // mode, or the service's mode, or SEQUENTIAL.
                shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast_1580881094_acec5876d8_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    setRepeatMode(repeatMode, null);
                    setShuffleMode(shuffleMode, null);
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    savePlaylist();
                    // A service that held no playlist or the old one is handed the new playlist
                    // again.
                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isAutoPlayOnLoadEnabled();
                    isSeekBarEnabled();
                    isAudioCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
            } else if ("net.mivorio.dev459376.app948098.Podcast_1580881094_acec5876d8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // A load that produced nothing falls back to building the playlist from resources.
                expandPlaylist();
            } else if ("net.mivorio.dev459376.app948098.Podcast_1580881094_acec5876d8.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                isSame = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)));
                repeatMode = defaultRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast_1580881094_acec5876d8_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    setRepeatMode(repeatMode, null);
                    setShuffleMode(shuffleMode, null);
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isAudioCacheEnabled();
                    supportInvalidateOptionsMenu();
                }

                // The animation stops even when no shared playlist was available.
                stopRefreshAnimation();
            } else if ("net.mivorio.dev459376.app948098.Podcast_1580881094_acec5876d8.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String statusName = intent.getStringExtra("net.mivorio.dev459376.app948098.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant. Only an expand error stops the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    // END BROADCAST RECEIVERS
}
