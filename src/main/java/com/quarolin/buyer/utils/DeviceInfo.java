/*
 * Builds the name/value pairs describing the app, device and user that go with the remote log.
 * Each value is read at the moment of the call from App, Preferences, Utils and DiskUtils, in the
 * fixed order of the adds.
 */
package com.quarolin.buyer.utils;

import android.content.Context;
import android.os.Build;

import com.quarolin.buyer.App;
import com.quarolin.buyer.preferences.Preferences;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * The device and app state sent along with the remote log.
 */
public class DeviceInfo {

    public static List<NameValuePair> getInfoAsList(Context context) {
        App app = App.getInstance();
        Preferences prefs = app.getPreferences();
        List<NameValuePair> info = new ArrayList<>();
        info.add(new BasicNameValuePair("AppName", app.getAppName()));
        info.add(new BasicNameValuePair("AppVersion", app.getAppVersion()));
        info.add(new BasicNameValuePair("ApplicationId", context.getPackageName()));
        info.add(new BasicNameValuePair("DeviceId", app.getAndroidDeviceId()));
        info.add(new BasicNameValuePair("DeviceName", app.getDeviceName()));
        info.add(new BasicNameValuePair("DeviceModel", app.getDeviceModel()));
        info.add(new BasicNameValuePair("DeviceVersion", app.getDeviceVersion()));
        info.add(new BasicNameValuePair("SdkVersion", String.valueOf(Build.VERSION.SDK_INT)));
        // Width by height in pixels from the current display metrics, e.g. "1080x1920".
        info.add(new BasicNameValuePair("Display", Utils.getDisplayWidth(context) + "x" + Utils.getDisplayHeight(context)));
        // Free bytes on the external storage, or on the data partition when it is not mounted,
        // made readable by App.bytesToHuman.
        info.add(new BasicNameValuePair("FreeSpace", App.bytesToHuman(DiskUtils.getFreeSpace())));
        info.add(new BasicNameValuePair("NetworkConnected", String.valueOf(Utils.isNetworkConnected(context))));
        // The pair keeps whatever Preferences returns, so an unset value goes into the list as is.
        info.add(new BasicNameValuePair("Username", prefs.getUsername()));
        info.add(new BasicNameValuePair("WallpaperType", prefs.getWallpaperType()));
        // toString is called directly, so getBatteryLevel and getCharging must not return null or
        // the whole list fails with an exception.
        info.add(new BasicNameValuePair("BatteryLevel", app.getBatteryLevel().toString()));
        info.add(new BasicNameValuePair("Charging", app.getCharging().toString()));
        // Local device time, formatted by Utils.getDateTime.
        info.add(new BasicNameValuePair("Date", Utils.getDateTime()));
        return info;
    }
}
