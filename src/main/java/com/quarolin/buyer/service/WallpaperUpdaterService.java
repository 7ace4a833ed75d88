/*
 * Downloads the daily image and sets it as the home and/or lock wallpaper, then records in
 * Preferences the MD5 and time of each change. start hands updateWallpaper to a single background
 * thread. updateWallpaper decides which screens are due and fetches the day's JSON through
 * PictureService. It then walks DailyImages from the current image to its alternates until one
 * differs from what a due screen already shows, writes it through WallpaperManager and stores the
 * MD5s and times. Every exit except the nothing-to-change one records WallpaperUpdateSuccess,
 * which is true only after the wallpaper was written.
 */
package com.quarolin.buyer.service;

import android.app.WallpaperManager;
import android.content.Context;
import android.os.Build;
import android.os.Looper;

import com.quarolin.buyer.App;
import com.quarolin.buyer.picture.DailyImage;
import com.quarolin.buyer.picture.DailyImages;
import com.quarolin.buyer.picture.service.PictureService;
import com.quarolin.buyer.preferences.Preferences;
import com.quarolin.buyer.utils.RemoteLog;
import com.quarolin.buyer.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import org.json.JSONObject;

/**
 * Sets the image of the day as wallpaper on the screens chosen in Preferences.getWallpaperType()
 * ("home", "lock", "home_lock"; "none" or unset changes nothing). A screen is changed at most once
 * per calendar day: its WallpaperHome/LockLastChanged time (seconds) is compared with today's
 * midnight, so calling start often costs nothing once the day's wallpaper is set.
 *
 * The updates run one at a time on a background thread. Called from a worker thread (the daily
 * worker), start waits until the update is done, so the work lasts as long as the worker.
 */
public class WallpaperUpdaterService {

    private static final String TAG = WallpaperUpdaterService.class.getSimpleName();

    /**
     * Used for both the connect and the read timeout in download, 30 s each.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * With one thread, two calls to start never write the wallpaper or its Preferences fields at
     * the same time; later submissions wait in the queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });

    public static void start(Context context) {
        // The application context lets the queued task outlive the caller without holding on to an
        // Activity.
        final Context appContext = context.getApplicationContext();
        Future<?> update = EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                updateWallpaper(appContext);
            }
        });
        // On the main thread start returns at once so the UI never blocks; on any other thread it
        // waits for the update. Anything get throws, such as an interruption or an unchecked error
        // from updateWallpaper, is only logged.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            try {
                update.get();
            } catch (Exception e) {
                RemoteLog.d(TAG, e);
            }
        }
    }

    private static void updateWallpaper(Context context) {
        Preferences prefs = App.getInstance().getPreferences();
        String type = prefs.getWallpaperType();
        int startOfToday = startOfToday();
        // Example: type "home_lock", home last changed yesterday evening, lock already changed
        // today: home is true and lock false, so only the home screen is set.
        boolean home = ("home".equals(type) || "home_lock".equals(type))
                && prefs.getWallpaperHomeLastChanged() < startOfToday;
        boolean lock = ("lock".equals(type) || "home_lock".equals(type))
                && prefs.getWallpaperLockLastChanged() < startOfToday;
        if (!home && !lock) {
            RemoteLog.d(TAG, "updateWallpaper: nothing to change for type " + type);
            return;
        }
        // The screens stay due, so a later call retries them.
        if (!Utils.isNetworkConnected(context)) {
            RemoteLog.d(TAG, "updateWallpaper: no network");
            prefs.setWallpaperUpdateSuccess(false);
            return;
        }

        try {
            JSONObject json = PictureService.getInstance(context, App.getInstance().getBus())
                    .getDailyImageJSON(Utils.getDate());
            if (json == null) {
                RemoteLog.d(TAG, "updateWallpaper: no daily image");
                prefs.setWallpaperUpdateSuccess(false);
                return;
            }
            prefs.setWallpaperJSON(json);
            prefs.setWallpaperIndex(0);

            // The image of the day comes first, then its alternates. An image that is already the
            // wallpaper of a screen to change is skipped for the next one.
            int imageCount = DailyImages.fromJSON(json).getImageCount();
            byte[] image = null;
            String md5 = null;
            // Example: with three images where the first matches the home MD5, i=0 matches and
            // rotates, i=1 differs and breaks, and that image is used. If every image matches, the
            // loop stops at the last one and sets it again.
            for (int i = 0; i < imageCount; i++) {
                DailyImage dailyImage = DailyImages.getDailyImage();
                image = download(dailyImage.getUrl());
                md5 = md5(image);
                boolean alreadySet = (home && md5.equals(prefs.getWallpaperHomeLastMD5()))
                        || (lock && md5.equals(prefs.getWallpaperLockLastMD5()));
                if (!alreadySet || i == imageCount - 1) {
                    break;
                }
                DailyImages.rotateDailyImage();
            }
            // image stays null only when the image count is 0 and the loop never ran; download
            // either returns bytes or throws.
            if (image == null) {
                RemoteLog.d(TAG, "updateWallpaper: the daily image has no URL");
                prefs.setWallpaperUpdateSuccess(false);
                return;
            }

            WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Example: home and lock both due give FLAG_SYSTEM | FLAG_LOCK, so one call sets
                // both screens. The null crop hint uses the whole image, and true allows backup.
                int which = (home ? WallpaperManager.FLAG_SYSTEM : 0) | (lock ? WallpaperManager.FLAG_LOCK : 0);
                wallpaperManager.setStream(new ByteArrayInputStream(image), null, true, which);
            } else {
                // One wallpaper serves both screens before Android N.
                wallpaperManager.setStream(new ByteArrayInputStream(image));
            }

            // Stored in seconds like startOfToday, so a later call on the same day finds
            // lastChanged >= midnight and skips the screen.
            int now = (int) (System.currentTimeMillis() / 1000);
            if (home) {
                prefs.setWallpaperHomeLastMD5(md5);
                prefs.setWallpaperHomeLastChanged(now);
            }
            if (lock) {
                prefs.setWallpaperLockLastMD5(md5);
                prefs.setWallpaperLockLastChanged(now);
            }
            prefs.setCurrentWallpaperMD5(md5);
            prefs.setWallpaperUpdateSuccess(true);
            RemoteLog.d(TAG, "updateWallpaper: set " + md5 + " as " + type + " wallpaper");
        } catch (Exception e) {
            // Any download, MD5, JSON or WallpaperManager failure ends here. The LastChanged times
            // stay unchanged, so the screens remain due.
            RemoteLog.d(TAG, e);
            prefs.setWallpaperUpdateSuccess(false);
        }
    }

    /**
     * Today's local midnight in seconds since the epoch.
     */
    private static int startOfToday() {
        // Calendar.getInstance uses the device's default time zone, so "today" starts at local
        // midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return (int) (calendar.getTimeInMillis() / 1000);
    }

    private static byte[] download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try {
            // Any status other than 200 throws. updateWallpaper's catch turns that into a failed
            // update.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // The whole body is kept in memory because the bytes are needed twice: for the MD5 and
            // for the wallpaper stream.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    private static String md5(byte[] data) throws NoSuchAlgorithmException {
        // The MD5 only serves to recognise an image already set, by comparing it with the stored
        // LastMD5 values.
        byte[] digest = MessageDigest.getInstance("MD5").digest(data);
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // %02x keeps leading zeros and prints a negative byte unsigned, so -1 gives "ff" and
            // the 16-byte digest always becomes 32 hex characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
