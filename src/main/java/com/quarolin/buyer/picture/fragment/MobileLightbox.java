/*
 * Keeps a collapsible horizontal strip of the pictures in the user's default lightbox in step with
 * the server over the event bus. Pages are requested by posting GetLightboxImagesEvent, first from
 * onResume through loadFirstItems and then from loadMoreItems when the scroll view reports its
 * end. Replies arrive in onGetLightboxImagesLoaded, which appends them to mAdapterLightbox and
 * rebuilds the container's child views. Adds and deletes change the adapter and the shown count at
 * once and then post the matching server event. Deleting takes two steps: onPictureDeleted marks a
 * position, and a later click on that same position in onPictureClicked removes it.
 */
package com.quarolin.buyer.picture.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarolin.buyer.App;
import com.quarolin.buyer.BaseFragment;
import com.quarolin.buyer.R;
import com.quarolin.buyer.activity.ImageDetailsActivity;
import com.quarolin.buyer.picture.Lightbox;
import com.quarolin.buyer.picture.Picture;
import com.quarolin.buyer.picture.adapter.PicturesLightboxAdapter;
import com.quarolin.buyer.picture.adapter.ResultsAdapter;
import com.quarolin.buyer.picture.helper.ImageRow;
import com.quarolin.buyer.picture.service.PictureService;
import com.quarolin.buyer.user.UserSession;
import com.quarolin.buyer.utils.OnLightboxChangedListener;
import com.quarolin.buyer.utils.OnLightboxPictureDeletedListener;
import com.quarolin.buyer.views.InfiniteHorizontalScrollView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * Acts as its own click listener, adapter-delete listener and lightbox-changed listener, so the
 * state fields below are shared by all those callbacks and by the bus replies.
 */
public class MobileLightbox extends BaseFragment implements View.OnClickListener, PicturesLightboxAdapter.OnPictureDeletedListener, OnLightboxChangedListener {

    private static final String TAG = MobileLightbox.class.getName();

    protected LinearLayout mLightboxImagesContainer;
    private LinearLayout mLightBoxBigWrapper;
    private RelativeLayout mLightBoxSmallWrapper;
    private TextView mLightboxName;
    private TextView mLightboxImagesText;
    private TextView mLightboxInfoText;
    private InfiniteHorizontalScrollView mImagesScroll;
    protected PicturesLightboxAdapter mAdapterLightbox;
    private Lightbox defaultLightbox;
    public OnLightboxChangedListener onLightboxChangedListener;
    private OnLightboxImagesLoadedListener onLightboxImagesLoadedListener;
    public OnLightboxPictureDeletedListener onLightboxPictureDeletedListener;
    /**
     * True while one thumbnail shows its delete overlay; while it is set, most clicks only cancel
     * the selection instead of acting.
     */
    public boolean deleteMode = false;
    /**
     * Index of the marked thumbnail among mLightboxImagesContainer's children. The children are
     * built in adapter order, so this is also the adapter position.
     */
    int positionToDelete;
    private String lightboxId;
    /**
     * Last page number requested; 0 means no request has been sent yet, so the first request sends
     * 1.
     */
    private int pageNumber = 0;
    /**
     * True from posting a page request until a non-empty reply arrives, and blocks further
     * loadMoreItems requests meanwhile.
     */
    private boolean loadingItems;
    /**
     * Total image count reported by the server, then adjusted locally by +1 on add and -1 on
     * delete; it drives the images label.
     */
    private int totalNoOfImagesLightbox;
    /**
     * Created in onActivityCreated and appended with the adapter's items on every onPause; nothing
     * in this class clears it.
     */
    public List<Picture> picturesToRefreshFromList;

    public interface OnLightboxImagesLoadedListener {
        public void onLightboxImagesLoaded(List<Picture> items);
    }

    public void setOnLightboxImagesLoadedListener(OnLightboxImagesLoadedListener onLightboxImagesLoadedListener) {
        this.onLightboxImagesLoadedListener = onLightboxImagesLoadedListener;
    }

