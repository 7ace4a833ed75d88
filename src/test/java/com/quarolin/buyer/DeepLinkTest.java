package com.quarolin.buyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quarolin.buyer.activity.CategoriesActivity;
import com.quarolin.buyer.activity.DownloadsActivity;
import com.quarolin.buyer.activity.DrawerActivity;
import com.quarolin.buyer.activity.EditorsChoiceActivity;
import com.quarolin.buyer.activity.FeaturedContributorsActivity;
import com.quarolin.buyer.activity.ImageDetailsActivity;
import com.quarolin.buyer.activity.LightboxPicturesActivity;
import com.quarolin.buyer.activity.LightboxesActivity;
import com.quarolin.buyer.activity.MainActivity;
import com.quarolin.buyer.activity.RelatedPaidImagesActivity;
import com.quarolin.buyer.activity.SearchActivity;
import com.quarolin.buyer.activity.SubcategoryActivity;
import com.quarolin.buyer.host.HostRunner;
import com.quarolin.buyer.picture.Picture;
import com.quarolin.buyer.picture.RelatedImage;
import com.quarolin.buyer.picture.adapter.ResultsAdapter;
import com.quarolin.buyer.picture.fragment.BaseSearchResultsFragment;
import com.quarolin.buyer.picture.fragment.LightboxListFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Links android-app://com.quarolin.buy/... as the system hands them over: it finds the activity whose filter takes
 * the link (MainActivity) and starts it with the VIEW intent; the app routes the link (DeepLinkingService).
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class DeepLinkTest {
    /**
     * Replaced on each link call, so it holds the home screen of the most recent link.
     */
    private MainActivity home;
    private ActivityController<MainActivity> homeController;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
    }

    @After
    public void tearDown() {
        // Closes every controller the tests added to HomeScreenTest.started.
        HomeScreenTest.closeAll();
    }

    /** Opens the link as the system does; returns the screen the app started for it, or null. */
    private Intent link(String pathAndQuery) throws Exception {
        Context app = App.getInstance();
        // Links from outside arrive with the BROWSABLE category, which the manifest filter has to
        // accept.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("android-app://com.quarolin.buy" + pathAndQuery))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // resolveActivity matches the intent against the manifest's filters the way the system
        // would.
        ResolveInfo taker = app.getPackageManager().resolveActivity(view, 0);
        assertEquals(MainActivity.class.getName(), taker.activityInfo.name);
        // standard launch mode: each link gets a MainActivity of its own
        assertEquals(ActivityInfo.LAUNCH_MULTIPLE, taker.activityInfo.launchMode);
        // Makes the intent explicit, as the resolved intent is when the system starts the
        // activity.
        view.setClassName(app, taker.activityInfo.name);
        homeController = Robolectric.buildActivity(MainActivity.class, view).setup();
        HomeScreenTest.started.add(homeController);
        home = homeController.get();
        Host.settle();
        Host.settle();
        // Null when MainActivity started nothing for the link; the unknown-path test depends on
        // that.
        return shadowOf(home).getNextStartedActivity();
    }

    /** Starts the screen as the system does (the intent goes through a parcel) and lets it load. */
    private static <T extends Activity> T open(Intent next, Class<T> expected) throws Exception {
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // Passing the intent through a parcel drops anything that would not survive the real
        // handover.
        ActivityController<T> c = Robolectric.buildActivity(expected, ImageDetailsTest.parcelled(next)).setup();
        HomeScreenTest.started.add(c);
        Host.settle();
        Host.settle();
        // A finishing screen would mean it refused its intent.
        assertFalse(c.get().isFinishing());
        return c.get();
    }

    private static BaseSearchResultsFragment results(FragmentActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof BaseSearchResultsFragment) return (BaseSearchResultsFragment) f;
        }
        throw new AssertionError("no results on " + a);
    }

    private static List<String> ids(FragmentActivity a) {
        List<String> ids = new ArrayList<>();
        for (Picture p : pictures(a)) ids.add(p.getImageId());
        return ids;
    }

    private static List<Picture> pictures(FragmentActivity a) {
        // ListView wraps its adapter in a HeaderViewListAdapter when it has headers or footers, so
        // the wrapper is removed to reach the ResultsAdapter.
        ListAdapter adapter = ((ListView) results(a).getView().findViewById(R.id.search_results_wrapper)).getAdapter();
        if (adapter instanceof HeaderViewListAdapter) adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        return ((ResultsAdapter) adapter).getPictureList();
    }

    @Test
    public void browseLinksOpenTheirScreensAtTheirOffsets() throws Exception {
        EditorsChoiceActivity editors = open(link("/EditorsChoice?Offset=40"), EditorsChoiceActivity.class);
        // These screens receive the link's Offset as a string argument, unchanged.
        assertEquals("40", results(editors).getArguments().getString("Offset"));
        assertFalse(pictures(editors).isEmpty());

        FeaturedContributorsActivity featured = open(link("/FeaturedContributors?Offset=0"), FeaturedContributorsActivity.class);
        assertEquals("0", results(featured).getArguments().getString("Offset"));
        assertFalse(pictures(featured).isEmpty());

        open(link("/Categories"), CategoriesActivity.class);

        Intent subcategory = link("/Subcategory?CategoryId=1&Offset=0");
        // CategoryId is passed on under key_category_id, while Offset keeps its own name.
        assertEquals("1", subcategory.getStringExtra("key_category_id"));
        assertEquals("0", subcategory.getStringExtra("Offset"));
        open(subcategory, SubcategoryActivity.class);
    }

    @Test
    public void searchLinkSearchesItsKeywordsWithItsFilters() throws Exception {
        // Only Portrait is on, so each result must be taller than it is wide.
        Intent search = link("/Search?Keywords=people&Landscape=0&Portrait=1&Square=0&Panorama=0&OrderBy=Newest");
        assertEquals("people", search.getStringExtra("key_keywords"));
        SearchActivity results = open(search, SearchActivity.class);
        List<Picture> found = pictures(results);
        assertFalse(found.isEmpty());
        for (Picture p : found) assertTrue(p.getImageId(), p.getHeight() > p.getWidth());
    }

    @Test
    public void relatedLinkShowsThePicturesOfItsVerb() throws Exception {
        Intent related = link("/RelatedPaidImagesActivity?Verb=GetSimilarImages&ImageId=54120001");
        // The verb reaches the screen inside a RelatedImage.More parcelable, not as a plain extra.
        RelatedImage.More more = related.getParcelableExtra("More");
        assertEquals("GetSimilarImages", more.getVerb());
        RelatedPaidImagesActivity screen = open(related, RelatedPaidImagesActivity.class);
        // The expected IDs come from the same call made with a guest session, and the screen must
        // show them in the same order.
        JSONArray similar = api(null, "GetSimilarImages", "ImageId", "54120001").getJSONArray("Images");
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < similar.length(); i++) expected.add(similar.getJSONObject(i).getString("ImageId"));
        assertFalse(expected.isEmpty());
        assertEquals(expected, ids(screen));
    }

    /** One call to the stand-in with the test's own session (a guest's for null), as the website would make it. */
    private static JSONObject api(String user, String verb, Object... kv) throws Exception {
        // With a null user only the verb is sent, which gives a guest token; otherwise it signs in
        // with the password used by Host.signIn.
        JSONObject auth = Host.call(user == null ? new JSONObject().put("Verb", "Authenticate")
                : new JSONObject().put("Verb", "Authenticate").put("Username", user).put("Password", "secret1"));
        JSONObject request = new JSONObject().put("Verb", verb).put("AuthToken", auth.getString("AuthToken"));
        // kv holds alternating keys and values, so it must have an even length.
        for (int i = 0; i < kv.length; i += 2) request.put((String) kv[i], kv[i + 1]);
        return Host.call(request);
    }

    @Test
    public void signedInLinksOpenDownloadsLightboxesAndALightboxAtItsOffset() throws Exception {
        String user = Host.signIn("secret1");
        String lightbox = api(user, "CreateLightbox", "LightboxName", "Trips").getString("LightboxId");
        List<String> newestFirst = new ArrayList<>();
        // Adds images 54120001 to 54120042; prepending each ID gives the newest-first order the
        // lightbox shows.
        for (int i = 0; i < 42; i++) {
            api(user, "AddLightboxImage", "LightboxId", lightbox, "ImageId", String.valueOf(54120001 + i));
            newestFirst.add(0, String.valueOf(54120001 + i));
        }

        Intent downloads = link("/Downloads?Offset=0");
        assertEquals("0", downloads.getStringExtra("Offset"));
        open(downloads, DownloadsActivity.class);

        LightboxesActivity lightboxes = open(link("/Lightboxes?Offset=0"), LightboxesActivity.class);
        assertEquals("0", lightboxList(lightboxes).getArguments().getString("Offset"));
        assertTrue(lightboxList(lightboxes).getLightboxesAdapter().getCount() >= 1);

        LightboxPicturesActivity pictures = open(link("/LightboxImages?LightboxId=" + lightbox + "&Offset=40"),
                LightboxPicturesActivity.class);
        assertEquals("Trips", pictures.mToolbarTitle.getText().toString());
        // the list reads the offset as a number: it starts at the second page of 40 and then loads the first above it
        assertEquals(40, results(pictures).getArguments().getInt("Offset"));
        assertEquals(newestFirst, ids(pictures));
    }

    /** A link to another account's lightbox, as someone would share it: read-only, with Copy to make it one's own. */
    @Test
    public void linkToAnotherAccountsLightboxShowsItsPicturesAndCopyOpensTheUsersOwn() throws Exception {
        // The nanoTime suffix gives each run a new owner account.
        String owner = "owner" + System.nanoTime() % 100000000;
        Host.server().createAccount(owner, "secret1", owner + "@mail.example");
        String lightbox = api(owner, "CreateLightbox", "LightboxName", "Trips").getString("LightboxId");
        api(owner, "AddLightboxImage", "LightboxId", lightbox, "ImageId", "54120001");
        api(owner, "AddLightboxImage", "LightboxId", lightbox, "ImageId", "54120002");
        String user = Host.signIn("secret1");

        LightboxPicturesActivity shared = open(link("/LightboxImages?LightboxId=" + lightbox), LightboxPicturesActivity.class);
        // Newest first: the second image added is listed first.
        assertEquals(Arrays.asList("54120002", "54120001"), ids(shared));
        // For a lightbox from another account the edit item is titled Copy.
        assertEquals(shared.getString(R.string.copy_lightbox), editItem(shared).getTitle().toString());

        shadowOf(shared).clickMenuItem(R.id.action_edit);
        Host.settle();
        // Copying starts a new LightboxPicturesActivity for the user's copy, which is editable and
        // so shows Edit.
        LightboxPicturesActivity copy = open(shadowOf(shared).getNextStartedActivity(), LightboxPicturesActivity.class);
        assertEquals(Arrays.asList("54120002", "54120001"), ids(copy));
        assertEquals(copy.getString(R.string.edit), editItem(copy).getTitle().toString());
        JSONArray own = Host.account(user).getJSONArray("Lightboxes");
        // The copy is taken to be the last lightbox in the user's account.
        JSONObject made = own.getJSONObject(own.length() - 1);
        assertEquals("Trips copy", made.getString("Name"));
        assertEquals("1", made.getString("Editable"));
        assertEquals("2", made.getString("ImagesCount"));
        // The owner still has only its one lightbox, so the copy went to the user alone.
        assertEquals(1, Host.account(owner).getJSONArray("Lightboxes").length());
    }

    private static MenuItem editItem(DrawerActivity a) {
        return a.getToolbar().getMenu().findItem(R.id.action_edit);
    }

    private static LightboxListFragment lightboxList(FragmentActivity a) {
        return (LightboxListFragment) a.getSupportFragmentManager().findFragmentByTag(LightboxListFragment.class.getCanonicalName());
    }

    /** Guests get the first, empty, page of Downloads and Lightboxes (as the router's comment says) and no lightbox. */
    @Test
    public void linksThatNeedSignInShowNothingWhenSignedOut() throws Exception {
        Intent downloads = link("/Downloads?Offset=40");
        // When signed out the link's Offset is not passed on, so the screen opens at the first
        // page.
        assertFalse(downloads.hasExtra("Offset"));
        DownloadsActivity emptyDownloads = open(downloads, DownloadsActivity.class);
        assertEquals(0, ((ListView) emptyDownloads.findViewById(R.id.downloads_listView)).getCount());

        Intent lightboxes = link("/Lightboxes?Offset=40");
        assertFalse(lightboxes.hasExtra("Offset"));
        assertEquals(0, lightboxList(open(lightboxes, LightboxesActivity.class)).getLightboxesAdapter().getCount());

        Intent lightbox = link("/LightboxImages?LightboxId=70001&Offset=40");
        assertNull(lightbox.getExtras());
        // The activity is built directly because open would fail on a finishing screen; with no
        // extras it finishes at once.
        assertTrue(Robolectric.buildActivity(LightboxPicturesActivity.class, lightbox).setup().get().isFinishing());
    }

    @Test
    public void imageDetailsLinkLoadsThePictureAndOpensItsDetails() throws Exception {
        Intent details = link("/ImageDetails?ImageId=54120004");
        ImageDetailsActivity screen = open(details, ImageDetailsActivity.class);
        // The title comes from the picture data loaded for the ID.
        assertEquals("Red tulips close-up", screen.mToolbarTitle.getText().toString());
    }

    /**
     * Coming back from the screen a link opened leaves the link (the home screen it came through closes); a second
     * link gets a home screen of its own and opens its screen.
     */
    @Test
    public void comingBackFromTheLinkedScreenLeavesTheLinkAndASecondLinkOpensItsScreen() throws Exception {
        // Each pair holds a link and the class name of the screen it must start.
        String[][] links = {{"/Search?Keywords=people", SearchActivity.class.getName()},
                {"/ImageDetails?ImageId=54120004", ImageDetailsActivity.class.getName()}};
        for (String[] l : links) {
            String path = l[0];
            assertEquals(path, l[1], link(path).getComponent().getClassName());
            // Takes the home screen through the lifecycle it goes through when the user comes back
            // to it from the started screen.
            homeController.pause().stop().restart().start().resume();
            Host.settle();
            Host.settle();
            // On return it starts nothing more and finishes, so Back leaves the link.
            assertNull(path, shadowOf(home).getNextStartedActivity());
            assertTrue(path, home.isFinishing());
        }
    }

    @Test
    public void unknownPathLeavesTheHomeScreen() throws Exception {
        // An unknown path starts nothing, and the home screen stays open with its main fragment
        // shown.
        assertNull(link("/Nowhere?ImageId=54120004"));
        assertFalse(home.isFinishing());
        assertNotNull(home.mainFragment.getView());
    }
}
