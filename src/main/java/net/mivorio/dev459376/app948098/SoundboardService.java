/*
 * Soundboard playback built on AudioService. onStartCommand maps soundboard action intents to
 * playback operations, and the action getters return the same strings. A receiver registered for
 * the whole service lifetime turns an audio-becoming-noisy broadcast into a pause request. Audio
 * focus goes through focusListener, with an AudioFocusRequest on Android O and later and the music
 * stream type before that. focusState records the result so focus is requested or abandoned only
 * once. onPrepared marks the player as playing and refreshes the notification.
 */
package net.mivorio.dev459376.app948098;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	protected AudioFocusRequest audioFocusRequest = null;

	/**
	 * Fires when output is about to switch to the loudspeaker, for example when headphones are
	 * unplugged.
	 */
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				// pause audio...
				Intent pauseIntent = new Intent(getPauseAction(), null, context, AudioService.class);
				pauseIntent.putExtra("net.mivorio.dev459376.app948098.extra.IGNORE_PAUSE_IF_STOPPED", true);
				// Calls onStartCommand directly instead of starting the service, so the pause runs
				// at once on the receiver's thread. Zero flags and startId are passed.
				SoundboardService.this.onStartCommand(pauseIntent, 0, 0);
			}
		}
	};

	public SoundboardService() {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// Registered on the application context. A failure is swallowed so that service
			// creation still completes.
			getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// If registration had failed, unregistering throws IllegalArgumentException; the catch
			// absorbs it.
			getApplicationContext().unregisterReceiver(noisyReceiver);
		} catch (Exception e) {
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A null intent or an unrecognised action does nothing.
		if (intent != null) {

			String action = intent.getAction();

			if ("net.mivorio.dev459376.app948098.soundboard.action.PLAY".equals(action)) {
				playFromIntent(intent);
			} else if ("net.mivorio.dev459376.app948098.soundboard.action.PAUSE".equals(action)) {
				pause(true);
			} else if ("net.mivorio.dev459376.app948098.soundboard.action.SKIP".equals(action)) {
				skip();
			} else if ("net.mivorio.dev459376.app948098.soundboard.action.STOP".equals(action)) {
				stop();
			} else if ("net.mivorio.dev459376.app948098.soundboard.action.REWIND".equals(action)) {
				rewind();
			} else if ("net.mivorio.dev459376.app948098.soundboard.action.URL".equals(action)) {
				playUrl(intent);
			} else if ("net.mivorio.dev459376.app948098.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("net.mivorio.dev459376.app948098.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}

		// The system will not recreate the service after killing it, except to deliver pending
		// start intents.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder that wraps this service.
		return new LocalBinder<>(this);
	}

	@Override
	protected final void onPlaybackReset() {

	}

	@Override
	protected final void onPlaybackStopped() {

	}

	@Override
	protected final void onPlaybackPaused() {

	}

	@Override
	protected final void onSourceChanged(String source) {

	}

	@Override
	protected final void onPositionChanged(String source, long positionInMS) {

	}

	@Override
	protected final void onPlaybackCompleted() {

	}

	@Override
	final int getNotificationId() {
		// Distinct ids let an error notification appear without replacing the playback
		// notification.
		return 1;
	}

	@Override
	final int getErrorNotificationId() {
		return 2;
	}

	@Override
	public final String getPlayAction() {
		return "net.mivorio.dev459376.app948098.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "net.mivorio.dev459376.app948098.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "net.mivorio.dev459376.app948098.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction() {
		return "net.mivorio.dev459376.app948098.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "net.mivorio.dev459376.app948098.soundboard.action.REWIND";
	}

	@Override
	final void playFromIntent(Intent intent) {
		// Rewind to the start if we are already playing...
		if (playerState == PlayerState.Playing) {
			// Restarts the current sound only when the controller can seek. Otherwise the
			// superclass handles the intent unchanged.
			if (controller != null && controller.isActionSupported(PlaybackControl.Action.SEEK_TO)) {
				controller.seekTo(0);
			}
		}
		super.playFromIntent(intent);
	}

	@Override
	final AudioFocusRequest getAudioFocusRequest() {
		// Built lazily and cached, so releaseAudioFocus abandons focus with the same request
		// object that requestAudioFocus used.
		if (audioFocusRequest == null) {
			audioFocusRequest = new AudioFocusRequest.Builder(AudioManager
					.AUDIOFOCUS_GAIN)
					.setAudioAttributes(getAudioAttributes())
					.setAcceptsDelayedFocusGain(true)
					// Pause on ducking
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(focusListener)
					.build();
		}
		return audioFocusRequest;
	}

	@Override
	final void requestAudioFocus() {
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			// Focus is marked only when the request succeeds. A repeat call while already focused
			// does nothing.
			if (focusState != FocusState.Focused && focusListener != null && focusListener.requestFocus(getAudioFocusRequest())) {
				focusState = FocusState.Focused;
			}
		} else if (focusState != FocusState.Focused && focusListener != null && focusListener.requestFocus(AudioManager.STREAM_MUSIC)) {
			focusState = FocusState.Focused;
		}
	}

	@Override
	final void releaseAudioFocus() {
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			// Focus is cleared only if abandoning succeeds, so a failed abandon leaves the state
			// Focused.
			if (focusState == FocusState.Focused && focusListener != null && focusListener.abandonFocus(getAudioFocusRequest())) {
				focusState = FocusState.NoFocus;
			}
		} else if (focusState == FocusState.Focused && focusListener != null && focusListener.abandonFocus()) {
			focusState = FocusState.NoFocus;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {

		setPlayerState(PlayerState.Playing);
		// The notification shows the title followed by the localized "playing" label in
		// parentheses.
		setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		updateNotification();
	}
}
