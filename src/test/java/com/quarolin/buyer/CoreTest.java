/*
 * Checks that App starts with its services, preferences and network receiver, that MainThreadBus
 * delivers posts from other threads only once the main looper runs, and that App.serverUrl
 * rewrites fixed URLs to the address in the quarolin.server system property. It also checks when
 * EndlessScrollListener asks for the next and previous page, and that the utils ArrayAdapter works
 * on the caller's own list. Host.prepare runs before each test, and every test reads state through
 * App.getInstance.
 */
package com.quarolin.buyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DataSetObserver;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.quarolin.buyer.event.MainThreadBus;
import com.quarolin.buyer.host.HostRunner;
import com.quarolin.buyer.preferences.Preferences;
import com.quarolin.buyer.service.NetworkStatusReceiver;
import com.quarolin.buyer.user.service.UserService;
import com.quarolin.buyer.utils.ArrayAdapter;
import com.quarolin.buyer.utils.EndlessScrollListener;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

/** The Application's start, the main-thread bus, the server setting and the rules paging rests on. */
@RunWith(HostRunner.class)
public class CoreTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test in this class, so each one begins from the state Host prepares.
        Host.prepare();
    }

    @Test
    public void appStartsWithItsServicesAndPreferences() {
        App app = (App) RuntimeEnvironment.getApplication();
        assertSame(app, App.getInstance());
        assertNotNull(app.getUserSession());
        assertNotNull(UserService.getInstance());
        assertNotNull(app.getReportedImageRepository());
        // Picasso.get returns Picasso's shared instance, so the app must hold that same object
        // rather than a second one.
        assertSame(Picasso.get(), app.getPicassoImageLibrary());
        boolean receiver = false;
        // At least one registered receiver has to be a NetworkStatusReceiver; the others don't
        // matter.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            receiver |= w.getBroadcastReceiver() instanceof NetworkStatusReceiver;
        }
        assertTrue(receiver);
        // A first start: the preferences were stamped with the current version and the wallpaper type written.
        Preferences prefs = app.getPreferences();
        assertEquals(Preferences.CURRENT_VERSION, prefs.getPreferencesVersion());
        assertEquals("none", prefs.getWallpaperType());
        assertTrue(prefs.isFirstUse());
        assertFalse(app.getUserSession().isLoggedIn());
        assertNull(app.getUserSession().loadUser());
    }

    /** Records what reaches it and on which thread. */
    public static class Subscriber {
        /**
         * Keeps the events in the order they were delivered.
         */
        final ArrayList<String> got = new ArrayList<>();
        /**
         * Overwritten on each delivery, so it holds the thread of the latest one.
         */
        Thread thread;

        @Subscribe
        public void on(String event) {
            got.add(event);
            thread = Thread.currentThread();
        }
    }

    @Test
    public void backgroundPostsReachSubscribersOnTheMainThread() throws Exception {
        MainThreadBus bus = (MainThreadBus) App.getInstance().getBus();
        Subscriber subscriber = new Subscriber();
        bus.register(subscriber);
        Thread worker = new Thread(() -> bus.post("from a worker"));
        worker.start();
        // Joining means the post has fully returned before the check, so an empty list shows that
        // delivery was queued and not run on the worker.
        worker.join();
        assertTrue(subscriber.got.isEmpty());
        // Runs the tasks queued on the main looper, which is where the queued delivery happens.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("from a worker"), subscriber.got);
        assertSame(Looper.getMainLooper().getThread(), subscriber.thread);
        // Posts on the main thread are delivered at once.
        bus.post("from the main thread");
        // The count reaches 2 without idling the looper, so a post made on the main thread is
        // delivered before post returns.
        assertEquals(2, subscriber.got.size());
        // The bus belongs to the App, so the subscriber is removed before the test ends.
        bus.unregister(subscriber);
    }

    @Test
    public void serverSettingPointsFixedUrlsAtThisMachine() {
        // Holds the server address the tests point the app at.
        String server = System.getProperty("quarolin.server");
        assertTrue(Host.server().baseUrl().startsWith(server + "/"));
        // The scheme and host are replaced and the path and query are kept.
        assertEquals(server + "/api/login.php?a=1", App.serverUrl("https://www.imagestore.example/api/login.php?a=1"));
        // A URL with no path maps to the bare address, without a trailing slash.
        assertEquals(server, App.serverUrl("https://logs.example"));
        // Without the property, serverUrl returns its argument unchanged; the finally block puts
        // the property back so later tests still see it.
        System.clearProperty("quarolin.server");
        try {
            assertEquals("https://logs.example/api/service.php", App.serverUrl("https://logs.example/api/service.php"));
        } finally {
            System.setProperty("quarolin.server", server);
        }
    }

    @Test
    public void scrollListenerAsksForEachPageOnceAndAdapterSharesItsList() {
        // One-element arrays let the anonymous overrides count calls.
        final int[] more = {0}, less = {0};
        EndlessScrollListener listener = new EndlessScrollListener() {
            @Override
            public void onLoadMore() {
                more[0]++;
            }

            @Override
            public void onLoadLess() {
                // As the result screens do on page 1: nothing before it.
                less[0]++;
                setIsPreviousPageLoading(false);
                setHasLess(false);
            }
        };
        // onScroll takes the first visible item, the visible count and the total; with 40 items a
        // first item of 5 leaves 25 after the visible 10 (outside 20), while 10 leaves 20 and
        // triggers.
        listener.setThreshold(20);
        // Even within range, no page is asked for while hasMore is false.
        listener.onScroll(null, 10, 10, 40);
        assertEquals(0, more[0]);                   // until the owner reports more pages
        listener.setHasMore(true);
        listener.onScroll(null, 5, 10, 40);
        assertEquals(0, more[0]);                   // not yet within the threshold of the end
        listener.onScroll(null, 10, 10, 40);
        // The call at 10 asked for the page and marked it loading, so the call at 11 asks nothing
        // until the owner clears the flag.
        listener.onScroll(null, 11, 10, 40);
        assertEquals(1, more[0]);                   // once while the page loads
        listener.setIsNextPageLoading(false);
        listener.onScroll(null, 11, 10, 40);
        assertEquals(2, more[0]);
        listener.setHasLess(true);
        // At the top with hasLess set, onLoadLess runs once; the override clears hasLess, so the
        // second scroll asks nothing.
        listener.onScroll(null, 0, 10, 80);
        listener.onScroll(null, 0, 10, 80);
        assertEquals(1, less[0]);

        // The downloads screen pages into its own list and the adapter shows that list.
        ArrayList<String> rows = new ArrayList<>();
        // getView returns null because no row is drawn here.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(App.getInstance(), 0, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return null;
            }
        };
        final int[] changes = {0};
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // Adding straight to rows shows in getCount because the adapter uses this list, but it
        // sends no change notice.
        rows.add("page 1");
        assertEquals(1, adapter.getCount());
        adapter.addAll(Arrays.asList("page 2a", "page 2b"));
        adapter.insert("page 0", 0);
        assertEquals(Arrays.asList("page 0", "page 1", "page 2a", "page 2b"), adapter.getItems());
        assertSame(rows, adapter.getItems());
        adapter.clear();
        assertEquals(0, rows.size());
        // addAll, insert and clear each notify once; the direct rows.add added none.
        assertEquals(3, changes[0]);
    }
}
