/*
 * Drives the app's category, user and picture services end to end against the API server that Host
 * provides. Each test posts a request event on the app's Otto bus and waits for the matching
 * result event, which the Events subscriber collects in the order it arrives. setUp registers that
 * subscriber before any test posts, and tearDown unregisters it. Some checks call PictureService
 * or UserService methods directly and read the returned ApiResponse instead of waiting on the bus.
 * After each call the test reads Preferences to check what the services stored: tokens,
 * credentials, the API URL and the user JSON.
 */
package com.quarolin.buyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.quarolin.buyer.category.Category;
import com.quarolin.buyer.category.service.CategoryService;
import com.quarolin.buyer.host.HostRunner;
import com.quarolin.buyer.picture.Picture;
import com.quarolin.buyer.picture.service.PictureService;
import com.quarolin.buyer.preferences.Preferences;
import com.quarolin.buyer.rest.ApiResponse;
import com.quarolin.buyer.user.service.UserService;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's own service classes against the stand-in server, as the screens use them: events posted on the
 * app's bus, their AsyncTasks calling the server through Retrofit and SynchronousCallAdapterFactory, the
 * results posted back on the bus.
 */
@RunWith(HostRunner.class)
public class ApiServiceTest {
    private Bus bus;
    private Preferences prefs;
    /**
     * JUnit 4 builds a new test instance for each test method, so each test starts with an empty
     * recorder.
     */
    private final Events events = new Events();

    /** Records what the services post on the bus. */
    public static class Events {
        /**
         * Every recorded event in delivery order; of and last filter this list by type.
         */
        final List<Object> all = new ArrayList<>();
        /**
         * Otto calls a handler only for the event's type or a supertype, so each event class a
         * test waits for needs its own handler here; an event without one is never recorded, and
         * await on it runs out its tries.
         */
        @Subscribe public void on(CategoryService.GetCategoriesLoadedEvent e) { all.add(e); }
        @Subscribe public void on(UserService.UserLoggedInEvent e) { all.add(e); }
        @Subscribe public void on(UserService.UserLoadedEvent e) { all.add(e); }
        @Subscribe public void on(UserService.UserErrorEvent e) { all.add(e); }
        @Subscribe public void on(PictureService.SearchPaidImagesLoadedEvent e) { all.add(e); }
        @Subscribe public void on(PictureService.GetPaidImageLoadedEvent e) { all.add(e); }
        @Subscribe public void on(PictureService.CreateLightboxLoadedEvent e) { all.add(e); }
        @Subscribe public void on(PictureService.CreateLightboxErrorEvent e) { all.add(e); }
        @Subscribe public void on(PictureService.AddLightboxImageLoadedEvent e) { all.add(e); }
        @Subscribe public void on(PictureService.GetLightboxImagesLoadedEvent e) { all.add(e); }
        @Subscribe public void on(PictureService.ImageDownloadedEvent e) { all.add(e); }
        @Subscribe public void on(PictureService.GetLightboxesLoadedEvent e) { all.add(e); }

        <T> List<T> of(Class<T> type) {
            // isInstance also matches subclasses, and arrival order is kept.
            List<T> out = new ArrayList<>();
            for (Object e : all) if (type.isInstance(e)) out.add(type.cast(e));
            return out;
        }

