/*
 * Shows one user's portfolio in the sortable search results screen, ordered by latest uploads or
 * best selling. onCreate reads the start offset, username and display name from the arguments.
 * getLoadEvent asks for the next page of that user's images, tagged with a reply-to marker.
 * onPortfolioImagesLoaded handles only replies carrying that marker, adding the sort header,
 * filling the list and scrolling to the converted offset.
 */
package com.quarolin.buyer.picture.fragment;

import android.os.Bundle;
import android.view.View;

import com.quarolin.buyer.R;
import com.quarolin.buyer.activity.DrawerActivity;
import com.quarolin.buyer.event.BaseBusEvent;
import com.quarolin.buyer.picture.service.PictureService;
import com.squareup.otto.Subscribe;

public class PortfolioResultsFragment extends SearchResultsLightboxWithSortResultsFragment {
    private String userName;
    private String displayName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Offset arrives as a string and goes through Integer.parseInt, so a non-numeric value
            // throws NumberFormatException; when it is absent, the inherited offsets are kept.
            String offset = getArguments().getString("Offset");
            if(offset != null){
                this.offset = Integer.parseInt(offset);
                this.internalPageOffset = getInternalOffset(this.offset);
            }

            userName = getArguments().getString("username");
            displayName = getArguments().getString("author");
        }
        // Set after the arguments are read, so every new fragment starts with latest uploads.
        this.sortBy = "LatestUploads";
    }

    @Subscribe
    public void onPortfolioImagesLoaded(PictureService.GetPortfolioImagesLoadedEvent event){
        // The reply marker set in getLoadEvent filters out portfolio replies posted for other
        // requests.
        if (event.hasReplyTo() && event.getReplyTo().equals("REPLY_SEARCH_RESULTS_FRAGMENT")) {
            addSortView(event.imagesCount);
            prepareForPopulateViewWithData(event.pictures, event.imagesCount);
            scrollToOffset(internalPageOffset);
        }
    }

    @Override
    protected BaseBusEvent getLoadEvent() {
        PictureService.GetPortfolioImagesEvent event = new PictureService.GetPortfolioImagesEvent(this.lastPageLoaded, this.userName, this.sortBy);
        event.setReplyTo("REPLY_SEARCH_RESULTS_FRAGMENT");
        return event;
    }

    @Override
    protected void syncForLoadingFirstItems() {
        super.syncForLoadingFirstItems();
        // Any sort other than BestSelling is forced back to LatestUploads, and the toolbar title
        // shows the display name with the chosen order; the host activity must be a
        // DrawerActivity.
        if(this.sortBy.equals("BestSelling")){
            ((DrawerActivity)this.getActivity()).setToolbarTitle(this.getString(R.string.portfolio_best, this.displayName));
        }else{
            this.sortBy = "LatestUploads";
            ((DrawerActivity)this.getActivity()).setToolbarTitle(this.getString(R.string.portfolio_latest, this.displayName));
        }
    }

    @Override
    protected void setupSortView(View view) {
        super.setupSortView(view);
        // Hides five inherited sort choices; the remaining ones stay visible.
        view.findViewById(R.id.sortby_most_relevant_wrapper).setVisibility(View.GONE);
        view.findViewById(R.id.sortby_most_downloaded_wrapper).setVisibility(View.GONE);
        view.findViewById(R.id.sortby_lowest_price_wrapper).setVisibility(View.GONE);
        view.findViewById(R.id.sortby_largest_first_wrapper).setVisibility(View.GONE);
        view.findViewById(R.id.sortby_smallest_first_wrapper).setVisibility(View.GONE);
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
