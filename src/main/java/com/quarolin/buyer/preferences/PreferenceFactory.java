/*
 * Builds Preferences and UserPreferences on either standard or secured shared-preferences storage,
 * selected by the secured flag. Each call makes new storage and wrapper objects. The flag chooses
 * both the storage class and the store name, so plain and secured data stay in separate stores.
 */
package com.quarolin.buyer.preferences;

import android.content.Context;

public class PreferenceFactory {

    public static final String PREFS_NAME_DEFAULT = "preference";
    public static final String PREFS_NAME_SECURED = "secured_preference";

    /**
     * The plain per-user store is named by the username alone. For username "u1", the plain store
     * is "u1" and the secured one is "secured_u1".
     */
    public static final String USER_PREFS_PREFIX_DEFAULT = "";
    public static final String USER_PREFS_PREFIX_SECURED = "secured_";

    public static Preferences createPreferences(Context context, boolean secured) {
        if (secured) {
            IPreferenceStorage sp = new SecuredSharedPrefsStorage(context, PREFS_NAME_SECURED);
            return new Preferences(sp);
        } else {
            IPreferenceStorage sp = new StandardSharedPrefsStorage(context, PREFS_NAME_DEFAULT);
            return new Preferences(sp);
        }
    }

    /**
     * A null username is concatenated as the text "null" in the store name.
     */
    public static UserPreferences createUserPreferences(Context context, String username, boolean secured) {
        IPreferenceStorage sp;
        if (secured) {
            sp = new SecuredSharedPrefsStorage(context, USER_PREFS_PREFIX_SECURED + username);
        } else {
            sp = new StandardSharedPrefsStorage(context, USER_PREFS_PREFIX_DEFAULT + username);
        }
        return new UserPreferences(sp);
    }
}
