/*
 * Declares one callback, onComplete, that is handed a single Uri.
 */
package com.norritec.myexplorer;

import android.net.Uri;

public interface OnCropUri {
    void onComplete(Uri uri);
}
