package com.norritec.myzxingscan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

/**
 * Full-screen camera scanner. The first code read is broadcast on
 * BarcodeScanner.BROADCAST_ACTION_SCAN under the extra "barcode", then the activity finishes.
 * Leaving with Back broadcasts "close", which BarcodeScanner takes as cancelled.
 */
public class FullScannerActivity extends Activity implements ZBarScannerView.ResultHandler {

    private ZBarScannerView mScannerView;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        mScannerView = new ZBarScannerView(this);
        setContentView(mScannerView);
    }

    @Override
    public void onResume() {
        super.onResume();
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        sendBarcode(rawResult.getContents());
        finish();
    }

    @Override
    public void onBackPressed() {
        sendBarcode("close");
        super.onBackPressed();
    }

    private void sendBarcode(String barcode) {
        Intent intent = new Intent(BarcodeScanner.BROADCAST_ACTION_SCAN);
        intent.setPackage(getPackageName());
        intent.putExtra("barcode", barcode);
        sendBroadcast(intent);
    }
}
