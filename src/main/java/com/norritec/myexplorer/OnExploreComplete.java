/*
 * One-method callback interface whose onSelected receives one File.
 */
package com.norritec.myexplorer;

import java.io.File;

public interface OnExploreComplete {
    void onSelected(File file);
}
