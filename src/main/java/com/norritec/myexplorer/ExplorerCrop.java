/*
 * Starts ExplorerActivity in a crop mode and delivers the cropped image's URI to an OnCropUri
 * callback. open uses square crop and openBanner uses banner crop; otherwise they match. Both
 * rewrite the static BROADCAST_ACTION_CROP before registering, and ExplorerActivity and
 * ExplorerCropReceiver read that same field, so sender, filter and check agree as long as no other
 * open runs in between.
 */
package com.norritec.myexplorer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;

public class ExplorerCrop {
	Context mContext;

	/**
	 * Static and non-final: shared by all instances, so the latest open decides the action every
	 * instance's receiver accepts.
	 */
	public static String BROADCAST_ACTION_CROP = "com.norritec.myexplorer.crop";

	OnCropUri mOnCropUri;

	public ExplorerCrop(Context context) {
		mContext = context;
	}

	public void open(String action, OnCropUri onCropUri) {
		// The action becomes "crop" plus the argument; for example, "avatar" gives "cropavatar".
		BROADCAST_ACTION_CROP = "crop"+action;
		try {
			// Removes an earlier registration; IllegalArgumentException means none existed.
			mContext.unregisterReceiver(explorerCropReceiver);
		}catch (IllegalArgumentException e){}

		mOnCropUri = onCropUri;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BROADCAST_ACTION_CROP);
		// Registered before the activity starts so the result broadcast has a listener.
		registerCropReceiver(intentFilter);

		Intent intent = new Intent(mContext, ExplorerActivity.class);
		intent.putExtra("type", "crop");
		mContext.startActivity(intent);
	}

	public void openBanner(String action, OnCropUri onCropUri) {
		// Same action derivation as open.
		BROADCAST_ACTION_CROP = "crop"+action;
		try {
			mContext.unregisterReceiver(explorerCropReceiver);
		}catch (IllegalArgumentException e){}

		mOnCropUri = onCropUri;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BROADCAST_ACTION_CROP);
		registerCropReceiver(intentFilter);

		Intent intent = new Intent(mContext, ExplorerActivity.class);
		intent.putExtra("type", "crop_banner");
		mContext.startActivity(intent);
	}

	/**
	 * API 33 and later use the not-exported flag; older versions require senders to hold a
	 * package-named permission.
	 */
	private void registerCropReceiver(IntentFilter intentFilter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(explorerCropReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(explorerCropReceiver, intentFilter, mContext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}

	private final ExplorerCropReceiver explorerCropReceiver = new ExplorerCropReceiver() {
		@Override
		public void onResult(Uri uri) {
			// Skipped when no callback is set; the receiver still unregisters below.
			if(mOnCropUri != null)
				mOnCropUri.onComplete(uri);
			try {
				// One result per open; a second broadcast finds no receiver.
				mContext.unregisterReceiver(explorerCropReceiver);
			}catch (IllegalArgumentException e){}
		}
	};
}
