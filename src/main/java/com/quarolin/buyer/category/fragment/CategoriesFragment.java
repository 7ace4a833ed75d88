/*
 * Lists top-level categories in a parallax list and opens the subcategory screen when one is
 * tapped. On each resume the fragment registers on the app bus, then posts a request event through
 * getCategories. The matching loaded event builds a fresh adapter and replaces the list's adapter.
 * onPause unregisters from mBus, so replies arriving while paused are not handled here. A scroll
 * listener nudges the image matrix of every visible cell up or down. Subclasses change the data
 * source by overriding getCategories and the click handling.
 */
package com.quarolin.buyer.category.fragment;

import android.content.Intent;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.quarolin.buyer.App;
import com.quarolin.buyer.BaseFragment;
import com.quarolin.buyer.R;
import com.quarolin.buyer.activity.SubcategoryActivity;
import com.quarolin.buyer.category.Category;
import com.quarolin.buyer.category.adapter.CategoriesAdapter;
import com.quarolin.buyer.picture.service.PictureService;
import com.quarolin.buyer.utils.parallax.OnDetectScrollListener;
import com.quarolin.buyer.utils.parallax.ParallaxListView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CategoriesFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    /**
     * Protected so that subclasses can set their own adapter on the same list.
     */
    protected ParallaxListView categoriesGrid;

    public static CategoriesFragment newInstance() {
        Bundle args = new Bundle();

        CategoriesFragment categoriesFragment = new CategoriesFragment();
        categoriesFragment.setArguments(args);

        return categoriesFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_categories, container, false);
    }

    /**
     * Views are looked up here rather than in onCreate because getView() only returns the inflated
     * layout after onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupViewItems();
    }

    private void setupViewItems() {
        categoriesGrid = getView().findViewById(R.id.categories_grid);
        categoriesGrid.setOnItemClickListener(this);
        setupParallaxList();
    }

    @Override
    public void onResume() {
        super.onResume();
        changeMenuButton(0);
        // Registration comes before the request so the reply event can reach this fragment. Every
        // resume asks for the data again.
        App.getInstance().getBus().register(this);
        getCategories();
    }

    protected void getCategories() {
        mBus.post(new PictureService.GetTopCategoryImagesEvent());

    }

    /**
     * Copies the event's list before sorting, so the event's own collection is never reordered.
     * For example, Travel, Animals, Food is shown as Animals, Food, Travel. A new adapter is set
     * on every delivery, replacing any earlier one.
     */
    @Subscribe
    public void onTopCategoryImagesLoaded(PictureService.GetTopCategoryImagesLoadedEvent event){
        CategoriesAdapter adapter = new CategoriesAdapter(getActivity(), R.layout.cell_category);
        List<Category> categories = new ArrayList<>();
        categories.addAll(event.categories);
        Collections.sort(categories, new Category.CategoryNameComparator());
        adapter.addAll(categories);
        categoriesGrid.setAdapter(adapter);
    }

    @Override
    public void onPause() {
        super.onPause();
        mBus.unregister(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads the item from the list's current adapter, which is the one set by the latest
        // loaded event.
        Category item = (Category) parent.getAdapter().getItem(position);
        Intent intent = new Intent(getActivity(), SubcategoryActivity.class);
        intent.putExtra("key_category_id", item.getId());
        intent.putExtra("key_category_name", item.getName());
        startActivity(intent);
    }

    private void setupParallaxList() {

        // Each scroll callback moves the images by 1.5 pixels: up when scrolling up, down when
        // scrolling down.
        categoriesGrid.setOnDetectScrollListener(new OnDetectScrollListener() {
            @Override
            public void onUpScrolling() {
                translateParallaxImage(0.0F, -1.5F);

            }

            @Override
            public void onDownScrolling() {
                translateParallaxImage(0.0F, 1.5F);

            }
        });
    }

    // Shifts the image matrix of every visible cell to produce the parallax effect.
    private void translateParallaxImage(float tx, float ty) {
        int firstVisibleItem = categoriesGrid.getFirstVisiblePosition();
        int lastVisibleItem = categoriesGrid.getLastVisiblePosition();
        // getChildAt counts only on-screen children, so the loop runs over last minus first plus
        // one views. With first 3 and last 6 it reads children 0 to 3, four cells in all.
        for (int i = 0; i <= lastVisibleItem - firstVisibleItem; i++) {
            View view = categoriesGrid.getChildAt(i);
            ImageView image = view.findViewById(R.id.thumbnail_img);
            // Skips any child whose layout has no thumbnail view.
            if (image != null) {
                Matrix imgMatrix = image.getImageMatrix();
                imgMatrix.postTranslate(tx, ty);
                // The changed matrix is set back on the view and invalidate() is called so the
                // shifted image is redrawn.
                image.setImageMatrix(imgMatrix);
                image.invalidate();
            }
        }
    }
}
