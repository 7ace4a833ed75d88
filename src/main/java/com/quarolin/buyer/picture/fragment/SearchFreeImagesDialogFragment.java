/*
 * Adapts the image search dialog to free images. setupViewItems attaches a two-page pager to the
 * inherited searchOptionsTabs: the search history in free mode, and a SearchFreeOptionsFragment
 * that reports visibility changes back to this dialog. performSearch records the keywords in
 * history and analytics, then opens SearchActivity with the free flag, the keywords, the inherited
 * category and the isCC0 flag set through setCC0. showPopular turns off the popular-searches
 * section.
 */
package com.quarolin.buyer.picture.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.quarolin.buyer.App;
import com.quarolin.buyer.R;
import com.quarolin.buyer.activity.SearchActivity;
import com.quarolin.buyer.picture.service.PictureService;
import com.squareup.otto.Subscribe;

public class SearchFreeImagesDialogFragment extends SearchImagesDialogFragment {

    /**
     * Set from outside through setCC0 and passed to SearchActivity by performSearch.
     */
    protected boolean isCC0;
    /**
     * Holds the options page once the pager has created it; it is null before that.
     */
    protected SearchFreeOptionsFragment optionsFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    @Subscribe
    public void onRelatedSearchesLoaded(PictureService.GetRelatedSearchesLoadedEvent event) {
        super.onRelatedSearchesLoaded(event);
    }

    @Override
    @Subscribe
    public void onPopularSearchesLoaded(PictureService.GetPopularSearchesLoadedEvent event) {
        super.onPopularSearchesLoaded(event);
    }

    @Override
    protected void performSearch(String keywords) {
        saveToHistory(keywords);
        App.getInstance().sendFirebaseAnalyticsSearch(keywords);
        Intent i = new Intent(getActivity(), SearchActivity.class);
        i.putExtra("key_is_free", true);
        i.putExtra("key_keywords", keywords);
        i.putExtra("key_category", category);
        i.putExtra("key_is_cc0", isCC0);
        startActivity(i);
    }

    @Override
    protected void setupViewItems(View v) {
        super.setupViewItems(v);
        // The child fragment manager makes the two pages belong to this dialog rather than to its
        // activity.
        searchOptionsTabs.setAdapter(new SearchOptionsPagerAdapter(getChildFragmentManager()));
    }

    public boolean isCC0() {
        return isCC0;
    }

    public void setCC0(boolean CC0) {
        isCC0 = CC0;
    }

    @Override
    protected boolean showPopular() {
        return false;
    }

    class SearchOptionsPagerAdapter extends FragmentPagerAdapter {

        public SearchOptionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            switch (position) {
                case 0:
                    // Makes taps on history entries start a free-image search.
                    args.putBoolean("key_is_free", true);
                    Fragment searchHistoryFragment = new SearchHistoryFragment();
                    searchHistoryFragment.setArguments(args);
                    return searchHistoryFragment;
                case 1:
                    optionsFragment = new SearchFreeOptionsFragment();
                    // This dialog is passed as the listener, so it must implement the
                    // options-visible listener type.
                    optionsFragment.setOptionsVisibleListener(SearchFreeImagesDialogFragment.this);
                    return optionsFragment;
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    // Titles are shown in upper case whatever the case of the string resource.
                    return getActivity().getString(R.string.prev_searches).toUpperCase();
                case 1:
                    return getActivity().getString(R.string.search_filters).toUpperCase();
            }
            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
