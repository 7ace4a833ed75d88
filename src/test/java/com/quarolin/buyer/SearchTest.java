/*
 * Drives the search screens through their real views under Robolectric's paused looper. The tests
 * type into the search dialog, press enter, click rows and sort or filter options, and pinch the
 * results grid. They then check the Intents each screen starts and the pictures the results
 * adapter holds. Host.settle() is called after each step, before views are read. Activities are
 * built through start, which records each controller in OPEN so close can tear down that same
 * instance; a screen that hands over to another is paused and stopped first. Expected orders and
 * CC0 membership are taken from the test server's catalogue file.
 */
package com.quarolin.buyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quarolin.buyer.activity.CategoriesActivity;
import com.quarolin.buyer.activity.ImageDetailsActivity;
import com.quarolin.buyer.activity.ImageFreeDetailsActivity;
import com.quarolin.buyer.activity.MainActivity;
import com.quarolin.buyer.activity.SearchActivity;
import com.quarolin.buyer.activity.SubcategoryActivity;
import com.quarolin.buyer.host.HostRunner;
import com.quarolin.buyer.picture.HistoryItem;
import com.quarolin.buyer.picture.Picture;
import com.quarolin.buyer.picture.adapter.ResultsAdapter;
import com.quarolin.buyer.picture.fragment.SearchHistoryFragment;
import com.quarolin.buyer.picture.fragment.SearchImagesDialogFragment;
import com.quarolin.buyer.picture.service.SearchHistory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToLongFunction;

/**
 * Search jobs as a user runs them against the stand-in: the search dialog (suggestions, popular
 * searches, history), the paid results (count, paging, headers, pinch, sort, filters), the free
 * and CC0 results, and opening a result. A screen the user leaves is paused, as on a device, so
 * only the screen in front takes the replies on the bus.
 */
