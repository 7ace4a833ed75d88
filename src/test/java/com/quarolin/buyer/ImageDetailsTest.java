package com.quarolin.buyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quarolin.buyer.activity.ImageDetailsActivity;
import com.quarolin.buyer.activity.MainActivity;
import com.quarolin.buyer.host.HostRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(HostRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ImageDetailsTest {

    @Before
    public void setUp() throws Exception {
        Host.prepare();
    }

    /** The intent as the system hands it to the started activity: written to a parcel and read back. */
    static Intent parcelled(Intent intent) {
        Parcel p = Parcel.obtain();
        try {
            intent.writeToParcel(p, 0);
            p.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(p);
        } finally {
            p.recycle();
        }
    }

    static void dump(View v, String indent, StringBuilder out) {
        out.append(indent).append(v.getClass().getSimpleName()).append(' ')
                .append(v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "-")
                .append(" vis=").append(v.getVisibility()).append(' ').append(v.getWidth()).append('x').append(v.getHeight());
        if (v instanceof TextView) out.append(" '").append(((TextView) v).getText()).append('\'');
        out.append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ", out);
    }

    static <T extends View> T first(View v, Class<T> cls) {
        if (cls.isInstance(v) && v.getVisibility() == View.VISIBLE) return cls.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = first(((ViewGroup) v).getChildAt(i), cls);
            if (t != null) return t;
        }
        return null;
    }

    static Activity search(String keywords, boolean free) throws Exception {
        Intent i = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), com.quarolin.buyer.activity.SearchActivity.class);
        i.putExtra("key_keywords", keywords);
        if (free) i.putExtra("key_is_free", true);
        Activity a = Robolectric.buildActivity(com.quarolin.buyer.activity.SearchActivity.class, i).setup().get();
        Host.settle();
        return a;
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w200dp-h640dp-mdpi")
    public void explore4() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Activity s = search("sunflower", true);
        android.widget.ListView list = s.findViewById(R.id.search_results_wrapper);
        list.findViewById(R.id.image).performClick();
        Intent next = shadowOf(s).getNextStartedActivity();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(com.quarolin.buyer.activity.ImageFreeDetailsActivity.class, parcelled(next)).setup();
        Host.settle();
        Host.settle();
        Activity d = c.get();
        TextView desc = d.findViewById(R.id.tvPictureDesc);
        System.out.println("DESC " + desc.getWidth() + " layout " + desc.getLayout() + " lines " + (desc.getLayout() == null ? -1 : desc.getLayout().getLineCount()) + " ell " + (desc.getLayout() == null ? -1 : desc.getLayout().getEllipsisCount(desc.getLayout().getLineCount() - 1)));
        desc.performClick();
        Host.settle();
        uk.co.deanwild.flowtextview.FlowTextView ft = d.findViewById(R.id.buttons_wrapper);
        System.out.println("DESC vis " + desc.getVisibility() + " flow " + org.robolectric.util.ReflectionHelpers.getField(ft, "text"));
        ft.performClick();
        System.out.println("DESC vis " + desc.getVisibility() + " flow '" + org.robolectric.util.ReflectionHelpers.getField(ft, "text") + "'");
        com.facebook.share.widget.LikeView lv = d.findViewById(R.id.fb_like_view);
        View lb = first(lv, com.facebook.share.internal.LikeButton.class);
        System.out.println("LIKE enabled " + lb.isEnabled() + " " + org.robolectric.util.ReflectionHelpers.getField(lv, "objectId"));
        com.quarolin.buyer.App.getInstance().getBus().post(new com.quarolin.buyer.picture.service.PictureDownloadService.DowloadStartedEvent("54120005"));
        Host.settle();
        androidx.fragment.app.Fragment tab = null;
        for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) d).getSupportFragmentManager().getFragments())
            for (androidx.fragment.app.Fragment g : f.getChildFragmentManager().getFragments()) System.out.println("CHILD " + g);
        android.app.Dialog dlg = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("PROMO " + dlg + " showing " + dlg.isShowing());
        dlg.findViewById(R.id.facebook_button).performClick();
        Host.settle();
        Intent fb = shadowOf(d).getNextStartedActivity();
        System.out.println("FB " + fb + " " + (fb == null ? null : fb.getExtras()) + " dialog " + org.robolectric.shadows.ShadowDialog.getLatestDialog() + " showing " + dlg.isShowing());
    }

    @Test
    public void explore3() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        String user = Host.signIn("secret12");
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mc.get();
        Host.settle();
        Host.settle();
        RecyclerView rv = main.findViewById(R.id.main_screen_section_editors_choice).findViewById(R.id.images_recycler_view);
        rv.getChildAt(1).findViewById(R.id.thumbnail_img).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        System.out.println("NEXT " + next + " again " + shadowOf(main).getNextStartedActivity());
        mc.pause().stop();
        ActivityController<ImageDetailsActivity> c = Robolectric.buildActivity(ImageDetailsActivity.class, parcelled(next)).setup();
        Host.settle();
        Host.settle();
        ImageDetailsActivity d = c.get();
        androidx.viewpager.widget.ViewPager pager = d.findViewById(R.id.image_details_pager);
        System.out.println("PAGER cur " + pager.getCurrentItem() + " count " + pager.getAdapter().getCount() + " title " + ((TextView) d.findViewById(R.id.toolbar_title)).getText());
        // related
        View page = null;
        for (androidx.fragment.app.Fragment f : d.getSupportFragmentManager().getFragments()) System.out.println("FRAG " + f + " vis " + f.getUserVisibleHint());
        // description expansion
        TextView desc = first(d.getWindow().getDecorView(), TextView.class);
        // report
        View report = null;
        for (androidx.fragment.app.Fragment f : d.getSupportFragmentManager().getFragments()) {
            if (f instanceof com.quarolin.buyer.picture.fragment.ImageDetailsFragment && f.getUserVisibleHint()) page = f.getView();
        }
        System.out.println("PAGE id " + ((TextView) page.findViewById(R.id.tvPicId)).getText());
        ViewGroup sim = page.findViewById(R.id.llSimilarSection);
        View firstSection = sim.getChildAt(0);
        RecyclerView rrv = firstSection.findViewById(R.id.images_recycler_view);
        rrv.getChildAt(0).findViewById(R.id.thumbnail_img).performClick();
        Intent rel = shadowOf(d).getNextStartedActivity();
        System.out.println("REL " + rel + " " + rel.getExtras());
        firstSection.findViewById(R.id.section_view_all).performClick();
        Intent all = shadowOf(d).getNextStartedActivity();
        System.out.println("ALL " + all + " " + all.getExtras());
        Activity ra = Robolectric.buildActivity(com.quarolin.buyer.activity.RelatedPaidImagesActivity.class, parcelled(all)).setup().get();
        Host.settle();
        StringBuilder sb = new StringBuilder();
        dump(ra.getWindow().getDecorView(), "", sb);
        System.out.println(sb.length() > 6000 ? sb.substring(0, 6000) : sb);
        // zoom
        View full = page.findViewById(R.id.imgSelected);
        full.performClick();
        Host.settle();
        com.quarolin.buyer.views.TouchImageView tv = page.findViewById(R.id.fullscreenImage);
        System.out.println("FULL " + tv.getVisibility() + " " + tv.getWidth() + "x" + tv.getHeight() + " drawable " + tv.getDrawable() + " toolbar " + d.getSupportActionBar().isShowing());
        long t = android.os.SystemClock.uptimeMillis();
        tv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 0, 300, 300, 0));
        tv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, 1, 300, 300, 0));
        tv.dispatchTouchEvent(android.view.MotionEvent.obtain(t + 150, t + 150, 0, 300, 300, 0));
        tv.dispatchTouchEvent(android.view.MotionEvent.obtain(t + 150, t + 200, 1, 300, 300, 0));
        System.out.println("ZOOMED " + tv.isZoomedIn());
        tv.performClick();
        Host.settle();
        System.out.println("FULL after zoomed click " + tv.getVisibility());
        // report
        page.findViewById(R.id.btn_send_report).performClick();
        Host.settle();
        androidx.fragment.app.DialogFragment rd = (androidx.fragment.app.DialogFragment) d.getSupportFragmentManager().findFragmentByTag(com.quarolin.buyer.dialogs.ReportImageDialogFragment.class.getCanonicalName());
        System.out.println("REPORT " + rd);
        View rv2 = rd.getDialog().getWindow().getDecorView();
        rv2.findViewById(R.id.btn_submit).performClick();
        System.out.println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        ((android.widget.RadioButton) rv2.findViewById(R.id.report_reason_offensive)).setChecked(true);
        rv2.findViewById(R.id.btn_submit).performClick();
        Host.settle();
        System.out.println("ACCOUNT " + Host.account(user).get("Reports"));
        Intent back = shadowOf(d).getNextStartedActivity();
        System.out.println("BACK " + back + " " + back.getExtras() + " flags " + back.getFlags());
        c.pause().stop();
        mc.newIntent(parcelled(back)).restart().start().resume();
        Host.settle();
        System.out.println("SUCCESS " + main.getSupportFragmentManager().findFragmentByTag("dialog") + " " + org.robolectric.shadows.ShadowDialog.getLatestDialog());
    }

    @Test
    public void explore2() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Activity s = search("sunflower", true);
        android.widget.ListView list = s.findViewById(R.id.search_results_wrapper);
        StringBuilder sb = new StringBuilder();
        dump(list, "", sb);
        System.out.println(sb);
        View img = list.findViewById(R.id.image);
        img.performClick();
        Intent next = shadowOf(s).getNextStartedActivity();
        System.out.println("NEXT " + next);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(com.quarolin.buyer.activity.ImageFreeDetailsActivity.class, parcelled(next)).setup();
        Host.settle();
        Host.settle();
        Activity d = c.get();
        sb = new StringBuilder();
        dump(d.findViewById(R.id.footer), "", sb);
        System.out.println(sb);
        System.out.println("TITLE " + ((TextView) d.findViewById(R.id.toolbar_title)).getText());
        d.findViewById(R.id.tvLicense).performClick();
        Host.settle();
        System.out.println("DIALOG " + org.robolectric.shadows.ShadowDialog.getLatestDialog());
        sb = new StringBuilder();
        dump(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "", sb);
        System.out.println(sb);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        d.findViewById(R.id.picture_share).performClick();
        System.out.println("SHARE " + shadowOf(d).getNextStartedActivity() );
        d.findViewById(R.id.picture_social_likes).performClick();
        d.findViewById(R.id.tweet_button).performClick();
        Intent tw = shadowOf(d).getNextStartedActivity();
        System.out.println("TWEET " + tw + " " + tw.getExtras());
        d.findViewById(R.id.plus_one_button).performClick();
        Intent po = shadowOf(d).getNextStartedActivity();
        System.out.println("PLUS " + po + " " + (po == null ? null : po.getExtras()));
        View like = first(d.findViewById(R.id.fb_like_view), com.facebook.share.internal.LikeButton.class);
        System.out.println("LIKE " + like);
        like.performClick();
        Host.settle();
        Intent li = shadowOf(d).getNextStartedActivity();
        System.out.println("LIKE started " + li + " " + (li == null ? null : li.getExtras()));
        System.out.println("LIKE dialog " + org.robolectric.shadows.ShadowDialog.getLatestDialog());
        View pic = d.findViewById(R.id.imgSelected);
        pic.performClick();
        Host.settle();
        System.out.println("FULL vis " + d.findViewById(R.id.fullscreenImage).getVisibility() + " sel " + pic.getVisibility());
        d.findViewById(R.id.fullscreenImage).performClick();
        Host.settle();
        System.out.println("FULL vis " + d.findViewById(R.id.fullscreenImage).getVisibility() + " sel " + pic.getVisibility());
    }

    @Test
    public void explore() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
        Host.settle();
        ViewGroup row = main.findViewById(R.id.main_screen_section_editors_choice);
        StringBuilder sb = new StringBuilder();
        dump(row, "", sb);
        System.out.println(sb);
        RecyclerView rv = row.findViewById(R.id.images_recycler_view);
        View thumb = rv.getChildAt(0).findViewById(R.id.thumbnail_img);
        thumb.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        System.out.println("NEXT " + next);
        ActivityController<ImageDetailsActivity> c = Robolectric.buildActivity(ImageDetailsActivity.class, parcelled(next)).setup();
        Host.settle();
        Host.settle();
        sb = new StringBuilder();
        dump(c.get().getWindow().getDecorView(), "", sb);
        System.out.println(sb);
    }
}
