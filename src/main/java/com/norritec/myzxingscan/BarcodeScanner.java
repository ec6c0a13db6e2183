/*
 * Launches a full-screen scanner activity and hands its result to a caller callback through a
 * broadcast receiver registered at run time. open stores the action string in a static field that
 * BarcodeScannerReceiver also reads, registers the receiver for that action, then starts
 * FullScannerActivity. A matching broadcast with "close" or any barcode unregisters the receiver;
 * only non-close values reach the callback.
 */
package com.norritec.myzxingscan;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class BarcodeScanner {

    public static String BROADCAST_ACTION_SCAN = "om.norritec.myzxingscan.scan";
    Context mContext;

    public BarcodeScanner(Context context){
        mContext = context;
    }

    public void open(String actionScan, OnScan onScan){
        // Overwriting the static action also changes what every BarcodeScannerReceiver matches.
        BROADCAST_ACTION_SCAN = actionScan;
        try {
            // Drops a registration left by an earlier open; the IllegalArgumentException for an
            // unregistered receiver is ignored.
            mContext.unregisterReceiver(barcodeScannerReceiver);
        } catch (IllegalArgumentException ex){
        }

        mOnScan = onScan;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BarcodeScanner.BROADCAST_ACTION_SCAN);
        // API 33 and above take the not-exported flag; older versions instead limit senders by an
        // app-specific permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(barcodeScannerReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(barcodeScannerReceiver, intentFilter, mContext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }

        Intent i = new Intent(mContext, FullScannerActivity.class);
        mContext.startActivity(i);
    }

    OnScan mOnScan;
    private final BarcodeScannerReceiver barcodeScannerReceiver = new BarcodeScannerReceiver() {

        @Override
        public void onResult(String barcode) {

            // "close" ends the session without invoking the callback.
            if(barcode.equals("close")) {
                try {
                    mContext.unregisterReceiver(barcodeScannerReceiver);
                } catch (IllegalArgumentException ex){
                }

            } else {

                if (mOnScan != null) {
                    mOnScan.onComplete(barcode);
                }

                try {
                    mContext.unregisterReceiver(barcodeScannerReceiver);
                } catch (IllegalArgumentException ex) {
                }
            }

        }
    };

    public interface OnScan {
        public void onComplete(String qrcode);
    }
}
