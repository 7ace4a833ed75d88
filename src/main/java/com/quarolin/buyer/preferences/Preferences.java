/*
 * Gives every app setting a typed getter and setter over one IPreferenceStorage, each bound to a
 * fixed key string. Strings, ints and booleans go straight to the storage's typed calls, while the
 * daily wallpaper reply is kept as JSON text and parsed again on every read. Two flags, first use
 * and the swipe notice, read true while their key is absent because has() is checked before the
 * stored boolean. The version stamp lets an upgrade step tell an old store from a current one.
 */
package com.quarolin.buyer.preferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App-wide settings. Missing strings read as null, missing ints as 0 and missing booleans as
 * false, except where a getter says otherwise.
 */
public class Preferences extends BasePreferences {

    /**
     * Version stamped by updateCurrentVersion. PrefUpgrader rewrites the wallpaper keys of stores
     * at version 2 or below.
     */
    public static final int CURRENT_VERSION = 3;

    /**
     * These strings are the names on disk; renaming one leaves the value stored under the old name
     * unread, so the getter falls back to its missing-value result.
     */
    private static final String KEY_PREFERENCES_VERSION = "preferences_version";
    private static final String KEY_API_URL = "api_url";
    private static final String KEY_AUTH_TOKEN = "auth_token";
    private static final String KEY_GCM_AUTH_TOKEN = "gcm_auth_token";
    private static final String KEY_GCM_LAST_REGISTERED = "gcm_last_registered";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_USER = "user";
    private static final String KEY_USER_LOGGED_IN = "user_logged_in";
    private static final String KEY_FIRST_USE = "first_use";
    private static final String KEY_PURCHASES = "purchases";
    private static final String KEY_SEARCH_HISTORY = "search_history";
    private static final String KEY_REPORTED_IMAGES = "reported_images";
    private static final String KEY_STATS_PICTURES_COUNT = "stats_pictures_count";
    private static final String KEY_THUMB_HEIGHT = "thumb_height";
    private static final String KEY_CC0_ACCEPTED = "cc0_accepted";
    private static final String KEY_DISPLAY_SWIPE_NOTIFICATION = "display_swipe_notification";

    // Old single-wallpaper keys; PrefUpgrader.upgradeWallpaperPreferences removes them by name.
    private static final String KEY_WALLPAPER_CHANGE_ACTIVE = "wallpaper_change_active";
    private static final String KEY_WALLPAPER_LAST_DATE = "wallpaper_last_date";
    private static final String KEY_CURRENT_WALLPAPER_FILENAME = "wallpaper_filename";
    private static final String KEY_CURRENT_WALLPAPER_MD5 = "wallpaper_md5";
    private static final String KEY_LATEST_ORIGINAL_WALLPAPER = "latest_original_wallpaper";

    /**
     * Home and lock screen each keep their own change time and MD5, so the two can be updated
     * apart from each other.
     */
    private static final String KEY_WALLPAPER_UPDATE_SUCCESS = "wallpaper_update_success";
    private static final String KEY_WALLPAPER_TYPE = "wallpaper_type";
    private static final String KEY_WALLPAPER_JSON = "wallpaper_json";
    private static final String KEY_WALLPAPER_INDEX = "wallpaper_index";
    private static final String KEY_WALLPAPER_HOME_LAST_CHANGED = "wallpaper_home_last_changed";
    private static final String KEY_WALLPAPER_LOCK_LAST_CHANGED = "wallpaper_lock_last_changed";
    private static final String KEY_WALLPAPER_HOME_LAST_MD5 = "wallpaper_home_last_md5";
    private static final String KEY_WALLPAPER_LOCK_LAST_MD5 = "wallpaper_lock_last_md5";

    /**
     * How values are kept is decided by the storage passed in; with SecuredSharedPrefsStorage each
     * value is encrypted under its key name.
     */
    public Preferences(IPreferenceStorage storage) {
        super(storage);
    }

    /**
     * 0 means the store has never been stamped.
     */
    public int getPreferencesVersion() {
        return mSp.getInt(KEY_PREFERENCES_VERSION);
    }

    public void setPreferencesVersion(int version) {
        mSp.putInt(KEY_PREFERENCES_VERSION, version);
    }

    /**
     * Stamps 3, so a store stamped here no longer counts as version 2 or below.
     */
    public void updateCurrentVersion() {
        setPreferencesVersion(CURRENT_VERSION);
    }

    public String getApiUrl() {
        return mSp.getString(KEY_API_URL);
    }

    public void setApiUrl(String apiUrl) {
        mSp.putString(KEY_API_URL, apiUrl);
    }

    public String getAuthToken() {
        return mSp.getString(KEY_AUTH_TOKEN);
    }

