package com.quarolin.buyer;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.quarolin.buyer.host.HostRunner;
import com.quarolin.buyer.stub.StubApiServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Does the host's part for the start and the tests, as a device and its user would, and no more:
 * grants the runtime permissions a user grants and installs the manifest's content providers
 * (HostRunner has started the stand-in API server and pointed the app's setting at it).
 */
public final class Host {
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
}
