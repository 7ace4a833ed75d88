/*
 * Subcategory pager whose pages are SubcategoryFreeFragment instances, built with the shared
 * offset and false as the third argument. Page count and titles come from SubcategoryPagerAdapter,
 * and an existing free page is refreshed through updateView whenever the pager asks for its
 * position.
 */
package com.quarolin.buyer.picture.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quarolin.buyer.picture.fragment.SubcategoryFragment;
import com.quarolin.buyer.picture.fragment.SubcategoryFreeFragment;

import java.util.ArrayList;
import java.util.List;

public class SubcategoryFreePagerAdapter extends SubcategoryPagerAdapter {

    public SubcategoryFreePagerAdapter(FragmentActivity fragmentActivity, ArrayList<String> categoryIds, List<String> subCategoriesName, String offset) {
        super(fragmentActivity, categoryIds, subCategoriesName, offset);
    }

    @Override
    public Fragment getItem(int i) {
        return SubcategoryFreeFragment.newInstance(categoryIds.get(i), this.offset, false);
    }


    @Override
    public int getItemPosition(Object object) {
        // Force the fragment to reload its content.
        if ((object instanceof SubcategoryFreeFragment)) {
            // The existing page is refreshed in place; the parent's getItemPosition still runs,
            // and its result is returned.
            SubcategoryFragment fragment = (SubcategoryFragment) object;
            fragment.updateView();
        }
        return super.getItemPosition(object);
    }
}