    public void setAuthToken(String authToken) {
        mSp.putString(KEY_AUTH_TOKEN, authToken);
    }

    public String getGcmAuthToken() {
        return mSp.getString(KEY_GCM_AUTH_TOKEN);
    }

    public void setGcmAuthToken(String gcmAuthToken) {
        mSp.putString(KEY_GCM_AUTH_TOKEN, gcmAuthToken);
    }

    /**
     * A Utils.getDate() string, so text order is date order.
     */
    public String getGcmLastRegistered() {
        return mSp.getString(KEY_GCM_LAST_REGISTERED);
    }

    public void setGcmLastRegistered(String date) {
        mSp.putString(KEY_GCM_LAST_REGISTERED, date);
    }

    public String getUsername() {
        return mSp.getString(KEY_USERNAME);
    }

    public void setUsername(String username) {
        mSp.putString(KEY_USERNAME, username);
    }

    public String getPassword() {
        return mSp.getString(KEY_PASSWORD);
    }

    public void setPassword(String password) {
        mSp.putString(KEY_PASSWORD, password);
    }

    /**
     * The user as the JSON that UserSession writes with Gson.
     */
    public String getUser() {
        return mSp.getString(KEY_USER);
    }

    public void setUser(String userJson) {
        mSp.putString(KEY_USER, userJson);
    }

    /**
     * True once any login has succeeded on this install; logging out does not clear it.
     */
    public boolean wasUserLoggedIn() {
        return mSp.getBoolean(KEY_USER_LOGGED_IN);
    }

    public void setUserLoggedIn(boolean loggedIn) {
        mSp.putBoolean(KEY_USER_LOGGED_IN, loggedIn);
    }

    /**
     * True until setFirstUse(false) is stored.
     */
    public boolean isFirstUse() {
        // With no key stored the first test gives true; after setFirstUse(false) has() is true and
        // getBoolean gives false, so the result is false.
        return !mSp.has(KEY_FIRST_USE) || mSp.getBoolean(KEY_FIRST_USE);
    }

    public void setFirstUse(boolean firstUse) {
        // Storing true reads the same as never storing anything.
        mSp.putBoolean(KEY_FIRST_USE, firstUse);
    }

    public String getPurchases() {
        // Kept as one opaque string; this class neither parses nor checks its content.
        return mSp.getString(KEY_PURCHASES);
    }

    public void setPurchases(String purchases) {
        mSp.putString(KEY_PURCHASES, purchases);
    }

    public String getSearchHistory() {
        // Stored and returned as given; the caller owns the format of the history text.
        return mSp.getString(KEY_SEARCH_HISTORY);
    }

    public void setSearchHistory(String searchHistory) {
        mSp.putString(KEY_SEARCH_HISTORY, searchHistory);
    }

    public String getReportedImages() {
        // Stored and returned as given; the caller owns the format of the reported list.
        return mSp.getString(KEY_REPORTED_IMAGES);
    }

    public void setReportedImages(String reportedImages) {
        mSp.putString(KEY_REPORTED_IMAGES, reportedImages);
    }

    public int getStatsPicturesCount() {
        // Reads 0 both when nothing is stored and when 0 was stored.
        return mSp.getInt(KEY_STATS_PICTURES_COUNT);
    }

    public void setStatsPicturesCount(int count) {
        mSp.putInt(KEY_STATS_PICTURES_COUNT, count);
    }

    /**
     * 0 means no height has been stored.
     */
    public int getThumbHeight() {
        return mSp.getInt(KEY_THUMB_HEIGHT);
    }

    public void setThumbHeight(int thumbHeight) {
        mSp.putInt(KEY_THUMB_HEIGHT, thumbHeight);
    }

    public boolean isCC0Accepted() {
        return mSp.getBoolean(KEY_CC0_ACCEPTED);
    }

    public void setCC0Accepted(boolean accepted) {
        mSp.putBoolean(KEY_CC0_ACCEPTED, accepted);
    }

    /**
     * True until disableSwipeNotification is called.
     */
    public boolean shouldDisplaySwipeNotification() {
        // Same pattern as isFirstUse: absent key gives true, a stored false gives false.
        return !mSp.has(KEY_DISPLAY_SWIPE_NOTIFICATION) || mSp.getBoolean(KEY_DISPLAY_SWIPE_NOTIFICATION);
    }

    public void disableSwipeNotification() {
        // No setter here writes true, so once false it stays false while the store keeps the key.
        mSp.putBoolean(KEY_DISPLAY_SWIPE_NOTIFICATION, false);
    }

