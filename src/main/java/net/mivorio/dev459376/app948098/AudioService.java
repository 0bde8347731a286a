/*
 * Keeps a state machine of Stopped, Preparing, Playing and Paused in playerState, and
 * setPlayerState mirrors each change to the playlist, the player and a STATE_CHANGED broadcast. A
 * PLAY goes from playFromIntent to playTrack to startSource, which resets the player, picks a
 * cached file, an asset descriptor or the URI, and calls prepareAsync; onPrepared then seeks and
 * starts. Completion advances the playlist by its modes, and errors go through reportError, which
 * halts. Audio focus is requested before preparing and given up on a user pause or stop, with
 * resumeOnFocusGain carrying a pause across a delayed grant or a passing loss. Playlists loaded on
 * other threads reach the service through mainHandler.
 */
package net.mivorio.dev459376.app948098;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the items of a Playlist through one MediaPlayer. Screens bind to it for its state and
 * drive it with the audio.action.* intents; it answers with local broadcasts and keeps a
 * foreground notification with the transport controls while audio plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The action strings built from this prefix are also put in the notification's PendingIntents,
     * so changing it changes which intents onStartCommand recognizes.
     */
    private static final String PREFIX = "net.mivorio.dev459376.app948098.";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * While playing, POSITION_CHANGED and the cache status update go out about once per second.
     */
    private static final long POSITION_INTERVAL_MS = 1000L;

    /**
     * The names are sent as strings in the STATE extra, so renaming a constant changes the
     * broadcast values.
     */
    public enum PlayerState {
        Stopped, Preparing, Playing, Paused
    }

    /**
     * Records whether the last request or abandon succeeded; requestAudioFocus and
     * releaseAudioFocus skip the system call when it already matches.
     */
    enum FocusState {
        NoFocus, Focused
    }

    /**
     * What the prepared source allows; a live stream has no duration and cannot seek.
     */
    static class PlaybackControl {
        enum Action {
            SEEK_TO
        }

        private final MediaPlayer player;

        PlaybackControl(MediaPlayer player) {
            this.player = player;
        }

        boolean isActionSupported(Action action) {
            // getDuration() > 0 is the test, so a source reporting 0 or -1 cannot be seeked
            // through this class.
            return action == Action.SEEK_TO && player.getDuration() > 0;
        }

        void seekTo(int positionInMS) {
            player.seekTo(positionInMS);
        }
    }

    /**
     * Requests and abandons audio focus, and pauses or resumes playback as focus comes and goes.
     */
    class FocusListener implements AudioManager.OnAudioFocusChangeListener {
        boolean requestFocus(AudioFocusRequest request) {
            int result = audioManager.requestAudioFocus(request);
            // A delayed grant arrives later as AUDIOFOCUS_GAIN, which then starts playback.
            resumeOnFocusGain = (result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED);
            // A delayed grant returns false, so focusState stays NoFocus until AUDIOFOCUS_GAIN
            // sets it.
            return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int streamType) {
            // This older call has no delayed grant, so resumeOnFocusGain is left as it is.
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            // Callers clear focusState only when the system confirms the abandon.
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.Focused;
                // Example: a passing loss while Playing calls pause(false), which leaves the track
                // Paused with resumeOnFocusGain true; the next GAIN then resumes it.
                if (resumeOnFocusGain && playerState != PlayerState.Stopped) {
                    resumeOnFocusGain = false;
                    resume();
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // pause(true) gives up focus and clears resumeOnFocusGain, so a later GAIN does
                // not resume; focusState is then set to NoFocus even if the abandon was not
                // confirmed.
                pause(true);
                focusState = FocusState.NoFocus;
            } else if (playerState == PlayerState.Playing) {
                // Transient loss, with or without ducking: pause until focus returns.
                pause(false);
            }
        }
    }

    /**
     * Set in onCreate and read by onPlaylistLoaded on the main thread.
     */
    private static AudioService instance;
    /**
     * Tied to the main looper; the position ticker and the playlist handoff both run on it.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    PlayerState playerState = PlayerState.Stopped;
    FocusState focusState = FocusState.NoFocus;
    FocusListener focusListener;
    PlaybackControl controller;
    /**
     * -1 means no playlist track: nothing played yet, a halt, or a URL from playUrl.
     */
    int currentTrackIndex = -1;
    int playerType;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    private AudioAttributes audioAttributes;
    private AudioFocusRequest focusRequest;
    private NotificationManager notificationManager;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService cacheService;
    /**
     * True only from onPrepared until the next resetPlayer; each call that asks the player for its
     * position or starts or pauses it checks this first.
     */
    private boolean prepared;
    private boolean fromCache;
    private boolean useCache = true;
    /**
     * onUnbind ends the service only when this is false.
     */
    private boolean active;
    private boolean resumeOnFocusGain;
    /**
     * Milliseconds to seek to once prepared; 0 or less means from the start.
     */
    private int seekToOnPrepared;
    private String nowPlayingText;
    private String notificationText;
    private String requestedTitle;
    /**
     * Holds at most one PLAY waiting for its playlist; a newer one replaces it and stop() clears
     * it.
     */
    private Intent waitingPlayIntent;

    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // The ticker reschedules itself only while Playing and prepared, and setPlayerState
            // removes it before posting it again, so at most one chain runs.
            if (playerState == PlayerState.Playing && prepared) {
                broadcastPosition(mediaPlayer.getCurrentPosition());
                mainHandler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof LocalBinder) {
                // Until this connects, cacheService is null, so setCacheStatus does nothing and
                // getCachedPath returns null; an early PLAY then plays from the URI.
                cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        focusListener = new FocusListener();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The player counts as prepared before the overridable onPrepared runs.
                prepared = true;
                // The controller exists only while prepared; resetPlayer sets it back to null, so
                // seekTo checks for it.
                controller = new PlaybackControl(mp);
                if (currentItem != null && currentItem.duration <= 0) {
                    // The length, in seconds, becomes known here; the screens size their slider by it.
                    currentItem.duration = mp.getDuration() / 1000;
                }
                AudioService.this.onPrepared(mp);
            }
        });
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // Keeps the CPU awake while the player plays with the screen off.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        nowPlayingText = getString(R.string.no_track);
        // The cache service tells which episodes are stored, so they play from their files.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // The ticker is removed before the player is released, so no tick reads a released player.
        mainHandler.removeCallbacks(positionTicker);
        releaseAudioFocus();
        notificationManager.cancel(getNotificationId());
        mediaPlayer.release();
        unbindService(cacheConnection);
        // Clears the static reference only if it still points to this service.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // An intent without the extra keeps the last player type.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // Unknown actions are ignored; START_NOT_STICKY keeps the system from restarting the
            // service with a null intent.
            if (getPlayAction().equals(action)) {
                playFromIntent(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        // Each bind gets a new binder for this service.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // With no screen left and nothing in progress, the service ends.
        if (!active) {
            // Returning false means onRebind is not called when a screen binds again.
            stopSelf();
        }
        return false;
    }

    /**
     * Before the player takes a new source: the track that played until now stops.
     */
    protected void onPlaybackReset() {
        // startSource calls this after resetPlayer but before replacing currentItem, so it is the
        // previous track's URI that is marked STOPPED.
        if (playerState != PlayerState.Stopped) {
            setCacheStatus(getCurrentItem().uri, CacheItem.DownloadStatus.STOPPED);
        }
    }

    protected void onPlaybackStopped() {
        // halt runs this after the state is Stopped but while currentItem is still the track that
        // played.
        setCacheStatus(getCurrentItem().uri, CacheItem.DownloadStatus.STOPPED);
    }

    protected void onPlaybackPaused() {
        setCacheStatus(getCurrentItem().uri, CacheItem.DownloadStatus.PAUSED);
    }

    protected void onSourceChanged(String source) {
    }

    protected void onPositionChanged(String source, long positionInMS) {
        // While it plays. A finished track no longer counts as prepared, so its last report
        // (position 0) leaves its status alone.
        if (isPlaying() && prepared) {
            // This runs on each tick, but AudioCacheMap tells its listener only when the status
            // actually changes.
            setCacheStatus(source, isStreaming() ? CacheItem.DownloadStatus.STREAMING : CacheItem.DownloadStatus.PLAYING);
        }
    }

    /**
     * The current item's cache status follows playback, as the list's status task maps it.
     */
    private void setCacheStatus(String uri, CacheItem.DownloadStatus status) {
        // cacheService is null until the binding connects or after it drops; updates are then
        // lost, not queued.
        if (cacheService != null) {
            cacheService.setStatus(uri, status);
        }
    }

    protected void onPlaybackCompleted() {
    }

    int getNotificationId() {
        // The two ids differ, so cancelling the playback notification leaves an error notification
        // up.
        return 1;
    }

    int getErrorNotificationId() {
        return 2;
    }

    public String getPlayAction() {
        // actionIntent uses these strings, so the notification buttons come back through
        // onStartCommand.
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getSkipAction() {
        return PREFIX + "audio.action.SKIP";
    }

    public String getRewindAction() {
        return PREFIX + "audio.action.REWIND";
    }

    /**
     * Plays the track TRACK_INDEX from SEEK_TO. Without an index it resumes a paused track or
     * starts the playlist's current one. A PLAYLIST_ID other than the held playlist's waits for
     * that playlist, which PLAYLIST_LOAD_INTENT asks the playlist manager to load.
     */
    void playFromIntent(Intent intent) {
        // Set first, so the service also stays alive across unbinds while a PLAY waits for its
        // playlist.
        active = true;
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        requestedTitle = intent.getStringExtra(EXTRA_TITLE);
        // The PLAY waits only when both a playlist id and a load intent are given and the held
        // playlist differs; with no load intent, the held playlist is used.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            waitingPlayIntent = intent;
            try {
                // The loaded playlist comes back through onPlaylistLoaded and takePlaylist, which
                // calls this method again with the same intent; the ids then match.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent drops the PLAY.
                waitingPlayIntent = null;
            }
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        AudioItem requested = (playlist != null) ? playlist.getItem(index) : null;
        // Example: Paused on index 3, a PLAY with index 3 and SEEK_TO 60000 resumes there at 60 s,
        // while index 5 starts that track fresh. From Stopped, every PLAY starts a track.
        if (playerState != PlayerState.Stopped && (index == -1 || requested != null && requested.isSameAs(currentItem))) {
            // The track in progress goes on, from SEEK_TO when given.
            resumeAt(seekTo);
            return;
        }
        if (index == -1) {
            // Example: Stopped with the playlist's current index at 2 plays index 2; with no
            // playlist index 0 is tried, and playTrack then reports no track.
            index = (playlist != null && playlist.getCurrentIndex() != -1) ? playlist.getCurrentIndex() : 0;
        }
        playTrack(index, seekTo);
    }

    void playUrl(Intent intent) {
        active = true;
        requestedTitle = intent.getStringExtra(EXTRA_TITLE);
        AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
        // The item's kind stays null, so it is never taken for an asset and isStreaming counts it
        // as streaming unless a cached file plays.
        builder.file = intent.getDataString();
        builder.title = requestedTitle;
        // With no track index, onCompletion stops instead of advancing the playlist.
        currentTrackIndex = -1;
        startSource(builder.build(), intent.getIntExtra(EXTRA_SEEK_TO, 0));
    }

    void pause(boolean byUser) {
        // Pausing while Preparing leaves prepared false, so onPrepared sees Paused and does not
        // start.
        if (playerState == PlayerState.Playing || playerState == PlayerState.Preparing) {
            setPlayerState(PlayerState.Paused);
            onPlaybackPaused();
            updateNotification();
            if (prepared) {
                // The position is read only from a prepared player.
                broadcastPosition(mediaPlayer.getCurrentPosition());
            }
        }
        // A pause the user asked for gives focus back; one for a passing focus loss keeps the
        // request, so playback resumes when focus returns.
        resumeOnFocusGain = !byUser && playerState == PlayerState.Paused;
        if (byUser) {
            releaseAudioFocus();
        }
    }

    void pauseIfPlaying() {
        // Unlike pause(true), a track still preparing is left alone.
        if (playerState == PlayerState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (playerState == PlayerState.Paused) {
            resumeAt(intent.getIntExtra(EXTRA_SEEK_TO, -1));
        }
    }

    private void resumeAt(int seekTo) {
        // 0 is a real position; only a negative value means no seek.
        if (seekTo >= 0) {
            seekTo(seekTo);
        }
        resume();
    }

    private void resume() {
        // Cleared before the request, so a delayed answer can set it again.
        resumeOnFocusGain = false;
        requestAudioFocus();
        if (prepared) {
            setPlayerState(PlayerState.Playing);
            setNotificationText(getTitle());
        } else {
            // Paused while preparing: onPrepared starts it.
            setPlayerState(PlayerState.Preparing);
        }
        updateNotification();
    }

    void stop() {
        // A waiting PLAY is dropped even when nothing plays.
        waitingPlayIntent = null;
        if (playerState != PlayerState.Stopped) {
            if (prepared) {
                // The last position goes out before halt resets the player.
                broadcastPosition(mediaPlayer.getCurrentPosition());
            }
            halt();
        } else {
            // Already stopped: end() still gives up focus and the notification and stops the
            // service.
            end();
        }
    }

    private void halt() {
        // The player is reset first, so prepared is false and setPlayerState does not touch it.
        resetPlayer();
        currentTrackIndex = -1;
        setPlayerState(PlayerState.Stopped);
        onPlaybackStopped();
        setNowPlayingText(getString(R.string.no_track));
        end();
    }

    /**
     * Gives up focus and the notification; the service ends once no screen is bound.
     */
    private void end() {
        active = false;
        resumeOnFocusGain = false;
        releaseAudioFocus();
        updateNotification();
        stopSelf();
    }

    /**
     * Next track, by the playlist's shuffle and repeat modes.
     */
    void skip() {
        if (playlist != null) {
            playOrStop(playlist.advance(Playlist.AdvanceReason.MANUAL));
        }
    }

    /**
     * Previous track, by the playlist's shuffle and repeat modes.
     */
    void rewind() {
        if (playlist != null) {
            playOrStop(playlist.previous());
        }
    }

    private void playOrStop(int index) {
        // An index the playlist rejects, such as past the end with repeat off, stops playback.
        if (playlist.isValidIndex(index)) {
            playTrack(index, 0);
        } else {
            stop();
        }
    }

    private void playTrack(int index, int seekTo) {
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null) {
            reportError(getString(R.string.audio_error_no_track));
            return;
        }
        // TRACK_CHANGED goes out only for a new index, so a track repeated after completion sends
        // none.
        playlist.setCurrentIndex(index);
        if (index != currentTrackIndex) {
            currentTrackIndex = index;
            broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        }
        startSource(item, seekTo);
    }

    /**
     * reset, setDataSource, prepareAsync; onPrepared then seeks and starts. A stored episode
     * plays from its file in the cache.
     */
    private void startSource(AudioItem item, int seekTo) {
        resetPlayer();
        onPlaybackReset();
        currentItem = item;
        seekToOnPrepared = seekTo;
        String source = getCachedPath(item.uri);
        // fromCache decides isStreaming and isPlayingFromCache for the whole track.
        fromCache = (source != null);
        if (!fromCache) {
            source = item.uri;
        }
        try {
            mediaPlayer.setAudioAttributes(getAudioAttributes());
            // Example: folder p and uri a.mp3 open p/a.mp3 from the assets. A cached copy wins
            // over the asset.
            if (!fromCache && item.isAsset() && playlist != null) {
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // setDataSource has taken what it needs, so the descriptor is closed at once.
                fd.close();
            } else {
                mediaPlayer.setDataSource(source);
            }
            onSourceChanged(source);
            setNowPlayingText(getTitle());
            setPlayerState(PlayerState.Preparing);
            setNotificationText(getTitle());
            updateNotification();
            // Cleared before the request, so only a delayed grant from this request makes
            // onPrepared stay Paused.
            resumeOnFocusGain = false;
            requestAudioFocus();
            // onPrepared, onCompletion or onError follows on the main looper, where the player was
            // made.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // Any failure here, such as a bad URI or a missing asset, halts playback and reports
            // the title.
            reportError(getString(R.string.audio_error_playback, getTitle()));
        }
    }

    private String getCachedPath(String uri) {
        // The file plays only if the cache marks it cached, its stored path resolves and a regular
        // file exists there; otherwise the URI is used.
        if (useCache && cacheService != null && uri != null && cacheService.isFileCached(uri)) {
            String path = cacheService.getCachedFilePath(cacheService.getFilePath(uri));
            if (path != null && new File(path).isFile()) {
                return path;
            }
        }
        return null;
    }

    private void resetPlayer() {
        mainHandler.removeCallbacks(positionTicker);
        mediaPlayer.reset();
        prepared = false;
        fromCache = false;
        controller = null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Only a positive position on a seekable source is applied; a live stream starts where it
        // is.
        if (seekToOnPrepared > 0 && controller.isActionSupported(PlaybackControl.Action.SEEK_TO)) {
            controller.seekTo(seekToOnPrepared);
        }
        // Paused while preparing, or waiting for a delayed focus grant: stay paused.
        if (playerState == PlayerState.Preparing && !resumeOnFocusGain) {
            setPlayerState(PlayerState.Playing);
        } else {
            setPlayerState(PlayerState.Paused);
        }
        setNotificationText(getTitle());
        updateNotification();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The hook runs while the finished track's state is still in place.
        onPlaybackCompleted();
        // The finished episode starts from the beginning next time; once reset, the player
        // sends no end position when it stops.
        resetPlayer();
        broadcastPosition(0);
        // A URL played through playUrl has index -1, so it stops here.
        if (playlist == null || currentTrackIndex == -1) {
            stop();
        } else {
            // The same track again for ONE_TRACK; past the end, ALL_TRACKS starts over and OFF stops.
            playOrStop(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        reportError(getString(R.string.audio_error_playback, getTitle()));
        // Returning true marks the error handled, so the player does not call onCompletion
        // afterwards.
        return true;
    }

    private void reportError(String message) {
        // Halting first sends the Stopped state before the ERROR broadcast.
        halt();
        broadcastManager.sendBroadcast(new Intent(BROADCAST_ERROR).putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
        notificationManager.notify(getErrorNotificationId(), new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle(getString(R.string.audio_error_title))
                .setContentText(message)
                .setAutoCancel(true)
                .build());
    }

    AudioAttributes getAudioAttributes() {
        // Built once and used by both the player and the focus request, so the two match.
        if (audioAttributes == null) {
            audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
        }
        return audioAttributes;
    }

    AudioFocusRequest getAudioFocusRequest() {
        if (focusRequest == null) {
            // Built once, so abandonFocus gets the same object that requestFocus used.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return focusRequest;
    }

    void requestAudioFocus() {
        if (focusState == FocusState.Focused) {
            return;
        }
        // From Android O on the request object is used, which allows a delayed grant; older
        // versions use the stream-type call.
        boolean granted = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? focusListener.requestFocus(getAudioFocusRequest())
                : focusListener.requestFocus(AudioManager.STREAM_MUSIC);
        if (granted) {
            focusState = FocusState.Focused;
        }
    }

    void releaseAudioFocus() {
        if (focusState != FocusState.Focused) {
            return;
        }
        boolean abandoned = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? focusListener.abandonFocus(getAudioFocusRequest())
                : focusListener.abandonFocus();
        if (abandoned) {
            focusState = FocusState.NoFocus;
        }
    }

    /**
     * Sets the state on the service and its playlist, starts or pauses a prepared player to
     * match, and sends STATE_CHANGED.
     */
    void setPlayerState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        // The ticker is always removed, then posted again only for a prepared Playing state.
        mainHandler.removeCallbacks(positionTicker);
        if (state == PlayerState.Playing && prepared) {
            // When not prepared only the state is recorded; onPrepared calls this again to start
            // the player.
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }
            mainHandler.post(positionTicker);
        } else if (state == PlayerState.Paused && prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(PREFIX + "extra.STATE", state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // With no current item, an empty item is sent.
        intent.putExtra(PREFIX + "extra.CURRENT_ITEM", getCurrentItem());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPosition(int positionInMS) {
        String uri = getCurrentItem().uri;
        // The hook runs before the broadcast, so the cache status is set first.
        onPositionChanged(uri, positionInMS);
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(PREFIX + "extra.FILE", uri);
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", positionInMS);
        broadcastManager.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        // The text itself is not in the broadcast; receivers read it through getNowPlayingText.
        if (!text.equals(nowPlayingText)) {
            nowPlayingText = text;
            broadcastManager.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        }
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    String getTitle() {
        AudioItem item = getCurrentItem();
        // Example: an item with an empty title played with TITLE News shows News; with both empty
        // the URI is shown.
        if (item.title != null && item.title.length() > 0) {
            return item.title;
        }
        if (requestedTitle != null && requestedTitle.length() > 0) {
            return requestedTitle;
        }
        return (item.uri != null) ? item.uri : "";
    }

    /**
     * Shows the playback notification: in the foreground while preparing or playing, as a plain
     * notification while paused, none once stopped.
     */
    void updateNotification() {
        if (playerState == PlayerState.Stopped) {
            // Removes the notification along with the foreground state.
            stopForeground(true);
            notificationManager.cancel(getNotificationId());
            return;
        }
        // Preparing counts as playing, so the service enters the foreground before any audio
        // starts.
        boolean playing = (playerState == PlayerState.Playing || playerState == PlayerState.Preparing);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getTitle())
                .setContentText(notificationText)
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_action_previous), actionIntent(getRewindAction()))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.audio_action_pause : R.string.audio_action_play),
                        actionIntent(playing ? getPauseAction() : getPlayAction()))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_action_stop), actionIntent(getStopAction()))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.audio_action_next), actionIntent(getSkipAction()));
        if (playlist != null && playlist.ownerClassName != null) {
            // The owner screen opens on the playing track.
            Intent intent = new Intent().setClassName(this, playlist.ownerClassName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // After playUrl or a stop this is -1.
            intent.putExtra("TRACK_INDEX", currentTrackIndex);
            intent.putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent whose extras are
            // replaced on each update.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        Notification notification = builder.build();
        if (playing) {
            startForeground(getNotificationId(), notification);
        } else {
            // Leaves the foreground but keeps the notification, then posts the paused version
            // under the same id.
            stopForeground(false);
            notificationManager.notify(getNotificationId(), notification);
        }
    }

    private PendingIntent actionIntent(String action) {
        // All buttons share request code 0, but their actions differ, so each gets its own
        // PendingIntent.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, getClass()), 0);
    }

    /**
     * Takes a playlist the playlist manager loaded or expanded on its worker thread. A PLAY
     * waiting for that playlist then goes ahead; a service with no playlist adopts it.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Posting runs takePlaylist on the thread that owns the player; instance is checked when
        // it runs, so a playlist arriving after onDestroy is dropped.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (instance != null && loaded != null) {
                    instance.takePlaylist(loaded);
                }
            }
        });
    }

    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    private void takePlaylist(Playlist loaded) {
        Intent waiting = waitingPlayIntent;
        // A matching waiting PLAY takes the playlist even when one is held; otherwise a playlist
        // is adopted only when none is held, and a different one is ignored.
        if (waiting != null && loaded.id != null && loaded.id.equals(waiting.getStringExtra(EXTRA_PLAYLIST_ID))) {
            waitingPlayIntent = null;
            setPlaylist(loaded);
            playFromIntent(waiting);
        } else if (playlist == null) {
            setPlaylist(loaded);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist takes the service's state, which setPlayerState then keeps in step.
            playlist.playerState = playerState;
        }
    }

    /**
     * useCache: episodes stored by AudioCacheService may play from their files.
     */
    public void prepare(boolean useCache) {
        // Read by getCachedPath, so it affects only the next track started.
        this.useCache = useCache;
    }

    /**
     * An active service stays when its screens unbind.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    public int getPlayerType() {
        return playerType;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public boolean isPreparing() {
        return playerState == PlayerState.Preparing;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isNowPlaying() {
        return playerState != PlayerState.Stopped;
    }

    public boolean isStreaming() {
        // For an item from playUrl the kind is null, so isLocal is false and it counts as
        // streaming unless played from cache.
        return playerState != PlayerState.Stopped && !fromCache && !getCurrentItem().isLocal();
    }

    public boolean isPlayingFromCache() {
        return playerState != PlayerState.Stopped && fromCache;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return (currentItem != null) ? currentItem : AudioItem.empty();
    }

    public int getCurrentPosition() {
        // -1 before preparing is done, e.g. while Preparing or Stopped.
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int positionInMS) {
        // Seekable: seek now. Preparing: keep it for onPrepared. Otherwise, e.g. a live stream or
        // a track paused before it was prepared, the request is dropped.
        if (controller != null && controller.isActionSupported(PlaybackControl.Action.SEEK_TO)) {
            controller.seekTo(positionInMS);
        } else if (playerState == PlayerState.Preparing) {
            seekToOnPrepared = positionInMS;
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Stored on the playlist, where advance reads it; with no playlist it is ignored.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is reported when there is no playlist.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
