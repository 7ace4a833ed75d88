/*
 * Robolectric tests of the navigation drawer, each opening it by clicking the toolbar's image
 * button as a user would, then checking highlighting, signed-in items, navigation between screens
 * and the daily wallpaper checkbox. Screens are started through HomeScreenTest.start and
 * HomeScreenTest.open, so their controllers land in HomeScreenTest.started and are torn down by
 * closeAll after each test. Every click that starts an animation or a new screen is followed by
 * HomeScreenTest.frame, because the paused looper runs nothing until it is asked to.
 */
package com.quarolin.buyer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.quarolin.buyer.activity.DownloadsActivity;
import com.quarolin.buyer.activity.DrawerActivity;
import com.quarolin.buyer.activity.LightboxesActivity;
import com.quarolin.buyer.activity.MainActivity;
import com.quarolin.buyer.dialogs.WallpaperTypeDialogFragment;
import com.quarolin.buyer.fragment.MainFragment;
import com.quarolin.buyer.host.HostRunner;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/** The drawer menu, opened from the toolbar as a user opens it. */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class DrawerTest {
    /**
     * The order is the index assertHighlighted takes: 0 is explore, 1 lightboxes, 2 downloads.
     */
    private static final int[] ITEMS = {R.id.drawer_item_explore, R.id.drawer_item_lightboxes, R.id.drawer_item_downloads};

    @Before
    public void setUp() throws Exception {
        Host.prepare();
    }

    @After
    public void tearDown() {
        // Also closes screens opened here through HomeScreenTest.open, since they share its
        // controller list.
        HomeScreenTest.closeAll();
    }

    /** Taps the drawer button of the toolbar the screen shows. */
    private static DrawerLayout openDrawer(DrawerActivity a) throws InterruptedException {
        // On MainActivity the toolbar sits in the main fragment's view, so it is looked up there;
        // the other drawer screens hand it out through getToolbar.
        Toolbar toolbar = a instanceof MainActivity
                ? ((MainActivity) a).mainFragment.getView().findViewById(R.id.toolbar) : a.getToolbar();
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Every ImageButton child is clicked, with no check of which one is the navigation
            // button.
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        // The drawer slides open over drawn frames; checking isDrawerOpen before frame would find
        // it still closed.
        HomeScreenTest.frame(a);
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        return drawer;
    }

    /**
     * Exactly the item at index current must have a background colour equal to R.color.green; for
     * current 1, items 0 and 2 must differ from green and item 1 must match. An item whose
     * background is not a ColorDrawable fails with a ClassCastException.
     */
    private static void assertHighlighted(DrawerActivity a, int current) {
        int green = a.getResources().getColor(R.color.green);
        for (int i = 0; i < ITEMS.length; i++) {
            View item = a.findViewById(ITEMS[i]);
            assertEquals("item " + i, i == current, ((ColorDrawable) item.getBackground()).getColor() == green);
        }
    }

    @Test
    public void drawerOpensFromTheToolbarOnHomeWithExploreHighlightedAndSignedOutItems() throws Exception {
        MainActivity a = HomeScreenTest.start();
        openDrawer(a);
        assertHighlighted(a, 0);
        // Signed out, lightboxes, downloads and contact us are hidden while the tab host stays
        // visible.
        assertEquals(View.GONE, a.findViewById(R.id.drawer_item_lightboxes).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.drawer_item_downloads).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.drawer_item_contact_us).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(android.R.id.tabhost).getVisibility());
    }

    @Test
    public void exploreOnHomeSlidesUpTheRows() throws Exception {
        MainActivity a = HomeScreenTest.start();
        DrawerLayout drawer = openDrawer(a);
        a.findViewById(R.id.drawer_item_explore).performClick();
        // Two frame rounds, so the drawer's closing and the panel's expanding can both end before
        // their states are read.
        HomeScreenTest.frame(a);
        HomeScreenTest.frame(a);
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, a.mainFragment.mSlidingUpPanelLayout.getPanelState());
        assertEquals(View.VISIBLE, a.findViewById(R.id.main_sections_wrapper).getVisibility());
        assertFalse(drawer.isDrawerOpen(Gravity.START));
    }

    @Test
    public void signedInItemsReachLightboxesAndDownloadsWhichAreHighlightedAndExploreLeadsHome() throws Exception {
        // Signing in before start lets the drawer's header show the name signIn returns.
        String user = Host.signIn("secret1");
        MainActivity a = HomeScreenTest.start();
        openDrawer(a);
        assertEquals(user, ((TextView) a.findViewById(R.id.drawer_user_name)).getText().toString());

        a.findViewById(R.id.drawer_item_lightboxes).performClick();
        // open checks that the intent targets LightboxesActivity before building it; frame lays
        // the new screen out so its toolbar button can be clicked.
        LightboxesActivity lightboxes = HomeScreenTest.open(LightboxesActivity.class, shadowOf(a).getNextStartedActivity());
        HomeScreenTest.frame(lightboxes);
        openDrawer(lightboxes);
        assertHighlighted(lightboxes, 1);

        lightboxes.findViewById(R.id.drawer_item_downloads).performClick();
        DownloadsActivity downloads = HomeScreenTest.open(DownloadsActivity.class, shadowOf(lightboxes).getNextStartedActivity());
        HomeScreenTest.frame(downloads);
        openDrawer(downloads);
        assertHighlighted(downloads, 2);

        downloads.findViewById(R.id.drawer_item_explore).performClick();
        Intent home = shadowOf(downloads).getNextStartedActivity();
        assertTrue(home.getBooleanExtra(MainFragment.KEY_OPEN_EXPLORE, false));
        // standard launch mode: CLEAR_TOP finishes the old home screen and a new one reads the flag in onCreate
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Standard launch mode means the intent is built into a new MainActivity with open, rather
        // than handed to the old instance.
        assertEquals(ActivityInfo.LAUNCH_MULTIPLE, a.getPackageManager().resolveActivity(home, 0).activityInfo.launchMode);
        MainActivity again = HomeScreenTest.open(MainActivity.class, home);
        HomeScreenTest.frame(again);
        // The new home screen reads KEY_OPEN_EXPLORE in creation and expands the panel without a
        // drawer click.
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, again.mainFragment.mSlidingUpPanelLayout.getPanelState());
    }

    @Test
    public void dailyWallpaperCheckboxAsksForTheTypeAndUncheckingStoresNone() throws Exception {
        MainActivity a = HomeScreenTest.start();
        openDrawer(a);
        CheckBox box = a.findViewById(R.id.drawer_wallpaper_checkbox);
        assertFalse(box.isChecked());
        box.performClick();
        // Settling commits the fragment transaction that shows the type dialog; until then
        // findFragmentByTag returns null.
        Host.settle();
        DialogFragment type = (DialogFragment) a.getSupportFragmentManager()
                .findFragmentByTag(WallpaperTypeDialogFragment.class.getCanonicalName());
        // The dialog is tagged with its class's canonical name; choosing home and submitting
        // stores "home" and checks the box.
        type.getDialog().findViewById(R.id.option_home).performClick();
        type.getDialog().findViewById(R.id.btn_submit).performClick();
        Host.settle();
        assertEquals("home", App.getInstance().getPreferences().getWallpaperType());
        assertTrue(box.isChecked());

        // Unchecking stores "none" and clears the box straight away, with no settle or dialog in
        // between.
        box.performClick();
        assertEquals("none", App.getInstance().getPreferences().getWallpaperType());
        assertFalse(box.isChecked());
    }
}
