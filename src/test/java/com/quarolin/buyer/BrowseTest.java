/*
 * Walks the browsing screens by building activities with Robolectric, tapping views and following
 * the Intent each tap starts, then checking the picture ids the results adapters hold against the
 * server's catalogue. start builds and settles a screen, and next reads and checks the activity
 * the previous screen started. results, page, adapter and ids reach from a screen to its results
 * fragment and to the pictures in that fragment's ListView adapter. assertAllPages scrolls to the
 * list's end until no new picture arrives, then checks the total and that no id repeats. The
 * looper is paused, so Host.settle runs after each action before anything is read.
 */
package com.quarolin.buyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.quarolin.buyer.activity.CategoriesActivity;
import com.quarolin.buyer.activity.EditorsChoiceActivity;
import com.quarolin.buyer.activity.FeaturedContributorsActivity;
import com.quarolin.buyer.activity.ImageDetailsActivity;
import com.quarolin.buyer.activity.ImageFreeDetailsActivity;
import com.quarolin.buyer.activity.MainActivity;
import com.quarolin.buyer.activity.PortfolioActivity;
import com.quarolin.buyer.activity.RelatedPaidImagesActivity;
import com.quarolin.buyer.activity.SearchActivity;
import com.quarolin.buyer.activity.SimilarPaidImagesResultActivity;
import com.quarolin.buyer.activity.SubcategoryActivity;
import com.quarolin.buyer.category.Category;
import com.quarolin.buyer.category.fragment.SubcategoriesFragment;
import com.quarolin.buyer.host.HostRunner;
import com.quarolin.buyer.picture.Picture;
import com.quarolin.buyer.picture.adapter.GalleryRecyclerViewAdapter;
import com.quarolin.buyer.picture.adapter.ResultsAdapter;
import com.quarolin.buyer.picture.fragment.BaseSearchResultsFragment;
import com.quarolin.buyer.picture.fragment.ImageDetailsFragment;
import com.quarolin.buyer.picture.fragment.SearchImagesDialogFragment;
import com.quarolin.buyer.picture.fragment.SimilarPaidImagesResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * Browsing jobs as a user runs them against the stand-in's catalogue: categories, free and CC0
 * categories, editors' choice, featured contributors, portfolio, related and similar images.
 */
