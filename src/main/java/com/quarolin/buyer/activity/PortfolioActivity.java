/*
 * Shows the latest portfolio of one author inside the drawer layout, with a search action in the
 * toolbar. The author comes from the "author" extra, or from "username" when the author is missing
 * or empty. If both are missing or empty, the activity finishes at once. Otherwise username,
 * author and an optional Offset are passed to PortfolioResultsFragment, and a search dialog is
 * prepared for the search menu item.
 */
package com.quarolin.buyer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quarolin.buyer.R;
import com.quarolin.buyer.picture.fragment.PortfolioResultsFragment;
import com.quarolin.buyer.picture.fragment.SearchImagesDialogFragment;

public class PortfolioActivity extends DrawerActivity implements SearchImagesDialogFragment.DialogHolder
{

    /**
     * Created only when an author is found; onSearchDialogShow reuses this one instance.
     */
    private SearchImagesDialogFragment searchImagesDialogFragment;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        Intent intent = getIntent();
        String username = intent.getStringExtra("username");
        String author = intent.getStringExtra("author");
        if (author == null || author.equals("")) {
            author = username;
        }

        // super.onCreate runs in both branches because an activity must call it even when it
        // finishes straight away.
        if (author == null || author.equals("")) {
            super.onCreate(savedInstanceState);
            finish();
        } else {
            super.onCreate(savedInstanceState);

            setToolbarTitle(getString(R.string.portfolio_latest, author));
            setToolbarColor(getResources().getColor(R.color.green));

            addHomeUpArrow();

            PortfolioResultsFragment portfolioResultFragment = new PortfolioResultsFragment();
            Bundle bundle = new Bundle();
            bundle.putString("username", username);
            bundle.putString("author", author);
            if (getIntent().hasExtra("Offset")) {
                // Offset is copied only when present, so the fragment's arguments lack the key
                // when the caller gave none.
                bundle.putString("Offset", getIntent().getExtras().getString("Offset"));
            }

            portfolioResultFragment.setArguments(bundle);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.drawer_main_layout, portfolioResultFragment);
            fragmentTransaction.commit();

            searchImagesDialogFragment = new SearchImagesDialogFragment();
            searchImagesDialogFragment.setDialogHolder(this);
        }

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
        // Shown with a null tag; the same fragment instance is reused on every search tap.
        searchImagesDialogFragment.show(getSupportFragmentManager(), null);
    }

    /**
     * Nothing needs to happen when the search dialog closes.
     */
    @Override public void onSearchDialogDismiss()
    {

    }
}
