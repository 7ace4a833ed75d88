package com.quarolin.buyer;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The cache helper class.
 *
 * It is used to cache objects using {@link android.content.SharedPreferences}
 * You can set expiration time so cached objects are automatically invalidated
 * after the expiration time runs out.
 *
 */
public class CacheManager {

    private static final String SPREFS_NAME=  "cache";
    private static final String KEY_PREFIX = "cache_";

    private SharedPreferences mPrefs;

    public CacheManager(Context context) {
        mPrefs = context.getSharedPreferences(SPREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Add a new cached item.
     * If an item with the same Key already exists, it will be overwritten.
     * @param key unique key for the cached item.
     * @param value the object we want to cache.
     * @param timeout the cache expiration time in milliseconds.
     */
    public void put(String key, String value, long timeout) {
        long current_time = System.currentTimeMillis();
        // A timeout of zero or less stores 0, which means the entry never expires. For example, a
        // timeout of 60000 set at time T stores T + 60000.
        long expires_time = timeout > 0? current_time + timeout : 0;

        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(key, value);
        // The expiry time is stored next to the value under key + "_EXPIRES".
        editor.putLong(key + "_EXPIRES", expires_time);
        editor.commit();
    }

    /**
     * Get the cached object with the specified key.
     * @param key the cache unique key.
     * @return the cached value, or null if missing or expired.
     */
    public String get(String key) {
        // Expired entries are removed when they are read, so a later get also returns null.
        if (autoInvalidate(key))
            return null;

        return mPrefs.getString(key, null);
    }

    /**
     * Clear a cached object.
     * @param key the cache unique key.
     */
    public void clear(String key) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.remove(key);
        editor.remove(key + "_EXPIRES");
        editor.commit();
    }

    /**
     * Clear the cached object if the expiration time already ran out.
     * @param key the cache unique key.
     * @return TRUE if cache is invalidated (ran out of time) or FALSE if still valid.
     */
    public boolean autoInvalidate(String key) {
        long expires = mPrefs.getLong(key + "_EXPIRES", 0);
        // A stored 0, or a key that was never set, means the entry never expires. Otherwise it
        // expires once the current time passes the stored time.
        if (expires > 0 && expires - System.currentTimeMillis() < 0) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.remove(key);
            editor.remove(key + "_EXPIRES");
            editor.commit();
            return true;
        }
        return false;
    }

    /**
     * Generates the unique key for the specified parameters.
     *
     * This method is used to generate cache keys that are used to uniquely identify cache entries.
     *
     * @param args any parameters
     * @return a unique key for the specified parameters.
     */
    public String generateKey(Object... args) {
        // Arguments are joined with "_" after the prefix. For example, ("search", 2, null) gives
        // "cache_search_2_null", and no arguments give "cache_". Arguments are not escaped, so
        // ("a_b") and ("a", "b") produce the same key.
        StringBuilder keyBuilder = new StringBuilder(KEY_PREFIX);
        for (int i = 0; i < args.length; ++i) {
            keyBuilder.append(String.valueOf(args[i]));
            if (i < args.length - 1)
                keyBuilder.append("_");
        }
        return keyBuilder.toString();
    }
}
