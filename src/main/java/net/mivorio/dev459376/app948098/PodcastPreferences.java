/*
 * Shows the podcast settings screen from an XML preference resource and reads the stored playback
 * mode back as a PlaybackMode for other code.
 */
package net.mivorio.dev459376.app948098;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The podcast settings screen: the playback mode.
 */
public class PodcastPreferences extends PreferenceActivity {

    private static final String KEY_PLAYBACK_MODE = "playback_mode";

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }

    public static PlaybackMode getPlaybackMode(Context context) {
        String mode = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYBACK_MODE, PlaybackMode.STREAM.name());
        // Falls back to STREAM when the key is unset; a stored string that names no constant makes
        // valueOf throw IllegalArgumentException.
        return PlaybackMode.valueOf(mode);
    }
}
