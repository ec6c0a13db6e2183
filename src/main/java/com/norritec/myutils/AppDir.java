package com.norritec.myutils;

import android.os.Environment;

import java.io.File;

/**
 * The app's folder on external storage and its sub folders. Nothing is
 * created here; callers check exists() and call mkdir() themselves.
 */
public class AppDir {

    private final String name;

    public AppDir(String name) {
        this.name = name;
    }

    public File rootDir() {
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    public File dir(String subDir) {
        return new File(rootDir(), subDir);
    }
}
