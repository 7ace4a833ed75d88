/*
 * A horizontal gallery section that shows top categories, each with its thumbnail and name. One
 * bus request fills it. The loaded categories are copied, sorted with
 * Category.CategoryNameComparator and added to the adapter, and hasMore is then turned off.
 * Tapping a thumbnail opens SubcategoryActivity for that category, and the view-all control opens
 * CategoriesActivity.
 */
package com.quarolin.buyer.picture.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bumptech.glide.Glide;
import com.quarolin.buyer.R;
import com.quarolin.buyer.activity.CategoriesActivity;
import com.quarolin.buyer.activity.SubcategoryActivity;
import com.quarolin.buyer.category.Category;
import com.quarolin.buyer.picture.adapter.GalleryRecyclerViewAdapter;
import com.quarolin.buyer.picture.service.PictureService;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;

public class HorizontalCategoriesFragment extends HorizontalGalleryFragment {

    private final static String TAG = HorizontalCategoriesFragment.class.getName();

    @Override
    protected GalleryRecyclerViewAdapter buildAdapter() {
        return new CategoriesRecyclerAdapter(getActivity());
    }

    @Override
    public void loadItems(int page) {
        mBus.post(new PictureService.GetTopCategoryImagesEvent());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = getResources().getString(R.string.categories);
        // Scrolling never triggers another load, which fits a section filled by one request.
        autoloadOnScroll = false;
    }

    @Subscribe
    public void onTopCategoriesLoaded(PictureService.GetTopCategoryImagesLoadedEvent event) {
        // Sorting a copy leaves event.categories in its original order for any other subscriber.
        ArrayList<Category> categories = new ArrayList<>();
        categories.addAll(event.categories);
        Collections.sort(categories, new Category.CategoryNameComparator());
        adapter.addAll(categories);
        adapter.setHasMore(false);
        // page is the superclass field, passed back unchanged.
        super.onItemsLoaded(page);
    }

    @Subscribe
    public void onTopCategoriesLoadError(PictureService.GetTopCategoryImagesErrorEvent event) {
        super.onLoadError();
    }

    @Override
    public void onClick(View v) {
        // Only the view-all control is handled; clicks from other ids do nothing.
        switch (v.getId()) {
            case R.id.section_view_all:
                startActivity(new Intent(getActivity(), CategoriesActivity.class));
                break;
        }
    }



    /**
     * Unlike the picture adapters, it does not call super.onBindViewHolder. It loads the thumbnail
     * straight through Glide and shows the title.
     */
    private class CategoriesRecyclerAdapter extends GalleryRecyclerViewAdapter<Category> {


        public CategoriesRecyclerAdapter(Context context) {
            super(context);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final Category category = items.get(position);

            holder.title.setVisibility(View.VISIBLE);
            holder.title.setText(category.getName());
            Glide.with(context).load(category.getThumbnailUrl()).into(holder.thumb);
            // A fresh listener is attached on each bind, so a recycled holder opens the category
            // currently bound to it. The category's id and name go in as extras.
            holder.thumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), SubcategoryActivity.class);
                    intent.putExtra("key_category_id", category.getId());
                    intent.putExtra("key_category_name", category.getName());
                    startActivity(intent);
                }
            });
        }


    }
}
