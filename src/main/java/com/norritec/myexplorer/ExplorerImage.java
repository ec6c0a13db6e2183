/*
 * Starts ExplorerActivity in image mode and gives the picked file to an OnExploreComplete
 * callback. open sets the static BROADCAST_ACTION_IMAGE, which ExplorerActivity and
 * ExplorerImageReceiver both read, so sender and receiver use the same action. Any earlier
 * registration is removed first, registration precedes the launch, and the receiver removes itself
 * after one result.
 */
package com.norritec.myexplorer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.io.File;

public class ExplorerImage {
	Context mContext;

	/**
	 * Static and non-final; the first open replaces this initial value.
	 */
	public static String BROADCAST_ACTION_IMAGE = "com.norritec.myexplorer.image";

	OnExploreComplete exploreComplete;

	public ExplorerImage(Context context) {
		mContext = context;
	}

	public void open(String action, OnExploreComplete onExploreComplete) {
		// Same "crop" prefix as ExplorerCrop, so an argument such as "logo" gives "croplogo" in
		// both classes.
		BROADCAST_ACTION_IMAGE = "crop"+action;
		try {
			// IllegalArgumentException means nothing was registered; it is ignored.
			mContext.unregisterReceiver(explorerImageReceiver);
		}catch (IllegalArgumentException e){}

		exploreComplete = onExploreComplete;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BROADCAST_ACTION_IMAGE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(explorerImageReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(explorerImageReceiver, intentFilter, mContext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}

		Intent intent = new Intent(mContext, ExplorerActivity.class);
		intent.putExtra("type", "image");
		mContext.startActivity(intent);
	}

	private final ExplorerImageReceiver explorerImageReceiver = new ExplorerImageReceiver() {
		@Override
		public void onResult(String url) {
			File file = new File(url);
			// Only a path naming a regular file reaches the callback.
			if(file.isFile())
				exploreComplete.onSelected(file);
			try {
				// Unregistered after one result, so one open yields at most one callback.
				mContext.unregisterReceiver(explorerImageReceiver);
			}catch (IllegalArgumentException e){}
		}
	};
}