    public void setOnLightboxPictureDeletedListener(OnLightboxPictureDeletedListener onLightboxPictureDeletedListener) {
        this.onLightboxPictureDeletedListener = onLightboxPictureDeletedListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read here so setupViewItems can show the name before the first load; loadFirstItems
        // reads it again on each resume.
        defaultLightbox = Lightbox.getDefaultLightbox(getActivity());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fregment_lightbox_images_compact, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupViewItems();

        // Created here, before onPause can run, because onPause appends to it.
        picturesToRefreshFromList = new ArrayList<>();
        // Points onLightboxChangedListener at this fragment, so callers using that public field
        // reach onLightboxPictureAdded here.
        setOnLightboxChangedListener(this);
    }

    private void setupViewItems() {
        mLightBoxBigWrapper = getView().findViewById(R.id.search_results_lightbox_bigWrapper);
        mLightboxImagesContainer = getView().findViewById(R.id.lightbox_images_container);
        mLightBoxSmallWrapper = getView().findViewById(R.id.search_results_lightbox_smallWrapper);
        mLightboxImagesText = getView().findViewById(R.id.search_results_lightbox_images_text);
        mLightboxName = getView().findViewById(R.id.mobile_lightbox_name);
        mLightboxInfoText = getView().findViewById(R.id.lightbox_info_txt);
        mImagesScroll = getView().findViewById(R.id.search_results_lightbox_scroll);
        // Reaching the end of the strip asks for the next page; loadMoreItems ignores this while a
        // request is pending.
        mImagesScroll.setOnScrollEndReached(new InfiniteHorizontalScrollView.OnScrollEndReached() {
            @Override
            public void scrollEndReached() {
                loadMoreItems();
            }
        });

        mAdapterLightbox = new PicturesLightboxAdapter(getActivity());
        mAdapterLightbox.setOnPictureDeletedListener(this);

        mLightBoxBigWrapper.setOnClickListener(this);
        mLightBoxSmallWrapper.setOnClickListener(this);
        // Without a default lightbox, lightboxId stays null and the name keeps its layout text.
        if (defaultLightbox != null) {
            lightboxId = defaultLightbox.getLightboxId();
            mLightboxName.setText(defaultLightbox != null ? defaultLightbox.getName() : getString(R.string.mobile_lightbox));
        }
    }

    @Override
    public void onClick(View v) {
        // A click on either wrapper first cancels a pending delete; only the big wrapper toggles
        // the strip, and only when nothing is marked.
        switch (v.getId()) {
            case R.id.search_results_lightbox_smallWrapper:
                if (deleteMode) {
                    clearDeleteSelection();
                }
                break;
            case R.id.search_results_lightbox_bigWrapper:
                if (deleteMode) {
                    clearDeleteSelection();
                } else {
                    updateLightboxView();
                }
                break;
        }
    }

    private void updateLightboxView() {
        // The small wrapper's visibility is the expanded or collapsed state, and show and hide
        // flip the arrow icon to match.
        if (mLightBoxSmallWrapper.getVisibility() == View.GONE) {
            showLightboxView();
        } else {
            hideLightboxView();
        }
    }

