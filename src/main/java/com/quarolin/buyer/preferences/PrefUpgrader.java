/*
 * Moves settings from the plain "preference" store into the secured store, then reshapes old
 * wallpaper settings into separate home and lock values. upgradeAllPrefsToSecured copies the
 * global settings and the logged-in user's lightbox settings, then clears both old stores.
 * upgradeWallpaperPreferences reads and writes only the secured store. Values still held only in
 * the plain store are therefore not seen by it.
 */
package com.quarolin.buyer.preferences;

import android.content.Context;
import android.util.Log;

public class PrefUpgrader {
    private final String TAG = PrefUpgrader.class.getName();

    private Context context;

    public PrefUpgrader(Context context) {
        this.context = context;
    }

    public void upgradeAllPrefsToSecured() {
        Preferences defaultPrefs = PreferenceFactory.createPreferences(context, false);
        Preferences securedPrefs = PreferenceFactory.createPreferences(context, true);

        // Migrates only when the secured store's version is at most 1 and the plain store's
        // version is exactly 1.
        if (securedPrefs.getPreferencesVersion() <= 1 && defaultPrefs.getPreferencesVersion() == 1) {
            Log.d(TAG, "Performing upgrade of preferences");
            // The username is read from the plain store because it names the per-user store to
            // migrate.
            String username = defaultPrefs.getUsername();
            upgradePreferences();
            // With no stored username, only the global settings are moved.
            if (username != null) upgradeUserPreferences(username);
            // The plain store is cleared only after both copies are done.
            defaultPrefs.clearAll();
        }
    }

    /**
     * Copies every listed global setting unconditionally, overwriting the secured values; it is
     * public and does not check versions itself.
     */
    public void upgradePreferences () {
        Preferences securedPrefs = PreferenceFactory.createPreferences(context, true);
        Preferences defaultPrefs = PreferenceFactory.createPreferences(context, false);

        // The version is carried over too, so the secured store keeps the plain store's version
        // number.
        securedPrefs.setPreferencesVersion(defaultPrefs.getPreferencesVersion());
        securedPrefs.setApiUrl(defaultPrefs.getApiUrl());
        securedPrefs.setUsername(defaultPrefs.getUsername());
        securedPrefs.setUser(defaultPrefs.getUser());
        securedPrefs.setPassword(defaultPrefs.getPassword());
        securedPrefs.setAuthToken(defaultPrefs.getAuthToken());
        securedPrefs.setGcmAuthToken(defaultPrefs.getGcmAuthToken());
        securedPrefs.setGcmLastRegistered(defaultPrefs.getGcmLastRegistered());
        securedPrefs.setFirstUse(defaultPrefs.isFirstUse());
        securedPrefs.setWallpaperLastDate(defaultPrefs.getWallpaperLastDate());
        securedPrefs.setCurrentWallpaperFilename(defaultPrefs.getCurrentWallpaperFilename());
        securedPrefs.setCurrentWallpaperMD5(defaultPrefs.getCurrentWallpaperMD5());
        securedPrefs.setLatestOriginalWallpaper(defaultPrefs.getLatestOriginalWallpaper());
        securedPrefs.setWallpaperChangeActive(defaultPrefs.isWallpaperChangeActive());
        securedPrefs.setWallpaperUpdateSuccess(defaultPrefs.isWallpaperUpdateSuccess());
        securedPrefs.setSearchHistory(defaultPrefs.getSearchHistory());
        securedPrefs.setPurchases(defaultPrefs.getPurchases());
        securedPrefs.setStatsPicturesCount(defaultPrefs.getStatsPicturesCount());

        // Only a disabled swipe notification is carried over; otherwise the secured store keeps
        // its own state.
        if (!defaultPrefs.shouldDisplaySwipeNotification()) {
            securedPrefs.disableSwipeNotification();
        }
    }

    private void upgradeUserPreferences(String username) {
        if (username != null) {
            UserPreferences oldUserPrefs = PreferenceFactory.createUserPreferences(context, username, false);
            UserPreferences securedUserPrefs = PreferenceFactory.createUserPreferences(context, username, true);

            // only migrate the lightboxes
            securedUserPrefs.setDefaultLightbox(oldUserPrefs.getDefaultLightbox());
            securedUserPrefs.setLastModifiedLightbox(oldUserPrefs.getLastModifiedLightbox());

            // The old per-user store is cleared after its lightbox values are copied.
            oldUserPrefs.clearAll();
        }
    }

    public void upgradeWallpaperPreferences() {
        Preferences preferences = PreferenceFactory.createPreferences(context, true);
        int prefsVersion = preferences.getPreferencesVersion();
        // Runs only for secured-store versions up to 2.
        if (prefsVersion <= 2) {
            if (preferences.isWallpaperChangeActive()) {
                // An active wallpaper change becomes the "home_lock" type.
                preferences.setWallpaperType("home_lock");

                // Last-change times are set to one day (86,400,000 ms) before now, in seconds,
                // cast to int. For example, a current time of 186,400,000 ms gives 100,000.
                int timestamp = (int) ((System.currentTimeMillis() - 86400000L) / 1000);
                preferences.setWallpaperHomeLastChanged(timestamp);
                preferences.setWallpaperLockLastChanged(timestamp);
            } else {
                // An inactive change becomes type "none", with zero last-change times.
                preferences.setWallpaperType("none");
                preferences.setWallpaperHomeLastChanged(0);
                preferences.setWallpaperLockLastChanged(0);
            }
            // Both new MD5 values are read from the current wallpaper MD5 before the old keys are
            // removed below.
            preferences.setWallpaperHomeLastMD5(preferences.getCurrentWallpaperMD5());
            preferences.setWallpaperLockLastMD5(preferences.getCurrentWallpaperMD5());
            // Old wallpaper keys are removed by their literal names.
            preferences.remove("wallpaper_change_active");
            preferences.remove("wallpaper_last_date");
            preferences.remove("wallpaper_filename");
            preferences.remove("wallpaper_md5");
            preferences.remove("latest_original_wallpaper");
            // Called last, after the new keys are written and the old ones removed.
            preferences.updateCurrentVersion();
        }
    }
}