@RunWith(HostRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SearchTest {

    /**
     * Host.prepare() runs before every test. Each test then builds its own activities through
     * start.
     */
    @Before
    public void setUp() throws Exception {
        Host.prepare();
    }

    // ---- suggestions and history (the search dialog of the home screen)

    @Test
    public void typingShowsPopularOrRelatedSearchesHighlightedAndTappingOneSearchesIt() throws Exception {
        // Two characters show the popular-searches list, headed by its label. A longer word shows
        // a list whose first entry is the Suggestions header, with a Related searches header
        // further down.
        ActivityController<MainActivity> home = start(MainActivity.class, null);
        SearchImagesDialogFragment dialog = homeDialog(home.get());
        ListView list = dialog.getView().findViewById(R.id.search_related_searches_lv);
        type(dialog, "mo");
        assertEquals("Popular searches", list.getAdapter().getItem(0));
        assertTrue(list.getAdapter().getCount() > 1);
        type(dialog, "golden");
        List<String> entries = items(list);
        assertEquals(entries.toString(), 0, entries.indexOf("Suggestions"));
        assertTrue(entries.contains("golden retriever"));
        assertTrue(entries.indexOf("Related searches") > 1);
        // The first related row after its header is taken as a view so its styled text can be
        // read. The bold span must cover exactly the typed word.
        View row = rowFor(list, entries.get(entries.indexOf("Related searches") + 1));
        Spanned shown = (Spanned) ((TextView) row.findViewById(R.id.related_searches_tv)).getText();
        TextAppearanceSpan bold = null;
        // The last bold span found is the one kept.
        for (TextAppearanceSpan span : shown.getSpans(0, shown.length(), TextAppearanceSpan.class)) {
            if (span.getTextStyle() == android.graphics.Typeface.BOLD) bold = span;
        }
        assertEquals("golden", shown.subSequence(shown.getSpanStart(bold), shown.getSpanEnd(bold)).toString());
        // Clicking the row must start SearchActivity with the row's full text as key_keywords, not
        // just the typed word.
        list.performItemClick(row, list.getPositionForView(row), 0);
        assertEquals(shown.toString(), next(home.get(), SearchActivity.class).getStringExtra("key_keywords"));
    }

    @Test
    public void enterSearchesAndTheHistoryListsTermsNewestFirstSearchesAgainAndClears() throws Exception {
        // Two searches are entered from the home dialog in turn. Each must start SearchActivity
        // with the term just typed.
        ActivityController<MainActivity> home = start(MainActivity.class, null);
        SearchImagesDialogFragment dialog = homeDialog(home.get());
        for (String term : new String[] {"cat", "dog"}) {
            type(dialog, term);
            enter(dialog);
            assertEquals(term, next(home.get(), SearchActivity.class).getStringExtra("key_keywords"));
        }
        home.pause().stop().restart().resume();   // back from the results
        // The field is cleared and the first tab selected, so the history tab is the one in view.
        dialog.getView().findViewById(R.id.search_clear).performClick();
        Host.settle();
        ((ViewPager) dialog.getView().findViewById(R.id.search_options_tabs)).setCurrentItem(0);
        Host.settle();
        // The history fragment is picked out of the dialog's child fragments. If none matches,
        // history stays null and the lookup below throws.
        Fragment history = null;
        for (Fragment f : dialog.getChildFragmentManager().getFragments()) {
            if (f instanceof SearchHistoryFragment) history = f;
        }
        ListView terms = history.getView().findViewById(R.id.search_history_list);
        // Newest first: dog was searched after cat.
        assertEquals(Arrays.asList("dog", "cat"), historyTerms(terms));
        // Tapping the second row searches cat again. After the next lifecycle round trip, cat has
        // moved to the top.
        terms.performItemClick(terms.getChildAt(1), 1, 0);
        assertEquals("cat", next(home.get(), SearchActivity.class).getStringExtra("key_keywords"));
        home.pause().stop().restart().resume();
        assertEquals(Arrays.asList("cat", "dog"), historyTerms(terms));
        // Clearing empties the list's adapter, shows the empty view, and leaves SearchHistory with
        // no items.
        history.getView().findViewById(R.id.btn_clear).performClick();
        Host.settle();
        assertEquals(0, terms.getAdapter().getCount());
        assertEquals(View.VISIBLE, history.getView().findViewById(R.id.ct_no_items).getVisibility());
        assertFalse(SearchHistory.getInstance().hasItems());
    }

    // ---- paid results

    @Test
    public void paidResultsShowTheCountAndLoadTheNextPageAndThePreviousPage() throws Exception {
        // search starts SearchActivity and settles, so the ids already include the page loaded by
        // scrolling.
        FragmentActivity results = search("tessellation");
        List<String> all = ids(results);
        assertTrue(all.size() > 40);   // the first page is 40: the second came with scrolling
        // The count label matches the number of loaded ids; for example, 80 ids give "80 images".
        assertEquals(all.size() + " images", ((TextView) results.findViewById(R.id.sortby_images_count)).getText().toString());
        close(results);
        // A link into the second page of the same search: the page before it loads above it.
        Intent link = App.getInstance().getDeepLinkService()
                .buildNavigationIntentFromUrl(Uri.parse("android-app://com.quarolin.buy/Search?Keywords=tessellation&Offset=40"));
        // Entering at Offset=40 must end with the same ids in the same order as the search from
        // the start. That means the earlier page is put in front, not added after.
        assertEquals(all, ids(start(SearchActivity.class, link).get()));
    }

    @Test
    public void noMatchesShowsTheNoResultsHeaderAndASuggestionShowsTheSuggestedKeywordsHeader() throws Exception {
        // A nonsense word gives no ids, a "0 images" label and a visible no-matches view. The
        // suggested-keywords view is not in the layout at all, so findViewById returns null.
        FragmentActivity none = search("qqqxxzzvv");
        assertTrue(ids(none).isEmpty());
        assertEquals("0 images", ((TextView) none.findViewById(R.id.sortby_images_count)).getText().toString());
        assertTrue(none.findViewById(R.id.no_matches_for_your_search).isShown());
        assertNull(none.findViewById(R.id.suggested_keywords));
        close(none);
        // A misspelled word gives results for the corrected word, named in the suggested-keywords
        // header, and the no-matches view is absent.
        FragmentActivity typo = search("mountian");
        assertFalse(ids(typo).isEmpty());
        assertEquals("Displaying results for mountain instead",
                ((TextView) typo.findViewById(R.id.suggested_keywords)).getText().toString());
        assertNull(typo.findViewById(R.id.no_matches_for_your_search));
    }

    @Test
    public void aSingleResultOpensItsDetailsDirectly() throws Exception {
        // With exactly one result, the results screen finishes and starts the details screen
        // straight away, passing that only picture.
        FragmentActivity results = search("lion");
        assertTrue(results.isFinishing());
        Intent details = next(results, ImageDetailsActivity.class);
        assertEquals(ids(results).get(0), details.<Picture>getParcelableArrayListExtra("ImageIds").get(0).getImageId());
    }

    @Test
    public void tappingAResultOpensItsDetails() throws Exception {
        FragmentActivity results = search("people");
        picture(results, 1).performClick();
        Intent details = next(results, ImageDetailsActivity.class);
        // ImageIdsPos picks the tapped picture out of the passed list. The -1 default would make
        // get throw if the extra were missing.
        int pos = details.getIntExtra("ImageIdsPos", -1);
        assertEquals(ids(results).get(1), details.<Picture>getParcelableArrayListExtra("ImageIds").get(pos).getImageId());
    }

    @Test
    public void pinchingChangesTheThumbnailSizeAndItIsKept() throws Exception {
        FragmentActivity results = search("people");
        // The height of the first thumbnail before the gesture.
        int before = picture(results, 0).getHeight();
        ListView grid = grid(results);
        // A two-finger spread. Both fingers go down at (300, 300), then each MOVE pushes them 20
        // px further apart, in ten steps up to 200 px each way, before both lift.
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 1, 0));
        // The pointer index in the action's upper bits marks the second finger (index 1) as the
        // one going down; the same applies to the POINTER_UP below.
        grid.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 0));
        for (int s = 1; s <= 10; s++) grid.dispatchTouchEvent(touch(t + s * 20, MotionEvent.ACTION_MOVE, 2, s * 20));
        grid.dispatchTouchEvent(touch(t + 240, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 200));
        grid.dispatchTouchEvent(touch(t + 260, MotionEvent.ACTION_UP, 1, 200));
        Host.settle();
        // The spread reaches the cap, so the stored thumb height must equal max_picture_height
        // exactly, not just grow.
        int max = (int) results.getResources().getDimension(R.dimen.max_picture_height);
        assertEquals(max, App.getInstance().getPreferences().getThumbHeight());
        int after = picture(results, 0).getHeight();
        assertTrue(after > before);
        close(results);
        // A new search for the same word reads the kept height, so its first thumbnail is as tall
        // as the enlarged one.
        assertEquals(after, picture(search("people"), 0).getHeight());
    }

    @Test
    public void eachSortOptionReloadsTheResultsInThatOrder() throws Exception {
        // Each sort button id maps to a key taken from a catalogue entry, and the keys must not
        // decrease down the shown list. Descending orders negate their field.
        Map<String, JsonObject> catalogue = catalogue();
        Map<Integer, ToLongFunction<JsonObject>> sorts = new java.util.LinkedHashMap<>();
        sorts.put(R.id.sortby_best_selling_wrapper, p -> -p.get("sales").getAsLong());
        sorts.put(R.id.sortby_most_downloaded_wrapper, p -> -p.get("downloads").getAsLong());
        // Dashes are stripped and the digits read as one number, so a year-month-day string
        // compares in date order. The value is then negated so newest comes first.
        sorts.put(R.id.sortby_latest_uploads_wrapper, p -> -Long.parseLong(p.get("uploaded").getAsString().replace("-", "")));
        // Lowest price is judged on the XS price only.
        sorts.put(R.id.sortby_lowest_price_wrapper, p -> p.getAsJsonObject("prices").get("XS").getAsLong());
        // The minus applies to the width alone, which still gives the negated product, so largest
        // sorts first.
        sorts.put(R.id.sortby_largest_first_wrapper, p -> -p.get("width").getAsLong() * p.get("height").getAsLong());
        sorts.put(R.id.sortby_smallest_first_wrapper, p -> p.get("width").getAsLong() * p.get("height").getAsLong());
        FragmentActivity results = search("people");
        List<String> relevant = ids(results);
        for (Map.Entry<Integer, ToLongFunction<JsonObject>> sort : sorts.entrySet()) {
            // Each option is picked through the sort popup: the change button opens it and the
            // option's wrapper view selects it.
            results.findViewById(R.id.sortby_change_btn).performClick();
            results.findViewById(sort.getKey()).performClick();
            Host.settle();
            List<String> shown = ids(results);
            assertEquals(relevant.size(), shown.size());
            // Only adjacent pairs are compared, so equal keys may appear in any order. The message
            // names the option's resource and the ids shown.
            for (int i = 1; i < shown.size(); i++) {
                assertTrue(results.getResources().getResourceEntryName(sort.getKey()) + " " + shown,
                        sort.getValue().applyAsLong(catalogue.get(shown.get(i - 1))) <= sort.getValue().applyAsLong(catalogue.get(shown.get(i))));
            }
        }
        // Switching back to most relevant must restore the first order exactly.
        results.findViewById(R.id.sortby_change_btn).performClick();
        results.findViewById(R.id.sortby_most_relevant_wrapper).performClick();
        Host.settle();
        assertEquals(relevant, ids(results));
    }

    @Test
    public void filterPopupOptionsChangeTheResultsAndAreKeptForTheNextSearch() throws Exception {
        FragmentActivity results = search("people");
        List<String> all = ids(results);
        // The filter action opens the options fragment. The orientation header is clicked before
        // the landscape box so that section is open.
        results.findViewById(R.id.action_bar_filter).performClick();
        Host.settle();
        View options = results.getSupportFragmentManager().findFragmentById(R.id.dialog_options_menu).getView();
        assertTrue(options.isShown());
        options.findViewById(R.id.options_header_orientation).performClick();
        options.findViewById(R.id.options_landscape).performClick();
        Host.settle();
        List<String> filtered = ids(results);
        assertFalse(filtered.isEmpty());
        assertTrue(filtered.size() < all.size());
        for (Picture p : pictures(results)) {
            // Width over height: a result passes if the ratio is at most 1.05 or at least 2. For
            // example, 1600x900 (1.78) would fail, while 1000x1000 (1.0) and 2000x900 (2.22) pass.
            double ratio = p.getWidth() / (double) p.getHeight();
            assertTrue(p.getImageId(), ratio <= 1.05 || ratio >= 2);   // no landscape picture
        }
        close(results);
        // In the new search the landscape box is still unchecked and the same filtered ids come
        // back, so the choice outlived the closed screen.
        FragmentActivity again = search("people");
        assertFalse(((CheckBox) again.getSupportFragmentManager().findFragmentById(R.id.dialog_options_menu).getView()
                .findViewById(R.id.options_landscape)).isChecked());
        assertEquals(filtered, ids(again));
    }

    // ---- free and CC0

    @Test
    public void freeSearchListsFreePicturesAndTheFreeOptionsChangeThemAndAreKept() throws Exception {
        // Free mode is chosen by the EXTRA_FREE_IMAGES extra. The search dialog is then opened
        // from the action bar menu, not from a field.
        ActivityController<CategoriesActivity> free = start(CategoriesActivity.class,
                new Intent().putExtra(CategoriesActivity.EXTRA_FREE_IMAGES, true));
        shadowOf(free.get()).clickMenuItem(R.id.action_search);
        Host.settle();
        SearchImagesDialogFragment dialog = dialog(free.get());
        type(dialog, "ba");   // the free dialog keeps its tabs for one or two characters
        assertTrue(dialog.getView().findViewById(R.id.search_options_ct).isShown());
        assertFalse(dialog.getView().findViewById(R.id.search_related_searches_lv).isShown());
        type(dialog, "background");
        enter(dialog);
        // The search Intent carries key_is_free. The categories screen is paused and stopped
        // before the results start, as when the user leaves it.
        Intent search = next(free.get(), SearchActivity.class);
        assertTrue(search.getBooleanExtra("key_is_free", false));
        free.pause().stop();
        FragmentActivity results = start(SearchActivity.class, search).get();
        // Sorted, so the check does not depend on the order of the results.
        assertEquals(Arrays.asList("54120037", "54120039"), sorted(ids(results)));   // a CC0 and an RF free picture
        picture(results, 1).performClick();
        Intent details = next(results, ImageFreeDetailsActivity.class);
        assertEquals(ids(results).get(1), details.<Picture>getParcelableArrayListExtra("ImageIds").get(details.getIntExtra("ImageIdsPos", -1)).getImageId());
        // free only: the one RF picture, opened directly
        results.findViewById(R.id.action_bar_filter).performClick();
        // The free filter lives in its own fragment, dialog_free_options_menu, not in the paid
        // dialog_options_menu.
        results.getSupportFragmentManager().findFragmentById(R.id.dialog_free_options_menu).getView().findViewById(R.id.options_cc0).performClick();
        Host.settle();
        assertEquals("54120039", openedPicture(results, ImageFreeDetailsActivity.class));
        close(results);
        // back at the dialog: CC0 only, from its filter tab, is kept for the next search
        free.restart().resume();
        // The dialog found earlier is reused after the categories screen resumes. Its free-options
        // tab is looked up among its child fragments.
        Host.settle();
        Fragment tab = null;
        for (Fragment f : dialog.getChildFragmentManager().getFragments()) {
            if (f instanceof com.quarolin.buyer.picture.fragment.SearchFreeOptionsFragment) tab = f;
        }
        ((CheckBox) tab.getView().findViewById(R.id.options_cc0)).setChecked(true);
        ((CheckBox) tab.getView().findViewById(R.id.options_free_images)).setChecked(false);
        // With CC0 checked and free images unchecked, entering searches again. Only the CC0
        // picture matches, so it too opens directly.
        enter(dialog);
        free.pause().stop();
        // The Intent is taken from the categories screen, because the dialog that started it
        // belongs to that screen.
        results = start(SearchActivity.class, next(free.get(), SearchActivity.class)).get();
        assertEquals("54120037", openedPicture(results, ImageFreeDetailsActivity.class));
    }

    @Test
    public void cc0CategoryAndItsSearchListOnlyCc0Pictures() throws Exception {
        // The expected CC0 ids come from the catalogue's license field, so the check follows the
        // data file, not fixed ids.
        List<String> cc0 = new ArrayList<>();
        for (JsonObject p : catalogue().values()) {
            if ("CC0".equals(p.get("license").getAsString())) cc0.add(p.get("id").getAsString());
        }
        ActivityController<CategoriesActivity> free = start(CategoriesActivity.class,
                new Intent().putExtra(CategoriesActivity.EXTRA_FREE_IMAGES, true));
        ListView categories = free.get().findViewById(R.id.categories_grid);
        categories.performItemClick(categories.getChildAt(0), 0, 0);   // "Public Domain / CC0" comes first
        free.pause().stop();
        // The subcategory screen is started with the Intent that the category tap produced.
        ActivityController<SubcategoryActivity> category = start(SubcategoryActivity.class, next(free.get(), SubcategoryActivity.class));
        assertEquals(sorted(cc0), sorted(ids(category.get())));
        shadowOf(category.get()).clickMenuItem(R.id.action_search);
        Host.settle();
        SearchImagesDialogFragment dialog = dialog(category.get());
        type(dialog, "background");   // a CC0 and an RF free picture match it
        enter(dialog);
        Intent search = next(category.get(), SearchActivity.class);
        category.pause().stop();
        // Inside the CC0 category the same word leaves only the CC0 picture, which opens directly.
        assertEquals("54120037", openedPicture(start(SearchActivity.class, search).get(), ImageFreeDetailsActivity.class));
    }

    // ---- helpers

    private static <A extends FragmentActivity> ActivityController<A> start(Class<A> cls, Intent intent) throws Exception {
        // A copy of the given Intent is made, so setClass leaves the caller's Intent unchanged.
        // setup() takes the activity through create, start and resume before the controller is
        // stored in OPEN.
        Intent i = intent == null ? new Intent() : new Intent(intent);
        i.setClass(RuntimeEnvironment.getApplication(), cls);
        ActivityController<A> controller = Robolectric.buildActivity(cls, i).setup();
        OPEN.put(controller.get(), controller);
        Host.settle();
        return controller;
    }

    /**
     * Controllers of the activities built by start, keyed by activity, so close can drive the
     * controller that built a given screen.
     */
    private static final Map<FragmentActivity, ActivityController<?>> OPEN = new HashMap<>();

    private static FragmentActivity search(String keywords) throws Exception {
        return start(SearchActivity.class, new Intent().putExtra("key_keywords", keywords)).get();
    }

    /** The user leaves the screen. */
    private static void close(FragmentActivity a) {
        // remove returns null for an activity not built through start, and then the chained pause
        // throws.
        OPEN.remove(a).pause().stop().destroy();
    }

    private static SearchImagesDialogFragment homeDialog(FragmentActivity home) throws Exception {
        // The home screen's search field opens the dialog. Settling comes before the lookup,
        // because fragment transactions are committed asynchronously.
        home.findViewById(R.id.main_search_field).performClick();
        Host.settle();
        return dialog(home);
    }

    /**
     * Returns the first SearchImagesDialogFragment among the activity's top-level fragments, and
     * fails the test if there is none.
     */
    private static SearchImagesDialogFragment dialog(FragmentActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof SearchImagesDialogFragment) return (SearchImagesDialogFragment) f;
        }
        throw new AssertionError("no search dialog");
    }

    /**
     * setText fires the field's text watchers. Settling lets whatever they queued run before the
     * caller reads the lists.
     */
    private static void type(SearchImagesDialogFragment dialog, String text) throws Exception {
        ((EditText) dialog.getView().findViewById(R.id.search_input)).setText(text);
        Host.settle();
    }

    private static void enter(SearchImagesDialogFragment dialog) {
        // Only a key-down is dispatched, with no matching key-up and no settle afterwards.
        dialog.getView().findViewById(R.id.search_input).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private static List<String> items(AdapterView<?> list) {
        List<String> out = new ArrayList<>();
        // Every adapter item, headers included, is turned into text with String.valueOf, so a null
        // item reads as "null".
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(String.valueOf(list.getAdapter().getItem(i)));
        return out;
    }

    private static View rowFor(ListView list, String text) {
        // Only rows currently attached to the list are searched, so a row scrolled out of view is
        // not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = list.getChildAt(i).findViewById(R.id.related_searches_tv);
            if (tv != null && tv.getText().toString().equals(text)) return list.getChildAt(i);
        }
        throw new AssertionError(text + " not shown");
    }

    private static List<String> historyTerms(ListView terms) {
        List<String> out = new ArrayList<>();
        // Each item is cast to HistoryItem and its term read, keeping the adapter's order.
        for (int i = 0; i < terms.getAdapter().getCount(); i++) out.add(((HistoryItem) terms.getAdapter().getItem(i)).term);
        return out;
    }

    private static Intent next(FragmentActivity from, Class<?> expected) {
        // Takes the next started Intent off the shadow's queue, so two calls see two different
        // starts. When nothing was started it returns null, and getComponent then throws.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    private static String openedPicture(FragmentActivity results, Class<?> details) {
        // Used for searches whose single result opens straight away. The screen must be finishing,
        // and the id at ImageIdsPos in the passed list is returned.
        assertTrue(results.isFinishing());
        Intent i = next(results, details);
        return i.<Picture>getParcelableArrayListExtra("ImageIds").get(i.getIntExtra("ImageIdsPos", -1)).getImageId();
    }

    private static ListView grid(FragmentActivity a) {
        // The results ListView lives inside the fragment held at R.id.drawer_main_layout.
        return a.getSupportFragmentManager().findFragmentById(R.id.drawer_main_layout).getView().findViewById(R.id.search_results_wrapper);
    }

    private static List<Picture> pictures(FragmentActivity a) {
        // The grid's adapter is a HeaderViewListAdapter, which ListView uses once headers are
        // added. Unwrapping it gives the ResultsAdapter and its loaded pictures.
        return ((ResultsAdapter) ((HeaderViewListAdapter) grid(a).getAdapter()).getWrappedAdapter()).getPictureList();
    }

    private static List<String> ids(FragmentActivity a) {
        List<String> out = new ArrayList<>();
        for (Picture p : pictures(a)) out.add(p.getImageId());
        return out;
    }

    /** The stand-in's pictures by id, from its data file. */
    private static Map<String, JsonObject> catalogue() throws Exception {
        Map<String, JsonObject> out = new HashMap<>();
        // The path is relative to the working directory of the test run. Each picture is keyed by
        // its id string, and a repeated id keeps the last entry.
        try (FileReader r = new FileReader("stubs/server/catalogue.json")) {
            for (com.google.gson.JsonElement e : JsonParser.parseReader(r).getAsJsonObject().getAsJsonArray("pictures")) {
                out.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
            }
        }
        return out;
    }

    private static List<String> sorted(List<String> list) {
        // Sorts a copy, so the caller's list keeps its order.
        List<String> out = new ArrayList<>(list);
        java.util.Collections.sort(out);
        return out;
    }

    /** The n-th thumbnail shown in the grid. */
    private static View picture(FragmentActivity a, int n) {
        ListView grid = grid(a);
        // Rows are walked in order, with n counted across their cells. For example, with three
        // cells per row, n=4 skips the first row (n becomes 1) and returns the second cell of the
        // next. Children without a result_row, such as headers, are skipped.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View row = grid.getChildAt(i).findViewById(R.id.result_row);
            if (row == null) continue;
            android.view.ViewGroup cells = (android.view.ViewGroup) ((android.view.ViewGroup) row).getChildAt(0);
            if (n < cells.getChildCount()) return cells.getChildAt(n).findViewById(R.id.image);
            n -= cells.getChildCount();
        }
        throw new AssertionError("picture not shown");
    }

    /** Two fingers at (300, 300) moving apart by spread px each. */
    private static MotionEvent touch(long t, int action, int fingers, int spread) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int k = 0; k < fingers; k++) {
            props[k] = new MotionEvent.PointerProperties();
            // Pointer ids equal their index. Finger 0 sits at 300-spread and finger 1 at
            // 300+spread on both axes; for example, spread 200 puts them at (100, 100) and (500,
            // 500).
            props[k].id = k;
            props[k].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[k] = new MotionEvent.PointerCoords();
            coords[k].x = coords[k].y = k == 0 ? 300 - spread : 300 + spread;
            coords[k].pressure = coords[k].size = 1;
        }
        // Down time and event time are both t. The trailing arguments set metaState and
        // buttonState to 0, x and y precision to 1, and deviceId, edgeFlags, source and flags to
        // 0.
        return MotionEvent.obtain(t, t, action, fingers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