    /**
     * Show lightbox view.
     */
    private void showLightboxView() {
        mLightBoxSmallWrapper.setVisibility(View.VISIBLE);
        mLightboxImagesText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cross_down, 0);
    }

    /**
     * Hide lightbox view.
     */
    private void hideLightboxView() {
        mLightBoxSmallWrapper.setVisibility(View.GONE);
        mLightboxImagesText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cross_up, 0);
    }

    /**
     * photos decides whether the empty-state info text shows, while the label uses
     * totalNoOfImagesLightbox; the small wrapper is collapsed each time.
     */
    protected void updateLBView(Integer photos) {
        mLightboxImagesContainer.setVisibility(View.VISIBLE);
        mLightBoxSmallWrapper.setVisibility(View.GONE);
        mImagesScroll.setVisibility(View.VISIBLE);
        mLightboxInfoText.setVisibility(photos > 0 ? View.GONE : View.VISIBLE);
        // getString needs the fragment attached to its activity, so the label is only updated when
        // isAdded() is true.
        if (isAdded()) {
            mLightboxImagesText.setText(totalNoOfImagesLightbox > 0 ? String.format(getString(R.string._images), String.valueOf(totalNoOfImagesLightbox)) : getString(R.string.no_images));
        }
    }

    /**
     * Rebuilds every thumbnail view from the adapter instead of updating in place, so child
     * indices match adapter positions after each add or delete.
     */
    protected void refreshLightboxGallery() {
        mAdapterLightbox.notifyDataSetChanged();
        mLightboxImagesContainer.removeAllViews();
        if (mAdapterLightbox != null && mAdapterLightbox.getCount() == 0) {
            mLightboxInfoText.setVisibility(View.VISIBLE);
        } else {
            mLightboxInfoText.setVisibility(View.GONE);
        }
        // Unlike updateLBView, a zero total leaves the label empty instead of showing the
        // no-images text.
        mLightboxImagesText.setText(totalNoOfImagesLightbox > 0 ? String.format(getString(R.string._images), String.valueOf(totalNoOfImagesLightbox)) : "");
        for (int i = 0; i < mAdapterLightbox.getCount(); i++) {
            View v = mAdapterLightbox.getView(i, null, null);
            mLightboxImagesContainer.addView(v);
        }
    }

    public void clearDeleteSelection() {
        // Hides the delete overlay on every thumbnail, not just the one at positionToDelete, then
        // leaves delete mode.
        for (int i = 0; i < mLightboxImagesContainer.getChildCount(); i++) {
            View childView = mLightboxImagesContainer.getChildAt(i);
            RelativeLayout deleteView = childView.findViewById(R.id.delete_view);
            deleteView.setVisibility(View.GONE);
        }
        deleteMode = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so bus replies are only handled while the
        // fragment is resumed.
        mBus.register(this);
        UserSession userSession = App.getInstance().getUserSession();
        if (userSession.isLoggedIn()) {
            loadFirstItems();
        }
    }

    /**
     * Resets paging and clears the strip, then requests page 1 with 20 items when there is a
     * default lightbox. loadingItems is cleared first so the guard below passes. The page numbers
     * sent are 1-based.
     */
    public void loadFirstItems() {
        // Re-read on each call so a default lightbox changed elsewhere is picked up; lightboxId is
        // reset to null so a removed default stops paging.
        Lightbox defaultLightbox = Lightbox.getDefaultLightbox(getActivity());
        pageNumber = 0;
        mAdapterLightbox.clear();
        mAdapterLightbox.notifyDataSetChanged();
        loadingItems = false;
        this.defaultLightbox = defaultLightbox;
        lightboxId = null;
        if (defaultLightbox != null) {
            lightboxId = defaultLightbox.getLightboxId();
            mLightboxName.setText(this.defaultLightbox.getName());
        }
        UserSession userSession = App.getInstance().getUserSession();
        // pageNumber and loadingItems were just reset, so in practice this depends only on the
        // login state and a non-empty lightboxId.
        if (pageNumber == 0 && !loadingItems && userSession.isLoggedIn() && lightboxId != null && !lightboxId.isEmpty()) {
            pageNumber++;
            mBus.post(new PictureService.GetLightboxImagesEvent(lightboxId, Integer.toString(pageNumber), PictureService.ITEMS_PER_PAGE_LIGHTBOX));
            loadingItems = true;
        }
    }

    private void loadMoreItems() {
        UserSession userSession = App.getInstance().getUserSession();
        // Example: after page 1 arrives and clears loadingItems, a scroll to the end posts page 2
        // and blocks further posts until that reply comes back.
        if (!loadingItems && userSession.isLoggedIn() && lightboxId != null) {
            if (!lightboxId.isEmpty()) {
                pageNumber++;
                mBus.post(new PictureService.GetLightboxImagesEvent(lightboxId, Integer.toString(pageNumber), PictureService.ITEMS_PER_PAGE_LIGHTBOX));
                loadingItems = true;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        pageNumber = 0;
    }

    @SuppressWarnings("unused")
    public void updateLbWithLatestPictures(ResultsAdapter adapter) {
        List<Picture> deletedLbPictures;
        UserSession userSession = App.getInstance().getUserSession();
        deletedLbPictures = userSession.getLatestPicturesAddedToLb();

        if (deletedLbPictures != null && deletedLbPictures.size() > 0) {
            for (int i = 0; i < adapter.getCount(); i++) {
                ImageRow row = adapter.getItem(i);
                for (ResultsAdapter.ImgWrapper item : row.getPictures()) {
                    for (Picture pictureWasDeleted : deletedLbPictures) {
                        if (null != defaultLightbox && item.getPicture().getImageId().equals(pictureWasDeleted.getImageId()) && pictureWasDeleted.getInLightboxId().equals(defaultLightbox.getLightboxId())) {
                            // A picture that is flagged as in the lightbox and not yet shown is
                            // inserted at the front; any other match is removed from the strip by
                            // image id.
                            if (!isPictureInLightbox(item.getPicture().getImageId()) && pictureWasDeleted.getInLightbox()) { //add to lb
                                mAdapterLightbox.insert(item.getPicture(), 0);
                            } else {
                                try {
                                    for (Picture lightboxPicture : mAdapterLightbox.getItems()) {
                                        if (lightboxPicture.getImageId().equals(pictureWasDeleted.getImageId())) {
                                            mAdapterLightbox.remove(lightboxPicture);
                                        }
                                    }

                                } catch (ConcurrentModificationException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
            // The count becomes the number of locally loaded pictures, replacing the server total,
            // before the strip is rebuilt.
            totalNoOfImagesLightbox = mAdapterLightbox.getCount();
            refreshLightboxGallery();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Copies the current strip pictures into picturesToRefreshFromList before unregistering;
        // the list is appended to, not replaced.
        picturesToRefreshFromList.addAll(mAdapterLightbox.getItems());
        mBus.unregister(this);
    }

    @Subscribe
    public void onGetLightboxImagesLoaded(PictureService.GetLightboxImagesLoadedEvent event) {
        Log.d(TAG, "onGetLightboxImagesLoaded: size: " + event.pictures.size());
        // An empty reply returns before loadingItems is cleared, so loadMoreItems posts no further
        // pages until loadFirstItems resets paging.
        if (event.pictures.isEmpty()) {
            // An empty first page means the lightbox has no pictures now, so the old strip goes.
            if (mAdapterLightbox.getCount() == 0) {
                totalNoOfImagesLightbox = event.imagesCount;
                mLightboxImagesContainer.removeAllViews();
                updateLBView(totalNoOfImagesLightbox);
            }
            return;
        }
        loadingItems = false;
        int currentAdapterCount = mAdapterLightbox.getCount();
        mAdapterLightbox.addAll(event.pictures);
        mAdapterLightbox.notifyDataSetChanged();
        int adapterCount = mAdapterLightbox.getCount();
        totalNoOfImagesLightbox = event.imagesCount;
        // Layout visibility and the label are set only when this is the first batch in the
        // adapter; later pages only grow the strip.
        if (currentAdapterCount == 0) {
            updateLBView(totalNoOfImagesLightbox);
        }

        Log.d(TAG, "adapterCount: " + adapterCount);
        // All children are recreated, not just the new page, so the container always mirrors the
        // whole adapter.
        mLightboxImagesContainer.removeAllViews();
        for (int i = 0; i < adapterCount; i++) {
            View v = mAdapterLightbox.getView(i, null, null);
            mLightboxImagesContainer.addView(v);
        }
        Log.d(TAG, "lightboxImagesContainer: " + mLightboxImagesContainer.getChildCount());
        // The listener receives only this page's pictures, not the whole strip.
        if (onLightboxImagesLoadedListener != null) {
            onLightboxImagesLoadedListener.onLightboxImagesLoaded(event.pictures);
        }
    }

    private void addPictureToLightbox(Picture picture, View imageView) {
        // In delete mode an add request only cancels the marked deletion.
        if (!deleteMode) {
            if (mAdapterLightbox == null) {
                Toast.makeText(getActivity(), getString(R.string.lightbox_not_selected), Toast.LENGTH_SHORT).show();
            } else {
                // Duplicates are detected by image id.
                if (null == defaultLightbox) {
                    Toast.makeText(getActivity(), getString(R.string.lightbox_not_selected), Toast.LENGTH_SHORT).show();
                } else if (!isPictureInLightbox(picture.getImageId())) {
                    // Inserted at index 0, so the newest addition shows first. The count and the
                    // view update before AddLightboxImageEvent is posted, without waiting for the
                    // server.
                    mAdapterLightbox.insert(picture, 0);
                    totalNoOfImagesLightbox++;
                    imageView.setVisibility(View.VISIBLE);
                    refreshLightboxGallery();
                    mBus.post(new PictureService.AddLightboxImageEvent(picture.getImageId(), defaultLightbox.getLightboxId()));
                } else {
                    Toast.makeText(getActivity(), getString(R.string.image_already_exists_in_lightbox), Toast.LENGTH_SHORT).show();
                }
                // The strip is expanded after every attempt here, including a duplicate or a
                // missing default lightbox.
                showLightboxView();
            }
        } else {
            clearDeleteSelection();
        }
    }

    /**
     * Linear scan of the loaded pictures only, so a picture on a page not yet loaded is reported
     * as absent.
     */
    private boolean isPictureInLightbox(String focusedId) {
        for (Picture lightboxPicture : mAdapterLightbox.getItems()) {
            if (lightboxPicture.getImageId().equals(focusedId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onPictureDeleted(ArrayList<Picture> currentPictures, int position) {
        // The first call marks the thumbnail at position and shows its overlay; a second call
        // while one is marked cancels instead.
        if (!deleteMode) {
            // A position at or past the child count matches no child, so nothing is marked and
            // deleteMode stays false.
            for (int i = 0; i < mLightboxImagesContainer.getChildCount(); i++) {
                View childView = mLightboxImagesContainer.getChildAt(i);
                if (i == position) {
                    deleteMode = true;
                    positionToDelete = position;
                    RelativeLayout deleteView = childView.findViewById(R.id.delete_view);
                    deleteView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            clearDeleteSelection();
        }
    }

    @Override
    public void onPictureClicked(ArrayList<Picture> currentPictures, int position) {
        final Picture imagePicked = currentPictures.get(position);
        Intent intent;
        // Outside delete mode a click opens the detail screen with the full list and the tapped
        // index.
        if (!deleteMode) {
            intent = new Intent(getActivity(), ImageDetailsActivity.class);
            intent.putExtra("ImageIds", currentPictures);
            intent.putExtra("ImageIdsPos", position);
            getActivity().startActivity(intent);
        } else {
            // Only a click on the marked thumbnail deletes; any other click, or no default
            // lightbox, cancels the selection.
            if (null == defaultLightbox || positionToDelete != position) {
                clearDeleteSelection();
                return;
            }
            mAdapterLightbox.notifyDataSetChanged();
            // The delete is posted to the server and applied locally at once; the count drops by
            // one and the strip is rebuilt before the deletion listener is told.
            mBus.post(new PictureService.DeleteLightboxImageEvent(imagePicked.getImageId(), defaultLightbox.getLightboxId()));
            mAdapterLightbox.remove(imagePicked);
            Log.d(TAG, "totalNoOfImagesLightbox: " + totalNoOfImagesLightbox);
            totalNoOfImagesLightbox--;
            refreshLightboxGallery();
            deleteMode = false;
            onLightboxPictureDeletedListener.onLightboxPictureDeleted(imagePicked);
        }
    }

    @Override
    public void onLightboxPictureAdded(Picture currentPicture, View view) {
        addPictureToLightbox(currentPicture, view);
    }

    public void setOnLightboxChangedListener(OnLightboxChangedListener onLightboxChangedListener) {
        this.onLightboxChangedListener = onLightboxChangedListener;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reports the screen name to Firebase Analytics only when the page becomes visible to the
        // user.
        if (isVisibleToUser) {
            App.getInstance().sendFirebaseAnalyticsCurrentScreenName(TAG);
        }
    }

    public void clearMobileLightbox() {
        final UserSession session = App.getInstance().getUserSession();
        // Acts only for a logged-out user: it empties the strip and shows the default name, the
        // no-images label and the info text.
        if (!session.isLoggedIn()) {
            mAdapterLightbox.clear();
            refreshLightboxGallery();
            mLightboxName.setText(getString(R.string.mobile_lightbox));
            mLightboxImagesText.setText(getString(R.string.no_images));
            mLightboxInfoText.setVisibility(View.VISIBLE);
        }
    }
}
