/*
 * Shows one top category as tabs over a ViewPager. The first tab, "All", stands for the top
 * category itself. tabsTitle and categoryIds are parallel lists: index i holds a tab's label and
 * its category id. Both lists are given to the pager adapter in onCreate. On resume, if only "All"
 * exists, the fragment asks the bus for every category. The reply appends the direct children of
 * the top category, may set the toolbar title, and then attaches the adapter to the pager and
 * tabs. A lightbox panel fragment is added to the host container once per view.
 */
package com.quarolin.buyer.category.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.quarolin.buyer.App;
import com.quarolin.buyer.BaseFragment;
import com.quarolin.buyer.R;
import com.quarolin.buyer.activity.SubcategoryActivity;
import com.quarolin.buyer.category.Category;
import com.quarolin.buyer.category.service.CategoryService;
import com.quarolin.buyer.picture.adapter.SubcategoryFreePagerAdapter;
import com.quarolin.buyer.picture.adapter.SubcategoryPagerAdapter;
import com.quarolin.buyer.picture.fragment.MobileLightbox;
import com.quarolin.buyer.utils.tabs.SlidingTabLayout;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class SubcategoriesFragment extends BaseFragment {
    private String currentTopCategoryId;
    private SlidingTabLayout tabs;
    private ViewPager pager;
    private SubcategoryPagerAdapter subcategoryPagerAdapter;
    private SubcategoryFreePagerAdapter subcategoryFreePagerAdapter;

    private List<String> tabsTitle;
    private ArrayList<String> categoryIds;

    private boolean isFreeCategory;
    private String offset;

    private boolean isCc0;

    /**
     * The name goes into the arguments only when it is non-null. The offset is always stored, even
     * when null.
     */
    public static SubcategoriesFragment newInstance(String categoryId, String categoryName, String offset, boolean isFree, boolean isCc0) {
        SubcategoriesFragment fragment = new SubcategoriesFragment();
        Bundle args = new Bundle();
        args.putBoolean("key_is_free", isFree);
        args.putString("key_category_id", categoryId);
        args.putBoolean("key_is_cc0", isCc0);

        if (categoryName != null) {
            args.putString("key_category_name", categoryName);
        }

        args.putString("Offset", offset);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Index 0 of both lists is the top category: its id here and "All" a few lines below.
        categoryIds = new ArrayList<>();
        tabsTitle = new ArrayList<>();

        currentTopCategoryId = getArguments().getString("key_category_id");
        categoryIds.add(currentTopCategoryId);

        // If the key is absent, offset stays null and is passed to the adapter as null.
        if (getArguments().containsKey("Offset")) {
            offset = getArguments().getString("Offset");
        }

        isFreeCategory = getArguments().getBoolean("key_is_free");
        isCc0 = getArguments().getBoolean("key_is_cc0", false);
        tabsTitle.add("All");

        // Both adapters receive the same list objects that onCategoriesLoaded appends to later.
        // The free variant is stored in the same field, so it is a subtype of
        // SubcategoryPagerAdapter.
        if (isFreeCategory) {
            subcategoryPagerAdapter = new SubcategoryFreePagerAdapter(getActivity(), categoryIds, tabsTitle, offset);
        } else {
            subcategoryPagerAdapter = new SubcategoryPagerAdapter(getActivity(), categoryIds, tabsTitle, offset);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_subcategory, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupViewItems();

        // Subcategories were already loaded earlier, so rebuild the pager right away.
        if (subcategoryPagerAdapter.getCount() > 1) {
            if (isFreeCategory) {
                subcategoryPagerAdapter = new SubcategoryFreePagerAdapter(getActivity(), categoryIds, tabsTitle, offset);
            } else {
                subcategoryPagerAdapter = new SubcategoryPagerAdapter(getActivity(), categoryIds, tabsTitle, offset);

            }
            pager.setAdapter(subcategoryPagerAdapter);
            // Keeps every page loaded once created. For example, "All" plus four subcategories
            // gives a limit of 5.
            pager.setOffscreenPageLimit(categoryIds.size());
            tabs.setViewPager(pager);
        }
    }

    private void setupViewItems() {
        tabs = getView().findViewById(R.id.sliding_tabs);
        tabs.setCustomTabView(R.layout.view_tab_indicator, android.R.id.text1);
        // The indicator is the app's green. A divider color of 0 is fully transparent in ARGB.
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.green);
            }

            @Override
            public int getDividerColor(int position) {
                return 0;
            }
        });

        pager = getView().findViewById(R.id.subcategory_pager);

        addLightboxPanel();
    }

    // Keeps the lightbox panel from being added more than once per view.
    int lightboxPanelAddCount = 0;

    /**
     * Only the first call for a view adds the MobileLightbox fragment, tagged with its canonical
     * class name. Later calls just raise the counter until onDestroyView resets it.
     */
    public void addLightboxPanel() {
        if (lightboxPanelAddCount == 0) {
            getActivity()
                    .getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.subcategory_container,
                            new MobileLightbox(), MobileLightbox.class.getCanonicalName())
                    .commit();
        }
        lightboxPanelAddCount++;
    }

    @Override
    public void onResume() {
        super.onResume();
        changeMenuButton(0);
        App.getInstance().getBus().register(this);
        // A free CC0 category binds the tabs to the pager right away on resume, before any
        // categories event arrives.
        if(isCC0Category()){
            tabs.setViewPager(pager);
        }
        // Asks for categories only while the lists hold just "All". This stops a later resume from
        // appending the same subcategories a second time.
        if (tabsTitle.size() < 2) {
            mBus.post(new CategoryService.GetCategoriesEvent());
        }
    }

    private boolean isCC0Category() {
        return isFreeCategory && isCc0;
    }

    @Subscribe
    public void onCategoriesLoaded(CategoryService.GetCategoriesLoadedEvent event) {
        for (Category c : event.categories) {
            // Every category must have a non-null parent id, because equals is called on it.
            // Example: top id "12" with children Beaches and Cities gives tabs All, Beaches,
            // Cities and ids 12 plus the two child ids.
            if (c.getParentCategoryId().equals(currentTopCategoryId)) {
                tabsTitle.add(c.getName());
                categoryIds.add(c.getId());
            }
            // Casts the host to SubcategoryActivity, so the fragment must live in that activity.
            // The title comes from the top category only when the activity has no categoryTitle
            // yet.
            if (c.getId().equals(currentTopCategoryId) && ((SubcategoryActivity) getActivity()).categoryTitle == null) {
                ((SubcategoryActivity) getActivity()).setToolbarTitle(c.getName());
            }
        }
        // The adapter is attached only after the lists are filled, so the pager and tabs see the
        // full set of pages.
        pager.setAdapter(subcategoryPagerAdapter);
        tabs.setViewPager(pager);
    }

    @Override
    public void onPause() {
        super.onPause();
        mBus.unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A recreated view will then add its lightbox panel again.
        lightboxPanelAddCount = 0;
    }
}
