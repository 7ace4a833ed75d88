/*
 * Shows editor's choice images through the inherited search results and lightbox code. It posts
 * each page request on the event bus with the reply key "REPLY_SEARCH_RESULTS_FRAGMENT" and
 * handles only replies that carry that key. Page counters and isLoading come from the parent
 * class, and page replies go to prepareForPopulateViewWithData before the list scrolls to the
 * offset derived in onCreate. After login it fetches the first page of lightboxes, then sets or
 * creates a default one and reloads mobileLightbox. Images loaded for the lightbox are flagged as
 * members of the default lightbox.
 */
package com.quarolin.buyer.picture.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quarolin.buyer.App;
import com.quarolin.buyer.R;
import com.quarolin.buyer.picture.Lightbox;
import com.quarolin.buyer.picture.Picture;
import com.quarolin.buyer.picture.service.PictureService;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class EditorsChoiceResultsFragment extends SearchResultsLightboxFragment {

    private static final String TAG = EditorsChoiceResultsFragment.class.getName();

    private int offset;
    private int internalPageOffset;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Integer.parseInt throws NumberFormatException if the offset string is missing or not
            // numeric.
            offset = Integer.parseInt(getArguments().getString("Offset"));
            internalPageOffset = getInternalOffset(offset);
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
        // Read again on every resume, because the lightbox replies below can change the stored
        // default.
        defaultLightbox = Lightbox.getDefaultLightbox(getActivity());
        changeMenuButton(0);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void loadFirstItems() {
        super.loadFirstItems();
        PictureService.GetEditorChoiceImagesEvent event = new PictureService.GetEditorChoiceImagesEvent(lastPageLoaded);
        event.setReplyTo("REPLY_SEARCH_RESULTS_FRAGMENT");
        mBus.post(event);
    }

    @Override
    protected void loadMoreItems() {
        // The request is posted before super.loadMoreItems runs, so isLoading still holds the
        // value it had before this call.
        if (!isLoading) {
            PictureService.GetEditorChoiceImagesEvent event = new PictureService.GetEditorChoiceImagesEvent(lastPageLoaded);
            event.setReplyTo("REPLY_SEARCH_RESULTS_FRAGMENT");
            mBus.post(event);
        }
        super.loadMoreItems();
    }

    @Override
    protected void loadLessItems() {
        // Example: opened on page 3 with lastPageLoaded 4, lastPageLoaded resets to
        // lowestPageLoaded 3 and page 2 is requested; at page 1 nothing is posted and super is not
        // called.
        if (lastPageLoaded >= firstPageLoaded) {
            lastPageLoaded = lowestPageLoaded;
        }
        if (lastPageLoaded > 1) {
            lastPageLoaded --;
            if (!isLoading) {
                PictureService.GetEditorChoiceImagesEvent event = new PictureService.GetEditorChoiceImagesEvent(lastPageLoaded);
                event.setReplyTo("REPLY_SEARCH_RESULTS_FRAGMENT");
                mBus.post(event);
            }
            super.loadLessItems();
        }
    }

    @Subscribe
    public void onEditorChoiceImagesLoaded(PictureService.GetEditorChoiceImagesLoadedEvent event) {
        // Replies without this key are ignored.
        if (event.hasReplyTo() && event.getReplyTo().equals("REPLY_SEARCH_RESULTS_FRAGMENT")) {
            prepareForPopulateViewWithData(event.pictures, event.imagesCount);
            // Runs after every accepted page, not only the first.
            scrollToOffset(internalPageOffset);
        }
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Reports the class name as the current screen each time the fragment becomes visible.
            App.getInstance().sendFirebaseAnalyticsCurrentScreenName(TAG);
        }
    }

    @Override
    public void userLoggedIn() {
        super.userLoggedIn();
        PictureService.GetLightboxesEvent event = new PictureService.GetLightboxesEvent(1);
        event.setReplyTo("REPLY_SEARCH_RESULTS_FRAGMENT");
        mBus.post(event);
    }

    @Subscribe
    public void onGetLightboxesLoaded(PictureService.GetLightboxesLoadedEvent event) {
        if (event.hasReplyTo() && event.getReplyTo().equals("REPLY_SEARCH_RESULTS_FRAGMENT")) {
            defaultLightbox = Lightbox.getDefaultLightbox(getActivity());
            // With no stored default, the first returned lightbox is saved as JSON in the user
            // preferences.
            if (event.lightboxes.size() > 0 && defaultLightbox == null) {
                App.getInstance().getUserPreferences().setDefaultLightbox(Lightbox.buildToJSON(event.lightboxes.get(0)));
            }
            // With no lightboxes at all, one named by R.string.mobile_lightbox is requested, and
            // onLightboxCreated handles the reply.
            if (event.lightboxes.size() == 0) {
                mBus.post(new PictureService.CreateLightboxEvent(getString(R.string.mobile_lightbox), null));
            }
            mobileLightbox.loadFirstItems();
        }
    }

    @Subscribe
    public void onLightboxCreated(PictureService.CreateLightboxLoadedEvent event) {
        // Handles every CreateLightboxLoadedEvent, with no reply-key check.
        createLightbox(event.lightboxId);
        mobileLightbox.loadFirstItems();
    }

    @Override
    public void onLightboxImagesLoaded(List<Picture> items) {
        super.onLightboxImagesLoaded(items);
        if (defaultLightbox != null) {

            List<Picture> newItems = new ArrayList<>();
            // The new list holds the same Picture objects, so the flags are also set on the items
            // passed in.
            newItems.addAll(items);

            for (Picture picture : newItems) {
                picture.setInLightbox(true);
                picture.setInLightboxId(defaultLightbox.getLightboxId());
            }
            resultsAdapter.updateLatestImageAddedToLb(newItems);
        }
    }

}
