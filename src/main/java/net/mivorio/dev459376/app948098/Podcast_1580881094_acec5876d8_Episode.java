/*
 * Shows one podcast episode from a shared playlist, with play and pause controls, a seek bar,
 * status text and menu actions that download, cancel, delete, share, rewind or stop it. onStart
 * binds to AudioService for playback and to AudioCacheService for the download cache, and
 * registers three local broadcast receivers; onStop saves the cache, unbinds both services and
 * unregisters the receivers. User actions become service method calls while a service is bound, or
 * startService intents otherwise. Service events come back through the receivers, which update the
 * seek bar, status text, blink state and menu visibility only when the event's URI or item matches
 * the displayed track. The fields playlist and trackIndex are the state every helper reads,
 * through getCurrentUri and the matches and isSameAs comparisons.
 */
package net.mivorio.dev459376.app948098;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Implements the MivorioActivity hooks for parent reachability, analytics labels, toolbar use and
 * content view, and adds the episode-specific playback, cache and menu logic.
 */
public class Podcast_1580881094_acec5876d8_Episode extends MivorioActivity {

    /**
     * Position of the matching class name within the activity_000_classes array, found once in
     * onCreate; -1 until it is found. loadTrack passes it to ResourceNames.getClassName.
     */
    int classIndex = -1;
    /**
     * Static switch for the download features: when false, onPrepareOptionsMenu hides the
     * download, cancel and delete items, and the context menu leaves out the two download entries.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Shared helper that answers isParentReachable for every instance of this activity.
     */
    private static
    ActivityHelper reachabilityChecker = new ActivityHelper();
    /**
     * Index into playlist of the episode on screen; -1 means no episode is loaded yet. Only
     * loadTrack sets it, and only when playlist.getItem returns an item. onSaveInstanceState saves
     * it under "Track".
     */
    private int trackIndex = -1;
    private boolean showShareItem = true;
    /**
     * Either the playlist shared through the PlaylistManager or the one adopted from AudioService
     * when the service connects. onServiceConnected may swap it for the service's own instance
     * when matches reports they are the same list.
     */
    private Playlist playlist;

    /**
     * Mode used for the Play button and context item 15. It is reread from PodcastPreferences at
     * every onStart, and startPlayback uses it to choose between streaming an uncached podcast and
     * downloading it first.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * Main-thread handler that runs the 4.5 second delayed status restore after a cached file is
     * deleted.
     */
    private final Handler handler = new Handler();
    /**
     * These menu items are cached by onCreateOptionsMenu and stay null until the options menu
     * exists, so every update checks for null before touching them.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView timeCurrent;
    private TextView timeTotal;
    private TextView statusText;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;

    private int toolbarColor;
    /**
     * Tint for the control icons and text views. It is replaced by the theme's text colour or a
     * swatch colour in applyToolbarColor.
     */
    private int toolbarTextColor = 0xdfffffff;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * serviceBound becomes true only after onServiceConnected obtains a non-null service.
     * serviceBindRequested is set as soon as bindService is issued, so a second onStart does not
     * bind again while the connection is pending. onStop clears both.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * Same pair of flags for the AudioCacheService connection, with the same rules.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBindRequested;

