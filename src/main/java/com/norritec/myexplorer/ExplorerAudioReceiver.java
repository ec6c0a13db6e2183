/*
 * Base receiver that accepts only the audio-result action and passes the url extra to onResult.
 * Null intents and other actions are dropped; a missing extra arrives as null.
 */
package com.norritec.myexplorer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class ExplorerAudioReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null && ExplorerAudio.BROADCAST_ACTION_AUDIO.equals(intent.getAction())) {
			String url = intent.getStringExtra(ExplorerAudio.EXTRA_URL);
			onResult(url);
		}
	}

	public abstract void onResult(String url);
}
