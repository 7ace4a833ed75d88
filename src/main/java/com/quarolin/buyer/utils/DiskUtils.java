package com.quarolin.buyer.utils;

import android.os.Environment;

import java.io.File;

public class DiskUtils {

    /**
     * Bytes usable on the external storage, where downloads and caches go, or on the data
     * partition when external storage is not mounted.
     */
    public static long getFreeSpace() {
        File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? Environment.getExternalStorageDirectory() : Environment.getDataDirectory();
        return dir.getUsableSpace();
    }
}
