/*
 * Drawer activity that lists image categories, in a paid or a free variant chosen by a boolean
 * intent extra. The flag is read before the shared view setup so that setupViewItems can pick the
 * matching categories fragment. The same flag also sets the toolbar title and chooses which search
 * dialog the search action opens. The activity acts as that dialog's holder and receives its show
 * and dismiss callbacks.
 */
package com.quarolin.buyer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.quarolin.buyer.R;
import com.quarolin.buyer.category.fragment.CategoriesFragment;
import com.quarolin.buyer.category.fragment.FreeCategoriesFragment;
import com.quarolin.buyer.picture.fragment.SearchFreeImagesDialogFragment;
import com.quarolin.buyer.picture.fragment.SearchImagesDialogFragment;

public class CategoriesActivity extends DrawerActivity implements SearchImagesDialogFragment.DialogHolder {

    /**
     * Intent extra key. When it is true, the free categories and the free-image search are used;
     * when it is absent, it defaults to false.
     */
    public static final String EXTRA_FREE_IMAGES = "free_images";

    private SearchImagesDialogFragment searchImagesDialogFragment;
    private boolean isFree;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent argsIntent = getIntent();
        // Must be set before setupViewItems runs below, because that override reads it to choose
        // the fragment.
        isFree = argsIntent.getBooleanExtra(EXTRA_FREE_IMAGES, false);

        addHomeUpArrow();
        setupViewItems();

        mToolbarTitle.setText(isFree?R.string.free_images:R.string.categories);

        if (isFree) {
            // The free search dialog also gets its own input hint. It is still stored under the
            // base dialog type so that the rest of the class treats both variants alike.
            searchImagesDialogFragment = new SearchFreeImagesDialogFragment();
            ((SearchFreeImagesDialogFragment)searchImagesDialogFragment)
                .setInputHint(getString(R.string.search_free_images_hint));
        } else {
            searchImagesDialogFragment = new SearchImagesDialogFragment();
        }

        searchImagesDialogFragment.setDialogHolder(this);

        // Raises Glide's memory cache budget above the normal level while this image-heavy screen
        // is in use.
        Glide.get(this).setMemoryCategory(MemoryCategory.HIGH);
    }

    @Override
    protected void setupViewItems() {
        super.setupViewItems();
        // Create a new fragment and a transaction
        FragmentTransaction fragmentTransaction =
                getSupportFragmentManager().beginTransaction();


        Fragment categoriesFragment =
                isFree?
                FreeCategoriesFragment.newInstance():
                CategoriesFragment.newInstance();

        // Replace rather than add, so that the drawer's main container holds a single categories
        // fragment.
        fragmentTransaction.replace(R.id.drawer_main_layout, categoriesFragment);

        fragmentTransaction.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_action_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_search:
                onSearchDialogShow();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSearchDialogShow() {
        // The same dialog instance is shown each time the search action is chosen.
        searchImagesDialogFragment.show(getSupportFragmentManager(), null);
    }

    /**
     * Nothing needs to happen when the search dialog closes.
     */
    @Override
    public void onSearchDialogDismiss() {

    }
}
