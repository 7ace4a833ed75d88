/*
 * Reacts to connectivity broadcasts by posting a connected or disconnected event on the app bus
 * and, on connection, resyncing the wallpaper.
 */
package com.quarolin.buyer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quarolin.buyer.App;
import com.quarolin.buyer.event.NetworkConnectedEvent;
import com.quarolin.buyer.event.NetworkDisconnectedEvent;
import com.quarolin.buyer.utils.WallpaperDailyWorker;

public class NetworkStatusReceiver extends BroadcastReceiver {

    public static final String TAG = NetworkStatusReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {

            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            // getActiveNetworkInfo returns null when no network is active, and that case is
            // treated as disconnected.
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetInfo != null && activeNetInfo.isConnected()) {
                System.err.println("CONNECTION ON");
                App.getInstance().getBus().post(new NetworkConnectedEvent());
                onNetworkConnected(context);
            } else {
                System.err.println("CONNECTION OFF");
                App.getInstance().getBus().post(new NetworkDisconnectedEvent());
                onNetworkDisconnected(context);
            }

    }

    private void onNetworkConnected(Context context) {
        WallpaperDailyWorker.resyncWallpaper(context);
    }

    private void onNetworkDisconnected(Context context) {
    }
}
