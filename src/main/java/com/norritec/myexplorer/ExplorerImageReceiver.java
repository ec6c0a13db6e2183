/*
 * Base receiver that checks the action against ExplorerImage.BROADCAST_ACTION_IMAGE as it stands
 * at delivery time and passes the "url" extra, the key ExplorerActivity writes, to onResult.
 */
package com.norritec.myexplorer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class ExplorerImageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null && ExplorerImage.BROADCAST_ACTION_IMAGE.equals(intent.getAction())) {
			String url = intent.getStringExtra("url");
			onResult(url);
		}
	}

	public abstract void onResult(String url);
}
