package com.quarolin.buyer.picture.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.quarolin.buyer.picture.fragment.SubcategoryFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * One page per category id. FragmentStatePagerAdapter destroys fragments of off-screen pages and
 * saves their state.
 */
public class SubcategoryPagerAdapter extends FragmentStatePagerAdapter {
    protected ArrayList<String> categoryIds;
    protected List<String> subCategoriesName;
    protected String offset;

    /**
     * Constructor
     *
     * @param fragmentActivity the parent
     * @param categoryIds category ids, one page each
     */
    public SubcategoryPagerAdapter(FragmentActivity fragmentActivity, ArrayList<String> categoryIds, List<String> subCategoriesName, String offset) {

        super(fragmentActivity.getSupportFragmentManager());
        this.categoryIds = categoryIds;
        this.subCategoriesName = subCategoriesName;
        // The offset is passed to every page fragment.
        this.offset = offset;
    }

    @Override
    public Fragment getItem(int i) {
        return SubcategoryFragment.newInstance(categoryIds.get(i), this.offset);
    }


    @Override
    public int getItemPosition(Object object) {
        // Force the fragment to reload its content.
        if ((object instanceof SubcategoryFragment)) {
            // The existing fragment refreshes itself in place. The inherited result is
            // POSITION_UNCHANGED, so the pager keeps the page instead of recreating it.
            SubcategoryFragment fragment = (SubcategoryFragment) object;
            fragment.updateView();
        }
        return super.getItemPosition(object);
    }

    @Override
    public int getCount() {
        return categoryIds.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // subCategoriesName must be at least as long as categoryIds, since titles are looked up by
        // page index.
        return subCategoriesName.get(position);
    }
}
