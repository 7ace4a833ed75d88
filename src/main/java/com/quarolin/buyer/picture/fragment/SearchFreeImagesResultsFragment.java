/*
 * Shows free-image search results by reusing the paid results screen with isFree set. getLoadEvent
 * builds a PictureService.SearchFreeImagesEvent from the options fragment's API keys plus the
 * category, tagged with a reply target. onSearchFreeImagesLoaded takes the reply: on an empty list
 * it first adds or removes the no-results and suggested-keywords header views, then appends the
 * pictures and restores the scroll offset. A search that returns exactly one image closes this
 * activity and opens that image instead.
 */
package com.quarolin.buyer.picture.fragment;

import android.text.Html;
import android.widget.TextView;

import com.quarolin.buyer.R;
import com.quarolin.buyer.event.BaseBusEvent;
import com.quarolin.buyer.picture.service.PictureService;
import com.quarolin.buyer.utils.Typefaces;
import com.squareup.otto.Subscribe;

import java.util.HashMap;

public class SearchFreeImagesResultsFragment extends SearchPaidImagesResultsFragment {

    public SearchFreeImagesResultsFragment() {
        super();
        // Set in the constructor so the flag is in place before any inherited lifecycle method
        // reads it.
        isFree = true;
    }

    @Subscribe
    public void onSearchFreeImagesLoaded(PictureService.SearchFreeImagesLoadedEvent event) {
        // The progress dialog is closed whether or not anything matched.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Headers change only while the adapter is still empty, so later pages leave them as they
        // are.
        if (resultsAdapter.getCount() == 0) {
            if (event.imagesCount == 0) {
                TextView tvNoMatches = noResultsView.findViewById(R.id.no_matches_for_your_search);
                tvNoMatches.setTypeface(Typefaces.getTypeFaceLight(getActivity()));
                // A header is added only while the list has at most two; with three already
                // present, this one is skipped.
                if (searchResultsList.getHeaderViewsCount() <= 2) {
                    searchResultsList.addHeaderView(noResultsView);
                }
            } else {
                // Removal is tried only when the list has any header, since the view may never
                // have been added.
                if (searchResultsList.getHeaderViewsCount() > 0) {
                    searchResultsList.removeHeaderView(noResultsView);
                }
            }

            if (event.suggestedKeywords != null) {
                TextView tvSuggestedTerm = suggestedKeywordsView.findViewById(R.id.suggested_keywords);
                TextView tvNoMatches = suggestedKeywordsView.findViewById(R.id.no_exact_matches_for_your_search);
                tvNoMatches.setTypeface(Typefaces.getTypeFaceLight(getActivity()));
                // The suggested keywords are put into the format string and the result is parsed
                // as HTML, so markup in the resource shows as styled text.
                tvSuggestedTerm.setText(Html.fromHtml(String.format(getResources().getString(R.string.displaying_results_for_instead), event.suggestedKeywords)));
                if (searchResultsList.getHeaderViewsCount() <= 2) {
                    searchResultsList.addHeaderView(suggestedKeywordsView);
                }
            } else {
                if (searchResultsList.getHeaderViewsCount() > 0) {
                    searchResultsList.removeHeaderView(suggestedKeywordsView);
                }
            }
        }

        prepareForPopulateViewWithData(event.pictures, event.imagesCount);

        // When data is loaded scroll to the necessary position (if any)
        scrollToOffset(internalPageOffset);

        // If there is exactly one search result open it directly
        if (event.imagesCount == 1) {
            // finish() only schedules the close, so getActivity() still works for the click action
            // that follows.
            getActivity().finish();
            // The count comes from the server and the list may be empty, so the first picture is
            // opened only when one is present.
            if (!event.pictures.isEmpty()) {
                imageClickAction(event.pictures.get(0), null, 0);
            }
        }
    }

    @Override
    protected BaseBusEvent getLoadEvent() {
        // The options fragment supplies Keywords, CC0 and Page; CategoryId is added only when a
        // category is set.
        HashMap<String, Object> apiParams = searchOptionsFragment.getApiKeys(keywords, lastPageLoaded, sortBy);
        if (categoryId != null) {
            apiParams.put("CategoryId", categoryId);
        }
        PictureService.SearchFreeImagesEvent event = new PictureService.SearchFreeImagesEvent(apiParams);
        // Tags the request with a reply target name that travels with the request.
        event.setReplyTo("REPLY_SEARCH_RESULTS_FRAGMENT");
        return event;
    }

    @Override
    protected SearchOptionsFragment getSearchOptionsFragment() {
        // Found by view id and cast, so the dialog_free_options_menu container must hold a
        // SearchFreeOptionsFragment.
        return (SearchFreeOptionsFragment) getFragmentManager().findFragmentById(R.id.dialog_free_options_menu);
    }

    @Override
    protected int getOptionsDialogLayout() {
        return R.layout.dialog_free_search_options;
    }

    // Otto registers only the handlers declared on the class itself.
    @Override
    @Subscribe
    public void onGetLightboxesLoaded(PictureService.GetLightboxesLoadedEvent event) {
        super.onGetLightboxesLoaded(event);
    }

    @Override
    @Subscribe
    public void onLightboxCreated(PictureService.CreateLightboxLoadedEvent event) {
        super.onLightboxCreated(event);
    }
}
