package com.quarolin.buyer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quarolin.buyer.activity.MainActivity;
import com.quarolin.buyer.activity.SearchActivity;
import com.quarolin.buyer.host.HostRunner;
import com.quarolin.buyer.picture.Picture;
import com.quarolin.buyer.picture.adapter.ResultsAdapter;
import com.quarolin.buyer.picture.fragment.SearchImagesDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(HostRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SearchTest {

    @Before
    public void setUp() throws Exception {
        Host.prepare();
    }

    private static FragmentActivity results(String keywords) throws Exception {
        Intent i = new Intent(RuntimeEnvironmentHolder.app(), SearchActivity.class).putExtra("key_keywords", keywords);
        org.robolectric.android.controller.ActivityController<SearchActivity> c = Robolectric.buildActivity(SearchActivity.class, i).setup();
        Host.settle();
        last = c;
        return c.get();
    }

    static org.robolectric.android.controller.ActivityController<SearchActivity> last;
    static void close() { last.pause().stop().destroy(); }

    private static Fragment fragment(FragmentActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.drawer_main_layout);
    }

    private static ListView grid(FragmentActivity a) {
        return fragment(a).getView().findViewById(R.id.search_results_wrapper);
    }

    private static List<String> ids(FragmentActivity a) {
        ResultsAdapter ad = (ResultsAdapter) ((HeaderViewListAdapter) grid(a).getAdapter()).getWrappedAdapter();
        List<String> out = new ArrayList<>();
        for (Picture p : ad.getPictureList()) out.add(p.getImageId());
        return out;
    }

    static void dump(String what, FragmentActivity a) {
        ListView g = grid(a);
        TextView n = fragment(a).getView().findViewById(R.id.sortby_images_count);
        System.out.println(what + ": headers " + g.getHeaderViewsCount() + " ids " + ids(a) + " count " + (n == null ? null : n.getText())
                + " finishing " + a.isFinishing() + " next " + shadowOf(a).getNextStartedActivity());
    }

    static List<String> dl(FragmentActivity a) {
        ResultsAdapter ad = (ResultsAdapter) ((HeaderViewListAdapter) grid(a).getAdapter()).getWrappedAdapter();
        List<String> out = new ArrayList<>();
        for (Picture p : ad.getPictureList()) out.add(p.getDownloads() + "/" + p.getWidth() * p.getHeight());
        return out;
    }

    @Test
    public void explore2() throws Exception {
        FragmentActivity a = results("people");
        dump("people", a);
        System.out.println(dl(a));
        int[] opts = {R.id.sortby_most_downloaded_wrapper, R.id.sortby_largest_first_wrapper, R.id.sortby_smallest_first_wrapper, R.id.sortby_best_selling_wrapper};
        a.findViewById(R.id.sortby_change_btn).performClick();
        Host.settle();
        for (int o : opts) {
            View v = a.findViewById(o);
            System.out.println("option view " + v + " shown " + (v != null && v.isShown()));
            v.performClick();
            Host.settle();
            dump("sorted", a);
            System.out.println(dl(a));
        }
        a.findViewById(R.id.action_bar_filter).performClick();
        Host.settle();
        Fragment opt = a.getSupportFragmentManager().findFragmentById(R.id.dialog_options_menu);
        System.out.println("options " + opt + " view " + (opt == null ? null : opt.getView()));
        View popupRoot = opt.getView();
        popupRoot.findViewById(R.id.options_header_type).performClick();
        ((android.widget.CheckBox) popupRoot.findViewById(R.id.options_photos)).performClick();
        Host.settle();
        dump("no photos", a);
        close();
        dump("again", results("people"));
        close();
        a = results("people");
        System.out.println("thumb before " + App.getInstance().getPreferences().getThumbHeight());
        ListView g = grid(a);
        long t = android.os.SystemClock.uptimeMillis();
        android.view.MotionEvent.PointerProperties[] pp = new android.view.MotionEvent.PointerProperties[2];
        for (int k = 0; k < 2; k++) { pp[k] = new android.view.MotionEvent.PointerProperties(); pp[k].id = k; pp[k].toolType = android.view.MotionEvent.TOOL_TYPE_FINGER; }
        g.dispatchTouchEvent(touch(t, android.view.MotionEvent.ACTION_DOWN, 1, pp, 300, 300));
        g.dispatchTouchEvent(touch(t, android.view.MotionEvent.ACTION_POINTER_DOWN | (1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, pp, 300, 300));
        for (int s = 1; s <= 10; s++) g.dispatchTouchEvent(touch(t + s * 20, android.view.MotionEvent.ACTION_MOVE, 2, pp, 300 - s * 20, 300 + s * 20));
        g.dispatchTouchEvent(touch(t + 240, android.view.MotionEvent.ACTION_POINTER_UP | (1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, pp, 100, 500));
        g.dispatchTouchEvent(touch(t + 260, android.view.MotionEvent.ACTION_UP, 1, pp, 100, 500));
        Host.settle();
        System.out.println("thumb after " + App.getInstance().getPreferences().getThumbHeight());
    }

    static SearchImagesDialogFragment openDialog(FragmentActivity home) throws Exception {
        home.findViewById(R.id.main_search_field).performClick();
        Host.settle();
        return (SearchImagesDialogFragment) home.getSupportFragmentManager().findFragmentByTag("search_dialog");
    }

    static void printList(String what, ListView l) {
        StringBuilder b = new StringBuilder(what + ": vis " + l.isShown() + " ");
        for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++) b.append(l.getAdapter().getItem(i)).append(" | ");
        System.out.println(b);
    }

    @Test
    public void explore3() throws Exception {
        org.robolectric.android.controller.ActivityController<MainActivity> hc = Robolectric.buildActivity(MainActivity.class).setup();
        FragmentActivity home = hc.get();
        Host.settle();
        SearchImagesDialogFragment d = openDialog(home);
        EditText input = d.getView().findViewById(R.id.search_input);
        ListView rel = d.getView().findViewById(R.id.search_related_searches_lv);
        input.setText("mo");
        Host.settle();
        printList("popular", rel);
        View row = rel.getChildAt(1);
        System.out.println("row " + row);
        input.setText("lake");
        Host.settle();
        printList("lake", rel);
        for (int k = 0; k < rel.getChildCount(); k++) { TextView tv = rel.getChildAt(k).findViewById(R.id.related_searches_tv); if (tv != null) { CharSequence cs = tv.getText(); System.out.println(cs + " spans " + (cs instanceof android.text.Spanned ? java.util.Arrays.toString(((android.text.Spanned) cs).getSpans(0, cs.length(), Object.class)) : "none")); } }
        rel.performItemClick(rel.getChildAt(3), 3, 0);
        System.out.println("started " + shadowOf(home).getNextStartedActivity().getExtras());
        input.setText("cat");
        Host.settle();
        input.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
        System.out.println("started " + shadowOf(home).getNextStartedActivity().getExtras());
        Thread.sleep(5);
        input.setText("dog");
        Host.settle();
        input.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
        shadowOf(home).getNextStartedActivity();
        d.dismiss();
        Host.settle();
        d = openDialog(home);
        System.out.println("dialog again " + d + " shown " + d.isAdded());
        input = d.getView().findViewById(R.id.search_input);
        System.out.println("input text '" + input.getText() + "'");
        androidx.viewpager.widget.ViewPager pager = d.getView().findViewById(R.id.search_options_tabs);
        System.out.println("tab " + pager.getCurrentItem());
        pager.setCurrentItem(0);
        Host.settle();
        View hv = null;
        for (Fragment f : d.getChildFragmentManager().getFragments()) { System.out.println("child " + f); if (f instanceof com.quarolin.buyer.picture.fragment.SearchHistoryFragment) hv = f.getView(); }
        ListView hl = hv.findViewById(R.id.search_history_list);
        printList("history", hl);
        for (int k = 0; k < hl.getChildCount(); k++) System.out.println(" row " + ((TextView) hl.getChildAt(k).findViewById(R.id.search_term)).getText());
        hl.performItemClick(hl.getChildAt(1), 1, 0);
        System.out.println("started " + shadowOf(home).getNextStartedActivity().getExtras());
        Host.settle();
        for (int k = 0; k < hl.getChildCount(); k++) System.out.println(" row " + ((TextView) hl.getChildAt(k).findViewById(R.id.search_term)).getText());
        hv.findViewById(R.id.btn_clear).performClick();
        Host.settle();
        System.out.println("after clear " + hl.getAdapter().getCount() + " noitems " + hv.findViewById(R.id.ct_no_items).isShown());
    }

    @Test
    public void explore4() throws Exception {
        org.robolectric.android.controller.ActivityController<com.quarolin.buyer.activity.CategoriesActivity> cc = Robolectric.buildActivity(com.quarolin.buyer.activity.CategoriesActivity.class,
                new Intent(RuntimeEnvironmentHolder.app(), com.quarolin.buyer.activity.CategoriesActivity.class).putExtra("free_images", true)).setup();
        FragmentActivity cats = cc.get();
        Host.settle();
        shadowOf(cats).clickMenuItem(R.id.action_search);
        Host.settle();
        SearchImagesDialogFragment d = null;
        for (Fragment f : cats.getSupportFragmentManager().getFragments()) if (f instanceof SearchImagesDialogFragment) d = (SearchImagesDialogFragment) f;
        System.out.println("free dialog " + d);
        EditText input = d.getView().findViewById(R.id.search_input);
        input.setText("mo");
        Host.settle();
        ListView rel = d.getView().findViewById(R.id.search_related_searches_lv);
        printList("free mo", rel);
        input.setText("mountain");
        Host.settle();
        printList("free mountain", rel);
        input.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
        Intent started = shadowOf(cats).getNextStartedActivity();
        System.out.println("started " + started.getExtras());
        cc.pause().stop();
        org.robolectric.android.controller.ActivityController<SearchActivity> sc = Robolectric.buildActivity(SearchActivity.class, started).setup();
        Host.settle();
        last = sc;
        FragmentActivity a = sc.get();
        System.out.println("frag " + fragment(a));
        dump("free mountain", a);
        input = null;
        a.findViewById(R.id.action_bar_filter).performClick();
        Host.settle();
        Fragment opt = a.getSupportFragmentManager().findFragmentById(R.id.dialog_free_options_menu);
        System.out.println("free options " + opt);
        ((android.widget.CheckBox) opt.getView().findViewById(R.id.options_free_images)).performClick();
        Host.settle();
        dump("cc0 only", a);
        ((android.widget.CheckBox) opt.getView().findViewById(R.id.options_free_images)).performClick();
        ((android.widget.CheckBox) opt.getView().findViewById(R.id.options_cc0)).performClick();
        Host.settle();
        dump("free only", a);
        ((android.widget.CheckBox) opt.getView().findViewById(R.id.options_cc0)).performClick();
        Host.settle();
        dump("both", a);
        ListView g = grid(a);
        View img = null;
        for (int k = 0; k < g.getChildCount() && img == null; k++) img = g.getChildAt(k).findViewById(R.id.image);
        img.performClick();
        Intent det = shadowOf(a).getNextStartedActivity();
        System.out.println("details " + det + " " + det.getExtras());
        close();
        Intent cc0 = new Intent(RuntimeEnvironmentHolder.app(), com.quarolin.buyer.activity.SubcategoryActivity.class).putExtra("key_is_free", true).putExtra("key_is_cc0", true).putExtra("key_category_name", "CC0");
        org.robolectric.android.controller.ActivityController<com.quarolin.buyer.activity.SubcategoryActivity> c0 = Robolectric.buildActivity(com.quarolin.buyer.activity.SubcategoryActivity.class, cc0).setup();
        Host.settle();
        Fragment f0 = c0.get().getSupportFragmentManager().findFragmentById(R.id.drawer_main_layout);
        System.out.println("cc0 frag " + f0);
        ListView g0 = f0.getView().findViewById(R.id.search_results_wrapper);
        ResultsAdapter ad = (ResultsAdapter) ((HeaderViewListAdapter) g0.getAdapter()).getWrappedAdapter();
        List<String> o = new ArrayList<>();
        for (Picture p : ad.getPictureList()) o.add(p.getImageId());
        System.out.println("cc0 ids " + o);
        shadowOf(c0.get()).clickMenuItem(R.id.action_search);
        Host.settle();
        for (Fragment f : c0.get().getSupportFragmentManager().getFragments()) if (f instanceof SearchImagesDialogFragment) d = (SearchImagesDialogFragment) f;
        input = d.getView().findViewById(R.id.search_input);
        input.setText("animal");
        Host.settle();
        input.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
        started = shadowOf(c0.get()).getNextStartedActivity();
        System.out.println("cc0 started " + started.getExtras());
        c0.pause().stop();
        a = results2(started);
        dump("cc0 search", a);
    }

    static FragmentActivity results2(Intent i) throws Exception {
        last = Robolectric.buildActivity(SearchActivity.class, i).setup();
        Host.settle();
        return last.get();
    }

    static android.view.MotionEvent touch(long t, int action, int n, android.view.MotionEvent.PointerProperties[] pp, float a, float b) {
        android.view.MotionEvent.PointerCoords[] pc = new android.view.MotionEvent.PointerCoords[n];
        for (int k = 0; k < n; k++) { pc[k] = new android.view.MotionEvent.PointerCoords(); pc[k].x = k == 0 ? a : b; pc[k].y = k == 0 ? a : b; pc[k].pressure = 1; pc[k].size = 1; }
        return android.view.MotionEvent.obtain(t, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void explore0() throws Exception {
        dump("none", results("qqqqzzzzxx")); close();
        dump("typo", results("mountian")); close();
        dump("single", results("lion")); close();
        FragmentActivity t = results("tessellation");
        dump("tess", t);
        ListView g = grid(t);
        g.setSelection(g.getCount() - 1);
        Host.settle();
        dump("tess scrolled", t);
    }
}
