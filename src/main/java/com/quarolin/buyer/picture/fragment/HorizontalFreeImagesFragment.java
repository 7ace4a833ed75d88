/*
 * A horizontal gallery section of free-image categories. One bus request fills it, and the
 * categories are added in the order the event delivers them, with no sorting. hasMore is then
 * turned off. Tapping a thumbnail opens SubcategoryActivity marked as free, and view-all opens
 * CategoriesActivity with the free_images flag.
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

public class HorizontalFreeImagesFragment extends HorizontalGalleryFragment {

    private final static String TAG = HorizontalFreeImagesFragment.class.getName();

    @Override
    protected GalleryRecyclerViewAdapter buildAdapter() {
        return new FreeCategoriesRecyclerAdapter(getActivity());
    }

    @Override
    public void loadItems(int page) {
        // The page is ignored and no reply key is set, so every free-categories result posted
        // while subscribed is added.
        mBus.post(new PictureService.GetFreeImageCategoriesEvent());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = getString(R.string.free_images);
        // Scrolling never requests more, because a single load fills the section.
        autoloadOnScroll = false;
    }

    @Subscribe
    public void onFreeCategoriesLoaded(PictureService.FreeImagesCategoriesLoadedEvent event) {
        // Copied into an ArrayList before handing it to the adapter; the event's order is kept.
        ArrayList<Category> categories = new ArrayList<>();
        categories.addAll(event.categories);
        adapter.addAll(categories);
        adapter.setHasMore(false);
        super.onItemsLoaded(page);
    }

    @Subscribe
    public void onFreeCategoriesLoadError(PictureService.FreeImagesCategoriesErrorEvent event) {
        // Failure only ends the load through the superclass.
        super.onLoadError();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.section_view_all:
                Intent intent = new Intent(getActivity(), CategoriesActivity.class);
                // The flag tells CategoriesActivity to list free categories rather than all of
                // them.
                intent.putExtra("free_images", true);
                startActivity(intent);
                break;
        }
    }

    private class FreeCategoriesRecyclerAdapter extends GalleryRecyclerViewAdapter<Category> {


        public FreeCategoriesRecyclerAdapter(Context context) {
            super(context);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Unlike the picture adapters, this bind skips super.onBindViewHolder and shows the
            // category name.
            final Category category = items.get(position);

            holder.title.setVisibility(View.VISIBLE);
            holder.title.setText(category.getName());
            Glide.with(context).load(category.getThumbnailUrl()).into(holder.thumb);
            holder.thumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), SubcategoryActivity.class);
                    intent.putExtra("key_category_id", category.getId());
                    // key_is_cc0 is added only for CC0 categories, while key_is_free is always
                    // true. A receiver should therefore treat a missing key_is_cc0 as false.
                    if(category.isCc0()) intent.putExtra("key_is_cc0", true);
                    intent.putExtra("key_is_free", true);
                    intent.putExtra("key_category_name", category.getName());
                    startActivity(intent);
                }
            });
        }


    }
}
