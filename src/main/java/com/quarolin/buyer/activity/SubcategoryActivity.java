/*
 * Shows one top-level category in the drawer layout: a CC0 category gets Cc0Fragment, and every
 * other category gets SubcategoriesFragment built from the category id, title and optional Offset.
 * The key_is_free and key_is_cc0 flags also choose the search dialog, its input hint and whether
 * this class inflates the search menu. The activity stays registered on the event bus only between
 * onResume and onPause.
 */
package com.quarolin.buyer.activity;

import android.os.Bundle;
import android.view.Menu;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quarolin.buyer.R;
import com.quarolin.buyer.category.fragment.SubcategoriesFragment;
import com.quarolin.buyer.picture.fragment.Cc0Fragment;
import com.quarolin.buyer.picture.fragment.SearchFreeImagesDialogFragment;

public class SubcategoryActivity extends DrawerActivity
{

	/**
	 * Stays null when the intent has no key_category_name; the toolbar then shows an empty title.
	 */
	public String categoryTitle;
	private boolean isFreeCategory;
    private boolean isCc0;

	private String currentTopCategoryId;

	@Override protected void onCreate(Bundle savedInstanceState)
	{
	    // Flags and the id are read before super.onCreate, so they are ready if the base class
	    // sets up the search dialog during its own onCreate.
	    isFreeCategory = getIntent().getBooleanExtra("key_is_free", false);
		isCc0 = getIntent().getBooleanExtra("key_is_cc0", false);
        currentTopCategoryId = getIntent().getExtras().getString("key_category_id");
		if (getIntent().getExtras().containsKey("key_category_name")) {
			categoryTitle = getIntent().getExtras().getString("key_category_name");
		}
        super.onCreate(savedInstanceState);
		addHomeUpArrow();

        setToolbarTitle(categoryTitle == null ? "" : categoryTitle);
		setToolbarColor(getResources().getColor(R.color.green));
		// CC0 categories skip the subcategory list and show CC0 images directly.
		if (isCc0) {
            addCc0Fragment();
        } else {
		    addSubcategoryFragment(categoryTitle);
        }
	}

	/**
	 * Free categories get a free-image search dialog limited to the current top category, and CC0
	 * is flagged when set. Other categories keep the base dialog. Both branches then set the hint.
	 */
	@Override
	protected void setupSearchImagesDialogFragment()
    {
        if (isFreeCategory) {
            searchImagesDialogFragment = new SearchFreeImagesDialogFragment();
            searchImagesDialogFragment.setDialogHolder(this);
            ((SearchFreeImagesDialogFragment)searchImagesDialogFragment).setCategory(currentTopCategoryId);
			if(isCc0) {
				((SearchFreeImagesDialogFragment) searchImagesDialogFragment).setCC0(true);
			}
        } else {
            super.setupSearchImagesDialogFragment();
        }
        searchImagesDialogFragment.setInputHint(getSearchInputHint());
    }

    /**
     * The free and paid hints put the category title into their string; a null title is formatted
     * as the text null.
     */
    protected String getSearchInputHint()
    {
		if (isFreeCategory) {
			if (isCc0) {
				return getString(R.string.search_hint_cc0);
			} else {
				return getString(R.string.search_hint_free_categ, categoryTitle);
			}
        } else {
            return getString(R.string.search_hint_categ, categoryTitle);
        }
    }

	@Override protected void onResume()
	{
		super.onResume();
		// Pairs with the unregister call in onPause, so events reach this activity only while it
		// is in the foreground.
		mBus.register(this);
	}

	@Override protected void onPause()
	{
		super.onPause();
		mBus.unregister(this);
	}

	private void addSubcategoryFragment(String title)
	{
		// Offset is passed only when the intent carries it, and stays null otherwise.
		String offset = null;
		if (getIntent().hasExtra("Offset")) {
            offset = getIntent().getExtras().getString("Offset");
        }
        SubcategoriesFragment fragment = SubcategoriesFragment.newInstance(
                currentTopCategoryId,
                title,
                offset,
                isFreeCategory,
				false);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.drawer_main_layout, fragment);
        fragmentTransaction.commit();
	}

	private void addCc0Fragment()
    {
        Cc0Fragment fragment = new Cc0Fragment();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.drawer_main_layout, fragment);
        fragmentTransaction.commit();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        // Free categories inflate the search menu here; other categories use whatever menu the
        // base class provides.
        if (isFreeCategory) {
            getMenuInflater().inflate(R.menu.search_action_menu, menu);
            return true;
        } else {
            return super.onCreateOptionsMenu(menu);
        }
    }
}
