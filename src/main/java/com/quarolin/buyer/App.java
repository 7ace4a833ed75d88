/*
 * Sets up process-wide state when the app starts and hands it to the rest of the code through the
 * static getInstance(): an Otto event bus, a Picasso instance with a shared memory cache, the user
 * session and services, display size, and a network-state receiver. onCreate must run before
 * anything calls getInstance or getBus, because both only return what it stored. The class also
 * holds helpers that other code calls directly: storage permission and mount checks that may toast
 * or ask for permissions through the activity last given to setCurrentActivity, preference
 * lookups, Firebase analytics and messaging calls, size formatting and notification building.
 */
package com.quarolin.buyer;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.multidex.MultiDex;

import com.quarolin.buyer.category.service.CategoryService;
import com.quarolin.buyer.event.MainThreadBus;
import com.quarolin.buyer.picture.Lightbox;
import com.quarolin.buyer.picture.download.PictureDownloadQueue;
import com.quarolin.buyer.picture.service.PictureService;
import com.quarolin.buyer.picture.service.ReportedImageRepository;
import com.quarolin.buyer.preferences.PrefUpgrader;
import com.quarolin.buyer.preferences.PreferenceFactory;
import com.quarolin.buyer.preferences.Preferences;
import com.quarolin.buyer.preferences.UserPreferences;
import com.quarolin.buyer.service.DeepLinkingService;
import com.quarolin.buyer.service.FCMMessagingService;
import com.quarolin.buyer.service.LocationService;
import com.quarolin.buyer.service.NetworkStatusReceiver;
import com.quarolin.buyer.user.UserSession;
import com.quarolin.buyer.user.service.UserService;
import com.quarolin.buyer.utils.DiskUtils;
import com.quarolin.buyer.utils.FirebaseItemData;
import com.quarolin.buyer.utils.PhotoDiskCacheStrategy;
import com.quarolin.buyer.utils.PictureDownloadUtil;
import com.quarolin.buyer.utils.RemoteLog;
import com.quarolin.buyer.utils.Utils;
import com.facebook.FacebookSdk;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.otto.Bus;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class App extends Application {

    public static final String TAG = App.class.getSimpleName();

    /**
     * Name of the folder that getPublicDownloadFolder creates inside the shared Pictures
     * directory.
     */
    public static final String DOWNLOAD_FOLDER_NAME = "Dreamstime";
    public static final boolean DEBUG_MODE = false;
    public static final String SELLERS_APP_PACKAGE_NAME = "com.quarolin.lite";
    public static String OLD_APP_ID = "com.quarolin.buyer";

    /**
     * getCacheSize caps a cache at this percent of free disk space, split evenly across
     * CACHE_COUNT caches.
     */
    public static final int CACHE_SIZE_PERCENTAGE = 30;
    public static final int CACHE_COUNT = 1;

    /**
     * Set in onCreate; getInstance returns null before that.
     */
    private static App sInstance;

    public Lightbox lastClickedLightbox;
    public int lastClickedLightboxIndex = -1;

    /**
     * Plain flag kept through the accessors below; nothing in this class acts on it.
     */
    private boolean fullScreenActive = false;

    public boolean isFullScreenActive() {
        return fullScreenActive;
    }

    public void setFullScreenActive(boolean fullScreenActive) {
        this.fullScreenActive = fullScreenActive;
    }
    /**
     * Memory cache handed to Picasso in onCreate; getPicassoCache returns this same object.
     */
    private LruCache mLruCache;
    private CacheManager mCacheManager;
    /**
     * Built lazily by getPublicDownloadFolder and stays null while external storage is not
     * writable.
     */
    private File mDownloadFolder;
    /**
     * Filled once in onCreate from the default display, so later size or rotation changes are not
     * reflected in getDisplayWidth or getDisplayHeight.
     */
    private Point displaySize;
    /**
     * Static so the static storage checks can show toasts and request permissions; null until
     * setCurrentActivity is called, and those checks skip that UI work while it is null.
     */
    private static Activity currentActivity;
    private Preferences mPref;
    private PictureDownloadUtil mPictureDownloadUtil;
    private UserSession mUserSession;
    private UserService mUserService;
    private ReportedImageRepository reportedImageRepository;
    private DeepLinkingService deepLinkService;
    private LocationService locationService;
    private NetworkStatusReceiver mNetworkStatusReceiver;
    private DisplayMetrics mDisplayMetrics;
    private UserPreferences userPreferences;
    /**
     * Username the cached userPreferences was built for; getUserPreferences compares it against
     * the signed-in name on each call.
     */
    private String userPreferencesName;

    /**
     * The one setting that points the app's fixed server URLs at another server, e.g. one on this
     * machine: the system property "quarolin.server" (scheme://host:port) takes the place of their
     * scheme, host and port. Unset, the URLs stay as written.
     */
    public static String serverUrl(String url) {
        String server = System.getProperty("quarolin.server");
        if (TextUtils.isEmpty(server)) {
            return url;
        }
        // Skips past the scheme separator and finds the first slash after the host and port;
        // everything from there on is appended to the override, and with no slash the override
        // alone is returned. If url has no "://", indexOf gives -1, so the search starts at index
        // 2.
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return server + (path < 0 ? "" : url.substring(path));
    }

    /**
     * Activity the storage checks use for toasts and permission prompts; it stays as set until the
     * next call.
     */
    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    /**
     * Called once an API address arrives; each of the picture, category and user services is asked
     * to recreate its REST adapter rather than keep the old one.
     */
    public void onApiUrlReceived() {
        PictureService.getInstance(getApplicationContext(), getBus()).recreateRestAdapter();
        CategoryService.getInstance(getApplicationContext(), getBus()).recreateRestAdapter();
        UserService.getInstance().recreateRestAdapter();
    }

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Timestamped samples appended by setBatteryLevel and setCharging; nothing in this class
     * removes entries, so they grow for the life of the process.
     */
    private ArrayList<BatteryLevelWithTime> mBatteryLevel = new ArrayList<>();
    private ArrayList<ChargingWithTime> mCharging = new ArrayList<>();

    /**
     * One battery reading paired with the time string from Utils.getDateTime; toString ends with a
     * newline so joined entries come out one per line.
     */
    public static class BatteryLevelWithTime {
        public float batteryLevel;
        public String date;

        public BatteryLevelWithTime(float batteryLevel, String date) {
            this.batteryLevel = batteryLevel;
            this.date = date;
        }

        @Override
        public String toString() {
            return "batteryLevel: " + batteryLevel + " date: " + date + "\n";
        }
    }

    /**
     * One charging on or off reading with its time string, printed one per line like the battery
     * entries.
     */
    public static class ChargingWithTime {
        public boolean charging;
        public String date;

        public ChargingWithTime(boolean charging, String date) {
            this.charging = charging;
            this.date = date;
        }

        @Override
        public String toString() {
            return "charging status: " + charging + " date: " + date + "\n";
        }
    }

    /**
     * The one bus shared by the app: the services, the download queue and BaseDialogFragment all
     * take it from here. The Otto Bus is wrapped in MainThreadBus.
     */
    private Bus mBus = new MainThreadBus(new Bus());

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        FacebookSdk.sdkInitialize(getApplicationContext());

        // Must be set before the service lookups below, which call App.getInstance().getBus().
        sInstance = this;
        // This object subscribes to the bus here and unsubscribes in onTerminate.
        mBus.register(this);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        mDisplayMetrics = getResources().getDisplayMetrics();

        // Picasso's memory cache is sized from PhotoDiskCacheStrategy and kept in a field so
        // getPicassoCache hands out the same object.
        mLruCache = new LruCache(PhotoDiskCacheStrategy.getPhotoDiskCacheSize());

        // Installs the process-wide Picasso instance that getPicassoImageLibrary later returns
        // through Picasso.get(); Picasso rejects a second install, so this must run once per
        // process. Failed loads are sent to RemoteLog.
        Picasso.setSingletonInstance(new Picasso.Builder(getApplicationContext())
                .memoryCache(mLruCache)
                .listener(new Picasso.Listener() {
                    @Override
                    public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) {
                        RemoteLog.d(TAG, exception);
                    }
                })
                .build()
        );

        // Init UserSession
        mUserService = new UserService(mBus);
        // The session is built on the user service and loads the stored user right away.
        mUserSession = new UserSession(mUserService);
        mUserSession.loadUser();

        PictureService pictureService = PictureService.getInstance(this.getApplicationContext(), App.getInstance().getBus());
        CategoryService categoryService = CategoryService.getInstance(this.getApplicationContext(), App.getInstance().getBus());
        // The category and picture services subscribe to the shared bus so they receive events
        // posted on it.
        mBus.register(categoryService);
        mBus.register(pictureService);

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        mCacheManager = new CacheManager(this);
        Display display = wm.getDefaultDisplay();

        displaySize = new Point();
        display.getSize(displaySize);

        PictureDownloadQueue.getInstance().registerBus(mBus);
        PictureDownloadQueue.getInstance().retrieveDownloadedPicturesFromDB();

        mPictureDownloadUtil = new PictureDownloadUtil();

        reportedImageRepository = new ReportedImageRepository(mPref);
        reportedImageRepository.load();

        deepLinkService = DeepLinkingService.create(this);
        locationService = LocationService.create(this);

        // Register for network/connection status
        IntentFilter intentFilter  = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mNetworkStatusReceiver = new NetworkStatusReceiver();
        registerReceiver(mNetworkStatusReceiver, intentFilter);
    }

    /**
     * Logs a screen view as a select-content event whose item name is the screen name.
     */
    public void sendFirebaseAnalyticsCurrentScreenName(String screenName) {
        Map<String, String> map = new HashMap<>();
        map.put(FirebaseItemData.Screen.toString(), screenName);
        sendFirebaseAnalytics(map);
    }

    /**
     * Maps the app's FirebaseItemData keys to Firebase parameters: Id becomes the item id,
     * Category the item category, and Action wins over Screen for the item name, so a map holding
     * both logs the action. Other keys are ignored, and the event is logged even when the bundle
     * ends up empty.
     */
    public void sendFirebaseAnalytics(Map<String, String> map) {

        final Bundle bundle = new Bundle();

        if (map.containsKey(FirebaseItemData.Id.toString())) {
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, map.get(FirebaseItemData.Id.toString()));
        }

        if (map.containsKey(FirebaseItemData.Action.toString())) {
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, map.get(FirebaseItemData.Action.toString()));
        } else if (map.containsKey(FirebaseItemData.Screen.toString())) {
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, map.get(FirebaseItemData.Screen.toString()));
        }

        if (map.containsKey(FirebaseItemData.Category.toString())) {
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, map.get(FirebaseItemData.Category.toString()));
        }

        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    public void sendFirebaseAnalyticsSearch(String searchTerm) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, searchTerm);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SEARCH, bundle);
    }

    public PictureDownloadUtil getPictureDownloadUtil() {
        return mPictureDownloadUtil;
    }

    /**
     * Returns a folder named DOWNLOAD_FOLDER_NAME inside the shared Pictures directory, or null
     * while storage is not writable. The writability check, which may toast or request
     * permissions, runs only until the folder is first built; after that the folder is kept and
     * mkdirs recreates it whenever it is missing.
     */
    public File getPublicDownloadFolder() {
        if (mDownloadFolder == null && isExternalStorageWritable())
            mDownloadFolder = new File(android.os.Environment.getExternalStoragePublicDirectory
                    (Environment.DIRECTORY_PICTURES), DOWNLOAD_FOLDER_NAME);
        if (mDownloadFolder != null && !mDownloadFolder.exists()) {
            mDownloadFolder.mkdirs();
        }
        return mDownloadFolder;
    }

    /**
     * App-private internal storage, which needs no storage permission.
     */
    public File getPrivateDownloadFolder() {
        return getFilesDir();
    }

    public int getDisplayWidth() {
        return displaySize.x;
    }

    public int getDisplayHeight() {
        return displaySize.y;
    }

    public LruCache getPicassoCache() {
        return mLruCache;
    }

    public Picasso getPicassoImageLibrary() {
        return Picasso.get();
    }

    /**
     * Undoes the receiver and bus registrations made in onCreate. The platform does not call
     * onTerminate on production devices, so this cleanup cannot be counted on there.
     */
    public void onTerminate() {
        super.onTerminate();
        if (mNetworkStatusReceiver != null) {
            unregisterReceiver(mNetworkStatusReceiver);
        }
        Log.d(TAG + "::onTerminate", "unregister");
        mBus.unregister(this);
    }

    public static App getInstance() {
        return sInstance;
    }

    public Bus getBus() {
        return mBus;
    }

    /**
     * Package name taken from the installed application info.
     */
    public String getApplicationId() {
        return getApplicationInfo().packageName;
    }

    public String getApplicationVersion() {
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return pInfo.versionName;
    }

    /**
     * Runs the preference upgrader on every call, before the store is created or returned, so its
     * work is done before any read. The store itself is created once; a version of 0 is read as a
     * fresh store and stamped with the current version.
     */
    public Preferences getPreferences() {
        upgradePreferences();

        if (mPref == null) {
            mPref = PreferenceFactory.createPreferences(this,true);
            if (mPref.getPreferencesVersion() == 0) {
                mPref.updateCurrentVersion();
            }
        }
        return mPref;
    }

    /**
     * The store of the user signed in now: created again when another username signs in.
     */
    public UserPreferences getUserPreferences () {
        // TextUtils.equals treats two nulls as equal, so with no username a store built for a null
        // name is reused, while any change of name in either direction rebuilds the store.
        if (userPreferences == null || !TextUtils.equals(userPreferencesName, getPreferences().getUsername())) {
            userPreferencesName = getPreferences().getUsername();
            userPreferences = PreferenceFactory.createUserPreferences(this.getApplicationContext(), userPreferencesName,true);
        }
        return userPreferences;
    }

    /**
     * Both upgrade steps run in this order on every getPreferences call.
     */
    private void upgradePreferences() {
        PrefUpgrader prefUpgrader = new PrefUpgrader(this);
        prefUpgrader.upgradeAllPrefsToSecured();
        prefUpgrader.upgradeWallpaperPreferences();
    }

    public UserSession getUserSession() {
        return mUserSession;
    }

    public CacheManager getCacheManager() {
        return mCacheManager;
    }

    /**
     * Reads the state on each call. When storage is not mounted it returns false and, if an
     * activity is known, shows a short toast through that activity's UI thread, so the method can
     * be called from any thread.
     */
    public static boolean isExternalStorageMounted() {
        // Checking the external storage state at every call.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }
        if (currentActivity != null) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(currentActivity, "External storage is not mounted", Toast
                            .LENGTH_SHORT).show();
                }
            });
        }
        return false;
    }

    /**
     * Checks the permissions that fit the running API level: 23 to 28 need write access, 29 to 32
     * read access, and 33 and later both notification posting and image reading. If any is missing
     * it returns false at once; with an activity known it requests them with request code 1, first
     * toasting when a rationale is due for the last permission in the list. The answer arrives
     * later in that activity, so callers must check again after a grant.
     */
    public static boolean isExternalStorageWritable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissions = new String[] { Manifest.permission.POST_NOTIFICATIONS,
                        Manifest.permission.READ_MEDIA_IMAGES };
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                permissions = new String[] { Manifest.permission.READ_EXTERNAL_STORAGE };
            }
            boolean permission = true;
            // One denied permission is enough to fail the check.
            for (String p : permissions)
                if (App.getInstance().checkSelfPermission(p) !=
                        PackageManager.PERMISSION_GRANTED)
                    permission = false;
            if (permission) {
                Log.v(TAG, "Permission is granted");
                return isExternalStorageMounted();
            } else {
                if (currentActivity != null) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(currentActivity, permissions[permissions.length - 1])) {
                        Log.v(TAG, "Permission is revoked, displaying warning");
                        currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(currentActivity, "External storage access is not allowed, check app permissions", Toast
                                        .LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        Log.v(TAG, "Permission is revoked, requesting");
                    }
                    if (currentActivity != null) {
                        ActivityCompat.requestPermissions(currentActivity, permissions, 1);
                    }
                } else {
                    Log.v(TAG, "Permission is revoked, no current activity");
                }
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v(TAG, "Permission is granted");
            return isExternalStorageMounted();
        }
    }

    public ReportedImageRepository getReportedImageRepository() {
        return reportedImageRepository;
    }

    /**
     * At most two decimals with trailing zeros dropped: 2.5 gives "2.5" and 3.0 gives "3".
     */
    public static String floatForm (double d) {
        return new DecimalFormat("#.##").format(d);
    }

    /**
     * Picks the largest binary unit not above the size: 1536 is at least 1024 and below 1024 ×
     * 1024, so it prints 1536 / 1024 = 1.5 as "1.5 Kb". Sizes below 1024, negatives included,
     * print as whole bytes.
     */
    public static String bytesToHuman (long size){

        long Kb = 1  * 1024;
        long Mb = Kb * 1024;
        long Gb = Mb * 1024;
        long Tb = Gb * 1024;
        long Pb = Tb * 1024;
        long Eb = Pb * 1024;

        if (size <  Kb)                 return floatForm(        size     ) + " byte";
        if (size >= Kb && size < Mb)    return floatForm((double)size / Kb) + " Kb";
        if (size >= Mb && size < Gb)    return floatForm((double)size / Mb) + " Mb";
        if (size >= Gb && size < Tb)    return floatForm((double)size / Gb) + " Gb";
        if (size >= Tb && size < Pb)    return floatForm((double)size / Tb) + " Tb";
        if (size >= Pb && size < Eb)    return floatForm((double)size / Pb) + " Pb";
        if (size >= Eb)                 return floatForm((double)size / Eb) + " Eb";

        return "???";
    }

    /**
     * Caps a requested cache size at CACHE_SIZE_PERCENTAGE percent of free disk space divided by
     * CACHE_COUNT. With 10,000 bytes free the cap is 10,000 × 30 / 100 / 1 = 3,000, so a request
     * of 5,000 returns 3,000 and one of 2,000 comes back unchanged. When free space reads as 0 the
     * cap is 0 and the request is returned as it is.
     */
    public static long getCacheSize (long currentSize) {

        long deviceFreeMemory = DiskUtils.getFreeSpace();
        String humanFreeMemory = bytesToHuman(deviceFreeMemory);
        Log.d(TAG, "free device memory: " + humanFreeMemory);

        long maxCacheSize = ( (deviceFreeMemory * CACHE_SIZE_PERCENTAGE) / 100) / CACHE_COUNT;
        Log.d(TAG, "max cache size: " + bytesToHuman(maxCacheSize) );

        if (maxCacheSize > 0 && currentSize >= maxCacheSize) {
            return maxCacheSize;
        } else {
            return currentSize;
        }
    }

    /**
     * Builds the path to a fixed database file name under the package's data directory; the file
     * is not checked for existence.
     */
    public File _debugGetDatabaseFile() throws PackageManager.NameNotFoundException {
        PackageInfo p = getPackageManager().getPackageInfo(getPackageName(), 0);
        String s = p.applicationInfo.dataDir;
        String path = s + "/databases/dreamstime.db";
        return new File(path);
    }

    public ArrayList<BatteryLevelWithTime> getBatteryLevel() {
        return mBatteryLevel;
    }

    /**
     * Appends a reading stamped with the current date-time string; earlier readings are kept.
     */
    public void setBatteryLevel(float batteryLevel) {
        mBatteryLevel.add(new BatteryLevelWithTime(batteryLevel, Utils.getDateTime()));
    }

    public ArrayList<ChargingWithTime> getCharging() {
        return mCharging;
    }

    public void setCharging(boolean charging) {
        mCharging.add(new ChargingWithTime(charging, Utils.getDateTime()));
    }

    public DisplayMetrics getDisplayMetrics() {
        return mDisplayMetrics;
    }

    /**
     * Resolves the label resource declared for the application.
     */
    public String getAppName() {
        return getString(getApplicationInfo().labelRes);
    }

    public String getAppVersion() {
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pInfo.versionName;
    }

    public String getDeviceName() {
        return android.os.Build.MANUFACTURER;
    }

    public String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    public String getDeviceVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * Falls back to brand and model joined by an underscore when ANDROID_ID is empty, so in that
     * case devices of the same model share one value.
     */
    public String getAndroidDeviceId() {
        String id = Settings.Secure.getString(App.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) id = Build.BRAND + "_" + Build.MODEL;
        return id;
    }

    private static final String FCM_APP_NAME = "DTB";

    public String getFcmAppName() {
        return FCM_APP_NAME;
    }

    /**
     * Fetches the current messaging token asynchronously and passes it to
     * FCMMessagingService.register when it arrives; a failed fetch is logged remotely and an empty
     * token is dropped. The try covers only the synchronous setup, not the listener.
     */
    public void fcmRegister() {
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    RemoteLog.d(TAG, task.getException());
                    return;
                }

                String token = task.getResult();
                if (!TextUtils.isEmpty(token)) {
                    FCMMessagingService.register(getApplicationContext(), token);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same token fetch as fcmRegister, but the token goes to FCMMessagingService.unregister.
     */
    public void fcmUnregister() {
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    RemoteLog.d(TAG, task.getException());
                    return;
                }

                String token = task.getResult();
                if (!TextUtils.isEmpty(token)) {
                    FCMMessagingService.unregister(getApplicationContext(), token);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public DeepLinkingService getDeepLinkService() {
        return deepLinkService;
    }

    public LocationService getLocationService() {
        return locationService;
    }

    /**
     * Sets only the parts that were given: a null title, text, large image, style or intent, or -1
     * for the icon or color, leaves that part unset, and the notification always auto-cancels when
     * tapped. On API 26 and later the priority chooses the channel, which is created under the app
     * name and set on the builder. The caller builds and posts the result, for example through
     * showNotification.
     */
    public NotificationCompat.Builder buildNotification(
            final Context context,
            final String title,
            final String text,
            int smallImage,
            Bitmap largeImage,
            NotificationCompat.Style style,
            int color,
            final PendingIntent pendingIntent,
            final int priority
    ) {
        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context);

        if (title != null) {
            nBuilder.setContentTitle(title);
        }

        if (text != null) {
            nBuilder.setContentText(text);
        }

        if (smallImage != -1) {
            nBuilder.setSmallIcon(smallImage);
        }

        if (largeImage != null) {
            nBuilder.setLargeIcon(largeImage);
        }

        if (style != null) {
            nBuilder.setStyle(style);
        }

        if (color != -1) {
            nBuilder.setColor(color);
        }

        if (pendingIntent != null) {
            nBuilder.setContentIntent(pendingIntent);
        }

        nBuilder.setAutoCancel(true);

        final NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= 26) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            String channelName = getString(R.string.app_name);
            String channelId = priority == NotificationManager.IMPORTANCE_DEFAULT ? "dt_med" : "dt_low";
            // Second check so IMPORTANCE_HIGH, which the line above mapped to dt_low, ends as
            // dt_high; any value other than high or default, such as IMPORTANCE_LOW, stays dt_low.
            channelId = priority == NotificationManager.IMPORTANCE_HIGH ? "dt_high" : channelId;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, priority);
            nBuilder.setChannelId(channelId);
            nManager.createNotificationChannel(channel);
        }

        return nBuilder;
    }

    /**
     * Posts under the given id; posting again with the same id replaces the earlier notification.
     */
    public void showNotification(final Context context, final Notification notification, int notificationId) {
        final NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.notify(notificationId, notification);
    }
}
