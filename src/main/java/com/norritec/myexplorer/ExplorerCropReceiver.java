/*
 * Base receiver for crop results. It compares the action with ExplorerCrop.BROADCAST_ACTION_CROP
 * as it stands at delivery time, not at registration.
 */
package com.norritec.myexplorer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public abstract class ExplorerCropReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null && ExplorerCrop.BROADCAST_ACTION_CROP.equals(intent.getAction())) {
			// "data" is the key ExplorerActivity writes; the Uri is null if the extra is missing.
			Uri uri = intent.getParcelableExtra("data");
			onResult(uri);
		}
	}

	public abstract void onResult(Uri uri);
}