    /**
     * Service references taken from the LocalBinder. Both are null whenever the service is unbound
     * or disconnected, and every caller checks for that first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * A non-null receiver field means the receiver is registered. onStart registers only while the
     * field is null, and onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Listeners created once so the button views share them. setPlayPauseButtons switches
     * buttonsView between these two instances.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    @Override
    protected boolean isParentReachable() {
        // Delegates the reachability check to the shared helper, passing the literal "material".
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same resource array that onCreate searches to compute classIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast_1580881094_acec5876d8_activity_title); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set here because onStart, which always runs after onCreate, registers all three
        // receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1580881094_acec5876d8_activity_title);
        // Swaps the music_controls stub for the episode_controls layout. Passing View.NO_ID to
        // setInflatedId leaves the inflated root with the id declared in its own layout instead of
        // overriding it.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                // Nothing was inflated; hide the stub.
                viewStub.setVisibility(View.GONE);
            }
        }
        // The play, pause and buttons views get their click listeners here and are registered for
        // context menus, so a long press opens onCreateContextMenu with the episode actions.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        // Linear search for this screen's class name. Each entry of each array is prefixed with
        // the package name and a dot, then compared with the fixed name; the labelled break leaves
        // both loops at the first match. For example, entries {"A",
        // "Podcast_1580881094_acec5876d8"} give classIndex 1. flatIndex restarts at 0 for each
        // array, and with no match classIndex stays -1.
        if (classIndex == -1) {
            int[] arrayIDs = new int[] {
                    R.array.activity_000_classes,
            };
            int arrayIndex = 0;
            search:
            while (arrayIndex < arrayIDs.length) {
                int flatIndex = 0;
                int arrayID = arrayIDs[arrayIndex];
                String[] activityClassNames = getResources().getStringArray(arrayID);
                String packageName = getPackageName() + ".";
                for (String className : activityClassNames) {
                    String fullyQualifiedClassName = packageName + className;
                    if ("net.mivorio.dev459376.app948098.Podcast_1580881094_acec5876d8".equals(fullyQualifiedClassName)) {
                        classIndex = flatIndex;
                        break search;
                    }
                    flatIndex++;
                }
                arrayIndex++;
            }
        }

        // Look for runtime state
        if (savedInstanceState != null) {
            // Restores the index saved by onSaveInstanceState. The track is loaded here only if a
            // playlist is already present; otherwise onStart loads it once the shared playlist has
            // been acquired.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                if (trackIndex != -1) {
                    loadTrack(trackIndex);
                }
            }
        }

        // If no saved track, check the intent
        if (playlist != null) {
            if (trackIndex == -1) {
                Intent intent = getIntent();
                if (intent != null) {
                    // TRACK_INDEX is the intent extra that names the episode to show; -1 stands
                    // for a missing extra.
                    int recoveredTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast_1580881094_acec5876d8_PlaylistManager.getSharedPlaylist();
                    loadTrack(recoveredTrackIndex);
                }
            }
        }

        // Loads the content ad into its container when the screen is created; onDelayedAdLoad
        // repeats this later.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConstants.AdPlacement.CONTENT);

        // Set the audio stream that the volume control buttons control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing -1 means no explicit colour is given, so the text colour is read from the
        // toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * With color -1, reads the text colour of the theme named by the toolbar_theme attribute, and
     * only when that attribute resolves to a non-zero resource id; otherwise the previous
     * toolbarTextColor is kept. Any other value is used directly. The play and pause icons are
     * tinted with SRC_IN, which keeps their shapes and replaces their colour, and five text views
     * take the same colour. Because -1 is the sentinel, an explicit opaque white (0xFFFFFFFF
     * equals -1) is treated as "use the theme".
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeID = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeID != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeID));
            }
        } else {
            toolbarTextColor = color;
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 leaves the control bar and episode header uncoloured. The text colour
        // is always forwarded, so a -1 text colour falls back to the theme lookup.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
            LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Picks up the shared playlist once. A playlist adopted earlier from the service is kept,
        // not replaced.
        if (playlist == null) {
            playlist = Podcast_1580881094_acec5876d8_PlaylistManager.getSharedPlaylist();
        }
        // A known trackIndex, from a saved state or an earlier load, wins over the intent.
        // Otherwise the TRACK_INDEX extra is used, and only if it is present.
        if (playlist != null) {
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                // Maybe we didn't know the track index at startup. See if there's one in the intent.
                Intent intent = getIntent();
                if (intent != null) {
                    int recoveredTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (recoveredTrackIndex != -1) {
                        loadTrack(recoveredTrackIndex);
                    }
                }
            }
        }

        // Reread on every start, so a change made in PodcastPreferences takes effect when the user
        // returns to this screen.
        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // Binds AudioService with the START action and player type 2. The rest of this class
        // compares getPlayerType() and the broadcast PLAYER_TYPE with 2 to recognise playback it
        // owns.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("net.mivorio.dev459376.app948098.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("net.mivorio.dev459376.app948098.extra.PLAYER_TYPE", 2);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started before it is bound, so it keeps running after onStop
        // unbinds. When it is already bound, the else branch reselects the shared cache file and
        // loads this feed's cache file, as onServiceConnected does for a new binding.
        if (!cacheServiceBound && !cacheServiceBindRequested) {
            cacheServiceBindRequested = true;
            Intent intent = new Intent("net.mivorio.dev459376.app948098.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            if (cacheServiceBound && cacheService != null) {
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadIfNotNotFound("Podcast_1580881094_acec5876d8_cache.dat");
            }
        }

        // Set up a receiver to receive events from AudioService.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app948098.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev459376.app948098.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev459376.app948098.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev459376.app948098.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev459376.app948098.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Set up a receiver to receive events from the file downloader.
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app948098.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.mivorio.dev459376.app948098.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.mivorio.dev459376.app948098.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev459376.app948098.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }

        // Register to receive events from AudioCacheService
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app948098.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.mivorio.dev459376.app948098.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.mivorio.dev459376.app948098.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.mivorio.dev459376.app948098.AudioCache.broadcast.DELETED");
            filter.addAction("net.mivorio.dev459376.app948098.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev459376.app948098.AudioCache.broadcast.ERROR");
            filter.addAction("net.mivorio.dev459376.app948098.AudioCache.broadcast.LOADED");
            filter.addAction("net.mivorio.dev459376.app948098.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // If the audio service is not connected yet, this only finds the seek bar again; the full
        // position sync runs in onServiceConnected.
        updateSeekBarFromService();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent makes later onStart calls read TRACK_INDEX from the new intent rather than
            // the original one.
            setIntent(intent);

            // Re-acquire the playlist, in case it changed
            Playlist sharedPlaylist = Podcast_1580881094_acec5876d8_PlaylistManager.getSharedPlaylist();
            // The current playlist is kept when the manager has no shared playlist, so a null
            // result never clears what is on screen.
            if (sharedPlaylist != null) {
                playlist = sharedPlaylist;
            }
            int recoveredTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (recoveredTrackIndex != -1) {
                loadTrack(recoveredTrackIndex);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves the cache before the cache service is unbound, because cacheService is set to null
        // just below.
        AudioCacheService.requestSave(this, cacheService);

        // Unbind from services, also while a connection is still pending or was lost
        if (serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }
        if (cacheServiceBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
            cacheService = null;
        }

        // Stop listening for Broadcasts
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Forgets the cached views so they are looked up again. Setting seekBar to null also ends
        // the progressUpdater loop on its next tick, because it checks seekBar first.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Finishes the activity explicitly before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Fills the content ad container again once the base class signals a delayed ad load.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConstants.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is killed and restarted.
        super.onSaveInstanceState(savedInstanceState);
        // Stores the displayed index, or -1 if none was loaded, for onCreate to read after the
        // process is recreated.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Keeps references to the four items whose visibility changes at runtime, so the update
        // helpers can change them without searching the menu again.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When sharing is on, the share item is always shown as an action with its own icon;
        // otherwise it is removed from the menu.
        if (showShareItem) {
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

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The "go to current track" item is shown only when the service plays this same playlist
        // and the playlist's current index is a real track other than the one on screen. For
        // example, current 3 with displayed 5 shows it; current 5 or -1 hides it.
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean gotoVisible = playlist.matches(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();

                gotoVisible = gotoVisible && (currentTrackIndex != -1 && currentTrackIndex != trackIndex);
                gotoTrackItem.setVisible(gotoVisible);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }
        // Download and cancel apply only to a podcast item that is not cached yet. Download shows
        // when canDownload allows it, that is, when the item is not queued, downloading,
        // downloaded or playing. Cancel shows while the item is queued or downloading, and delete
        // once a podcast item is cached.
        if (downloadsEnabled && cacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean isDownloadable = currentItem != null && currentItem.isPodcast() && !cacheService.isFileCached(uri);
            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canDownload(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(currentItem != null && currentItem.isPodcast() && cacheService.isFileCached(uri));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Jumps the screen to whichever track the playlist marks as current, or shows a
                // toast when there is none or no playlist.
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        loadTrack(currentTrack);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            case R.id.download:
                // When bound, asks the cache service directly to download without autoplay.
                // Otherwise a DOWNLOAD intent with AUTOPLAY false starts the service, so a
                // download can begin before the binding completes.
                if (cacheService != null) {
                    cacheService.requestDownload(getCurrentUri(), false);
                } else {
                    Intent intent = new Intent("net.mivorio.dev459376.app948098.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.mivorio.dev459376.app948098.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("net.mivorio.dev459376.app948098.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                // Cancelling needs a bound cache service; when it is unbound, the tap does
                // nothing.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case R.id.delete:
                // Deletes through the bound service when available, otherwise through a DELETE
                // intent that starts the service.
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    Intent intent = new Intent("net.mivorio.dev459376.app948098.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.mivorio.dev459376.app948098.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            case R.id.share: {
                // The text starts as the activity title and becomes the episode description
                // whenever a playlist exists. It is passed as the argument of the listening_to
                // string.
                String message = "";
                String fallbackText = getTitle().toString();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        String title = currentItem.title;
                        String artist = currentItem.artist;
                        String album = currentItem.album;
                        String pubDate = currentItem.pubDate;

                        boolean haveArtist = (artist != null && artist.length() > 0);
                        boolean haveAlbum = (album != null && album.length() > 0);
                        boolean havePubDate = (pubDate != null && pubDate.length() > 0);

                        // Builds "title (details) uri", where the details are the artist, album
                        // and publication date present, joined by ", ". For title T, artist A,
                        // album B and a parseable date D, this gives "T (A, B, D) uri"; with only
                        // an album, "T (B) uri"; with none of the three, "T uri". A date that
                        // DateParser cannot parse is left out, and dates are formatted
                        // abbreviated, showing the date only.
                        if (haveArtist || haveAlbum || havePubDate) {
                            title += " (";
                            if (haveArtist) {
                                title += artist;
                                if (haveAlbum) {
                                    title += ", " + album;
                                }
                                if (havePubDate) {
                                    Date parsedDate = DateParser.parse(pubDate);
                                    if (parsedDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (haveAlbum) {
                                title += album;
                                if (havePubDate) {
                                    Date parsedDate = DateParser.parse(pubDate);
                                    if (parsedDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (havePubDate) {
                                Date parsedDate = DateParser.parse(pubDate);
                                if (parsedDate != null) {
                                    title += DateUtils.formatDateTime(this, parsedDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            title += ")";
                        }
                        title = title + " ";
                        title += currentItem.uri;

                        message = title;

                    }
                    fallbackText = message;
                }

                // A plain-text ACTION_SEND intent lets the user choose any app that accepts shared
                // text.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, fallbackText));
                startActivity(sendIntent);

                return true;
            }
            case R.id.rewind:
                // Rewind acts only when the service plays this playlist. It seeks to 0 and clears
                // the stored progress of the playlist's current item. The seek bar and elapsed
                // time are reset only if the service's track is the one on screen, so rewinding
                // another track does not move this screen's slider.
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case R.id.stop:
                // Stop is sent as an intent with the STOP action, not as a direct call, and only
                // while the service plays this playlist.
                if (isServicePlayingPlaylist()) {
                    startService(new Intent("net.mivorio.dev459376.app948098.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Adds an item only if its id is not already in the menu, so the base class or a second pass
     * cannot produce duplicate entries.
     */
    private static void addMenuItem(ContextMenu menu, int id, int textID) {
        MenuItem menuItem = menu.findItem(id);
        if (menuItem == null) {
            menu.add(0, id, 0, textID);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Nothing is added without a menu. Without both a bound cache service and a playlist, only
        // the header title is set.
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Context item ids are 11 download and play, 12 download, 13 cancel, 14 stream, 15 play,
        // 16 pause, 17 stop, 18 rewind and 19 delete; onContextItemSelected dispatches on the same
        // numbers.
        if (cacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            // This branch covers a podcast that is not cached yet: download, cancel and stream
            // options depend on the cache status.
            if (currentItem != null && currentItem.isPodcast() && !cacheService.isFileCached(getCurrentUri())) {
                if (downloadsEnabled && canDownload(getCurrentUri())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.DownloadStatus status = getCacheStatus(getCurrentUri());
                // Streaming is offered only when the cache status is none of STREAMING,
                // DOWNLOADING, DOWNLOADED, PLAYING or PAUSED; NONE, for example, offers it.
                boolean canStream = status != CacheItem.DownloadStatus.STREAMING
                        && status != CacheItem.DownloadStatus.DOWNLOADING
                        && status != CacheItem.DownloadStatus.DOWNLOADED
                        && status != CacheItem.DownloadStatus.PLAYING
                        && status != CacheItem.DownloadStatus.PAUSED;

                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // Pause requires the service to be on this exact track and playing. Stop also
                // accepts a paused state.
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // This branch covers a cached item or a non-podcast item: play is offered unless
                // this track is already playing, and pause and stop follow the same rules as
                // above.
                if (audioService != null) {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
            }
            // Rewind is offered only when the slider is past 0.
            if (seekBar != null) {
                int progress = seekBar.getProgress();
                if (progress > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
            }
            // Delete is offered whenever the current URI is in the cache.
            if (cacheService.isFileCached(getCurrentUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 11:
                // Download and play: the PendingIntent built for this track is handed to the cache
                // service so playback can start when the download finishes.
                // RequestCodeGenerator.next() supplies a new request code for each request, so
                // PendingIntents created for different requests do not replace one another.
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        int key = RequestCodeGenerator.next();
                        PendingIntent audioIntent = Podcast_1580881094_acec5876d8.createPlaybackPendingIntent(this, playlist, trackIndex, currentItem.title, key);
                        // The flags passed here are false and then true, matching the AUTOPLAY
                        // true extra used on the intent path when the service is not bound.
                        if (cacheService != null) {
                            cacheService.downloadFile(getCurrentUri(), false, true, audioIntent);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev459376.app948098.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev459376.app948098.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("net.mivorio.dev459376.app948098.extra.AUTOPLAY", true);
                            intent.putExtra("net.mivorio.dev459376.app948098.extra.AUTOPLAY_INTENT", audioIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12:
                if (cacheService != null) {
                    cacheService.requestDownload(getCurrentUri(), false);
                } else {
                    Intent intent = new Intent("net.mivorio.dev459376.app948098.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.mivorio.dev459376.app948098.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("net.mivorio.dev459376.app948098.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case 14:
                // Forces streaming for this one action, whatever the playback mode preference
                // says.
                startPlayback(PlaybackMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case 15:
                // Uses the preferred mode, the same as tapping the play button.
                startPlayback(playbackMode);
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pausing is limited to the case where the service is on the displayed track.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case 17:
                if (isServicePlayingPlaylist()) {
                    startService(new Intent("net.mivorio.dev459376.app948098.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;
            case 18:
                // Same reset sequence as the rewind options item: seek the service to 0, clear the
                // current item's stored progress, then reset the slider only for the displayed
                // track.
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case 19:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    Intent intent = new Intent("net.mivorio.dev459376.app948098.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.mivorio.dev459376.app948098.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Finds the seek bar lazily. The cached value is null again after onStop until the next call.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * True when the service plays this same playlist, whichever track it is on.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean isCurrentTrackPlaying() {
        // Compares only the playlist's own current index with the displayed track; the service's
        // state is not consulted.
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Stricter than isServicePlayingPlaylist: the service must play this same playlist and its own
     * currentTrackIndex must equal the displayed track.
     */
    private boolean isPlayingCurrentTrack() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex);
    }

    /**
     * Returns false while the cache service is unbound. Otherwise it is true for any status except
     * QUEUED, DOWNLOADING, DOWNLOADED and PLAYING; for example, NONE, CANCELLED and ERROR allow a
     * download.
     */
    private boolean canDownload(String uri) {
        boolean result = false;
        if (cacheService != null) {
            CacheItem.DownloadStatus status = cacheService.getStatus(uri);
            result = status != CacheItem.DownloadStatus.QUEUED
                    && status != CacheItem.DownloadStatus.DOWNLOADING
                    && status != CacheItem.DownloadStatus.DOWNLOADED
                    && status != CacheItem.DownloadStatus.PLAYING;
        }
        return result;
    }

    private boolean isDownloading(String uri) {
        boolean result = false;
        if (cacheService != null) {
            CacheItem.DownloadStatus status = cacheService.getStatus(uri);
            result = status == CacheItem.DownloadStatus.DOWNLOADING;
        }
        return result;
    }

    /**
     * Used for the cancel entries: true only for QUEUED or DOWNLOADING, and always false while
     * unbound.
     */
    private boolean isQueuedOrDownloading(String uri) {
        boolean result = false;
        if (cacheService != null) {
            CacheItem.DownloadStatus status = cacheService.getStatus(uri);
            result = status == CacheItem.DownloadStatus.QUEUED || status == CacheItem.DownloadStatus.DOWNLOADING;
        }
        return result;
    }

    private void pausePlayback() {
        // Acts only when the service plays this same playlist on the displayed track. The cache
        // entry is marked PAUSED before the PAUSE intent is sent, so the stored status matches the
        // pause.
        if (audioService != null && playlist != null) {
            boolean isPlaying = playlist.matches(audioService.getPlaylist())
                    && audioService.currentTrackIndex == trackIndex;
            if (isPlaying) {
                if (cacheService != null) {
                    cacheService.setStatus(getCurrentUri(), CacheItem.DownloadStatus.PAUSED);
                }
                startService(new Intent("net.mivorio.dev459376.app948098.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
            }
        }
    }

    private int getSeekProgress() {
        // Slider position in milliseconds, or 0 when there is no seek bar. startPlayback sends it
        // as SEEK_TO so playback resumes where the slider sits.
        int result = 0;
        if (getSeekBar() != null) {
            result = seekBar.getProgress();
        }
        return result;
    }

    private void startPlayback(PlaybackMode playbackMode) {
        // A valid track index is required. The playlist goes to the service first, along with
        // player type 2 and setActive(true), so the PLAY intent below indexes into the right list.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Streams and local files never go through the cache. They play at the slider
                // position, which is also stored as the item's cache progress.
                if (item.isStream() || item.isLocalFile()) {
                    // Play it directly through the audio service
                    Intent intent = new Intent("net.mivorio.dev459376.app948098.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("net.mivorio.dev459376.app948098.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.mivorio.dev459376.app948098.extra.PLAYER_TYPE", 2);
                    int seekProgress = getSeekProgress();
                    intent.putExtra("net.mivorio.dev459376.app948098.extra.SEEK_TO", seekProgress);
                    if (cacheService != null) {
                        cacheService.setProgress(item.uri, seekProgress);
                    }
                    setStatus(CacheItem.DownloadStatus.PLAYING);
                    startAndBindService(intent);
                } else {
                    // A podcast that is not a playlist URL goes through the cache. Other items
                    // reach no branch, so nothing is started for them.
                    if (!item.isPlaylistUrl() && item.isPodcast()) {
                        // If it's a podcast, see if it's in the cache.
                        if (cacheService != null) {
                            // A cached podcast plays from the cache. The status text reads
                            // STREAMING when the service is already streaming this same URI, and
                            // PLAYING otherwise.
                            if (cacheService.isFileCached(item.uri)) {
                                Intent intent = new Intent("net.mivorio.dev459376.app948098.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("net.mivorio.dev459376.app948098.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("net.mivorio.dev459376.app948098.extra.PLAYER_TYPE", 2);
                                int seekProgress = getSeekProgress();
                                intent.putExtra("net.mivorio.dev459376.app948098.extra.SEEK_TO", seekProgress);
                                cacheService.setProgress(item.uri, seekProgress);
                                if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                    setStatus(CacheItem.DownloadStatus.STREAMING);
                                } else {
                                    setStatus(CacheItem.DownloadStatus.PLAYING);
                                }
                                startAndBindService(intent);
                            } else {
                                // Not in the cache, so we'll have to stream or download
                                if (playbackMode == PlaybackMode.STREAM) {
                                    Intent intent = new Intent("net.mivorio.dev459376.app948098.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                    intent.putExtra("net.mivorio.dev459376.app948098.extra.TRACK_INDEX", trackIndex);
                                    intent.putExtra("net.mivorio.dev459376.app948098.extra.PLAYER_TYPE", 2);
                                    int seekProgress = getSeekProgress();
                                    intent.putExtra("net.mivorio.dev459376.app948098.extra.SEEK_TO", seekProgress);
                                    cacheService.setProgress(item.uri, seekProgress);
                                    if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
                                        setStatus(CacheItem.DownloadStatus.PLAYING);
                                    } else {
                                        setStatus(CacheItem.DownloadStatus.STREAMING);
                                    }
                                    startAndBindService(intent);
                                } else {
                                    // In the other mode the file is downloaded first, with
                                    // autoplay true, after the slider position has been stored so
                                    // playback can resume there. Nothing happens when canDownload
                                    // refuses, for example while a download of this URI is already
                                    // queued or running.
                                    if (canDownload(item.uri)) {
                                        // Download the file first
                                        String uri = item.uri;
                                        if (uri != null && uri.length() > 0) {
                                            // When NetworkChecker reports no network, the download
                                            // is not requested and a toast is shown instead.
                                            if (NetworkChecker.isAvailable()) {
                                                cacheService.setProgress(item.uri, getSeekProgress());
                                                if (!cacheService.downloadFile(uri, false, true, Podcast_1580881094_acec5876d8.createPlaybackPendingIntent(this, playlist, trackIndex, item.title, RequestCodeGenerator.next()))) {
                                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                                }
                                            } else {
                                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    private String getCurrentUri() {
        // Returns the URI of the displayed item, or an empty string when there is no playlist or
        // no item at trackIndex.
        String result = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                result = item.uri;
            }
        }
        return result;
    }

    private boolean isCurrentUri(String uri) {
        // An empty or null URI never matches, so a broadcast with a missing extra cannot be
        // mistaken for the displayed track.
        return (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()));
    }

    private void setStatus(CacheItem.DownloadStatus status) {
        // The status view is looked up lazily because onStop sets statusText to null.
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY clear the text; every other status shows its own display text.
            if (status == CacheItem.DownloadStatus.STOPPED || status == CacheItem.DownloadStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getDisplayText(this));
            }
        }
    }

    private CacheItem.DownloadStatus getCacheStatus(String uri) {
        // NONE stands for "unknown" while the cache service is unbound.
        CacheItem.DownloadStatus status = CacheItem.DownloadStatus.NONE;
        if (cacheService != null) {
            status = cacheService.getStatus(uri);
        }
        return status;
    }

    /**
     * Writes raw text into the status line; it is used for buffering, byte progress, deletion and
     * error messages.
     */
    private void setStatusText(String s) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(s);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * An index with no item, such as -1 from a missing extra, leaves the screen and trackIndex
     * unchanged.
     */
    private void loadTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                this.trackIndex = trackIndex;
                String title = item.title;
                String description = item.description;
                String prettyDate = "";
                // The date is shown relative to now, at minute resolution and with abbreviated
                // forms. A pubDate that DateParser cannot parse is shown exactly as stored.
                if (item.pubDate != null && item.pubDate.length() > 0) {
                    Date d = DateParser.parse(item.pubDate);
                    Date now = new Date();
                    if (d != null) {
                        prettyDate = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        prettyDate = item.pubDate;
                    }
                }
                String artistText = "";

                TextView titleText = (TextView)findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                TextView trackText = (TextView)findViewById(R.id.track_text);
                // Shows the 1-based position and the total: trackIndex 0 in a 12-item playlist
                // passes 1 and 12 to the x_of_y string.
                if (this.trackIndex != -1 && playlist != null) {
                    String text = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(text);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateText = (TextView)findViewById(R.id.date_text);
                if (prettyDate != null && prettyDate.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(prettyDate);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText = (TextView)findViewById(R.id.description_text);
                if (descriptionText != null) {
                    if (description != null) {
                        descriptionText.setText(description);
                    } else {
                        descriptionText.setText(getString(R.string.no_description));
                    }
                }

                TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)findViewById(R.id.artist_text);

                if (artistText.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artistText);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Status and slider position come from the cache entry for this URI. The download
                // progress bar stays visible only while that entry is DOWNLOADING.
                refreshStatus(item.uri);

                if (getCacheStatus(item.uri) != CacheItem.DownloadStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }
                refreshProgress(item.uri);

                // The duration is in seconds, while the slider works in milliseconds like the
                // service's positions, so 90 seconds gives a maximum of 90000.
                if (item.duration > 0) {
                    setTotalTime(FormatUtils.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // The menu items and play/pause state are refreshed after every track change,
                // because they all depend on trackIndex.
                updateGotoTrackItem();
                updateDownloadMenuItems();
                syncWithService();

                getActivityTitleForAnalytics();
                String screenName = "Podcast" + " (" + ResourceNames.getClassName(this, classIndex) + ")";
            }
        }
    }

    private void updateGotoTrackItem() {
        // The menu is invalidated only when the visibility actually changes, which avoids
        // rebuilding it on every call. onPrepareOptionsMenu then recomputes the item with its own
        // rule.
        if (gotoTrackItem != null) {
            boolean gotoWasVisible = gotoTrackItem.isVisible();
            boolean gotoIsVisible = (audioService != null && trackIndex != -1
                    && isServicePlayingPlaylist() && !isCurrentTrackPlaying());
            if (gotoWasVisible != gotoIsVisible) {
                gotoTrackItem.setVisible(gotoIsVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void updateDownloadMenuItems() {
        // Collects every visibility change first and invalidates the menu once at the end.
        boolean optionsNeedRefresh = false;
        if (cacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean episodeNeedsDownload = currentItem != null && currentItem.isPodcast() && !cacheService.isFileCached(uri);
            if (downloadItem != null) {
                boolean menuWasVisible = downloadItem.isVisible();
                boolean menuIsVisible = episodeNeedsDownload && canDownload(uri);
                if (menuWasVisible != menuIsVisible) {
                    downloadItem.setVisible(menuIsVisible);
                    optionsNeedRefresh = true;
                }
            }
            // Unlike onPrepareOptionsMenu, which also counts QUEUED, this path shows the cancel
            // item only for DOWNLOADING.
            if (cancelDownloadItem != null) {
                boolean menuWasVisible = cancelDownloadItem.isVisible();
                boolean menuIsVisible = episodeNeedsDownload && isDownloading(uri);
                if (menuWasVisible != menuIsVisible) {
                    cancelDownloadItem.setVisible(menuIsVisible);
                    optionsNeedRefresh = true;
                }
            }
            if (deleteItem != null) {
                boolean menuWasVisible = deleteItem.isVisible();
                boolean menuIsVisible = episodeNeedsDownload && cacheService.isFileCached(getCurrentUri());
                if (menuWasVisible != menuIsVisible) {
                    deleteItem.setVisible(menuIsVisible);
                    optionsNeedRefresh = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                optionsNeedRefresh = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                optionsNeedRefresh = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                optionsNeedRefresh = true;
            }
        }
        if (optionsNeedRefresh) {
            supportInvalidateOptionsMenu();
        }
    }


    /**
     * Prefers the cache's own status. For example, when no cache entry exists the status is NONE,
     * so a playing service shows the PLAYING default; a DOWNLOADED entry would show instead.
     */
    private CacheItem.DownloadStatus getStatusOrDefault(String uri, CacheItem.DownloadStatus defaultStatus) {
        CacheItem.DownloadStatus result;
        CacheItem.DownloadStatus cacheStatus = CacheItem.DownloadStatus.NONE;
        if (cacheService != null) {
            cacheStatus = cacheService.getStatus(uri);
        }
        if (cacheStatus != CacheItem.DownloadStatus.NONE) {
            result = cacheStatus;
        } else {
            result = defaultStatus;
        }
        return result;
    }

    /**
     * Applies the service's current state to the buttons, slider, blinking and status text, using
     * the same mapping as the STATE_CHANGED handler in AudioServiceReceiver.
     */
    private void syncWithService() {
        if (audioService != null) {
            setPlayPauseButtons(audioService.isPlaying());
            AudioService.PlayerState state = audioService.getPlayerState();
            if (state == AudioService.PlayerState.Playing) {
                updateSeekBarFromService();
                stopBlink();
                setStatus(getStatusOrDefault(getCurrentUri(), CacheItem.DownloadStatus.PLAYING));
            } else if (state == AudioService.PlayerState.Paused) {
                // A paused player makes the elapsed time blink; every other state stops the
                // blinking and leaves the time visible.
                startBlink();
                setStatus(CacheItem.DownloadStatus.PAUSED);
            } else if (state == AudioService.PlayerState.Stopped) {
                resetSeekBar();
                stopBlink();
                setStatus(getStatusOrDefault(getCurrentUri(), CacheItem.DownloadStatus.STOPPED));
            } else if (state == AudioService.PlayerState.Preparing) {
                // Show "buffering" if it's a podcast and it's not in the cache.
                stopBlink();
                // In the Preparing state, "buffering" appears only for a podcast that is not
                // cached, because a cached file has nothing to buffer.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.isPodcast()) {
                            boolean isCached = (cacheService != null && cacheService.isFileCached(item.uri));
                            if (!isCached) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

    private void refreshStatus(String uri) {
        // Does nothing while the cache service is unbound, so the status text keeps its last
        // value.
        if (cacheService != null) {
            CacheItem.DownloadStatus status = cacheService.getStatus(uri);
            setStatus(status);
        }
    }

    private void refreshProgress(String uri) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(uri);
            // Only a positive stored position moves the slider; 0 leaves the current slider value
            // in place.
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(FormatUtils.formatMillis(progress));
                }
            }
        }
    }

    private void resetSeekBar() {
        // Moves the slider back to the start and shows the elapsed time as 0:00.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateSeekBarFromService() {
        // The seek bar is always looked up again here, unlike in getSeekBar, so a view that was
        // recreated is picked up.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                boolean isPlaying = (playlist != null && playlist.matches(audioService.getPlaylist())
                        && audioService.currentTrackIndex == trackIndex);
                // Live values from the service are used only when its player is prepared and on
                // the displayed track. Position and duration are both in milliseconds.
                if (audioService.isPrepared() && isPlaying) {
                    seekBar.setMax(audioService.getDuration());
                    int progress = audioService.getCurrentPosition();
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(FormatUtils.formatMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration > 0) {
                        setTotalTime(FormatUtils.formatMillis(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-per-second progressUpdater loop while audio is actually
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Otherwise the slider shows the position stored in the cache for the
                    // displayed item, or 0 when there is none.
                    AudioItem currentItem = null;
                    if (playlist != null) {
                        currentItem = playlist.getItem(trackIndex);
                    }
                    if (cacheService != null && currentItem != null) {
                        int progress = cacheService.getProgress(currentItem.uri);
                        if (progress > 0) {
                            seekBar.setProgress(progress);
                            setCurrentTime(FormatUtils.formatMillis(progress));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    } else {
                        seekBar.setProgress(0);
                    }
                }
                // The listener is installed only on this path, where audioService is known. User
                // drags seek the service only while it is on the displayed track, but the position
                // is always stored in the cache so a later play starts from it.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                boolean isPlaying = (playlist != null && playlist.matches(audioService.getPlaylist())
                                        && audioService.currentTrackIndex == trackIndex);
                                if (isPlaying) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(FormatUtils.formatMillis(progress));
                                if (cacheService != null) {
                                    cacheService.setProgress(getCurrentUri(), progress);
                                }
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The pause button appears only when the service is playing and its track is the
                // one on screen.
                setPlayPauseButtons(audioService.isPlaying() && isPlaying);
            }
        }
    }

    /**
     * When showPause is true, only the pause button is visible and a tap on buttonsView pauses;
     * otherwise only play is visible and a tap starts playback.
     */
    private void setPlayPauseButtons(boolean showPause) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void setTotalTime(String totalTime) {
        // The total-time view is looked up lazily on first use and cached in timeTotal.
        if (timeTotal == null) {
            timeTotal = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(totalTime);
        }
    }

    /**
     * Alternates on each blinker run, so successive runs show and then hide the elapsed time.
     */
    private boolean cursorVisible;

    // Toggles the elapsed time on and off while blinking
    private DelayedRunner statusBlinker = new DelayedRunner(new Runnable() {
        @Override
        public void run() {
            // The toggle works only after setCurrentTime has found timeCurrent; before that, each
            // run does nothing.
            if (timeCurrent != null) {
                if (cursorVisible) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                cursorVisible = !cursorVisible;
            }
        }
    });

    private void setCurrentTime(String currentTime) {
        // The elapsed-time view is looked up lazily and shared with the blinker and stopBlink.
        if (timeCurrent == null) {
            timeCurrent = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(currentTime);
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service. If that reference yields null, the
            // method returns with serviceBound still false.
            LocalBinder binder = (LocalBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            if (audioService == null) {
                return;
            }

            serviceBound = true;

            // The seek bar is synced before the playlists are reconciled.
            updateSeekBarFromService();

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced with ours. A different list
                // replaces the service's only when that list is not preparing, playing or paused,
                // so audio in progress is not interrupted. When both are the same list, this
                // screen adopts the service's instance so both read the same current index.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no playlist; give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    // Take the service's playlist if it is the same one; otherwise
                    // replace it unless it is preparing, playing or paused.
                    if (!playlist.matches(servicePlaylist)) {
                        if (servicePlaylist.playerState != AudioService.PlayerState.Preparing
                                && servicePlaylist.playerState != AudioService.PlayerState.Playing
                                && servicePlaylist.playerState != AudioService.PlayerState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    } else {
                        playlist = servicePlaylist;
                    }
                }
                // Rebuilds the options menu because the go-to-track item depends on the service's
                // playlist.
                supportInvalidateOptionsMenu();

                // Paused on this track: blink the elapsed time
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playerState == AudioService.PlayerState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        startBlink();
                    }
                }
            } else {
                // Didn't have a playlist; see if there's one in the service. If not, bye.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String activityClassName = Podcast_1580881094_acec5876d8_Episode.this.getClass().getName();
                    String ownerName = servicePlaylist.ownerName;
                    if (activityClassName.equals(servicePlaylist.ownerClassName) || activityClassName.contains(ownerName)) {
                        // Sounds like it's this one. Take it.
                        playlist = servicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            // The system calls this when the service goes away unexpectedly. serviceBindRequested
            // is left set, so onStart does not rebind and onStop still unbinds.
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder)service;
            // cacheServiceBound is set even when the reference turns out null; later uses still
            // check cacheService itself.
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            if (cacheService != null) {
                // The shared audio_cache.dat is selected first, then this feed's own cache file is
                // loaded.
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadIfNotNotFound("Podcast_1580881094_acec5876d8_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshStatus(item.uri);
                        // The stored progress is applied only when the audio service is not
                        // already on this track; otherwise it would overwrite the live position
                        // that updateSeekBarFromService set.
                        boolean isRestored = false;
                        if (audioService != null) {
                            isRestored = (playlist.matches(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
                        }
                        if (!isRestored) {
                            refreshProgress(item.uri);
                        }
                    }
                    updateDownloadMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    private void startAndBindService(Intent intent) {
        // Starting the service before binding keeps it playing after onStop unbinds. When already
        // bound, a bind is not repeated and only the slider is resynced.
        startService(intent);
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBarFromService();
        }
    }

    // Click listeners for play/pause toggle
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Plays the displayed track in the preferred playback mode.
            startPlayback(playbackMode);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Has an effect only when the service is on the displayed track, as checked in
            // pausePlayback.
            pausePlayback();
        }
    }

    // Updates the seekbar position
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Each tick stops without rescheduling when the seek bar is gone (after onStop), the
            // service is unbound, or the player is neither playing nor paused. The slider moves
            // only for the displayed track, and the next tick is posted 1000 ms later only while
            // audio is playing, so pausing ends the loop until updateSeekBarFromService restarts
            // it.
            if (seekBar == null) {
            } else if (audioService == null) {
            } else if (!audioService.isPlaying() && !audioService.isPaused()) {
            } else {
                boolean isPlaying = (playlist != null && playlist.matches(audioService.getPlaylist())
                        && audioService.currentTrackIndex == trackIndex);
                if (isPlaying) {
                    int progress = audioService.getCurrentPosition();
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(FormatUtils.formatMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void startBlink() {
        // Starts toggling the elapsed time's visibility through the DelayedRunner.
        if (statusBlinker != null) {
            statusBlinker.start();
        }
    }

    private void stopBlink() {
        // Stops the toggling and forces the time visible, since the blink may have stopped on the
        // invisible phase. It does nothing until timeCurrent has been looked up.
        if (statusBlinker != null) {
            if (timeCurrent != null) {
                statusBlinker.stop();
                timeCurrent.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Turns AudioService broadcasts into screen updates. Only broadcasts about this player type
     * and the displayed track change the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev459376.app948098.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("net.mivorio.dev459376.app948098.extra.STATE");
                int playerType = intent.getIntExtra("net.mivorio.dev459376.app948098.extra.PLAYER_TYPE", 0);
                AudioItem currentAudioItem = intent.getParcelableExtra("net.mivorio.dev459376.app948098.extra.CURRENT_ITEM");

                // The broadcast counts as ours when it comes from player type 2, the playlist's
                // current index equals the displayed track, and the broadcast item equals the
                // playlist's current item.
                boolean isPlaying = (playerType == 2
                        && playlist != null
                        && currentAudioItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && currentAudioItem.isSameAs(playlist.getCurrentItem())
                );
                if (isPlaying) {
                    // The STATE extra must name a PlayerState constant, because Enum.valueOf
                    // throws for any other string, including null.
                    AudioService.PlayerState audioState = AudioService.PlayerState.valueOf(state);
                    setPlayPauseButtons(audioState == AudioService.PlayerState.Playing);
                    if (audioState == AudioService.PlayerState.Playing) {
                        updateSeekBarFromService();
                        stopBlink();
                        setStatus(getStatusOrDefault(getCurrentUri(), CacheItem.DownloadStatus.PLAYING));
                    } else if (audioState == AudioService.PlayerState.Paused) {
                        startBlink();
                        setStatus(CacheItem.DownloadStatus.PAUSED);
                    } else if (audioState == AudioService.PlayerState.Stopped) {
                        resetSeekBar();
                        stopBlink();
                        setStatus(getStatusOrDefault(getCurrentUri(), CacheItem.DownloadStatus.STOPPED));
                    } else if (audioState == AudioService.PlayerState.Preparing) {
                        // Show "buffering" if it's a podcast and it's not in the cache.
                        stopBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                if (item.isPodcast()) {
                                    boolean isCached = (cacheService != null && cacheService.isFileCached(item.uri));
                                    if (!isCached) {
                                        setStatusText(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                    // The go-to-track item is rechecked only when playback starts, since that is
                    // when the service's track can differ from the screen's.
                    if (AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    // Events about another track or player reset this screen to idle: slider at 0,
                    // play button shown, no blinking.
                    resetSeekBar();
                    setPlayPauseButtons(false);
                    stopBlink();
                }

            } else if ("net.mivorio.dev459376.app948098.broadcast.POSITION_CHANGED".equals(action)) {
                // A new position for the displayed URI moves the slider and is stored as that
                // item's cache progress, so leaving and returning resumes there.
                final String file = intent.getStringExtra("net.mivorio.dev459376.app948098.extra.FILE");
                if (isCurrentUri(file)) {
                    int position = intent.getIntExtra("net.mivorio.dev459376.app948098.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatMillis(position));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(file, position);
                    }
                }
            } else if ("net.mivorio.dev459376.app948098.broadcast.TRACK_CHANGED".equals(action)) {
                final int newTrackIndex = intent.getIntExtra("net.mivorio.dev459376.app948098.extra.TRACK_INDEX", -1);
                // The screen follows the service to its new track. loadTrack leaves the screen
                // unchanged when the index has no item, such as -1 from a missing extra.
                if (newTrackIndex != trackIndex) {
                    loadTrack(newTrackIndex);
                }
            } else if ("net.mivorio.dev459376.app948098.broadcast.ERROR".equals(action)) {
                // The error status appears only while bound to the audio service.
                if (audioService != null) {
                    setStatus(CacheItem.DownloadStatus.ERROR);
                }
            }
        }
    }

    /**
     * Turns cache-service broadcasts into status and menu updates, filtered to the displayed URI
     * or to this screen's cache files.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("net.mivorio.dev459376.app948098.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev459376.app948098.extra.FILENAME");
                if (filename != null) {
                    // Only a load of the shared cache file or this feed's own file affects the
                    // menu.
                    boolean isMyFile = (filename.equals("audio_cache.dat")
                            || filename.equals("Podcast_1580881094_acec5876d8_cache.dat"));
                    if (isMyFile) {
                        updateDownloadMenuItems();
                    }
                }
            } else if ("net.mivorio.dev459376.app948098.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev459376.app948098.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    boolean isCurrentItem = uri.equals(getCurrentUri());
                    if (isCurrentItem) {
                        updateDownloadMenuItems();
                    }
                }
            } else if ("net.mivorio.dev459376.app948098.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "net.mivorio.dev459376.app948098.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished or already-cached download hides the progress bar and marks the entry
                // DOWNLOADED. With the audio service bound, its current position is saved together
                // with the status, so a later play from the cache resumes there; unbound, only the
                // status is written.
                String uri = intent.getStringExtra("net.mivorio.dev459376.app948098.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    boolean isCurrentItem = uri.equals(getCurrentUri());
                    if (isCurrentItem) {
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                        setStatus(CacheItem.DownloadStatus.DOWNLOADED);
                        if (uri != null && cacheService != null && playlist != null) {
                            int lastProgress = -1;
                            if (audioService != null) {
                                lastProgress = audioService.getCurrentPosition();
                            }
                            if (lastProgress != -1) {
                                cacheService.setProgressStatus(uri, lastProgress, CacheItem.DownloadStatus.DOWNLOADED);
                            } else {
                                cacheService.setStatus(uri, CacheItem.DownloadStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev459376.app948098.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev459376.app948098.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    boolean isCurrentItem = uri.equals(getCurrentUri());
                    if (isCurrentItem) {
                        // "Deleted" is shown for 4.5 seconds. After that the status line returns
                        // to PLAYING or PAUSED when the service is in that state, and otherwise to
                        // the cache's own status for the displayed URI.
                        setStatusText(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatus(CacheItem.DownloadStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatus(CacheItem.DownloadStatus.PAUSED);
                                        } else {
                                            if (cacheService != null) {
                                                setStatus(cacheService.getStatus(getCurrentUri()));
                                            }
                                        }
                                    } else {
                                        if (cacheService != null) {
                                            setStatus(cacheService.getStatus(getCurrentUri()));
                                        }
                                    }
                                    updateDownloadMenuItems();
                                }
                            }, 4500L);
                        }
                        // The toast uses the activity as its context, not the receiver's context
                        // argument.
                        Toast.makeText(Podcast_1580881094_acec5876d8_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("net.mivorio.dev459376.app948098.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev459376.app948098.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    boolean isCurrentItem = uri.equals(getCurrentUri());
                    if (isCurrentItem) {
                        // A cancelled cache download shows CANCELLED and refreshes the download
                        // items.
                        setStatus(CacheItem.DownloadStatus.CANCELLED);
                        updateDownloadMenuItems();
                    }
                }
            } else if ("net.mivorio.dev459376.app948098.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev459376.app948098.extra.FILE");
                if (uri != null && uri.length() > 0) {
                    boolean isCurrentItem = uri.equals(getCurrentUri());
                    if (isCurrentItem) {
                        // A non-empty ERROR_MESSAGE is shown inside the error_message string;
                        // without one, the generic ERROR status text is shown.
                        String errorMessage = intent.getStringExtra("net.mivorio.dev459376.app948098.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatus(CacheItem.DownloadStatus.ERROR);
                        }
                        updateDownloadMenuItems();
                    }
                }
            } else if ("net.mivorio.dev459376.app948098.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action carries its URI in the FILE extra, not FROM_URI. Its STATUS extra
                // must name a DownloadStatus constant, because valueOf throws for any other
                // string.
                String uri = intent.getStringExtra("net.mivorio.dev459376.app948098.extra.FILE");
                if (uri != null && uri.length() > 0) {
                    boolean isCurrentItem = uri.equals(getCurrentUri());
                    if (isCurrentItem) {
                        String statusString = intent.getStringExtra("net.mivorio.dev459376.app948098.extra.STATUS");
                        if (statusString != null) {
                            CacheItem.DownloadStatus status = CacheItem.DownloadStatus.valueOf(statusString);
                            setStatus(status);
                            updateDownloadMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns file-downloader broadcasts for the displayed URI into byte-progress text, progress bar
     * updates and menu refreshes.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev459376.app948098.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev459376.app948098.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    boolean isCurrentItem = uri.equals(getCurrentUri());
                    if (isCurrentItem) {
                        long progressBytes = intent.getLongExtra("net.mivorio.dev459376.app948098.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("net.mivorio.dev459376.app948098.extra.TOTAL_BYTES", 0);
                        // With a known total, the status reads as "x of y" and the bar shows both
                        // values after FormatUtils.toProgressValue converts them. The bar hides
                        // once the position reaches the maximum. An unknown total (0) shows only
                        // the byte count and leaves the bar as it is.
                        if (totalBytes > 0) {
                            String s = FormatUtils.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusText(s);

                            int progressPos = FormatUtils.toProgressValue(progressBytes);
                            int progressMax = FormatUtils.toProgressValue(totalBytes);

                            // Make sure we have the progress bar
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(progressMax);
                                downloadProgress.setProgress(progressPos);
                                downloadProgress.setVisibility(progressPos < progressMax ? View.VISIBLE : View.GONE);
                            }

                        } else {
                            String s = FormatUtils.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                            setStatusText(s);
                        }
                        // Each progress event also refreshes the menu, so the download and cancel
                        // items follow the status as it changes.
                        updateDownloadMenuItems();
                    }
                }
            } else if ("net.mivorio.dev459376.app948098.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev459376.app948098.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    boolean isCurrentItem = uri.equals(getCurrentUri());
                    // Cancellation resets the status line, hides the progress bar and refreshes
                    // the menu items.
                    if (isCurrentItem) {
                        setStatus(CacheItem.DownloadStatus.CANCELLED);
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            } else if ("net.mivorio.dev459376.app948098.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev459376.app948098.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    boolean isCurrentItem = uri.equals(getCurrentUri());
                    if (isCurrentItem) {
                        // The same message rule as cache errors, and the progress bar is hidden as
                        // well because this download has ended.
                        String errorMessage = intent.getStringExtra("net.mivorio.dev459376.app948098.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatus(CacheItem.DownloadStatus.ERROR);
                        }
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }
}
