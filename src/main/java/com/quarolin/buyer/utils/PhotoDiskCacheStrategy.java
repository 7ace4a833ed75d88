package com.quarolin.buyer.utils;

import com.quarolin.buyer.App;

/**
 * Size of the photo caches (Picasso's LruCache and Glide's disk cache).
 */
public class PhotoDiskCacheStrategy {

    private static final long PHOTO_CACHE_SIZE = 50 * 1024 * 1024;

    /**
     * 50 MB, or less when that exceeds App.getCacheSize's share of the free disk space.
     */
    public static int getPhotoDiskCacheSize() {
        return (int) App.getCacheSize(PHOTO_CACHE_SIZE);
    }
}