        <T> T last(Class<T> type) {
            List<T> list = of(type);
            // Returns null instead of throwing when nothing of the type has arrived yet.
            return list.isEmpty() ? null : list.get(list.size() - 1);
        }
    }

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        bus = App.getInstance().getBus();
        prefs = App.getInstance().getPreferences();
        // Registered before any test posts, so the reply to a test's first request cannot be
        // missed.
        bus.register(events);
    }

    @After
    public void tearDown() {
        bus.unregister(events);
    }

    /** Lets time pass until the count-th event of the type has come (the first requests of a JVM are slow). */
    private <T> T await(Class<T> type, int count) throws InterruptedException {
        // Settles at most 15 times and stops as soon as count events of the type exist. Waiting
        // for the second search page, for example, ends with the settle in which that page
        // arrives. The assert needs an exact count, so an extra event fails it as surely as a late
        // one, and the message names the event type.
        for (int i = 0; i < 15 && events.of(type).size() < count; i++) Host.settle();
        assertEquals(type.getSimpleName(), count, events.of(type).size());
        return events.last(type);
    }

    /**
     * Taken with this test's bus, for calls made directly rather than through events.
     */
    private PictureService pictures() {
        return PictureService.getInstance(App.getInstance(), bus);
    }

    @Test
    public void firstCallAuthenticatesAnonymouslyAndListsCategories() throws Exception {
        // No token exists yet, so the category request has to obtain one itself.
        assertNull(prefs.getAuthToken());
        bus.post(new CategoryService.GetCategoriesEvent());
        List<Category> categories = await(CategoryService.GetCategoriesLoadedEvent.class, 1).categories;
        Set<String> tops = new HashSet<>(), withChildren = new HashSet<>();
        for (Category c : categories) {
            // Parent id "0" marks a top-level category; any other parent id is recorded as a
            // category that has children.
            if ("0".equals(c.getParentCategoryId())) tops.add(c.getId());
            else withChildren.add(c.getParentCategoryId());
            assertNotNull(c.getName());
        }
        assertTrue(tops.size() >= 4);
        // Every top-level category has at least one child.
        assertTrue(withChildren.containsAll(tops));
        // The token the app got anonymously and the API URL the server named are kept; no user is signed in.
        assertNotNull(prefs.getAuthToken());
        assertEquals(Host.server().baseUrl(), prefs.getApiUrl());
        assertNull(prefs.getGcmAuthToken());
        assertFalse(App.getInstance().getUserSession().isLoggedIn());
    }

    @Test
    public void loginWithWrongThenRightPassword() throws Exception {
        // The user name differs between runs (nanoTime mod 100000000), so createAccount does not
        // collide with accounts left by earlier runs.
        String user = "lg" + System.nanoTime() % 100000000;
        Host.server().createAccount(user, "right-pass", user + "@mail.example");

        bus.post(new UserService.UserLoginEvent(user, "wrong-pass", false));
        // A failed login arrives as UserErrorEvent, and nothing about the user is stored.
        await(UserService.UserErrorEvent.class, 1);
        assertTrue(events.of(UserService.UserLoggedInEvent.class).isEmpty());
        assertFalse(App.getInstance().getUserSession().isLoggedIn());
        assertNull(prefs.getUsername());

        bus.post(new UserService.UserLoginEvent(user, "right-pass", false));
        // On success the token comes with UserLoggedInEvent, and a UserLoadedEvent with the
        // profile follows; a new account has credits "0".
        String token = await(UserService.UserLoggedInEvent.class, 1).token;
        assertEquals(user, await(UserService.UserLoadedEvent.class, 1).user.getUsername());
        assertEquals("0", events.last(UserService.UserLoadedEvent.class).user.getCredits());
        assertTrue(App.getInstance().getUserSession().isLoggedIn());
        assertEquals(token, prefs.getAuthToken());
        // The signed-in token is also kept as the push token, unlike the anonymous token of the
        // first test, where that stays null.
        assertEquals(token, prefs.getGcmAuthToken());
        assertEquals(user, prefs.getUsername());
        assertEquals("right-pass", prefs.getPassword());
        // The whole user is also stored as raw JSON that keeps the server's "Username" field.
        assertEquals(user, new JSONObject(prefs.getUser()).getString("Username"));
    }

    @Test
    public void keywordSearchPagesThroughTheResults() throws Exception {
        // Pages are requested one at a time. Events accumulate, so waiting for `page` events waits
        // for this page's reply.
        for (int page = 1; page <= 2; page++) {
            HashMap<String, Object> keys = new HashMap<>();
            keys.put(PictureService.API_KEY_KEYWORDS, "tessellation");
            keys.put(PictureService.API_KEY_PAGE, page);
            keys.put(PictureService.API_KEY_SORT_BY, PictureService.API_KEY_SORT_BY_MOST_RELEVANT);
            bus.post(new PictureService.SearchPaidImagesEvent(keys));
            await(PictureService.SearchPaidImagesLoadedEvent.class, page);
        }
        List<PictureService.SearchPaidImagesLoadedEvent> pages = events.of(PictureService.SearchPaidImagesLoadedEvent.class);
        int count = pages.get(0).imagesCount;
        // More than 40 matches guarantees a second page, since a page holds 40.
        assertTrue(count > 40);
        assertEquals(count, pages.get(1).imagesCount);
        assertEquals(40, pages.get(0).pictures.size());
        // The second page holds the rest, which assumes at most 80 matches in all.
        assertEquals(count - 40, pages.get(1).pictures.size());
        Set<String> ids = new HashSet<>();
        for (PictureService.SearchPaidImagesLoadedEvent e : pages) for (Picture p : e.pictures) ids.add(p.getImageId());
        // Counting distinct ids shows that no picture repeats across the pages and none is
        // missing.
        assertEquals(count, ids.size());
    }

    @Test
    public void paidImageHasItsSizesAndPrices() throws Exception {
        bus.post(new PictureService.GetPaidImageEvent("54120001", true));
        Picture picture = await(PictureService.GetPaidImageLoadedEvent.class, 1).picture;
        assertEquals("54120001", picture.getImageId());
        List<String> sizes = new ArrayList<>();
        for (Picture.Size s : picture.getSizeList()) sizes.add(s.getSize());
        // Sizes come smallest first, and the filesize check below compares index 5 with index 0.
        assertEquals(java.util.Arrays.asList("XS", "S", "M", "L", "XL", "X"), sizes);
        assertTrue(Long.parseLong(picture.getSizeList().get(5).getFilesize()) > Long.parseLong(picture.getSizeList().get(0).getFilesize()));
        assertEquals("RF", picture.getLicenseList().get(0).getLicense());
        assertEquals(6, picture.getPriceList().size());
        // The first price, 2 Credits, is what the paid download test later grants before buying
        // size XS.
        assertEquals("2", picture.getPriceList().get(0).getPrice());
        assertEquals("Credits", picture.getPriceList().get(0).getPriceUnit());
        assertNotNull(picture.getDefaultSize());

        // A missing image: the service reports the server's error and posts nothing.
        ApiResponse missing = pictures().getPaidImage("1");
        // A direct call returns the ApiResponse itself, with isSuccess false and the server's
        // message.
        assertFalse(missing.isSuccess());
        assertNotNull(missing.getError().getMessage());
    }

    @Test
    public void lightboxIsCreatedAndFilled() throws Exception {
        Host.signIn("secret12");
        bus.post(new PictureService.CreateLightboxEvent("Trip", ""));
        // The id from the created event is reused by the add and list calls below.
        String lightboxId = await(PictureService.CreateLightboxLoadedEvent.class, 1).lightboxId;
        assertNotNull(lightboxId);

        bus.post(new PictureService.AddLightboxImageEvent("54120010", lightboxId));
        assertTrue(await(PictureService.AddLightboxImageLoadedEvent.class, 1).isSuccess);
        // Page "1", using the service's own page size for lightboxes.
        bus.post(new PictureService.GetLightboxImagesEvent(lightboxId, "1", PictureService.ITEMS_PER_PAGE_LIGHTBOX));
        PictureService.GetLightboxImagesLoadedEvent loaded = await(PictureService.GetLightboxImagesLoadedEvent.class, 1);
        assertEquals(Integer.valueOf(1), loaded.imagesCount);
        assertEquals("54120010", loaded.pictures.get(0).getImageId());

        // A second lightbox of the same name is refused, and the app is told why.
        bus.post(new PictureService.CreateLightboxEvent("Trip", ""));
        // A refused creation comes as a separate event type that carries the reason.
        assertNotNull(await(PictureService.CreateLightboxErrorEvent.class, 1).message);
    }

    @Test
    public void freeDownloadGetsItsUrlAndPaidOneNeedsCredits() throws Exception {
        String user = Host.signIn("secret12");
        PictureService.DownloadImageEvent free = new PictureService.DownloadImageEvent();
        free.imageId = "54120005";
        free.isFree = true;
        bus.post(free);
        String url = await(PictureService.ImageDownloadedEvent.class, 1).downloadUrl;
        // The URL is on the server's host but outside its /api/ path, and it has a query after its
        // last slash.
        assertTrue(url, url.startsWith(Host.server().baseUrl().replace("/api/", "/")));
        assertTrue(url, url.lastIndexOf('?') > url.lastIndexOf('/'));

        // New accounts have 0 credits: the purchase is refused and no download URL is posted.
        PictureService.DownloadImageEvent paid = new PictureService.DownloadImageEvent();
        paid.imageId = "54120001";
        paid.size = "XS";
        paid.license = "RF";
        bus.post(paid);
        // One settle, then the count still at 1 shows that no second ImageDownloadedEvent came.
        Host.settle();
        assertEquals(1, events.of(PictureService.ImageDownloadedEvent.class).size());
        // The direct call shows the reason: the error message mentions credits.
        ApiResponse refused = pictures().downloadPaidImage("54120001", "XS", "RF");
        assertFalse(refused.isSuccess());
        assertTrue(refused.getError().getMessage(), refused.getError().getMessage().contains("credits"));

        // With the credits the price needs (given here as the website would sell them), it is bought.
        Host.server().setCredits(user, 2, 0);
        bus.post(paid);
        // The same event is posted again; the count is 2 because the free download's event is
        // still in the list.
        await(PictureService.ImageDownloadedEvent.class, 2);
        assertEquals("0", Host.account(user).getString("Credits"));
    }

    @Test
    public void invalidTokenIsRenewedOnceAndTheCallResent() throws Exception {
        Host.signIn("secret12");
        String token = prefs.getAuthToken();
        // The token is forced stale and settled, so the next call has to renew it before it can
        // succeed.
        UserService.getInstance().forceExpiredToken();
        Host.settle();

        bus.post(new PictureService.GetLightboxesEvent(1));
        await(PictureService.GetLightboxesLoadedEvent.class, 1);
        String renewed = prefs.getAuthToken();
        // The reply came, and the stored token changed in between.
        assertNotEquals(token, renewed);
        // Renewed with the stored credentials: a signed-in token, kept for push registration too.
        assertEquals(renewed, prefs.getGcmAuthToken());

        // When the stored credentials no longer sign in, the call fails with the token error, once.
        prefs.setPassword("changed-elsewhere");
        UserService.getInstance().forceExpiredToken();
        Host.settle();
        // With the password changed, renewal cannot sign in; the direct call returns the failure
        // instead of retrying again.
        ApiResponse failed = pictures().getLightboxes(1, 20);
        assertFalse(failed.isSuccess());
        // The test expects code 205 as the token error the service passes through.
        assertEquals(Integer.valueOf(205), failed.getError().getCode());
        // The failed renewal leaves the last renewed token stored.
        assertEquals(renewed, prefs.getAuthToken());
    }

    @Test
    public void uploadAfterTheTokenExpiredIsResentWithTheRenewedToken() throws Exception {
        String user = Host.signIn("secret12");
        // An 8x8 JPEG in the cache directory serves as the face photo to upload.
        File photo = new File(App.getInstance().getCacheDir(), "face.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        UserService.getInstance().forceExpiredToken();
        Host.settle();

        HashMap<String, Object> fields = new HashMap<>();
        fields.put("City", "Austin");
        // Called directly and synchronously; the call fails unless the upload is resent with the
        // renewed token.
        ApiResponse updated = UserService.getInstance().updateAccountInfo(fields, photo);
        assertTrue(updated.isSuccess());
        assertEquals("Austin", Host.account(user).getString("City"));
        // The server stored the uploaded photo under a /faces/ path.
        assertTrue(Host.account(user).getString("Face").contains("/faces/"));
    }
}
