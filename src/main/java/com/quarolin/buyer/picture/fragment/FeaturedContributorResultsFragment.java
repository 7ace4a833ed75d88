/*
 * Shows paged featured-contributor results in a list that also tracks lightbox membership. Each
 * page request is a GetFeaturedContributorImagesEvent posted on the bus with the reply key
 * "REPLY_SEARCH_RESULTS_FRAGMENT", and only loaded events carrying that key are used. The page
 * counters (lastPageLoaded, firstPageLoaded, lowestPageLoaded) and isLoading belong to the
 * superclass; this class moves them and posts requests around its calls to super. After login it
 * fetches the user's lightboxes, records a default or creates one, and then reloads
 * mobileLightbox.
 */
package com.quarolin.buyer.picture.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quarolin.buyer.App;
import com.quarolin.buyer.R;
import com.quarolin.buyer.event.BaseBusEvent;
import com.quarolin.buyer.picture.Lightbox;
import com.quarolin.buyer.picture.Picture;
import com.quarolin.buyer.picture.service.PictureService;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class FeaturedContributorResultsFragment extends SearchResultsLightboxFragment {

    private final static String TAG = FeaturedContributorResultsFragment.class.getName();

    /**
     * Parsed from the "Offset" argument; both fields stay 0 when the fragment has no arguments.
     */
    private int offset;
    private int internalPageOffset;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The argument is a string, so a missing or non-numeric "Offset" makes parseInt throw
            // and creation fails.
            offset = Integer.parseInt(getArguments().getString("Offset"));
            internalPageOffset = getInternalOffset(offset);
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        changeMenuButton(0);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void loadFirstItems() {
        super.loadFirstItems();
        // Requests the page held in lastPageLoaded after super.loadFirstItems has run.
        BaseBusEvent event = new PictureService.GetFeaturedContributorImagesEvent(lastPageLoaded);
        event.setReplyTo("REPLY_SEARCH_RESULTS_FRAGMENT");
        mBus.post(event);
    }

    @Override
    protected void loadMoreItems() {
        // No new request while one is in flight, but super.loadMoreItems runs either way.
        if(!isLoading){
            BaseBusEvent event = new PictureService.GetFeaturedContributorImagesEvent(lastPageLoaded);
            event.setReplyTo("REPLY_SEARCH_RESULTS_FRAGMENT");
            mBus.post(event);
        }
        super.loadMoreItems();
    }

    @Override
    protected void loadLessItems() {
        // When the cursor is at or past the first page, it jumps back to the lowest page loaded
        // and then steps one lower. For example, with first=3, last=5 and lowest=3, it goes 5→3→2
        // and page 2 is requested. When lowest is 1, nothing is requested and super is not called.
        if (lastPageLoaded >= firstPageLoaded) {
            lastPageLoaded = lowestPageLoaded;
        }
        if (lastPageLoaded > 1) {
            --lastPageLoaded;
            if (!isLoading) {
                BaseBusEvent event = new PictureService.GetFeaturedContributorImagesEvent(lastPageLoaded);
                event.setReplyTo("REPLY_SEARCH_RESULTS_FRAGMENT");
                mBus.post(event);
            }
            super.loadLessItems();
        }
    }

    @Subscribe
    public void onFeaturedContributorImagesLoaded(PictureService.GetFeaturedContributorImagesLoadedEvent event) {
        // The reply key filters out featured-contributor results that other screens requested on
        // the same bus.
        if(event.hasReplyTo() && event.getReplyTo().equals("REPLY_SEARCH_RESULTS_FRAGMENT")) {
            prepareForPopulateViewWithData(event.pictures, event.imagesCount);
            // Runs after every loaded page, so each page scrolls to the same internalPageOffset.
            scrollToOffset(internalPageOffset);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reports this class name as the current analytics screen each time the fragment becomes
        // visible.
        if(isVisibleToUser)
            App.getInstance().sendFirebaseAnalyticsCurrentScreenName(TAG);
    }

    @Override
    public void userLoggedIn() {
        super.userLoggedIn();
        // Only the first page of lightboxes is requested.
        BaseBusEvent event = new PictureService.GetLightboxesEvent(1);
        event.setReplyTo("REPLY_SEARCH_RESULTS_FRAGMENT");
        mBus.post(event);
    }

    @Subscribe
    public void onGetLightboxesLoaded(PictureService.GetLightboxesLoadedEvent event) {
        if(event.hasReplyTo() && event.getReplyTo().equals("REPLY_SEARCH_RESULTS_FRAGMENT")) {
            // The field is read before the preference is written, so it stays null for the rest of
            // this call even when the first lightbox is stored as default.
            defaultLightbox = Lightbox.getDefaultLightbox(getActivity());
            if(event.lightboxes.size() > 0 && defaultLightbox == null) {
                App.getInstance().getUserPreferences().setDefaultLightbox(Lightbox.buildToJSON(event.lightboxes.get(0)));
            }
            if(event.lightboxes.size() == 0) {
                // With no lightboxes at all, asks for one named by the mobile_lightbox string; its
                // id comes back through onLightboxCreated.
                mBus.post(new PictureService.CreateLightboxEvent(getString(R.string.mobile_lightbox), null));
            }
            // Called in every branch, including before a requested lightbox exists.
            mobileLightbox.loadFirstItems();
        }
    }

    @Subscribe
    public void onLightboxCreated(PictureService.CreateLightboxLoadedEvent event) {
        // Has no reply-key check, so it reacts to any CreateLightboxLoadedEvent posted while this
        // fragment is subscribed.
        createLightbox(event.lightboxId);
        mobileLightbox.loadFirstItems();
    }

    @Override
    public void onLightboxImagesLoaded(List<Picture> pictures) {
        super.onLightboxImagesLoaded(pictures);
        if(defaultLightbox != null) {
            // The list is new, but it holds the same Picture objects, so the flags set below
            // change the caller's pictures too.
            List<Picture> pictureList = new ArrayList<>();
            pictureList.addAll(pictures);
            for (Picture pic : pictureList) {
                pic.setInLightbox(true);
                pic.setInLightboxId(defaultLightbox.getLightboxId());
            }
            resultsAdapter.updateLatestImageAddedToLb(pictureList);
        }
    }
}
