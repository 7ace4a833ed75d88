/*
 * Implements IPreferenceStorage by passing each call to one SharedPreferences file opened in
 * private mode. Every write goes through edit()...apply(). That updates the in-memory values at
 * once and saves to disk in the background, so a read right after a write sees the new value.
 */
package com.quarolin.buyer.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Plain storage over a private SharedPreferences file. Missing values read as null, 0 or false,
 * and a null string removes the key.
 */
public class StandardSharedPrefsStorage implements IPreferenceStorage {

    private final SharedPreferences mPrefs;

    public StandardSharedPrefsStorage(Context context, String name) {
        // Asking again for the same name returns the same SharedPreferences instance, so two
        // storages built over one name share their values.
        mPrefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Override
    public void putString(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }

    @Override
    public String getString(String key) {
        // A missing key reads as null here. UserPreferences turns that into "" for the default
        // lightbox.
        return mPrefs.getString(key, null);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    @Override
    public boolean getBoolean(String key) {
        return mPrefs.getBoolean(key, false);
    }

    @Override
    public void putInt(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    @Override
    public int getInt(String key) {
        return mPrefs.getInt(key, 0);
    }

    @Override
    public void remove(String key) {
        mPrefs.edit().remove(key).apply();
    }

    @Override
    public boolean has(String key) {
        // Only contains can tell a stored 0 or false from a missing key; the getters return the
        // same value for both.
        return mPrefs.contains(key);
    }

    @Override
    public void clear() {
        mPrefs.edit().clear().apply();
    }
}
