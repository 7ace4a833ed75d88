package com.quarolin.buyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.quarolin.buyer.activity.ImageDetailsActivity;
import com.quarolin.buyer.activity.ImageFreeDetailsActivity;
import com.quarolin.buyer.activity.MainActivity;
import com.quarolin.buyer.activity.RelatedPaidImagesActivity;
import com.quarolin.buyer.activity.SearchActivity;
import com.quarolin.buyer.dialogs.ReportImageDialogFragment;
import com.quarolin.buyer.host.HostRunner;
import com.quarolin.buyer.picture.Picture;
import com.quarolin.buyer.picture.adapter.ResultsAdapter;
import com.quarolin.buyer.picture.fragment.ImageDetailsFragment;
import com.quarolin.buyer.picture.fragment.ReportImageSuccessDialogFragment;
import com.quarolin.buyer.picture.service.PictureDownloadService;
import com.quarolin.buyer.picture.service.PictureService;
import com.quarolin.buyer.views.TouchImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

/** The image details jobs, each started from a list as a user does (home row, search result, related row). */
@RunWith(HostRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ImageDetailsTest {
    /**
     * Controller of the last home screen built by home(); kept so a test can pause, stop and
     * destroy that screen itself when it leaves it.
     */
    private ActivityController<MainActivity> home;

    /**
     * Runs before each test, so every test starts with permissions granted, providers installed
     * and the choreographer paused.
     */
    @Before
    public void setUp() throws Exception {
        Host.prepare();
    }

    /** The intent as the system hands it to the started activity: written to a parcel and read back. */
    static Intent parcelled(Intent intent) {
        // Parcel.obtain hands out a pooled parcel; the finally block gives it back whether reading
        // succeeds or throws.
        Parcel p = Parcel.obtain();
        try {
            // Writing and reading back pushes every extra through its Parcelable or Serializable
            // code, so an extra that cannot cross into another process fails here rather than
            // passing as the same in-memory object.
            intent.writeToParcel(p, 0);
            // Reading must start at offset 0, where writeToParcel began; without the reset
            // createFromParcel would start at the end of the written data.
            p.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(p);
        } finally {
            p.recycle();
        }
    }

    /** Starts the screen that `from` started last, as the system does, and lets it load. */
    static <T extends Activity> T follow(Activity from, Class<T> expected) throws Exception {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call yields
        // the next one; if nothing was started it is null and open fails on its component.
        return open(shadowOf(from).getNextStartedActivity(), expected);
    }

    static <T extends Activity> T open(Intent next, Class<T> expected) throws Exception {
        // Checks the intent names the expected activity before building it, so a tap that opens
        // another screen fails with both class names.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        T started = Robolectric.buildActivity(expected, parcelled(next)).setup().get();
        // Two settles: each idles the main looper 25 times by 100 ms, so the clock moves 2.5 s per
        // call and 5 s in all, with about 2 s of real sleep for background requests that start
        // only after earlier answers arrive.
        Host.settle();
        Host.settle();
        return started;
    }

    private MainActivity home() throws Exception {
        home = Robolectric.buildActivity(MainActivity.class).setup();
        Host.settle();
        Host.settle();
        return home.get();
    }

    /**
     * Looks inside the editors' choice section first, so the row found is that section's recycler
     * view and not another section's view with the same id.
     */
    private static RecyclerView editorsChoiceRow(Activity main) {
        return main.findViewById(R.id.main_screen_section_editors_choice).findViewById(R.id.images_recycler_view);
    }

    /** Searches as the search dialogs do and taps the first result. */
    private static ImageDetailsActivity openFromSearch(String keywords, boolean free) throws Exception {
        Activity search = search(keywords, free);
        // findViewById returns the first view with that id in traversal order, which is the first
        // result's image.
        search.findViewById(R.id.search_results_wrapper).findViewById(R.id.image).performClick();
        // follow asserts the free class yet the result is returned as ImageDetailsActivity, so the
        // free details screen is a subclass of the paid one.
        return free ? follow(search, ImageFreeDetailsActivity.class) : follow(search, ImageDetailsActivity.class);
    }

    private static Activity search(String keywords, boolean free) throws Exception {
        // key_is_free is added only for free searches; a paid search leaves the extra absent
        // rather than false.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("key_keywords", keywords);
        if (free) intent.putExtra("key_is_free", true);
        // Only one settle; callers that open a result go through follow, which settles twice more.
        Activity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        Host.settle();
        return search;
    }

    private static ArrayList<String> resultIds(Activity search) {
        // The casts expect ListView to wrap the ResultsAdapter in a HeaderViewListAdapter, as it
        // does once header or footer views are added; otherwise they throw ClassCastException.
        ListView list = search.findViewById(R.id.search_results_wrapper);
        ArrayList<String> ids = new ArrayList<>();
        for (Picture p : ((ResultsAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getPictureList()) ids.add(p.getImageId());
        return ids;
    }

    /** The page the pager shows. */
    private static View page(ImageDetailsActivity details) {
        // The pager also keeps neighbouring pages as fragments; the shown one is picked by its
        // user-visible hint, and an AssertionError means no fragment has it, e.g. before the pager
        // is filled.
        for (Fragment f : details.getSupportFragmentManager().getFragments()) {
            if (f instanceof ImageDetailsFragment && f.getUserVisibleHint()) return f.getView();
        }
        throw new AssertionError("no current page");
    }

    private static String text(View root, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView, and
        // NullPointerException if the root lacks the id.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        // Searches the whole window, so toolbar views such as the title are found as well as
        // content views.
        return text(screen.getWindow().getDecorView(), id);
    }

    private static Intent sent(Intent chooser) {
        // Share buttons wrap their send intent in a chooser; this unwraps it and checks both
        // actions, so a direct send or another action fails.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    private static void doubleTap(View v) {
        // Two press-release pairs at the same point (300,300), each press 50 ms, the second
        // starting 150 ms after the first, inside the platform's 300 ms double-tap timeout.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 300, 300, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, 300, 300, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, 300, 300, 0));
    }

    @Test
    public void paidDetailsFromHomeRowShowThePictureSizesAndPageThroughTheRow() throws Exception {
        MainActivity main = home();
        RecyclerView row = editorsChoiceRow(main);
        // Keeps the last match; if no laid-out child has the title, position stays -1,
        // getChildAt(-1) returns null and the click throws NullPointerException.
        int position = -1;
        for (int i = 0; i < row.getChildCount(); i++) {
            if (text(row.getChildAt(i), R.id.thumbnail_text).equals("New York skyline at night")) position = i;
        }
        row.getChildAt(position).findViewById(R.id.thumbnail_img).performClick();
        ImageDetailsActivity details = follow(main, ImageDetailsActivity.class);

        ViewPager pager = details.findViewById(R.id.image_details_pager);
        assertEquals(position, pager.getCurrentItem());
        // Compares with the adapter's item count, not the child count, so every picture of the row
        // is a page even if its thumbnail is not laid out.
        assertEquals(row.getAdapter().getItemCount(), pager.getAdapter().getCount());
        assertEquals("New York skyline at night", text(details, R.id.toolbar_title));
        View page = page(details);
        assertEquals("54120021", text(page, R.id.tvPicId));
        assertEquals("Panorama of the Manhattan skyline with city lights.", text(page, R.id.tvPictureDesc));
        assertEquals("Daniel Okafor", text(page, R.id.tvAuthor));
        assertTrue(text(page, R.id.tvDownloads).matches("\\d+"));
        assertEquals("Commercial", text(page, R.id.tvLicense));
        assertEquals(View.VISIBLE, page.findViewById(R.id.rlPicInfo).getVisibility());
        TabWidget tabs = page.findViewById(android.R.id.tabs);
        // Six size tabs in this order; index 5, the Max tab, is the one another test expects
        // hidden when the picture lacks its X size.
        String[] labels = {"XS", "S", "M", "L", "XL", "Max"};
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], text(tabs.getChildTabViewAt(i), R.id.tabsText));
            assertEquals(View.VISIBLE, tabs.getChildTabViewAt(i).getVisibility());
        }
        // the default size (L) is selected; a tap on XS shows its resolution and price
        assertEquals("2400x800px", text(page, R.id.tvResolution));
        assertEquals("13 credits", text(page, R.id.tvPrice));
        // The tap selects the XS tab; the settle lets the page handle the change before resolution
        // and price are read.
        tabs.getChildTabViewAt(0).performClick();
        Host.settle();
        assertEquals("480x160px", text(page, R.id.tvResolution));
        assertEquals("2 credits", text(page, R.id.tvPrice));

        // Moving one page right assumes the tapped picture is not the last of the row; the next
        // title is read from the row's next child, which must be laid out.
        pager.setCurrentItem(position + 1);
        Host.settle();
        String next = text(row.getChildAt(position + 1), R.id.thumbnail_text);
        assertEquals(next, text(details, R.id.toolbar_title));
        // page() is called again because the visible fragment changed; the page variable still
        // refers to the first picture's page.
        assertFalse(text(page(details), R.id.tvPicId).equals("54120021"));
    }

    @Test
    public void detailsRestoredAfterTheProcessWasKilledShowThePictureAgain() throws Exception {
        Picture picture = new Picture();
        picture.setImageId("54120021");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageDetailsActivity.class)
                .putParcelableArrayListExtra("ImageIds", new ArrayList<>(Arrays.asList(picture))).putExtra("ImageIdsPos", 0);
        ActivityController<ImageDetailsActivity> shown = Robolectric.buildActivity(ImageDetailsActivity.class, parcelled(intent)).setup();
        Host.settle();
        Host.settle();
        assertEquals("54120021", text(page(shown.get()), R.id.tvPicId));
        // the system kills the app in the background and later restores the screen from its saved state
        Bundle state = new Bundle();
        // State is saved before stop here, while Host.recreate saves after stop; the screen must
        // restore from either order.
        shown.pause().saveInstanceState(state).stop().destroy();
        // A new activity from the same parcelled intent gets the bundle through setup(state), as
        // after the process was killed; all page fields are then checked again.
        ImageDetailsActivity restored = Robolectric.buildActivity(ImageDetailsActivity.class, parcelled(intent)).setup(state).get();
        Host.settle();
        View page = page(restored);
        assertEquals("54120021", text(page, R.id.tvPicId));
        assertEquals("Panorama of the Manhattan skyline with city lights.", text(page, R.id.tvPictureDesc));
        assertEquals("Commercial", text(page, R.id.tvLicense));
        assertEquals(View.VISIBLE, page.findViewById(R.id.rlPicInfo).getVisibility());
        assertEquals("2400x800px", text(page, R.id.tvResolution));
    }

    @Test
    public void maxTabIsHiddenWhenThePictureHasNoXSize() throws Exception {
        ImageDetailsActivity details = openFromSearch("manhattan", false);
        TabWidget tabs = page(details).findViewById(android.R.id.tabs);
        assertEquals(View.VISIBLE, tabs.getChildTabViewAt(5).getVisibility());

        // the stand-in's answer for the same picture, without the original (X) size
        JSONObject answer = PictureService.getInstance(details, App.getInstance().getBus()).getPaidImage("54120021").getData();
        JSONArray sizes = answer.getJSONArray("Sizes");
        // Walks backwards so removing entry i does not shift entries not yet checked; every entry
        // with Size X is removed.
        for (int i = sizes.length() - 1; i >= 0; i--) {
            if (sizes.getJSONObject(i).getString("Size").equals("X")) sizes.remove(i);
        }
        // The page reacts to the loaded event on the app bus: with no X size the Max tab goes,
        // while XL at index 4 stays.
        App.getInstance().getBus().post(new PictureService.GetPaidImageLoadedEvent(Picture.buildFromPaidImageJSON(answer), true));
        Host.settle();
        assertEquals(View.GONE, tabs.getChildTabViewAt(5).getVisibility());
        assertEquals(View.VISIBLE, tabs.getChildTabViewAt(4).getVisibility());
    }

    /** Narrow screen and real text measuring, so the description is cut to its 3 lines. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w200dp-h640dp-mdpi")
    public void freeDetailsFromFreeSearchShowFreePriceWithoutTabsAndExpandTheDescription() throws Exception {
        // A free search opens free details: no tab host, the price reads Free and its label is
        // hidden, yet a resolution is still shown.
        ImageDetailsActivity details = openFromSearch("sunflower", true);
        assertEquals("Sunflower field in summer", text(details, R.id.toolbar_title));
        View page = page(details);
        assertEquals("54120005", text(page, R.id.tvPicId));
        assertEquals("Marta Keller", text(page, R.id.tvAuthor));
        assertNull(page.findViewById(android.R.id.tabhost));
        assertEquals("Free", text(page, R.id.tvPrice));
        assertEquals(View.GONE, page.findViewById(R.id.tvPriceText).getVisibility());
        assertTrue(text(page, R.id.tvResolution).matches("\\d+x\\d+px"));

        String description = "Endless field of sunflowers under a clear blue sky.";
        TextView cut = page.findViewById(R.id.tvPictureDesc);
        View full = page.findViewById(R.id.buttons_wrapper);
        // Tapping the cut text hides it and shows the full view; that view's description is read
        // from its field named text by reflection.
        cut.performClick();
        assertEquals(View.GONE, cut.getVisibility());
        assertEquals(description, ReflectionHelpers.getField(full, "text"));
        // Tapping the full view brings back the cut text, which still holds the whole description
        // string.
        full.performClick();
        assertEquals(View.VISIBLE, cut.getVisibility());
        assertEquals(description, cut.getText().toString());
    }

    @Test
    public void licenceTapShowsCommercialOrEditorialInfo() throws Exception {
        // Each case: the search keywords, the licence label on the page, and the title of the info
        // dialog the label opens.
        String[][] cases = {{"manhattan", "Commercial", "Commercial royalty-free license"},
                {"surfer", "Editorial use only", "Editorial royalty-free license"}};
        for (String[] c : cases) {
            View page = page(openFromSearch(c[0], false));
            assertEquals(c[1], text(page, R.id.tvLicense));
            page.findViewById(R.id.tvLicense).performClick();
            Host.settle();
            // getLatestDialog returns the most recently shown dialog, here the licence info just
            // opened.
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(c[2], text(dialog.getWindow().getDecorView(), R.id.license_info_title));
            // A tap on the wrapper dismisses the dialog, checked after the settle.
            dialog.findViewById(R.id.license_info_wrapper).performClick();
            Host.settle();
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void licenceInfoKeepsItsLicenceWhenTheScreenIsRecreated() throws Exception {
        // Built step by step rather than with follow, to keep the controller Host.recreate needs.
        Activity search = search("surfer", false);
        search.findViewById(R.id.search_results_wrapper).findViewById(R.id.image).performClick();
        ActivityController<ImageDetailsActivity> details = Robolectric.buildActivity(ImageDetailsActivity.class,
                parcelled(shadowOf(search).getNextStartedActivity())).setup();
        Host.settle();
        Host.settle();
        page(details.get()).findViewById(R.id.tvLicense).performClick();
        Host.settle();
        // After recreate the latest dialog is the one the new screen shows, so the editorial title
        // shows the licence kind survived the saved state.
        Host.recreate(details);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Editorial royalty-free license", text(dialog.getWindow().getDecorView(), R.id.license_info_title));
    }

    @Test
    public void shareTweetPlusOneAndLikeActWithThePictureLink() throws Exception {
        ImageDetailsActivity details = openFromSearch("manhattan", false);
        View page = page(details);
        String link = Host.server().baseUrl().replace("/api/", "/photo/54120021");

        page.findViewById(R.id.picture_share).performClick();
        // Each button starts an activity; getNextStartedActivity takes the intents in the order
        // the taps made them.
        Intent share = sent(shadowOf(details).getNextStartedActivity());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(link));
        assertEquals("New York skyline at night", share.getStringExtra(Intent.EXTRA_SUBJECT));

        page.findViewById(R.id.picture_social_likes).performClick();
        // The likes button opens the socials row; its close button later hides it and brings back
        // the share button.
        assertEquals(View.VISIBLE, page.findViewById(R.id.socials_wrapper).getVisibility());
        page.findViewById(R.id.tweet_button).performClick();
        String tweet = sent(shadowOf(details).getNextStartedActivity()).getStringExtra(Intent.EXTRA_TEXT);
        // The tweet starts with the title, a fixed phrase with the id, a newline and the link.
        assertTrue(tweet.startsWith("New York skyline at night. Stock Photo - Image: 54120021\n" + link));
        page.findViewById(R.id.plus_one_button).performClick();
        assertEquals(link, sent(shadowOf(details).getNextStartedActivity()).getStringExtra(Intent.EXTRA_TEXT));
        // Facebook's library (12.0.1) likes the picture's page; it enables the button only for a
        // Facebook login, its like dialog being retired.
        View like = page.findViewById(R.id.fb_like_view);
        assertEquals(link, ReflectionHelpers.getField(like, "objectId"));
        page.findViewById(R.id.picture_close_button).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.socials_wrapper).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.picture_share).getVisibility());
    }

    @Test
    public void freeDownloadPromoDialogSharesFourWays() throws Exception {
        ImageDetailsActivity details = openFromSearch("sunflower", true);
        String link = Host.server().baseUrl().replace("/api/", "/photo/54120005");
        // One button per round; each tap closes the promo, so each round posts
        // DownloadStartedEvent again to reopen it.
        int[] buttons = {R.id.tweet_button, R.id.facebook_button, R.id.google_plus_button, R.id.send_email};
        Intent[] started = new Intent[buttons.length];
        for (int i = 0; i < buttons.length; i++) {
            // what the download posts when the file starts to arrive
            App.getInstance().getBus().post(new PictureDownloadService.DownloadStartedEvent("54120005"));
            Host.settle();
            Dialog promo = ShadowDialog.getLatestDialog();
            assertTrue(promo.isShowing());
            promo.findViewById(buttons[i]).performClick();
            Host.settle();
            assertFalse(promo.isShowing());
            started[i] = shadowOf(details).getNextStartedActivity();
        }
        String text = "Sunflower field in summer. Stock Photo - Image: 54120005\n" + link;
        assertTrue(sent(started[0]).getStringExtra(Intent.EXTRA_TEXT).startsWith(text));
        // The second button starts an activity by class name; its link is found in the string form
        // of the extras bundle.
        assertEquals("com.facebook.FacebookActivity", started[1].getComponent().getClassName());
        assertTrue(started[1].getExtras().toString().contains("link=" + link));
        // The third button sends a plain ACTION_SEND with no chooser, unlike the first and fourth.
        assertEquals(Intent.ACTION_SEND, started[2].getAction());
        assertTrue(started[2].getStringExtra(Intent.EXTRA_TEXT).startsWith(text));
        Intent mail = sent(started[3]);
        // The mail intent has the rfc822 type and a subject of the title, a dash and the id.
        assertEquals("message/rfc822", mail.getType());
        assertEquals("Sunflower field in summer - 54120005", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void previewTapGoesFullscreenAndATapLeavesItOnlyWhenNotZoomed() throws Exception {
        ImageDetailsActivity details = openFromSearch("manhattan", false);
        View page = page(details);
        TouchImageView full = page.findViewById(R.id.fullscreenImage);
        // A tap on the preview shows the zoomable full-screen image and hides the scroll view,
        // footer and action bar.
        page.findViewById(R.id.imgSelected).performClick();
        Host.settle();
        assertEquals(View.VISIBLE, full.getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.scrollView).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.footer).getVisibility());
        assertFalse(details.getSupportActionBar().isShowing());

        // Zoomed in by a double tap, a single tap leaves full screen shown.
        doubleTap(full);
        assertTrue(full.isZoomedIn());
        full.performClick();
        Host.settle();
        assertEquals(View.VISIBLE, full.getVisibility());

        // A second double tap zooms back out; the next tap leaves full screen and restores the
        // preview, footer and action bar.
        doubleTap(full);
        assertFalse(full.isZoomedIn());
        full.performClick();
        Host.settle();
        assertEquals(View.GONE, full.getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.imgSelected).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.footer).getVisibility());
        assertTrue(details.getSupportActionBar().isShowing());
    }

    @Test
    public void relatedRowsOpenTheTappedPictureAndViewAll() throws Exception {
        ImageDetailsActivity details = openFromSearch("manhattan", false);
        ViewGroup sections = page(details).findViewById(R.id.llSimilarSection);
        String[] titles = {"More from Daniel Okafor", "Similar images", "More in Cities"};
        // This picture gets exactly three related sections, in this order.
        assertEquals(titles.length, sections.getChildCount());
        for (int i = 0; i < titles.length; i++) assertEquals(titles[i], text(sections.getChildAt(i), R.id.section_name));

        View first = sections.getChildAt(0);
        ((RecyclerView) first.findViewById(R.id.images_recycler_view)).getChildAt(1).findViewById(R.id.thumbnail_img).performClick();
        Intent tapped = shadowOf(details).getNextStartedActivity();
        ArrayList<Picture> row = tapped.getParcelableArrayListExtra("ImageIds");
        assertEquals(1, tapped.getIntExtra("ImageIdsPos", -1));
        // open parcels the intent, so the pager starts at index 1 showing the tapped picture.
        ImageDetailsActivity related = open(tapped, ImageDetailsActivity.class);
        assertEquals(row.get(1).getImageId(), text(page(related), R.id.tvPicId));
        assertEquals(1, ((ViewPager) related.findViewById(R.id.image_details_pager)).getCurrentItem());

        // View all on the first section lists related pictures, including the original and the
        // tapped one.
        first.findViewById(R.id.section_view_all).performClick();
        Activity all = follow(details, RelatedPaidImagesActivity.class);
        assertEquals("More from Daniel Okafor", text(all, R.id.toolbar_title));
        assertTrue(resultIds(all).containsAll(Arrays.asList("54120021", row.get(1).getImageId())));
    }

    @Test
    public void reportReachesTheServerShowsSuccessAtHomeAndLeavesThePictureOut() throws Exception {
        String user = Host.signIn("secret12");
        // The picture is found in search before the report; the test's last line checks it is gone
        // afterwards.
        assertTrue(resultIds(search("manhattan", false)).contains("54120021"));
        MainActivity main = home();
        View thumb = null;
        RecyclerView row = editorsChoiceRow(main);
        for (int i = 0; i < row.getChildCount(); i++) {
            if (text(row.getChildAt(i), R.id.thumbnail_text).equals("New York skyline at night")) {
                thumb = row.getChildAt(i).findViewById(R.id.thumbnail_img);
            }
        }
        thumb.performClick();
        // Home is paused and stopped as when details covers it; the controller is kept so it can
        // be destroyed later.
        home.pause().stop();
        ActivityController<ImageDetailsActivity> shown = Robolectric.buildActivity(ImageDetailsActivity.class,
                parcelled(shadowOf(main).getNextStartedActivity())).setup();
        Host.settle();
        Host.settle();
        page(shown.get()).findViewById(R.id.btn_send_report).performClick();
        Host.settle();
        // The report form is found by its fragment tag, the class's canonical name.
        Dialog dialog = ((DialogFragment) shown.get().getSupportFragmentManager()
                .findFragmentByTag(ReportImageDialogFragment.class.getCanonicalName())).getDialog();

        // no reason chosen
        dialog.findViewById(R.id.btn_submit).performClick();
        Host.settle();
        // Submitting with no reason shows a toast and sends nothing, so the account's Reports
        // stays empty.
        assertEquals("Please choose a reason", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Host.account(user).getJSONArray("Reports").length());

        ((RadioButton) dialog.findViewById(R.id.report_reason_offensive)).setChecked(true);
        dialog.findViewById(R.id.btn_submit).performClick();
        Host.settle();
        // One report arrives with the picture id and the reason's text.
        JSONArray reports = Host.account(user).getJSONArray("Reports");
        assertEquals(1, reports.length());
        assertEquals("54120021", reports.getJSONObject(0).getString("ImageId"));
        assertEquals("Offensive or inappropriate content", reports.getJSONObject(0).getString("Reason"));

        // back on the home screen: CLEAR_TOP finishes the screens above and the old home screen, and
        // a new one reads the flag
        Intent back = shadowOf(shown.get()).getNextStartedActivity();
        // Masking with the flag checks that CLEAR_TOP is set whatever other flags come with it.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The test ends the details screen and the old home itself, as CLEAR_TOP would, before the
        // intent builds a new home.
        shown.pause().stop().destroy();
        home.destroy();
        MainActivity newHome = open(back, MainActivity.class);
        // The new home shows the success dialog under the tag "dialog".
        DialogFragment success = (DialogFragment) newHome.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(success instanceof ReportImageSuccessDialogFragment);
        assertTrue(success.getDialog().isShowing());

        // reported already: opened again from a list that still holds it, its report dialog shows
        // the success view, and later lists leave it out
        success.getDialog().findViewById(R.id.btn_close).performClick();
        // Reopens with the same intent, whose list still holds the reported picture.
        ImageDetailsActivity again = open(shown.get().getIntent(), ImageDetailsActivity.class);
        page(again).findViewById(R.id.btn_send_report).performClick();
        Host.settle();
        DialogFragment form = (DialogFragment) again.getSupportFragmentManager()
                .findFragmentByTag(ReportImageDialogFragment.class.getCanonicalName());
        // The form's header is hidden and its content slot holds the success fragment instead of
        // the reasons.
        assertEquals(View.GONE, form.getView().findViewById(R.id.header).getVisibility());
        assertTrue(form.getChildFragmentManager().findFragmentById(R.id.content) instanceof ReportImageSuccessDialogFragment);
        // A fresh search no longer returns the reported picture.
        assertFalse(resultIds(search("manhattan", false)).contains("54120021"));
    }

    @Test
    public void lightboxButtonAddsAndRemovesSignedInAndAsksToSignInSignedOut() throws Exception {
        // Still signed out here, so the lightbox tap opens a sign-in dialog whose second tab reads
        // Sign in.
        View button = page(openFromSearch("manhattan", false)).findViewById(R.id.btnAddToLightbox);
        button.performClick();
        Host.settle();
        Dialog signIn = ShadowDialog.getLatestDialog();
        assertTrue(signIn.isShowing());
        TabWidget tabs = signIn.findViewById(android.R.id.tabs);
        assertEquals("Sign in", text(tabs.getChildTabViewAt(1), R.id.tabTitleText));

        String user = Host.signIn("secret12");
        MainActivity main = home(); // a signed-in home screen makes the default lightbox
        editorsChoiceRow(main).getChildAt(0).findViewById(R.id.thumbnail_img).performClick();
        View page = page(follow(main, ImageDetailsActivity.class));
        String id = text(page, R.id.tvPicId);
        page.findViewById(R.id.btnAddToLightbox).performClick();
        Host.settle();
        // The first lightbox counts one image, given as the string 1, and contains the id; a
        // second tap takes the picture out again.
        JSONObject lightbox = Host.account(user).getJSONArray("Lightboxes").getJSONObject(0);
        assertEquals("1", lightbox.getString("ImagesCount"));
        assertTrue(lightbox.toString().contains(id));
        page.findViewById(R.id.btnAddToLightbox).performClick();
        Host.settle();
        assertEquals("0", Host.account(user).getJSONArray("Lightboxes").getJSONObject(0).getString("ImagesCount"));
    }

    /** DrawerActivity.openImageDetails (and MobileLightbox) put the list as a plain ArrayList extra. */
    @Test
    public void listPutAsPlainArrayListExtraOpensDetailsAfterParcelling() throws Exception {
        // No settles: openImageDetails is called directly, and follow parcels its intent, so the
        // list extra must survive parcelling.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Picture picture = new Picture();
        picture.setImageId("54120021");
        main.openImageDetails(picture);
        ImageDetailsActivity details = follow(main, ImageDetailsActivity.class);
        assertNotNull(details.findViewById(R.id.image_details_pager));
        assertEquals("54120021", text(page(details), R.id.tvPicId));
        assertEquals("New York skyline at night", text(details, R.id.toolbar_title));
    }
}
