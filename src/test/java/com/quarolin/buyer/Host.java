package com.quarolin.buyer;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quarolin.buyer.host.HostRunner;
import com.quarolin.buyer.stub.StubApiServer;
import com.quarolin.buyer.user.service.UserService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import android.widget.TabHost;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Does the host's part for the start and the tests, as a device and its user would, and no more:
 * grants the runtime permissions a user grants and installs the manifest's content providers
 * (HostRunner has started the stand-in API server and pointed the app's setting at it).
 */
public final class Host {
    private static int accounts;

    private Host() {}

    public static StubApiServer server() {
        return HostRunner.server();
    }

    /** Grants the permissions and installs the content providers of the merged manifest. */
    public static Application prepare() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = org.robolectric.Shadows.shadowOf(app);
        shadow.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.POST_NOTIFICATIONS);
        // The manifest's install-time permissions, which a device grants when the app is installed.
        shadow.grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.SET_WALLPAPER, Manifest.permission.RECEIVE_BOOT_COMPLETED);
        // A device's shared storage is mounted and holds the public folders (Pictures/...); Robolectric
        // starts with it removed and keeps the public folders elsewhere.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(
                android.os.Environment.getExternalStorageDirectory().toPath());
        // FileProvider keeps the roots it resolved in a process-wide cache; each test is a new process.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        if (providers != null) {
            for (ProviderInfo info : providers) {
                @SuppressWarnings("unchecked")
                Class<? extends ContentProvider> cls = (Class<? extends ContentProvider>) Class.forName(info.name);
                Robolectric.buildContentProvider(cls).create(info);
            }
        }
        // The main screen blinks a hint for ever: frames run as the clock moves (settle), as on a device.
        ShadowChoreographer.setPaused(true);
        return app;
    }

    /**
     * Lets time pass as on a device: the app's background work (requests to the stand-in) ends and
     * the main thread handles what it posted, with the clock moving on.
     */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            Thread.sleep(40);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Robolectric's default ShadowTabHost replaces TabHost with a list of its own (no tab views, no
     * current tab view). These empty shadows, named in robolectric.properties, let the real TabHost
     * and TabSpec run, as on a device.
     */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {}

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {}

    /**
     * Robolectric's default ShadowViewAnimator keeps the shown child in a field of its own, so
     * ViewSwitcher.getNextView (which reads the real one) always answers the same child: the real
     * ViewAnimator runs instead, as on a device.
     */
    @Implements(android.widget.ViewAnimator.class)
    public static class RealViewAnimator extends ShadowViewGroup {}

    /**
     * Creates a new account on the stand-in (0 credits, as every new account) and signs in with it through
     * the app's own UserService, as the login form does; returns its username.
     */
    public static String signIn(String password) throws InterruptedException {
        String user = "u" + System.nanoTime() % 100000000 + "n" + (accounts++);
        server().createAccount(user, password, user + "@mail.example");
        App.getInstance().getBus().post(new UserService.UserLoginEvent(user, password, false));
        for (int i = 0; i < 10 && !App.getInstance().getUserSession().isLoggedIn(); i++) settle();
        return user;
    }

    /** The stand-in's account(username), or null; its Gson types live outside the sandbox, so it crosses as text. */
    public static org.json.JSONObject account(String username) throws Exception {
        Object account = StubApiServer.class.getMethod("account", String.class).invoke(server(), username);
        return account == null ? null : new org.json.JSONObject(account.toString());
    }

    /** One request to the stand-in, as the website or the test's own setup would send it; its answer. */
    public static org.json.JSONObject call(org.json.JSONObject request) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server().baseUrl()).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(new org.json.JSONObject().put("APIRequests", new org.json.JSONArray().put(request)).toString()
                    .getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            return new org.json.JSONObject(in.useDelimiter("\\A").next()).getJSONArray("APIResponses").getJSONObject(0);
        }
    }

    /** The server's replies wait, as on a slow network, until the test counts the returned latch down. */
    public static CountDownLatch holdReplies() {
        CountDownLatch answer = new CountDownLatch(1);
        ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(() -> {
            try {
                answer.await();
            } catch (InterruptedException ignored) {
            }
            task.run();
        }).start());
        return answer;
    }

    /** The user pulls the list down: the swipe layout hands the pull to its listener. */
    public static void pull(View swipeContainer) {
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipeContainer, "mListener")).onRefresh();
    }

    /** The device turns: the system saves the screen, ends it and starts it again from what it saved. */
    @SuppressWarnings("unchecked")
    public static <T extends android.app.Activity> ActivityController<T> recreate(ActivityController<T> c) throws InterruptedException {
        Bundle saved = new Bundle();
        c.pause().stop().saveInstanceState(saved).destroy();
        ActivityController<T> again = Robolectric.buildActivity((Class<T>) c.get().getClass(), c.getIntent()).setup(saved);
        settle();
        return again;
    }

    /**
     * The system's wallpaper service, as far as the app uses it: keeps the image set on each screen. Named in
     * robolectric.properties for every test: Robolectric 4.18.1's own ShadowWallpaperManager names
     * android.app.wallpaper.WallpaperDescription, which SDK 35 lacks, so WallpaperManager cannot load under it.
     */
    @Implements(WallpaperManager.class)
    public static class Wallpapers {
        public static final Map<Integer, Bitmap> shown = new HashMap<>();
        public static int count;

        @Implementation
        protected int setStream(InputStream data, Rect visibleCropHint, boolean allowBackup, int which) {
            Bitmap image = BitmapFactory.decodeStream(data);
            for (int screen : new int[] {WallpaperManager.FLAG_SYSTEM, WallpaperManager.FLAG_LOCK}) {
                if ((which & screen) != 0) shown.put(screen, image);
            }
            return ++count;
        }
    }
}
