/*
 * Base receiver that accepts only the allfile action and passes the EXTRA_URL string to onResult.
 * Null intents and other actions are dropped; a missing extra arrives as null.
 */
package com.norritec.myexplorer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class ExplorerSelectReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null && ExplorerSelect.BROADCAST_ACTION_ALLFILE.equals(intent.getAction())) {
			String url = intent.getStringExtra(ExplorerSelect.EXTRA_URL);
			onResult(url);
		}
	}

	public abstract void onResult(String url);
}
