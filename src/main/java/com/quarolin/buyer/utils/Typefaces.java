/*
 * Loads Roboto font files from the app's assets, caching each path in a process-wide table shared
 * by the four public getters. A failed load is not cached, so the getter returns null and the next
 * call tries again.
 */
package com.quarolin.buyer.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Hashtable;

public class Typefaces {
    private static final String TAG = Typefaces.class.getCanonicalName();
    private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

    private static Typeface getFont(Context context, String name) {
        // Locking the table makes the check-and-insert atomic, so two threads cannot both load the
        // same font.
        synchronized(cache) {
            if (!cache.containsKey(name)) {
                try
                {
                    // The context is only used on the first load of each path.
                    Typeface typeface = Typeface.createFromAsset(context.getAssets(), name);
                    cache.put(name, typeface);
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Could not get typeface '" + name + "' because " + e.getMessage());
                    return null;
                }
            }
            return cache.get(name);
        }
    }

    public static Typeface getTypeFaceLight(Context context) {
        return getFont(context, "fonts/Roboto-Light.ttf");
    }

    public static Typeface getTypeFaceRegular(Context context) {
        return getFont(context, "fonts/Roboto-Regular.ttf");
    }

    public static Typeface getTypeFaceBold(Context context) {
        return getFont(context, "fonts/Roboto-Bold.ttf");
    }

    public static Typeface getTypeFaceBoldCondensed(Context context) {
        return getFont(context, "fonts/Roboto-BoldCondensed.ttf");
    }
}
