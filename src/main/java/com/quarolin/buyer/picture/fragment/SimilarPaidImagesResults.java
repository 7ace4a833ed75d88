/*
 * Shows pictures similar to one image as paged search results. The image id is read from the
 * fragment arguments in onCreateView, and each page request posts a similar-images event for it:
 * page 1 first, then whichever page the base class has reached. Replies go to the base class
 * together with the total image count to fill the view. When the fragment becomes visible to the
 * user, its tag is reported to Firebase Analytics as the current screen name.
 */
package com.quarolin.buyer.picture.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quarolin.buyer.App;
import com.quarolin.buyer.picture.service.PictureService;
import com.squareup.otto.Subscribe;

public class SimilarPaidImagesResults extends BaseSearchResultsFragment {
    private static final String TAG = SimilarPaidImagesResults.class.getCanonicalName();

    public final static String IMAGE_ID = "ImageId";

    private String imageId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Arguments must be set with IMAGE_ID; getArguments returns null for a fragment created
        // without them.
        imageId = getArguments().getString(IMAGE_ID);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void loadFirstItems() {
        super.loadFirstItems();
        // Page numbers are sent as strings; the first load always asks for page 1.
        mBus.post(new PictureService.GetSimilarImagesEvent(imageId, "1"));
    }

    @Override
    protected void loadMoreItems() {
        // The request is posted before super.loadMoreItems, for lastPageLoaded: onMoreItemsLoaded
        // has already moved it to the next page.
        if (!isLoading) {
            mBus.post(new PictureService.GetSimilarImagesEvent(imageId,  Integer.toString(lastPageLoaded)));
        }
        super.loadMoreItems();
    }

    @Subscribe
    public void onSimilarImagesLoaded(PictureService.GetSimilarImagesLoadedEvent event) {
                // No reply marker or image id is checked, so any similar-images reply received
                // while registered is passed on.
                prepareForPopulateViewWithData(event.pictures, event.imagesCount);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            App.getInstance().sendFirebaseAnalyticsCurrentScreenName(TAG);
        }
    }
}
