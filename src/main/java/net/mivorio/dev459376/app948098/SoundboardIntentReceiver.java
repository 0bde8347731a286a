/*
 * Receives broadcasts but does nothing with them, because onReceive is empty.
 */
package net.mivorio.dev459376.app948098;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
	public SoundboardIntentReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
