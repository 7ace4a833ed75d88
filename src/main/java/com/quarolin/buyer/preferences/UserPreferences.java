package com.quarolin.buyer.preferences;

/**
 * Per-user settings, kept in a store named after the username.
 */
public class UserPreferences extends BasePreferences {

    private static final String KEY_DEFAULT_LIGHTBOX = "default_lightbox";
    private static final String KEY_LAST_MODIFIED_LIGHTBOX = "last_modified_lightbox";

    public UserPreferences(IPreferenceStorage storage) {
        super(storage);
    }

    /**
     * The default lightbox as JSON (Lightbox.buildToJSON), or "" when none is stored.
     */
    public String getDefaultLightbox() {
        String json = mSp.getString(KEY_DEFAULT_LIGHTBOX);
        return json != null ? json : "";
    }

    public void setDefaultLightbox(String lightboxJson) {
        mSp.putString(KEY_DEFAULT_LIGHTBOX, lightboxJson);
    }

    /**
     * Null when none is stored.
     */
    public String getLastModifiedLightbox() {
        return mSp.getString(KEY_LAST_MODIFIED_LIGHTBOX);
    }

    public void setLastModifiedLightbox(String lightboxJson) {
        mSp.putString(KEY_LAST_MODIFIED_LIGHTBOX, lightboxJson);
    }
}
