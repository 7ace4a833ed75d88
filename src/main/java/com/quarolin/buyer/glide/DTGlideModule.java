/*
 * Configures Glide at startup by giving it a disk cache in the app's internal cache directory,
 * sized by PhotoDiskCacheStrategy; no components are registered.
 */
package com.quarolin.buyer.glide;

import android.content.Context;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.module.GlideModule;
import com.quarolin.buyer.utils.PhotoDiskCacheStrategy;

/**
 * Glide module responsible for configuring the library
 */
public class DTGlideModule implements GlideModule{

    private static final String TAG = DTGlideModule.class.getName();

    @Override
    public void applyOptions(final Context context, GlideBuilder builder) {
        int diskCacheSize = PhotoDiskCacheStrategy.getPhotoDiskCacheSize();
        // Converts bytes to megabytes for the log only, e.g. 262144000 / 1024 / 1024 = 250.0MB.
        Log.d(TAG, "Glide cache size is: " + ((float) diskCacheSize / 1024f) / 1024f + "MB");
        // The size passed here caps the disk cache, so cached photos past it are evicted.
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, diskCacheSize));
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        // unused function
    }
}
