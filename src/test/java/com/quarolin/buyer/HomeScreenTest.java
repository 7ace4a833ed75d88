/*
 * Robolectric tests of the home screen as the launcher starts it, plus static helpers that
 * DrawerTest also uses. start builds MainActivity from a launcher intent, and open builds whatever
 * screen an intent names; both register the controller in the shared started list and settle Host
 * so replies and posted work run. closeAll, run after every test, pauses, stops and destroys each
 * registered controller so timers and bus registrations end. The tests cover the four rows and the
 * picture count, the old-app and daily wallpaper dialogs, row paging, loss and return of the
 * network, replies arriving while paused, the switching background, search and the sell-photos
 * flow.
 */
package com.quarolin.buyer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParser;
import com.quarolin.buyer.activity.CategoriesActivity;
import com.quarolin.buyer.activity.EditorsChoiceActivity;
import com.quarolin.buyer.activity.FeaturedContributorsActivity;
import com.quarolin.buyer.activity.ImageDetailsActivity;
import com.quarolin.buyer.activity.MainActivity;
import com.quarolin.buyer.activity.SubcategoryActivity;
import com.quarolin.buyer.dialogs.SellImagesAdDialogFragment;
import com.quarolin.buyer.dialogs.WallpaperTypeDialogFragment;
import com.quarolin.buyer.host.HostRunner;
import com.quarolin.buyer.picture.Picture;
import com.quarolin.buyer.picture.fragment.SearchImagesDialogFragment;
import com.quarolin.buyer.picture.service.PictureService;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The home screen as the launcher starts it, against the stand-in API server. */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class HomeScreenTest {
    /**
     * Kept in on-screen order; tests index into it, and index 3, the free categories row, is the
     * one whose view-all intent carries free_images true.
     */
    static final int[] ROWS = {R.id.main_screen_section_categories, R.id.main_screen_section_editors_choice,
            R.id.main_screen_section_featured_contributors, R.id.main_screen_section_free_categs};

    /**
     * Static and shared with DrawerTest so every helper can register what it starts; closeAll
     * empties it after each test.
     */
    static final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.prepare();
    }

    /** The screens leave as a device's process ends: timers and bus registrations stop. */
    @After
    public void tearDown() {
        closeAll();
    }

    /**
     * Each controller goes through pause, stop and destroy; one already past a step throws, and
     * catching that lets the rest still close. Clearing afterwards keeps finished controllers out
     * of the next test.
     */
    static void closeAll() {
        for (ActivityController<?> c : started) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already paused or destroyed
            }
        }
        started.clear();
    }

    /** Starts the launcher activity as the launcher does and lets its requests come back. */
    static MainActivity start() throws Exception {
        Context app = App.getInstance();
        // ACTION_MAIN, CATEGORY_LAUNCHER, the package and an explicit component make the start
        // intent match a launcher's, so code that inspects its start intent sees a launcher start.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        main.setComponent(new ComponentName(app, MainActivity.class));
        // setup drives the activity through create, start, postCreate, resume and visible; the
        // settle and frame that follow let its requests come back and its rows lay out.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, main).setup();
        started.add(c);
        MainActivity a = c.get();
        Host.settle();
        frame(a);
        return a;
    }

    /** A device draws frames: view animations start and end, lists lay out. */
    static void frame(Activity a) throws InterruptedException {
        // Each capture draws the view tree and the settle after it runs what that draw posted; a
        // second round gives work started in the first draw another frame.
        Screenshots.capture(a);
        Host.settle();
        Screenshots.capture(a);
        Host.settle();
    }

    static RecyclerView row(Activity a, int id) {
        return a.findViewById(id).findViewById(R.id.images_recycler_view);
    }

    static View thumb(Activity a, int rowId, int position) {
        // findViewHolderForAdapterPosition returns null for a position without a bound holder, so
        // callers need the row laid out by frame first or this throws.
        return row(a, rowId).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.thumbnail_img);
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) throws InterruptedException {
        // Comparing class names first makes a click that starts a different screen fail here, not
        // during setup.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        HomeScreenTest.started.add(c);
        T screen = c.get();
        Host.settle();
        // A screen that finished itself while being set up fails the test.
        assertFalse(screen.isFinishing());
        return screen;
    }

    static int cataloguePictures() throws Exception {
        // The path is relative to the test run's working directory; the result is the size of the
        // catalogue's "pictures" array.
        try (FileReader in = new FileReader("stubs/server/catalogue.json")) {
            return JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("pictures").size();
        }
    }

    /**
     * Only AlertDialogs still showing whose title text equals title count; null when none does,
     * which tests use to prove a dialog is absent.
     */
    private static Dialog dialogTitled(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) return d;
        }
        return null;
    }

    @Test
    public void startShowsTheFourRowsFromTheCatalogueAndThePictureCount() throws Exception {
        MainActivity a = start();
        String[] titles = {a.getString(R.string.categories), a.getString(R.string.editor_choice),
                a.getString(R.string.featured_contributor), a.getString(R.string.free_images)};
        for (int i = 0; i < ROWS.length; i++) {
            assertEquals(titles[i], ((TextView) a.findViewById(ROWS[i]).findViewById(R.id.section_name)).getText().toString());
            assertTrue(titles[i], row(a, ROWS[i]).getAdapter().getItemCount() > 0);
            Drawable d = ((ImageView) thumb(a, ROWS[i], 0)).getDrawable();
            // A drawable with positive intrinsic width means the first thumbnail's image actually
            // loaded, not just that a view exists.
            assertTrue(titles[i] + " thumbnail " + d, d != null && d.getIntrinsicWidth() > 0);
        }
        // GetCommunityStats: the stand-in's pictures, shown in millions (rounded) in the search field
        assertEquals(cataloguePictures(), App.getInstance().getPreferences().getStatsPicturesCount());
        // The field shows the count in millions rounded to the nearest: 2,400,000 pictures gives
        // 2.4 and shows 2, while 2,600,000 gives 3.
        assertEquals(a.getString(R.string.search_number_of_downloads, Math.round(cataloguePictures() / 1e6)),
                ((TextView) a.findViewById(R.id.main_search_field)).getText().toString());
        // the application id is not the old app's: no question to uninstall
        assertNull(dialogTitled(a.getString(R.string.uninstall_old_version)));
    }

    @Test
    public void recreatedHomeScreenKeepsOneBackgroundGallery() throws Exception {
        // Built without the launcher intent; after Host.recreate exactly one BackgroundFragment
        // must exist, so the restored fragment is not joined by a second one.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(c);
        Host.settle();
        ActivityController<MainActivity> again = Host.recreate(c);
        started.add(again);
        MainActivity turned = again.get();
        int galleries = 0;
        for (androidx.fragment.app.Fragment f : turned.getSupportFragmentManager().getFragments()) {
            if (f instanceof com.quarolin.buyer.picture.fragment.BackgroundFragment) galleries++;
        }
        assertEquals(1, galleries);
    }

    @Test
    public void oldAppInstalledAsksToUninstallIt() throws Exception {
        PackageInfo old = new PackageInfo();
        old.packageName = App.OLD_APP_ID;
        // The package is installed before start so the check made at start finds it; the dialog's
        // neutral button must then start ACTION_DELETE for "package:" plus that id.
        shadowOf(App.getInstance().getPackageManager()).installPackage(old);
        MainActivity a = start();
        Dialog d = dialogTitled(a.getString(R.string.uninstall_old_version));
        assertNotNull(d);
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Host.settle();
        Intent delete = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + App.OLD_APP_ID, delete.getDataString());
    }

    @Test
    public void tappingThumbnailsAndViewAllOpensTheirScreens() throws Exception {
        MainActivity a = start();
        // The categories row's first thumbnail opens SubcategoryActivity with a category id, and
        // the free row's opens it with key_is_free set.
        thumb(a, R.id.main_screen_section_categories, 0).performClick();
        Intent sub = shadowOf(a).getNextStartedActivity();
        assertNotNull(sub.getStringExtra("key_category_id"));
        open(SubcategoryActivity.class, sub);

        thumb(a, R.id.main_screen_section_free_categs, 0).performClick();
        Intent free = shadowOf(a).getNextStartedActivity();
        assertTrue(free.getBooleanExtra("key_is_free", false));
        open(SubcategoryActivity.class, free);

        for (int rowId : new int[]{R.id.main_screen_section_editors_choice, R.id.main_screen_section_featured_contributors}) {
            // Tapping position 1 in these rows passes the whole row's list, sized like its
            // adapter, with position 1 to ImageDetailsActivity.
            thumb(a, rowId, 1).performClick();
            Intent details = shadowOf(a).getNextStartedActivity();
            ArrayList<Picture> list = details.getParcelableArrayListExtra("ImageIds");
            assertEquals(row(a, rowId).getAdapter().getItemCount(), list.size());
            assertEquals(1, details.getIntExtra("ImageIdsPos", -1));
            open(ImageDetailsActivity.class, details);
        }

        // Parallel to ROWS: both the categories and free categories rows open CategoriesActivity,
        // told apart only by free_images, which must be true just for i == 3.
        Class<?>[] all = {CategoriesActivity.class, EditorsChoiceActivity.class, FeaturedContributorsActivity.class, CategoriesActivity.class};
        for (int i = 0; i < ROWS.length; i++) {
            a.findViewById(ROWS[i]).findViewById(R.id.section_view_all).performClick();
            Intent intent = shadowOf(a).getNextStartedActivity();
            assertEquals(i == 3, intent.getBooleanExtra("free_images", false));
            open(all[i].asSubclass(Activity.class), intent);
        }
    }

    /** Records the editors' choice pages the home row gets. */
    public static class PageLog {
        final List<Integer> pages = new ArrayList<>();

        @Subscribe
        public void onPage(PictureService.GetEditorChoiceImagesLoadedEvent event) {
            pages.add(event.page);
        }
    }

    @Test
    public void aRowAsksForItsNextPageAtItsEndUntilItHoldsTheServersCount() throws Exception {
        PageLog log = new PageLog();
        // Registered before start, or the event for page 1 would be posted before anyone records
        // it.
        App.getInstance().getBus().register(log);
        MainActivity a = start();
        // page 1 brings all of the stand-in's editors' choice pictures; they fit on screen, so the row's end
        // shows and it asks for page 2, which is empty
        assertEquals(Arrays.asList(1, 2), log.pages);

        // it holds all of the server's count: scrolling to its end again asks for no more pages
        RecyclerView rv = row(a, R.id.main_screen_section_editors_choice);
        // Three round trips from first to last item, each drawn with frame; a row that asked again
        // at its end would push the log past [1, 2].
        for (int i = 0; i < 3; i++) {
            rv.scrollToPosition(0);
            frame(a);
            rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
            frame(a);
        }
        assertEquals(Arrays.asList(1, 2), log.pages);
    }

    @Test
    public void withoutNetworkTheRowsStayEmptyAndReconnectingReloadsThem() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so it can be put back; with null set, the app sees no
        // network at start and the editors' choice row stays at zero items.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity a = start();
        assertEquals(0, row(a, R.id.main_screen_section_editors_choice).getAdapter().getItemCount());

        shadowOf(cm).setActiveNetworkInfo(network);
        // the system's broadcast on reconnecting
        App.getInstance().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.settle();
        frame(a);
        assertTrue(row(a, R.id.main_screen_section_editors_choice).getAdapter().getItemCount() > 0);
    }

    @Test
    public void rowsWhoseRepliesCameWhileTheScreenWasLeftLoadOnReturn() throws Exception {
        // the server answers once the user has left the screen, before the rows' replies have come
        CountDownLatch answer = Host.holdReplies();
        Context app = App.getInstance();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        main.setComponent(new ComponentName(app, MainActivity.class));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, main).setup();
        started.add(c);
        // Pausing before countDown means the held replies arrive while the screen is left; the
        // settle delivers them, and after resume every row must show items.
        c.pause();
        answer.countDown();
        Host.settle();
        c.resume();
        Host.settle();
        frame(c.get());
        for (int id : ROWS) assertTrue(row(c.get(), id).getAdapter().getItemCount() > 0);
    }

    /** Waits (real time: BackgroundFragment's timer) until the switcher shows another image; its centre colour. */
    private static int nextImage(ImageSwitcher switcher, View shown) throws InterruptedException {
        // Settles up to 20 times while the current view is still shown or has no image yet; if no
        // image comes in that time the lines below throw. The result is the centre pixel, e.g.
        // (540, 960) for a 1080 by 1920 bitmap.
        for (int i = 0; i < 20 && (switcher.getCurrentView() == shown
                || ((ImageView) switcher.getCurrentView()).getDrawable() == null); i++) Host.settle();
        Bitmap b = ((BitmapDrawable) ((ImageView) switcher.getCurrentView()).getDrawable()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    @Test
    public void showcaseBackgroundSwitchesBetweenTheStandInsImages() throws Exception {
        MainActivity a = start();
        ImageSwitcher switcher = a.findViewById(R.id.background_image_switcher);
        // The switcher begins on an empty view; the first image must come, and the next one's
        // centre colour must differ from it.
        View empty = switcher.getCurrentView();
        assertNull(((ImageView) empty).getDrawable());
        // BackgroundFragment's timer switches every 15 s of real time
        int first = nextImage(switcher, empty);
        assertNotEquals(first, nextImage(switcher, switcher.getCurrentView()));

        // The next start shows the last image at once (Robolectric's native BitmapFactory.decodeFile
        // reads FileDescriptor.fd: the pom opens java.io to the tests).
        MainActivity again = start();
        assertNotNull(((ImageView) again.findViewById(R.id.background_primary_pic)).getDrawable());
    }

    @Test
    public void searchFieldOpensTheSearchDialogWithTheCount() throws Exception {
        MainActivity a = start();
        TextView field = a.findViewById(R.id.main_search_field);
        // The click shows the dialog tagged "search_dialog", whose hint repeats the home field's
        // text; the home field stays disabled until the dialog is dismissed and Host settles.
        field.performClick();
        frame(a);
        SearchImagesDialogFragment dialog = (SearchImagesDialogFragment) a.getSupportFragmentManager().findFragmentByTag("search_dialog");
        assertTrue(dialog.getDialog().isShowing());
        // the dialog's field offers the placeholder with the count; the home field waits meanwhile
        assertEquals(field.getText().toString(),
                ((TextView) dialog.getDialog().findViewById(R.id.search_input)).getHint().toString());
        assertFalse(field.isEnabled());
        dialog.dismiss();
        Host.settle();
        assertTrue(field.isEnabled());
    }

    @Test
    public void sellPhotosShowsTheAdWithoutTheCompanionAppAndOpensItWhenInstalled() throws Exception {
        MainActivity a = start();
        // Without the companion app the ad dialog, tagged "dialog", sends its get-app button to
        // the market URI for SELLERS_APP_PACKAGE_NAME.
        a.findViewById(R.id.main_sell_photos_btn).performClick();
        Host.settle();
        DialogFragment ad = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(ad instanceof SellImagesAdDialogFragment);
        ad.getDialog().findViewById(R.id.btn_get_app).performClick();
        assertEquals("market://details?id=" + App.SELLERS_APP_PACKAGE_NAME, shadowOf(a).getNextStartedActivity().getDataString());

        // the companion app installed, as the store installs it
        ShadowPackageManager pm = shadowOf(a.getPackageManager());
        PackageInfo seller = new PackageInfo();
        seller.packageName = App.SELLERS_APP_PACKAGE_NAME;
        pm.installPackage(seller);
        ComponentName launcher = new ComponentName(App.SELLERS_APP_PACKAGE_NAME, App.SELLERS_APP_PACKAGE_NAME + ".MainActivity");
        // Both the activity and its MAIN/LAUNCHER filter are registered so a query for the
        // package's launcher activity resolves to launcher, which the same button must now start.
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);
        a.findViewById(R.id.main_sell_photos_btn).performClick();
        assertEquals(launcher, shadowOf(a).getNextStartedActivity().getComponent());
    }

    @Test
    public void firstUseAsksForTheDailyWallpaperOnceAndNoStoresNone() throws Exception {
        MainActivity a = start();
        Dialog question = dialogTitled(a.getString(R.string.daily_wallpaper_alert_title));
        assertNotNull(question);
        ((AlertDialog) question).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.settle();
        assertEquals("none", App.getInstance().getPreferences().getWallpaperType());
        assertFalse(question.isShowing());

        start();
        assertNull(dialogTitled(a.getString(R.string.daily_wallpaper_alert_title)));
    }

    @Test
    public void firstUseYesOpensTheTypeDialogAndStoresTheChoice() throws Exception {
        MainActivity a = start();
        Dialog question = dialogTitled(a.getString(R.string.daily_wallpaper_alert_title));
        ((AlertDialog) question).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        DialogFragment type = (DialogFragment) a.getSupportFragmentManager()
                .findFragmentByTag(WallpaperTypeDialogFragment.class.getCanonicalName());
        assertNotNull(type);
        View content = type.getDialog().findViewById(R.id.radio_group_wallpaper_type);
        content.findViewById(R.id.option_lock).performClick();
        type.getDialog().findViewById(R.id.btn_submit).performClick();
        Host.settle();
        assertEquals("lock", App.getInstance().getPreferences().getWallpaperType());
        assertNull(a.getSupportFragmentManager().findFragmentByTag(WallpaperTypeDialogFragment.class.getCanonicalName()));
        assertTrue(((android.widget.CheckBox) a.findViewById(R.id.drawer_wallpaper_checkbox)).isChecked());
    }
}
