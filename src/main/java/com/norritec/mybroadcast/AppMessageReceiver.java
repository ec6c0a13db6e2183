/*
 * Listens for messages that AppMessageSender broadcasts within this package. open registers the
 * inner receiver for the package-name action, and each delivery wraps the string in an AppMessage
 * for the OnMessage callback. open calls close first, so calling it again replaces the callback
 * instead of registering the receiver twice.
 */
package com.norritec.mybroadcast;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

public class AppMessageReceiver {
	Context mContext;
	OnMessage mOnMessage;

	/**
	 * Replaced by the package name in the constructor, matching the sender's action.
	 */
	String action = "bridgeAction";
	public static final String EXTRA_MESSAGE = "message";

	public AppMessageReceiver(Context context) {
		mContext = context;

		action = context.getPackageName();
	}

	private final AppBroadcastReceiver appBroadcastReceiver = new AppBroadcastReceiver() {
		@Override
		public void onSend(String message) {
			AppMessage appMessage = new AppMessage(message);
			// mOnMessage is set in open before registering, so it is in place when a message
			// arrives.
			mOnMessage.OnMessage(appMessage);
		}
	};

	public void open(OnMessage onMessage){
		close();

		mOnMessage = onMessage;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(action);
		// RECEIVER_NOT_EXPORTED exists only from API 33.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(appBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			// Below API 33, only apps holding this app's signature permission can deliver.
			mContext.registerReceiver(appBroadcastReceiver, intentFilter, mContext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}

	}

	public void close(){
		try {
			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered. Swallowing it lets close run when nothing is registered, as on the first
			// open.
			mContext.unregisterReceiver(appBroadcastReceiver);
		}catch (IllegalArgumentException e){}
	}
}
