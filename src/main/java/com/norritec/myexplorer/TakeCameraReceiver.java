/*
 * Accepts only intents whose action equals TakeCamera's current static action, and hands the
 * parcelable "data" extra, which may be null, to the subclass's onResult.
 */
package com.norritec.myexplorer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public abstract class TakeCameraReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && TakeCamera.BROADCAST_ACTION_TAKE_CAMERA.equals(intent.getAction())) {
            Uri uri = intent.getParcelableExtra("data");
            onResult(uri);
        }
    }
    public abstract void onResult(Uri uri);

}
