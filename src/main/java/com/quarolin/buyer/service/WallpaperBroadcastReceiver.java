/*
 * Triggers a wallpaper resync for every broadcast it receives; the intent's action is only logged,
 * not checked.
 */
package com.quarolin.buyer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quarolin.buyer.utils.RemoteLog;
import com.quarolin.buyer.utils.WallpaperDailyWorker;

public class WallpaperBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = WallpaperBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        RemoteLog.d(TAG, "WallpaperUpdaterService: received broadcast intent " + intent.getAction());
        WallpaperDailyWorker.resyncWallpaper(context);
    }
}
