/*
 * Base receiver for in-app messages. It accepts only intents whose action equals the app's package
 * name, the action AppMessageSender uses, and passes their message extra to the subclass's onSend.
 * Null intents and other actions are ignored.
 */
package com.norritec.mybroadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class AppBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = context.getPackageName();

		if(intent != null && action.equals(intent.getAction())) {
			String message = intent.getStringExtra(AppMessageReceiver.EXTRA_MESSAGE);
			onSend(message);
		}
	}

	public abstract void onSend(String message);
}
