package com.norritec.myutils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key/value settings of the app, kept in the app's default SharedPreferences file. Each save is
 * applied at once, so a get right after it reads the new value.
 */
public class AppSettings {

    private final SharedPreferences preferences;

    public AppSettings(Context context) {
        preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public void saveString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void saveBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void saveInteger(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public int getInteger(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }
}
