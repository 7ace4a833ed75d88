/*
 * Shows one horizontal gallery of top-level categories and opens a category's subcategories when
 * its thumbnail is tapped. On resume the fragment registers on the app bus and, only while its
 * adapter is empty, posts a request for top category images. The reply handler sorts the
 * categories by name, adds them to the adapter, rebuilds a single gallery and inflates one
 * thumbnail per adapter item into it. The adapter serves only as a list of categories and a cell
 * factory; it is never attached to a list view. The gallery's view-all label leads to the full
 * categories screen through onClick.
 */
package com.quarolin.buyer.picture.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarolin.buyer.App;
import com.quarolin.buyer.R;
import com.quarolin.buyer.activity.CategoriesActivity;
import com.quarolin.buyer.activity.SubcategoryActivity;
import com.quarolin.buyer.category.Category;
import com.quarolin.buyer.picture.service.PictureService;
import com.quarolin.buyer.utils.ArrayAdapter;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SectionCategoriesFragment extends SectionFragment {

    /**
     * Built in onCreate, so it outlives view recreation; its count decides whether onResume asks
     * for data again.
     */
    private CategoriesAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new CategoriesAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with the unregister in the base class's onPause, so replies reach this fragment
        // only while it is resumed.
        App.getInstance().getBus().register(this);

        // Once categories are loaded, coming back to the fragment reuses them instead of posting
        // another request.
        if (adapter.getCount() == 0) {
            mBus.post(new PictureService.GetTopCategoryImagesEvent());
        }
    }

    @Subscribe
    public void onTopCategoryImagesLoaded(PictureService.GetTopCategoryImagesLoadedEvent event) {

        // Sorting a new list leaves the list carried by the event in its received order.
        List<Category> categories = new ArrayList<>();
        categories.addAll(event.categories);

        Collections.sort(categories, new Category.CategoryNameComparator());
        adapter.addAll(categories);

        // Rebuilding removes any earlier section views, so the loop below puts every adapter item,
        // old and new, into one fresh gallery.
        setupGalleries(1);

        for (int i = 0; i < adapter.getCount(); i++) {
            final Category category = adapter.getItem(i);
            // No convertView is passed, so each item gets a newly inflated thumbnail cell rather
            // than a recycled one.
            View view = adapter.getView(i, null, null);

            getGallery(0).sectionName.setText(getResources().getString(R.string.categories));

            getGallery(0).galleryList.addView(view);

            getGallery(0).viewAll.setOnClickListener(this);

            // category is captured per iteration, so each thumbnail opens the subcategory screen
            // with its own id and name.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(SectionCategoriesFragment.this.getActivity(), SubcategoryActivity.class);
                    intent.putExtra(SubcategoryFragment.KEY_CATEGORY_ID, category.getId());
                    intent.putExtra(SubcategoryFragment.KEY_CATEGORY_NAME, category.getName());
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        // Only the view-all label is routed here; any other click is ignored.
        if (view.getId() == R.id.section_view_all) {
            startActivity(new Intent(getActivity(), CategoriesActivity.class));
        }
    }

    /**
     * Builds thumbnail cells showing a category's image, loaded through Picasso, and its name.
     */
    private class CategoriesAdapter extends ArrayAdapter<Category> {

        private Context context;

        public CategoriesAdapter(Context context) {
            super(context, R.layout.cell_thumbnail);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {

            // The holder is stored as the view's tag on first inflation, so a call with a reused
            // view skips the findViewById lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.cell_thumbnail, null);
                ViewHolder holder = new ViewHolder();
                holder.img = convertView.findViewById(R.id.thumbnail_img);
                holder.text = convertView.findViewById(R.id.thumbnail_text);

                convertView.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            Category category = getItem(position);

            App.getInstance().getPicassoImageLibrary().load(category.getThumbnailUrl()).into(holder.img);
            holder.text.setVisibility(View.VISIBLE);
            holder.text.setText(category.getName());

            return convertView;
        }

        private class ViewHolder {
            public ImageView img;
            public TextView text;
        }
    }
}
