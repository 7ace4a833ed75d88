/*
 * Lists the free categories. It reuses the parent's layout, lifecycle, bus registration and
 * parallax scrolling. Only the request event, the handling of the reply and the intent extras
 * differ. The categories keep the order they arrive in, and a tap also marks the subcategory
 * screen as free and, for CC0 entries, as CC0.
 */
package com.quarolin.buyer.category.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.quarolin.buyer.R;
import com.quarolin.buyer.activity.SubcategoryActivity;
import com.quarolin.buyer.category.Category;
import com.quarolin.buyer.category.adapter.CategoriesAdapter;
import com.quarolin.buyer.picture.service.PictureService;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class FreeCategoriesFragment extends CategoriesFragment {

    public static FreeCategoriesFragment newInstance() {
        Bundle args = new Bundle();

        FreeCategoriesFragment categoriesFragment = new FreeCategoriesFragment();
        categoriesFragment.setArguments(args);

        return categoriesFragment;
    }

    @Override
    protected void getCategories() {
        // Replaces the top-category request. onResume in the parent calls this on every resume.
        mBus.post(new PictureService.GetFreeImageCategoriesEvent());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Category item = (Category) parent.getAdapter().getItem(position);
        Intent intent = new Intent(getActivity(), SubcategoryActivity.class);
        intent.putExtra("key_category_id", item.getId());
        intent.putExtra("key_category_name", item.getName());
        intent.putExtra("key_is_free", true);

        // The CC0 extra is added only when the flag is true. For other categories it is left out
        // rather than set to false.
        if (item.isCc0()) {
            intent.putExtra("key_is_cc0", true);
        }

        startActivity(intent);
    }

    @Subscribe
    public void onFreeCategoriesLoaded(PictureService.FreeImagesCategoriesLoadedEvent event){
        CategoriesAdapter adapter = new CategoriesAdapter(getActivity(), R.layout.cell_category);
        List<Category> categories = new ArrayList<>();
        categories.addAll(event.categories);
        // Unlike the parent handler there is no sort, so the list keeps the order of the event's
        // categories.
        adapter.addAll(categories);
        categoriesGrid.setAdapter(adapter);
    }
}
