/*
 * Checks each broadcast against the action currently stored in BarcodeScanner and passes its
 * "barcode" string extra to the subclass's onResult.
 */
package com.norritec.myzxingscan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class BarcodeScannerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null)
            return;

        // Calling equals on the stored action lets a broadcast with a null action be rejected
        // safely.
        if (BarcodeScanner.BROADCAST_ACTION_SCAN.equals(intent.getAction())) {
            String barcode = intent.getStringExtra("barcode");
            onResult(barcode);
        }
    }

    public abstract void onResult(String barcode);

}
