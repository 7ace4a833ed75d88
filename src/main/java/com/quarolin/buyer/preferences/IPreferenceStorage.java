/*
 * Key-value storage contract for string, boolean and int values, with removal, presence check and
 * clearing. PreferenceFactory supplies standard or secured shared-preferences implementations of
 * it.
 */
package com.quarolin.buyer.preferences;

public interface IPreferenceStorage {

    public void putString(String key, String value);

    public String getString(String key);

    public void putBoolean(String key, boolean value);

    public boolean getBoolean(String key);

    public void putInt(String key, int value);

    public int getInt(String key);

    public void remove(String key);

    public boolean has(String key);

    public void clear();
}
