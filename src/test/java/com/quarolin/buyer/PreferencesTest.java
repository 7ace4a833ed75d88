/*
 * Checks how the app's real preference and session classes behave once they have stored something.
 * It covers the version upgrade that moves an old plain install into the secured store, the
 * signed-in check built on username and password, the round trip of the stored user and its
 * clearing on logout, and that the secured store hides values on disk yet reads them back through
 * new wrappers. Each test calls Host.prepare() in setUp and then takes the App singleton, so the
 * tests write the same stores the app reads.
 */
package com.quarolin.buyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.quarolin.buyer.host.HostRunner;
import com.quarolin.buyer.preferences.PreferenceFactory;
import com.quarolin.buyer.preferences.Preferences;
import com.quarolin.buyer.preferences.SecuredSharedPrefsStorage;
import com.quarolin.buyer.user.User;
import com.quarolin.buyer.user.UserSession;
import com.quarolin.buyer.user.service.UserService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The preference rules the jobs rest on: upgrades, the signed-in state, the stored user, the secured store. */
@RunWith(HostRunner.class)
public class PreferencesTest {
    /**
     * The App singleton. It is taken in setUp after Host.prepare(), never before, so each test
     * works on the instance prepared for it.
     */
    private App app;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        app = App.getInstance();
    }

    /**
     * The test has two parts. The first shows that running the upgrader again on current stores
     * does not reset the chosen wallpaper type. The second builds a version-1 plain install and
     * checks what one upgrade pass turns it into.
     */
    @Test
    public void upgraderKeepsTheChosenWallpaperTypeAndMovesAnOldInstall() {
        // Stamped at the start: later calls (every getPreferences() runs the upgrader) keep the user's choice.
        app.getPreferences().setWallpaperType("lock");
        // The result is dropped: the call is made only for its side effect, an extra upgrade pass
        // before the read below.
        app.getPreferences();
        assertEquals("lock", app.getPreferences().getWallpaperType());

        // An install of the old version: plain stores at version 1, nothing secured yet.
        PreferenceFactory.createPreferences(app, true).clearAll();
        // The false flag selects the plain store. Its fields are filled the way an old install
        // left them: version 1, credentials, an active wallpaper change and a single current MD5.
        Preferences plain = PreferenceFactory.createPreferences(app, false);
        plain.setPreferencesVersion(1);
        plain.setUsername("ann");
        plain.setPassword("secret1");
        plain.setWallpaperChangeActive(true);
        plain.setCurrentWallpaperMD5("md5-1");
        // The per-user plain store for ann holds a default lightbox. The upgrade must move it to
        // the secured per-user store.
        PreferenceFactory.createUserPreferences(app, "ann", false).setDefaultLightbox("{\"LightboxId\":\"7\"}");

        // The version-1 data is upgraded here, before any assert reads it.
        Preferences prefs = app.getPreferences();
        assertEquals("ann", prefs.getUsername());
        assertEquals("secret1", prefs.getPassword());
        // The single old wallpaper setting becomes home_lock. The one current MD5 is copied into
        // both the home and the lock last-MD5 fields, and the home change time is stamped with a
        // positive value.
        assertEquals("home_lock", prefs.getWallpaperType());
        assertEquals("md5-1", prefs.getWallpaperHomeLastMD5());
        assertEquals("md5-1", prefs.getWallpaperLockLastMD5());
        assertTrue(prefs.getWallpaperHomeLastChanged() > 0);
        // The change-active flag comes out false even though the old store had it set to true.
        assertFalse(prefs.isWallpaperChangeActive());
        assertEquals(Preferences.CURRENT_VERSION, prefs.getPreferencesVersion());
        assertEquals("{\"LightboxId\":\"7\"}", PreferenceFactory.createUserPreferences(app, "ann", true).getDefaultLightbox());
        // The plain stores are emptied once copied. The plain username reads null, while the plain
        // per-user lightbox reads the empty string, not null.
        assertNull(plain.getUsername());
        assertEquals("", PreferenceFactory.createUserPreferences(app, "ann", false).getDefaultLightbox());
    }

    /**
     * isLoggedIn needs both values stored: it is false with only the username and true once the
     * password is added. Each check builds a new UserSession over UserService.getInstance()
     * instead of reusing one.
     */
    @Test
    public void signedInMeansUsernameAndPasswordStoredAndTheUserRoundTrips() throws Exception {
        Preferences prefs = app.getPreferences();
        prefs.setUsername("bob");
        assertFalse(new UserSession(UserService.getInstance()).isLoggedIn());
        prefs.setPassword("secret1");
        assertTrue(new UserSession(UserService.getInstance()).isLoggedIn());

        // The user set through the app's session is read back by a separate
        // UserSession.loadUser(). prefs.getUser() keeps it as JSON under the same Username key as
        // the input.
        JSONObject json = new JSONObject().put("Username", "bob").put("Email", "bob@mail.example")
                .put("Credits", "12").put("Subscriptions", "3").put("Uploads", "4");
        app.getUserSession().setUser(User.buildFromJson(json));
        User user = new UserSession(UserService.getInstance()).loadUser();
        assertEquals("bob", user.getUsername());
        assertEquals("bob@mail.example", user.getEmail());
        assertEquals("12", user.getCredits());
        assertEquals("3", user.getSubscriptions());
        assertEquals("bob", new JSONObject(prefs.getUser()).getString("Username"));

        // Logout clears the username, the password and the auth token, and isLoggedIn becomes
        // false again.
        app.getUserSession().logout();
        assertNull(prefs.getUsername());
        assertNull(prefs.getPassword());
        assertNull(prefs.getAuthToken());
        assertFalse(new UserSession(UserService.getInstance()).isLoggedIn());
    }

    /**
     * A string, an int and a boolean are written through the secured store. Then the raw
     * SharedPreferences file named PREFS_NAME_SECURED is inspected directly.
     */
    @Test
    public void securedStoreKeepsValuesUnreadableAtRestAndReadsThemBack() {
        Preferences prefs = app.getPreferences();
        prefs.setPassword("pa55-word");
        prefs.setThumbHeight(180);
        prefs.setCC0Accepted(true);

        SharedPreferences raw = app.getSharedPreferences(PreferenceFactory.PREFS_NAME_SECURED, Context.MODE_PRIVATE);
        // Each raw value is tested through its String form, so non-string entries are checked too.
        // The assert message shows the offending value.
        for (Object value : raw.getAll().values()) {
            assertFalse(String.valueOf(value), String.valueOf(value).contains("pa55-word"));
        }
        // getString succeeds on this key, so the int is stored as a string, but not as the plain
        // decimal text.
        assertFalse("180".equals(raw.getString("thumb_height", null)));
        // Every getPreferences()/factory call makes new wrappers: each reads what another wrote.
        Preferences again = PreferenceFactory.createPreferences(app, true);
        assertEquals("pa55-word", again.getPassword());
        assertEquals(180, again.getThumbHeight());
        assertTrue(again.isCC0Accepted());
        // A stored value is bound to its key.
        raw.edit().putString("username", raw.getString("password", null)).commit();
        assertNull(new SecuredSharedPrefsStorage(app, PreferenceFactory.PREFS_NAME_SECURED).getString("username"));
        // Setting null removes the key outright instead of storing an encoded null.
        prefs.setPassword(null);
        assertFalse(raw.contains("password"));
    }
}
