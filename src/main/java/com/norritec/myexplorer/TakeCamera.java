/*
 * Starts CameraActivity for a capture or a crop, and delivers the resulting Uri to a callback
 * through a broadcast receiver registered at run time. Each call to open or crop rewrites the
 * static action string, registers the single receiver again under that action, then launches the
 * activity with a "type" extra. The receiver passes the Uri to the stored callback and unregisters
 * itself. The action string is static state shared with TakeCameraReceiver, so only the action of
 * the latest request is matched.
 */
package com.norritec.myexplorer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

public class TakeCamera {
    /**
     * open and crop replace this value with "take_camera" or "take_camera_crop" plus a postfix,
     * and TakeCameraReceiver compares incoming actions against whatever value it holds at that
     * moment.
     */
    public static String BROADCAST_ACTION_TAKE_CAMERA = "com.norritec.myexplorer.takecamera";
    Context mContext;
    OnCameraUri mOnCameraUri;

    public TakeCamera(Context context) {
        mContext = context;
    }

    public void open(String postfix, OnCameraUri onCameraUri){
        BROADCAST_ACTION_TAKE_CAMERA = "take_camera"+postfix;
        try {
            // The same receiver instance may still be registered from an earlier request, so it is
            // removed first; the IllegalArgumentException thrown when it is not registered is
            // ignored.
            mContext.unregisterReceiver(takeCameraReceiver);
        } catch (IllegalArgumentException e) {
        }
        mOnCameraUri = onCameraUri;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BROADCAST_ACTION_TAKE_CAMERA);
        mContext.registerReceiver(takeCameraReceiver, intentFilter);

        Intent intent = new Intent(mContext, CameraActivity.class);
        intent.putExtra("type", "camera");
        mContext.startActivity(intent);
    }

    public void crop(String postfix, OnCameraUri onCameraUri){
        // Works the same way as open, but uses a separate action prefix and a "crop" type extra,
        // so a crop result does not match a pending camera action.
        BROADCAST_ACTION_TAKE_CAMERA = "take_camera_crop"+postfix;
        try {
            mContext.unregisterReceiver(takeCameraReceiver);
        } catch (IllegalArgumentException e) {
        }
        mOnCameraUri = onCameraUri;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BROADCAST_ACTION_TAKE_CAMERA);
        mContext.registerReceiver(takeCameraReceiver, intentFilter);

        Intent intent = new Intent(mContext, CameraActivity.class);
        intent.putExtra("type", "crop");
        mContext.startActivity(intent);
    }
    private final TakeCameraReceiver takeCameraReceiver = new TakeCameraReceiver() {
        @Override
        public void onResult(Uri uri) {
            // The callback may be null; unregistering right after delivery means each registration
            // yields at most one result.
            if(mOnCameraUri != null) mOnCameraUri.onComplete(uri);
            try {
                mContext.unregisterReceiver(takeCameraReceiver);
            } catch (IllegalArgumentException e) {
            }        }
    };
}
