/*
 * One-method callback interface whose onComplete receives a Uri.
 */
package com.norritec.myexplorer;

import android.net.Uri;

public interface OnCameraUri {
    void onComplete(Uri uri);
}
