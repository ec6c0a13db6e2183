/*
 * Starts ExplorerActivity in audio mode and gives the picked file to an OnExploreComplete
 * callback. open drops any earlier registration, stores the callback and registers the receiver
 * before launching the activity, so the result broadcast has a listener. The receiver reports only
 * a path that names a regular file, and unregisters itself after one result.
 */
package com.norritec.myexplorer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.io.File;

public class ExplorerAudio {
	Context mContext;

	public static final String BROADCAST_ACTION_AUDIO = "com.norritec.myexplorer.audio";
	public static final String EXTRA_URL = "url";

	OnExploreComplete exploreComplete;

	public ExplorerAudio(Context context) {
		mContext = context;
	}

	public void open(OnExploreComplete onExploreComplete) {
		try {
			// Throws IllegalArgumentException when not registered; ignored so a repeated open does
			// not register twice.
			mContext.unregisterReceiver(explorerAudioReceiver);
		}catch (IllegalArgumentException e){}

		exploreComplete = onExploreComplete;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BROADCAST_ACTION_AUDIO);
		// API 33 and later use the not-exported flag; older versions instead require senders to
		// hold a permission named after the package.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(explorerAudioReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(explorerAudioReceiver, intentFilter, mContext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}

		Intent intent = new Intent(mContext, ExplorerActivity.class);
		intent.putExtra("type", "audio");
		mContext.startActivity(intent);
	}

	private final ExplorerAudioReceiver explorerAudioReceiver = new ExplorerAudioReceiver() {
		@Override
		public void onResult(String url) {
			File file = new File(url);
			// A missing path or a directory fails isFile, and the callback is then not called.
			if(file.isFile())
				exploreComplete.onSelected(file);

			try {
				// Unregistered after each result, so one open yields at most one callback.
				mContext.unregisterReceiver(explorerAudioReceiver);
			}catch (IllegalArgumentException e){}
		}
	};
}