@RunWith(HostRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class BrowseTest {

    @Before
    public void setUp() throws Exception {
        // Only preparation happens before each test; nothing is torn down here.
        Host.prepare();
    }

    // ---- jobs

    @Test
    public void categoriesViewAllListsTopCategoriesByNameAndOpensTabsOfTheTapped() throws Exception {
        // A null intent starts the home screen as a launch would.
        MainActivity main = start(MainActivity.class, null);
        viewAll(main, R.id.main_screen_section_categories);
        CategoriesActivity cats = start(CategoriesActivity.class, next(main, CategoriesActivity.class));
        ListView grid = cats.findViewById(R.id.categories_grid);
        // Only Category items are named, in the grid's order.
        assertEquals(Arrays.asList("Abstract", "Animals", "Business", "Nature", "People", "Travel"), names(grid));
        // The first cell's thumbnail has been loaded.
        assertNotNull(((ImageView) grid.getChildAt(0).findViewById(R.id.thumbnail_img)).getDrawable());

        SubcategoryActivity sub = start(SubcategoryActivity.class, tapCategory(cats, grid, "Nature"));
        assertEquals("Nature", sub.mToolbarTitle.getText().toString());
        ViewPager pager = sub.findViewById(R.id.subcategory_pager);
        // "All" comes first, then one tab for each subcategory.
        assertEquals(Arrays.asList("All", "Landscapes", "Flowers", "Seasons"), titles(pager));
        // The page is found by its key_category_id argument "1"; the ids are sorted because the
        // order of arrival is not under test.
        assertEquals(Arrays.asList("54120001", "54120002", "54120003", "54120004", "54120006", "54120007", "54120042"),
                sorted(ids(page(sub, "1"))));
        // the user taps the "Flowers" tab: its page lists the paid pictures of that subcategory
        ((ViewGroup) ((ViewGroup) sub.findViewById(R.id.sliding_tabs)).getChildAt(0)).getChildAt(2).performClick();
        Host.settle();
        assertEquals(2, pager.getCurrentItem());
        // The Flowers page, with category id "12", holds exactly one picture.
        assertEquals(Arrays.asList("54120004"), ids(page(sub, "12")));
    }

    @Test
    public void freeImagesButtonListsFreeCategoriesAndTheirFreePictures() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        main.findViewById(R.id.free_images_btn).performClick();
        CategoriesActivity cats = start(CategoriesActivity.class, next(main, CategoriesActivity.class));
        ListView grid = cats.findViewById(R.id.categories_grid);
        // The Public Domain / CC0 entry comes first, followed by the same top categories.
        assertEquals(Arrays.asList("Public Domain / CC0", "Abstract", "Animals", "Business", "Nature", "People", "Travel"),
                names(grid));
        SubcategoryActivity sub = start(SubcategoryActivity.class, tapCategory(cats, grid, "Abstract"));
        assertEquals(Arrays.asList("54120037", "54120039"), sorted(ids(page(sub, "6"))));
        tapPicture(page(sub, "6"), "54120039");
        // A free picture opens the free details screen, which receives the list and the tapped
        // position.
        assertEquals("54120039", openedPicture(next(sub, ImageFreeDetailsActivity.class)).getImageId());
    }

    @Test
    public void editorsChoiceViewAllListsThePicturesAndOpensDetails() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        viewAll(main, R.id.main_screen_section_editors_choice);
        EditorsChoiceActivity ec = start(EditorsChoiceActivity.class, next(main, EditorsChoiceActivity.class));
        Fragment list = results(ec);
        // The order is checked as served, not sorted.
        assertEquals(Arrays.asList("54120025", "54120021", "54120001", "54120008", "54120010", "54120034"), ids(list));
        tapPicture(list, "54120021");
        assertEquals("54120021", openedPicture(next(ec, ImageDetailsActivity.class)).getImageId());
    }

    @Test
    public void featuredContributorsViewAllListsThePicturesAndOpensDetails() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        viewAll(main, R.id.main_screen_section_featured_contributors);
        FeaturedContributorsActivity fc = start(FeaturedContributorsActivity.class, next(main, FeaturedContributorsActivity.class));
        Fragment list = results(fc);
        assertEquals(Arrays.asList("54120023", "54120025", "54120001", "54120010", "54120011", "54120041", "54120002",
                "54120013", "54120006", "54120003"), ids(list));
        tapPicture(list, "54120023");
        assertEquals("54120023", openedPicture(next(fc, ImageDetailsActivity.class)).getImageId());
    }

    @Test
    public void authorNameOnDetailsOpensThePortfolioLatestFirstThenBestSellingPageByPage() throws Exception {
        // Tile Work Studio has 42 pictures (2 pages); study k was uploaded on day k and sold k % 7 times
        ImageDetailsActivity details = details(start(SubcategoryActivity.class, category("63", "Tilings", false)), "54120110");
        TextView author = detailsPage(details).getView().findViewById(R.id.tvAuthor);
        assertEquals("Tile Work Studio", author.getText().toString());
        author.performClick();
        Intent intent = next(details, PortfolioActivity.class);
        // The tap passes the author's user name to the portfolio, not the display name.
        assertEquals("tilework", intent.getStringExtra("username"));
        PortfolioActivity portfolio = start(PortfolioActivity.class, intent);
        assertEquals(portfolio.getString(R.string.portfolio_latest, "Tile Work Studio"), portfolio.mToolbarTitle.getText().toString());
        Fragment list = results(portfolio);
        assertAllPages(list, 42);
        // Latest first: study 42 (54120142) was uploaded last, then 41 and 40.
        assertEquals(Arrays.asList("54120142", "54120141", "54120140"), ids(list).subList(0, 3));
        // the sort header: best selling reloads from page 1 in that order
        list.getView().findViewById(R.id.sortby_best_selling_wrapper).performClick();
        Host.settle();
        assertAllPages(list, 42);
        // Best selling puts first the three studies sold the most, 6 times each because k % 7 = 6:
        // k = 6, 13 and 20, which are 54120106, 54120113 and 54120120, in that order.
        assertEquals(Arrays.asList("54120106", "54120113", "54120120"), ids(list).subList(0, 3));
        assertEquals(portfolio.getString(R.string.portfolio_best, "Tile Work Studio"), portfolio.mToolbarTitle.getText().toString());
    }

    @Test
    public void relatedRowViewAllListsTheMorePicturesPageByPage() throws Exception {
        // Tilings holds the 42 pictures of Tile Work Studio: the "view all" list spans two pages
        ImageDetailsActivity details = details(start(SubcategoryActivity.class, category("63", "Tilings", false)), "54120101");
        // The first related row, tagged related_section_0, holds the author's other pictures.
        Fragment row = detailsPage(details).getChildFragmentManager().findFragmentByTag("related_section_0");
        assertEquals("More from Tile Work Studio", ((TextView) row.getView().findViewById(R.id.section_name)).getText().toString());
        row.getView().findViewById(R.id.section_view_all).performClick();
        RelatedPaidImagesActivity related = start(RelatedPaidImagesActivity.class, next(details, RelatedPaidImagesActivity.class));
        assertEquals("More from Tile Work Studio", related.mToolbarTitle.getText().toString());
        assertAllPages(results(related), 42);
    }

    @Test
    public void similarImagesOfAnImageIdPageByPage() throws Exception {
        SimilarPaidImagesResultActivity similar = start(SimilarPaidImagesResultActivity.class,
                new Intent().putExtra("ImageId", "54120101"));
        assertAllPages(results(similar), 41);   // the other 41 tilings share its keywords
        // The image is left out of its own similar list.
        assertTrue(!ids(results(similar)).contains("54120101"));
    }

    @Test
    public void portfolioWithoutAnAuthorCloses() throws Exception {
        // Without a username extra, the screen finishes during setup.
        PortfolioActivity portfolio = Robolectric.buildActivity(PortfolioActivity.class, new Intent()).setup().get();
        assertTrue(portfolio.isFinishing());
    }

    /** The device turns: each screen shows its one list again. */
    @Test
    public void recreatedSubcategoryAndSimilarScreensKeepOneList() throws Exception {
        ActivityController<SubcategoryActivity> sub = Robolectric.buildActivity(SubcategoryActivity.class,
                category("6", "Abstract", false)).setup();
        // Settled before recreation, so the first screen's lists have loaded.
        Host.settle();
        // After recreation there is one SubcategoriesFragment, not the restored one plus a new
        // one.
        assertEquals(1, count(Host.recreate(sub).get(), SubcategoriesFragment.class));
        ActivityController<SimilarPaidImagesResultActivity> similar = Robolectric.buildActivity(
                SimilarPaidImagesResultActivity.class, new Intent().putExtra("ImageId", "54120101")).setup();
        Host.settle();
        SimilarPaidImagesResultActivity turned = Host.recreate(similar).get();
        assertEquals(1, count(turned, SimilarPaidImagesResults.class));
        // The recreated list still pages through all 41 pictures without repeats.
        assertAllPages(results(turned), 41);
    }

    // ---- rules and branches the jobs rest on

    @Test
    public void categoryPagingLoadsTheNextPage() throws Exception {
        // Abstract holds 44 paid pictures: page 1 brings 40, scrolling near its end brings page 2
        SubcategoryActivity sub = start(SubcategoryActivity.class, category("6", "Abstract", false));
        // 44 = 40 on page 1 plus 4 on page 2.
        assertAllPages(page(sub, "6"), 44);
    }

    @Test
    public void listOpenedAtItsSecondPagePulledWhileLoadingThenPagedBothWaysHoldsEachPictureOnce() throws Exception {
        // the server answers once the user has pulled for the earlier page, while page 2 loads
        CountDownLatch answer = Host.holdReplies();
        PortfolioActivity portfolio = Robolectric.buildActivity(PortfolioActivity.class, new Intent()
                .putExtra("username", "tilework").putExtra("author", "Tile Work Studio").putExtra("Offset", "40")).setup().get();
        // The pull comes while page 2 is still unanswered.
        Host.pull(results(portfolio).getView().findViewById(R.id.swipeContainer));
        // Releasing the latch lets both waiting requests answer.
        answer.countDown();
        Host.settle();
        // shown at the top of the list, page 2 brings the page before it: the portfolio, latest first
        assertEquals(Arrays.asList("54120142", "54120141"), ids(results(portfolio)).subList(0, 2));
        // 42: both pages, with each picture once.
        assertEquals(42, ids(results(portfolio)).size());
        Host.pull(results(portfolio).getView().findViewById(R.id.swipeContainer));   // nothing lies before page 1
        Host.settle();
        // The pull at page 1 adds nothing, so the list still holds the 42 pictures once each.
        assertAllPages(results(portfolio), 42);
    }

    @Test
    public void searchingFromAFreeCategorySearchesWithinIt() throws Exception {
        SubcategoryActivity sub = start(SubcategoryActivity.class, category("6", "Abstract", true));
        shadowOf(sub).clickMenuItem(R.id.action_search);
        Host.settle();
        SearchImagesDialogFragment dialog = null;
        for (Fragment f : sub.getSupportFragmentManager().getFragments()) {
            if (f instanceof SearchImagesDialogFragment) dialog = (SearchImagesDialogFragment) f;
        }
        EditText input = dialog.getView().findViewById(R.id.search_input);
        // Opened from a free category, the hint names that category.
        assertEquals(sub.getString(R.string.search_hint_free_categ, "Abstract"), input.getHint().toString());
        input.setText("blue");   // free pictures "blue": 54120005 (Nature) and 54120039 (Abstract)
        // Enter submits the search and starts the search screen.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        SearchActivity search = start(SearchActivity.class, next(sub, SearchActivity.class));
        // The search stays within Abstract, so the Nature match is left out.
        assertEquals(Arrays.asList("54120039"), ids(results(search)));
    }

    @Test
    public void cc0CategoryOfTheHomeFreeRowListsTheCc0Pictures() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        RecyclerView row = main.getSupportFragmentManager().findFragmentById(R.id.main_screen_section_free_categs)
                .getView().findViewById(R.id.images_recycler_view);
        // Position 0 of the home screen's free categories row.
        GalleryRecyclerViewAdapter.ViewHolder first = (GalleryRecyclerViewAdapter.ViewHolder) row.findViewHolderForAdapterPosition(0);
        assertEquals("Public Domain / CC0", first.title.getText().toString());
        first.thumb.performClick();
        SubcategoryActivity sub = start(SubcategoryActivity.class, next(main, SubcategoryActivity.class));
        // The CC0 category lists its four pictures; sorted because order is not checked.
        assertEquals(Arrays.asList("54120012", "54120019", "54120033", "54120037"), sorted(ids(results(sub))));
        tapPicture(results(sub), "54120033");
        assertEquals("54120033", openedPicture(next(sub, ImageFreeDetailsActivity.class)).getImageId());
    }

    // ---- helpers

    private static <T extends Activity> T start(Class<T> cls, Intent intent) throws InterruptedException {
        // setup() runs the lifecycle through resume; the settle lets queued work and server
        // replies run before the screen is read.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        Host.settle();
        return activity;
    }

    private static Intent next(Activity from, Class<?> expected) {
        // getNextStartedActivity removes the intent it returns, so each started activity is read
        // only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void viewAll(FragmentActivity main, int section) {
        Fragment row = main.getSupportFragmentManager().findFragmentById(section);
        // Taps the row's "view all" link, which starts that section's full screen.
        row.getView().findViewById(R.id.section_view_all).performClick();
    }

    private static Intent category(String id, String name, boolean free) {
        // The extras the subcategory screen reads: category id, name and whether it is free.
        return new Intent().putExtra("key_category_id", id).putExtra("key_category_name", name).putExtra("key_is_free", free);
    }

    private static List<String> names(ListView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            if (item instanceof Category) names.add(((Category) item).getName());
        }
        return names;
    }

    private static Intent tapCategory(Activity activity, ListView grid, String name) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            if (item instanceof Category && name.equals(((Category) item).getName())) {
                // getView builds a new cell, which is passed as the clicked view, with both
                // position and id equal to i.
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
                return next(activity, SubcategoryActivity.class);
            }
        }
        throw new AssertionError("no category " + name);
    }

    private static List<String> titles(ViewPager pager) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) titles.add(pager.getAdapter().getPageTitle(i).toString());
        return titles;
    }

    /** The results page of a category pager. */
    private static Fragment page(FragmentActivity activity, String categoryId) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Matches the fragment's key_category_id argument; a tab whose fragment has not been
            // created yet is not found.
            if (f instanceof BaseSearchResultsFragment && categoryId.equals(f.getArguments().getString("key_category_id"))) return f;
        }
        throw new AssertionError("no page for category " + categoryId);
    }

    private static int count(FragmentActivity activity, Class<?> cls) {
        int n = 0;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (cls.isInstance(f)) n++;
        return n;
    }

    /** The results fragment of a screen. */
    private static Fragment results(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Returns the first results fragment, so a screen with several pages needs page
            // instead.
            if (f instanceof BaseSearchResultsFragment) return f;
        }
        throw new AssertionError("no results on " + activity);
    }

    private static ResultsAdapter adapter(Fragment results) {
        ListAdapter adapter = ((ListView) results.getView().findViewById(R.id.search_results_wrapper)).getAdapter();
        // A ListView with header or footer views wraps its adapter in HeaderViewListAdapter, which
        // is unwrapped here to reach ResultsAdapter.
        return (ResultsAdapter) (adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter);
    }

    private static List<String> ids(Fragment results) {
        List<String> ids = new ArrayList<>();
        for (Picture p : adapter(results).getPictureList()) ids.add(p.getImageId());
        return ids;
    }

    /** Scrolls to the end of the results until no more arrive: all of them, each once. */
    private static void assertAllPages(Fragment results, int count) throws InterruptedException {
        ListView list = results.getView().findViewById(R.id.search_results_wrapper);
        // shown starts at -1, so the loop always runs at least once. Selecting the last row makes
        // the list load its next page, and the loop ends on the first pass that adds nothing: for
        // 44 pictures that is 40, then 44, then 44 again.
        for (int shown = -1; shown != ids(results).size(); ) {
            shown = ids(results).size();
            list.setSelection(list.getCount() - 1);
            Host.settle();
        }
        assertEquals(count, ids(results).size());
        // A set of the same size shows that no id appears twice.
        assertEquals(count, new java.util.HashSet<>(ids(results)).size());
    }

    private static List<String> sorted(List<String> ids) {
        // Sorts a copy and leaves the adapter's own list untouched.
        List<String> copy = new ArrayList<>(ids);
        java.util.Collections.sort(copy);
        return copy;
    }

    /** Taps the cell of a picture in the rows of the results. */
    private static void tapPicture(Fragment results, String id) {
        ListView list = results.getView().findViewById(R.id.search_results_wrapper);
        // Each adapter row holds several cells: the picture's row r and cell c are found in the
        // data, then a new view of row r is built and its c-th child's image is clicked.
        for (int r = 0; r < adapter(results).getCount(); r++) {
            List<ResultsAdapter.ImgWrapper> cells = adapter(results).getItem(r).getPictures();
            for (int c = 0; c < cells.size(); c++) {
                if (!id.equals(cells.get(c).getPicture().getImageId())) continue;
                ViewGroup row = (ViewGroup) ((ViewGroup) adapter(results).getView(r, null, list).findViewById(R.id.result_row)).getChildAt(0);
                row.getChildAt(c).findViewById(R.id.image).performClick();
                return;
            }
        }
        throw new AssertionError("no picture " + id);
    }

    private static Picture openedPicture(Intent details) {
        ArrayList<Picture> pictures = details.getParcelableArrayListExtra("ImageIds");
        // ImageIds is the list passed to the screen and ImageIdsPos the index shown; without the
        // position, index -1 throws.
        return pictures.get(details.getIntExtra("ImageIdsPos", -1));
    }

    /** The details screen of a picture, opened by tapping it in a list of results. */
    private static ImageDetailsActivity details(FragmentActivity list, String id) throws InterruptedException {
        tapPicture(results(list), id);
        // The tap must have started the details screen, which is then built and settled.
        return start(ImageDetailsActivity.class, next(list, ImageDetailsActivity.class));
    }

    /** The details page shown: the one of the picture the screen was opened on. */
    private static Fragment detailsPage(ImageDetailsActivity details) {
        String id = openedPicture(details.getIntent()).getImageId();
        // Several ImageDetailsFragments may be present, so the one whose BUNDLE_IMAGE matches the
        // opened picture is chosen.
        for (Fragment f : details.getSupportFragmentManager().getFragments()) {
            if (f instanceof ImageDetailsFragment && id.equals(((Picture) f.getArguments().getParcelable(ImageDetailsFragment.BUNDLE_IMAGE)).getImageId())) return f;
        }
        throw new AssertionError("no details page for " + id);
    }
}
