/*
 * Broadcasts a string to AppMessageReceiver listeners, with the package name as action, the intent
 * limited to this package, and the text under the shared EXTRA_MESSAGE key.
 */
package com.norritec.mybroadcast;

import android.content.Context;
import android.content.Intent;

public class AppMessageSender {
	Context mContext;
	/**
	 * Replaced by the package name in the constructor.
	 */
	String action = "bridgeAction";

	public AppMessageSender(Context context) {
		mContext = context;

		action = context.getPackageName();
	}

	public void send(AppMessage appMessage) {
		Intent intent = new Intent(action);
		intent.setPackage(mContext.getPackageName());
		intent.putExtra(AppMessageReceiver.EXTRA_MESSAGE,appMessage.getString());
		mContext.sendBroadcast(intent);
	}
}
