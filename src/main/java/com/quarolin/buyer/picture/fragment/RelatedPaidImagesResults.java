/*
 * Pages through a related-images result set that starts from a saved offset. onCreate reads the
 * RelatedImage.More parcel from the arguments and derives internalPageOffset from its Offset
 * parameter. The first-load, load-more and load-less hooks each post a
 * PictureService.GetMoreImagesEvent carrying that parcel and the page number in lastPageLoaded.
 * onMoreImagesLoaded takes the reply, hands the pictures to the shared results code and scrolls
 * back to internalPageOffset. Every request reuses the same More object, so only the page number
 * differs between them.
 */
package com.quarolin.buyer.picture.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quarolin.buyer.App;
import com.quarolin.buyer.picture.RelatedImage;
import com.quarolin.buyer.picture.service.PictureService;
import com.squareup.otto.Subscribe;

public class RelatedPaidImagesResults extends BaseSearchResultsFragment {

    /**
     * Canonical class name, sent to analytics as the screen name when the fragment becomes
     * visible.
     */
    private static final String TAG = RelatedPaidImagesResults.class.getCanonicalName();
    public static final String MORE = "More";

    private int offset;
    private int internalPageOffset;
    private RelatedImage.More more;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            more = getArguments().getParcelable(MORE);
            // Offset is optional; without it, offset and internalPageOffset keep their default of
            // 0.
            if (more.getParam("Offset") != null) {
                offset = Integer.parseInt(more.getParam("Offset"));

                // Calculate the internal page offset
                internalPageOffset = getInternalOffset(offset);
            }
        }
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
        changeMenuButton(0);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void loadFirstItems() {
        super.loadFirstItems();
        // super runs first, so the request carries the page number as it stands after the base
        // class's first-load step.
        mBus.post(new PictureService.GetMoreImagesEvent(more, String.valueOf(lastPageLoaded)));
    }

    @Override
    protected void loadMoreItems() {
        // No request is posted while a load is running, and the request carries lastPageLoaded as
        // it is before super.loadMoreItems runs.
        if (!isLoading) {
            mBus.post(new PictureService.GetMoreImagesEvent(more, String.valueOf(lastPageLoaded)));
        }
        super.loadMoreItems();
    }

    @Override
    protected void loadLessItems() {
        // Steps back to one page below the lowest page loaded so far. For example, with
        // lowestPageLoaded 3, firstPageLoaded 3 and lastPageLoaded 5, the page becomes 3, then 2,
        // and page 2 is requested. When the lowest page is already 1, nothing is posted and super
        // is not called.
        if (lastPageLoaded >= firstPageLoaded) {
            lastPageLoaded = lowestPageLoaded;
        }
        if (lastPageLoaded > 1) {
            lastPageLoaded -= 1;
            if (!isLoading) {
                mBus.post(new PictureService.GetMoreImagesEvent(more, String.valueOf(lastPageLoaded)));
            }
            super.loadLessItems();
        }
    }

    /**
     * When the related images finished loading make the results available
     *
     * @param event The event containing the related images retrieved from the server
     */
    @Subscribe
    public void onMoreImagesLoaded(PictureService.GetMoreImagesLoadedEvent event) {
        prepareForPopulateViewWithData(event.pictures, event.imageCount);
        // Runs after every page arrives, so each load applies the same scroll target again.
        scrollToOffset(internalPageOffset);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Only becoming visible is reported; hiding sends nothing.
            App.getInstance().sendFirebaseAnalyticsCurrentScreenName(TAG);
        }
    }
}
