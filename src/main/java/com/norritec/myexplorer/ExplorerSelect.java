/*
 * Starts ExplorerActivity in allfile mode, a picker for any content type, and gives the chosen
 * file to an OnExploreComplete callback. open drops any earlier registration, stores the callback
 * and registers the receiver before the launch. The receiver passes on only a path naming a
 * regular file, then unregisters itself.
 */
package com.norritec.myexplorer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.io.File;

public class ExplorerSelect {
	Context mContext;

	public static final String BROADCAST_ACTION_ALLFILE = "com.norritec.myexplorer.allfile";
	public static final String EXTRA_URL = "url";

	OnExploreComplete exploreComplete;

	public ExplorerSelect(Context context) {
		mContext = context;
	}

	public void open(OnExploreComplete onExploreComplete) {
		try {
			// Throws IllegalArgumentException when not registered; ignored so open can be called
			// again.
			mContext.unregisterReceiver(explorerSelectReceiver);
		}catch (IllegalArgumentException e){}

		exploreComplete = onExploreComplete;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BROADCAST_ACTION_ALLFILE);
		// API 33 and later use the not-exported flag; older versions require senders to hold a
		// package-named permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(explorerSelectReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(explorerSelectReceiver, intentFilter, mContext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}

		// Launched only after registration, so the result broadcast has a listener.
		Intent intent = new Intent(mContext, ExplorerActivity.class);
		intent.putExtra("type", "allfile");
		mContext.startActivity(intent);
	}

	private final ExplorerSelectReceiver explorerSelectReceiver = new ExplorerSelectReceiver() {
		@Override
		public void onResult(String url) {
			File file = new File(url);
			// A missing path or a directory fails isFile and is dropped without a callback.
			if(file.isFile())
				exploreComplete.onSelected(file);

			try {
				// One result per open; later broadcasts find no receiver.
				mContext.unregisterReceiver(explorerSelectReceiver);
			}catch (IllegalArgumentException e){}
		}
	};
}
