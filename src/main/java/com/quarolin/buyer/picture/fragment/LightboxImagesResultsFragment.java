/*
 * Shows the pictures of one lightbox as a paged list, requesting pages over the event bus and
 * keeping a local copy of the paged pictures so edits can be applied without reloading. In edit
 * mode, taps toggle pictures in a delete selection, the remove bar posts a delete request, and the
 * success event strips them from the copy, repopulates the adapter and stores the updated lightbox
 * in user preferences. On resume, pictures the session marks as no longer in the lightbox are
 * removed the same way. A copy event builds a new lightbox from this one and opens it.
 */
package com.quarolin.buyer.picture.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarolin.buyer.App;
import com.quarolin.buyer.R;
import com.quarolin.buyer.activity.LightboxPicturesActivity;
import com.quarolin.buyer.picture.Lightbox;
import com.quarolin.buyer.picture.Picture;
import com.quarolin.buyer.picture.service.PictureService;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class LightboxImagesResultsFragment extends BaseSearchResultsFragment implements View.OnClickListener {

    private static final String TAG = LightboxImagesResultsFragment.class.getName();

    private RelativeLayout editRemoveContainer;

    /**
     * Pictures selected for deletion: toggled by taps in edit mode, sent by onClick, and cleared
     * after a successful delete or on leaving edit mode.
     */
    private List<Picture> imagesToDelete;

    /**
     * Pictures in page order: later pages are appended and earlier pages prepended, so the adapter
     * can be rebuilt from this list after removals.
     */
    private List<Picture> imagesFromServer;

    private Lightbox lightbox;

    private int offset;

    private TextView selectedImagesNo;

    /**
     * Computed from the "Offset" argument by getInternalOffset; every loaded page scrolls back to
     * it.
     */
    private int internalPageOffset;

    public Lightbox getLightbox() {
        return lightbox;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the lists and lightbox across configuration changes.
        setRetainInstance(true);
        if (getArguments() != null) {
            offset = getArguments().getInt("Offset");
            internalPageOffset = getInternalOffset(offset);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Every request uses this lightbox's id, so it must be set before any load method runs.
        lightbox = getArguments().getParcelable("key_lightbox");
    }

    @Override
    protected void setupViewItems() {
        super.setupViewItems();
        editRemoveContainer = getView().findViewById(R.id.search_results_remove_container);
        editRemoveContainer.setOnClickListener(this);
        selectedImagesNo = getView().findViewById(R.id.searchresults_selected_images_number);
        // Setup starts outside edit mode with empty lists and no long-click handling.
        resultsAdapter.isEditMode = false;
        imagesToDelete = new ArrayList<>();
        imagesFromServer = new ArrayList<>();
        resultsAdapter.setOnPictureLongClickListener(null);
    }

    @Override
    protected void loadMoreItems() {

        // A request is posted only when no load is in progress.
        if(!isLoading) {
            mBus.post(new PictureService.GetLightboxImagesEvent(lightbox.getLightboxId(), Integer.toString(lastPageLoaded), PictureService.ITEMS_PER_PAGE));
        }

        super.loadMoreItems();
    }

    @Override
    protected void loadLessItems() {
        // Once forward paging has gone past the first page, backward paging restarts from the
        // lowest page shown. Example: lowest 3, last 5 gives last 3, then 2 is requested; at last
        // 1 nothing is requested.
        if (lastPageLoaded >= firstPageLoaded) {
            lastPageLoaded = lowestPageLoaded;
        }
        if (lastPageLoaded > 1) {
            lastPageLoaded--;
            if(!isLoading) {
                mBus.post(new PictureService.GetLightboxImagesEvent(lightbox.getLightboxId(), Integer.toString(lastPageLoaded), PictureService.ITEMS_PER_PAGE));
            }
            super.loadLessItems();
        }
    }

    @Subscribe
    public void onGetLightboxImagesLoaded(PictureService.GetLightboxImagesLoadedEvent event) {
        // Forward pages go at the end of the local copy.
        if (loadMore) {
            imagesFromServer.addAll(event.pictures);
        }

        // Backward pages go at index 0, keeping the copy in page order.
        if (loadLess) {
            imagesFromServer.addAll(0, event.pictures);
        }

        // Only the new page is passed on, with the total count from the server.
        prepareForPopulateViewWithData(event.pictures, event.imagesCount);
        scrollToOffset(internalPageOffset);
    }

    @Subscribe
    public void onLightboxImagesDeleted(PictureService.DeleteLightboxImagesLoadedEvent event) {
        if (event.isSuccess) {
            // The adapter is rebuilt from the whole local copy as a forward load, with a total of
            // 0.
            loadMore = true;
            loadLess = false;
            resultsAdapter.clear();
            imagesFromServer.removeAll(imagesToDelete);
            prepareForPopulateViewWithData(imagesFromServer, 0);
            editRemoveContainer.setVisibility(View.GONE);
            // The count is stored as a string: "20" with 3 deleted becomes "17"; a non-numeric
            // count makes parseInt throw.
            int lbImagesNo = Integer.parseInt(lightbox.getImagesCount()) - imagesToDelete.size();
            lightbox.setImagesCount(Integer.toString(lbImagesNo));
            if(imagesFromServer.size() > 0) {
                // The preview follows the first remaining picture; with none left the old preview
                // stays.
                lightbox.getPreviewImage().setPreviewUrl(imagesFromServer.get(0).getPreviewUrl());
            }
            // Saved as JSON so the changed count and preview persist.
            App.getInstance().getUserPreferences().setLastModifiedLightbox(Lightbox.buildToJSON(lightbox));
            // Cleared only after the removal and count above have used it.
            imagesToDelete.clear();
        }
    }

    @Subscribe
    public void onLightboxCopied(PictureService.LightboxCopiedEvent event) {
        // The copy takes the new id from the event, the name plus a localized suffix, editable
        // "1", shared "0" and the current user as owner.
        Lightbox lb = new Lightbox();
        lb.setLightboxId(event.lightboxId);
        lb.setName(lightbox.getName() + " " + getString(R.string.copy));
        lb.setPreviewImage(lightbox.getPreviewImage());
        lb.setEditable("1");
        lb.setImagesCount(lightbox.getImagesCount());
        lb.setShared("0");
        lb.setOwner(App.getInstance().getPreferences().getUsername());
        App.getInstance().getUserSession().setCopiedLightbox(lb);

        // Records the copy as the last clicked lightbox, at index 1, before opening it.
        App.getInstance().lastClickedLightboxIndex = 1;
        App.getInstance().lastClickedLightbox = lb;

        Intent i = new Intent(getActivity(), LightboxPicturesActivity.class);
        i.putExtra("key_lightbox", lb);
        startActivity(i);
    }

    @Override
    public void onResume() {
        super.onResume();
        changeMenuButton(1);

        // Remove pictures from lightbox if any was removed
        removePicturesFromLightbox();
    }

    private void removePicturesFromLightbox() {

        // Runs only when the session recorded pictures and pictures are loaded; otherwise the
        // session list is left as is.
        if(App.getInstance().getUserSession().getLatestPicturesAddedToLb().size() > 0
                && imagesFromServer.size() > 0) {
            // An index loop is used because pictures are removed from this list while walking it;
            // a for-each loop would throw ConcurrentModificationException.
            for(int i = 0; i < imagesFromServer.size(); i++) {
                Picture pictureFromServer = imagesFromServer.get(i);

                for(Picture picture: App.getInstance().getUserSession().getLatestPicturesAddedToLb()) {
                    if (pictureFromServer.getImageId().equals(picture.getImageId())) {
                        // Matched by image id; only pictures the session marks as out of the
                        // lightbox are removed.
                        if (!picture.getInLightbox()) {
                            imagesFromServer.remove(pictureFromServer);
                            // the next picture moved into this index
                            i--;
                            break;
                        }
                    }
                }
            }

            resultsAdapter.clear();
            resultsAdapter.addPictures(imagesFromServer);
            resultsAdapter.loadPictures(imagesFromServer, false, false, false);

            resultsAdapter.notifyDataSetChanged();

            // Here the count becomes the size of the local list.
            lightbox.setImagesCount(Integer.toString(imagesFromServer.size()));
            if (imagesFromServer.size() > 0) {
                lightbox.getPreviewImage().setPreviewUrl(imagesFromServer.get(0).getPreviewUrl());
            }
            App.getInstance().getUserPreferences().setLastModifiedLightbox(Lightbox.buildToJSON(lightbox));
            // Cleared so the same removals are not applied on the next resume.
            App.getInstance().getUserSession().getLatestPicturesAddedToLb().clear();
        }
    }

    @Override
    protected void loadFirstItems() {
        super.loadFirstItems();

        // Requests the page number held in lastPageLoaded after the base class has run.
        mBus.post(new PictureService.GetLightboxImagesEvent(lightbox.getLightboxId(), Integer.toString(lastPageLoaded), PictureService.ITEMS_PER_PAGE));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void imageClickAction(Picture result, View v, int position) {
        if (resultsAdapter.isEditMode) {

            // contains and remove rely on Picture equality.
            if (imagesToDelete.contains(result)) {
                imagesToDelete.remove(result);
            } else {
                imagesToDelete.add(result);
            }

            // The remove bar is shown only while at least one picture is selected.
            editRemoveContainer.setVisibility(imagesToDelete.size() > 0 ? View.VISIBLE : View.GONE);

            String selectedString = String.format(getResources().getString(R.string.remove_selected_images), imagesToDelete.size());
            selectedImagesNo.setText(selectedString);

        } else {
            super.imageClickAction(result, v, position);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.search_results_remove_container) {
            List<Integer> ids = new ArrayList<>();
            for (Picture picture: imagesToDelete) {
                // Image ids must be numeric strings, or parseInt throws NumberFormatException.
                ids.add(Integer.parseInt(picture.getImageId()));
            }
            mBus.post(new PictureService.DeleteLightboxImagesEvent(ids, lightbox.getLightboxId()));
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // The screen name is logged each time the page becomes visible.
            App.getInstance().sendFirebaseAnalyticsCurrentScreenName(TAG);
        }
    }

    public boolean isLightboxEditable() {
        return lightbox.isEditable();
    }

    public boolean isEditMode() {
        return resultsAdapter.isEditMode;
    }

    public void activateEditMode() {
        resultsAdapter.onEditModeChanged(true);
    }

    public void deactivateEditMode() {
        // Hides the bar and clears the selection so no stale picture is deleted later.
        editRemoveContainer.setVisibility(View.GONE);
        imagesToDelete.clear();
        resultsAdapter.onEditModeChanged(false);
    }
}
