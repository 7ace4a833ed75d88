/*
 * Shows search results for keywords passed in the intent and offers a search dialog to refine
 * them. The key_is_free and key_is_cc0 flags pick the results fragment: paid, free, or CC0. The
 * keywords, an optional deep-link query map and an optional category are passed as fragment
 * arguments. The keywords are also kept so the search dialog opens prefilled with the current
 * query.
 */
package com.quarolin.buyer.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quarolin.buyer.R;
import com.quarolin.buyer.picture.fragment.Cc0Fragment;
import com.quarolin.buyer.picture.fragment.SearchFreeImagesResultsFragment;
import com.quarolin.buyer.picture.fragment.SearchImagesDialogFragment;
import com.quarolin.buyer.picture.fragment.SearchPaidImagesResultsFragment;

public class SearchActivity extends DrawerActivity implements SearchImagesDialogFragment.DialogHolder
{
    private boolean isFree;
	private boolean isCc0;
    private SearchImagesDialogFragment searchImagesDialogFragment;
    /**
     * Replaced in setupViewItems by the key_keywords extra, which is null when that extra is
     * absent.
     */
    private String keywords = "";
    /**
     * Set when the intent carries a query map.
     */
    private boolean isSearchOpenFromDeepLink = false;

	@Override protected void onCreate(Bundle savedInstanceState)
	{
        // Both flags are read before super.onCreate, so they are already set if the base class
        // calls setupViewItems during its own onCreate.
        isFree = getIntent().getBooleanExtra("key_is_free", false);
		isCc0 = getIntent().getBooleanExtra("key_is_cc0", false);
        super.onCreate(savedInstanceState);
        addHomeUpArrow();
        searchImagesDialogFragment = new SearchImagesDialogFragment();
        searchImagesDialogFragment.setDialogHolder(this);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.search_action_menu, menu);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.action_search) {
            onSearchDialogShow();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override public void onSearchDialogShow()
    {
        searchImagesDialogFragment.show(getSupportFragmentManager(), null);
        // Prefills the dialog with the keywords from the launching intent.
        searchImagesDialogFragment.setKeywords(keywords);
    }

    @Override
    protected void setupViewItems()
	{
        SearchPaidImagesResultsFragment fragment;
		Bundle bundle = new Bundle();

		setupActionBar();
		setToolbarTitle("");
        // CC0 only matters for free searches: free plus CC0 gives Cc0Fragment, free alone gives
        // the free results, and anything else gives paid results.
        if (isFree) {
			fragment = new SearchFreeImagesResultsFragment();
			if(isCc0) {
				fragment = new Cc0Fragment();
			}
        } else {
			fragment = new SearchPaidImagesResultsFragment();
        }

        keywords = getIntent().getExtras().getString("key_keywords");

        bundle.putString("key_keywords", keywords);
        // A query map marks the search as opened from a deep link and is forwarded unchanged to
        // the fragment.
        if (getIntent().getExtras().containsKey("QUERRYMAP")) {
            isSearchOpenFromDeepLink = true;
            bundle.putSerializable("QUERRYMAP", getIntent().getExtras().getSerializable("QUERRYMAP"));
        }

        if (getIntent().getExtras().containsKey("key_category")) {
			bundle.putString("key_category", getIntent().getExtras().getString("key_category"));
		}

		fragment.setArguments(bundle);
		FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.add(R.id.drawer_main_layout, fragment);
		fragmentTransaction.commit();
	}

    /**
     * Nothing needs to happen when the search dialog closes.
     */
    @Override public void onSearchDialogDismiss()
    {
    }
}
