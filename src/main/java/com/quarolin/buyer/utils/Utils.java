/*
 * Static helpers shared across the app: a connectivity check, US-locale date strings, the display
 * size, a stack trace as text, opening other apps or a browser, and a one-shot login reminder
 * alarm. Scheduling and cancelling the alarm both build their PendingIntent in
 * getLogInNotificationIntent, so they always address the same alarm.
 */
package com.quarolin.buyer.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.quarolin.buyer.App;
import com.quarolin.buyer.service.LoggedNotificationPublisher;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {
    private static final String TAG = Utils.class.getName();

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the active network is checked. A missing manager or no active network reads as not
        // connected.
        NetworkInfo networkInfo = (cm != null) ? cm.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Today as yyyy-MM-dd, so comparing two of these strings as text compares the dates.
     */
    public static String getDate() {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe. Locale.US
        // keeps the digits ASCII whatever the device language.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public static String getDateTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static int getDisplayHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            // Flags 0 asks for no extra package details; NameNotFoundException is the
            // not-installed answer.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Starts the launcher activity of the given app; does nothing when it has none.
     */
    public static void openApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            // NEW_TASK lets a non-Activity context start the activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static void openUrlInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no browser or handler for the URL, the failure is only logged.
            Log.w(TAG, "No activity can open " + url, e);
        }
    }

    /**
     * Schedules LoggedNotificationPublisher to run once, delayMillis from now. A new call replaces
     * the pending one.
     */
    public static void sendScheduledLogInNotification(Context context, long delayMillis) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP counts in wall-clock time and wakes the device. Example: a delayMillis of
        // 3600000 fires one hour from now.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMillis,
                getLogInNotificationIntent(context));
    }

    public static void stopScheduledLogInNotification(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // cancel matches by an equal PendingIntent. getLogInNotificationIntent rebuilds one with
        // the same request code and target, so this removes the alarm set earlier.
        alarmManager.cancel(getLogInNotificationIntent(context));
    }

    private static PendingIntent getLogInNotificationIntent(Context context) {
        Intent intent = new Intent(context, LoggedNotificationPublisher.class);
        // FLAG_IMMUTABLE exists only from API 23; Android 12 and later require it or FLAG_MUTABLE.
        int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
        // The fixed request code plus FLAG_UPDATE_CURRENT keep a single PendingIntent, so a new
        // set replaces any pending alarm instead of adding a second one.
        return PendingIntent.getBroadcast(context, LoggedNotificationPublisher.NOTIFICATION_LOGIN_ID, intent, flags);
    }

    /**
     * The web address to open for url: with android=1 added, and for a logged-in user wrapped in
     * the login redirect (DeepLinkingService.buildWebUri). url must not be null.
     */
    public static String generateWebLink(String url) {
        return App.getInstance().getDeepLinkService().buildWebUri(url, null, null).toString();
    }
}