    public boolean isWallpaperChangeActive() {
        // Reads false once PrefUpgrader has removed this key, as a missing boolean does.
        return mSp.getBoolean(KEY_WALLPAPER_CHANGE_ACTIVE);
    }

    public void setWallpaperChangeActive(boolean active) {
        mSp.putBoolean(KEY_WALLPAPER_CHANGE_ACTIVE, active);
    }

    public String getWallpaperLastDate() {
        return mSp.getString(KEY_WALLPAPER_LAST_DATE);
    }

    public void setWallpaperLastDate(String date) {
        mSp.putString(KEY_WALLPAPER_LAST_DATE, date);
    }

    public String getCurrentWallpaperFilename() {
        return mSp.getString(KEY_CURRENT_WALLPAPER_FILENAME);
    }

    public void setCurrentWallpaperFilename(String filename) {
        mSp.putString(KEY_CURRENT_WALLPAPER_FILENAME, filename);
    }

    public String getCurrentWallpaperMD5() {
        return mSp.getString(KEY_CURRENT_WALLPAPER_MD5);
    }

    public void setCurrentWallpaperMD5(String md5) {
        mSp.putString(KEY_CURRENT_WALLPAPER_MD5, md5);
    }

    public String getLatestOriginalWallpaper() {
        return mSp.getString(KEY_LATEST_ORIGINAL_WALLPAPER);
    }

    public void setLatestOriginalWallpaper(String wallpaper) {
        mSp.putString(KEY_LATEST_ORIGINAL_WALLPAPER, wallpaper);
    }

    public boolean isWallpaperUpdateSuccess() {
        // False until some run stores true, so a fresh store reports no successful update.
        return mSp.getBoolean(KEY_WALLPAPER_UPDATE_SUCCESS);
    }

    public void setWallpaperUpdateSuccess(boolean success) {
        mSp.putBoolean(KEY_WALLPAPER_UPDATE_SUCCESS, success);
    }

    /**
     * One of "none", "home", "lock" or "home_lock"; null when never set.
     */
    public String getWallpaperType() {
        return mSp.getString(KEY_WALLPAPER_TYPE);
    }

    public void setWallpaperType(String wallpaperType) {
        mSp.putString(KEY_WALLPAPER_TYPE, wallpaperType);
    }

    /**
     * The stored GetDailyImage reply, or null when none is stored or it does not parse.
     */
    public JSONObject getWallpaperJSON() {
        String json = mSp.getString(KEY_WALLPAPER_JSON);
        // A missing value skips parsing and returns null at once.
        if (json == null) {
            return null;
        }
        // A malformed string is logged and null is returned, but the text stays stored, so each
        // later read fails the same way until it is overwritten.
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setWallpaperJSON(JSONObject json) {
        // Null is handed to the storage as a null string; SecuredSharedPrefsStorage turns that
        // into removing the key.
        mSp.putString(KEY_WALLPAPER_JSON, json != null ? json.toString() : null);
    }

    public int getWallpaperIndex() {
        // Reads 0 when missing, which cannot be told apart from a stored 0.
        return mSp.getInt(KEY_WALLPAPER_INDEX);
    }

    public void setWallpaperIndex(int index) {
        mSp.putInt(KEY_WALLPAPER_INDEX, index);
    }

    /**
     * Seconds since the epoch; 0 means never changed.
     */
    public int getWallpaperHomeLastChanged() {
        return mSp.getInt(KEY_WALLPAPER_HOME_LAST_CHANGED);
    }

    public void setWallpaperHomeLastChanged(int timestamp) {
        mSp.putInt(KEY_WALLPAPER_HOME_LAST_CHANGED, timestamp);
    }

    public int getWallpaperLockLastChanged() {
        // Same seconds-since-epoch form and 0 default as the home screen time.
        return mSp.getInt(KEY_WALLPAPER_LOCK_LAST_CHANGED);
    }

    public void setWallpaperLockLastChanged(int timestamp) {
        mSp.putInt(KEY_WALLPAPER_LOCK_LAST_CHANGED, timestamp);
    }

    public String getWallpaperHomeLastMD5() {
        // Null until an MD5 has been stored for the home screen.
        return mSp.getString(KEY_WALLPAPER_HOME_LAST_MD5);
    }

    public void setWallpaperHomeLastMD5(String md5) {
        mSp.putString(KEY_WALLPAPER_HOME_LAST_MD5, md5);
    }

    public String getWallpaperLockLastMD5() {
        // Null until an MD5 has been stored for the lock screen.
        return mSp.getString(KEY_WALLPAPER_LOCK_LAST_MD5);
    }

    public void setWallpaperLockLastMD5(String md5) {
        mSp.putString(KEY_WALLPAPER_LOCK_LAST_MD5, md5);
    }
}
