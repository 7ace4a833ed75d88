/*
 * Shows paid search results for one category as paged results and lets the user add them to the
 * mobile lightbox. The category id and an optional start offset come from arguments built by
 * newInstance; each page request posts a paid-search event for lastPageLoaded, and only replies
 * for the same category are shown, then scrolled to the offset. The MobileLightbox fragment, found
 * by tag, reports deleted and loaded lightbox pictures here, and the drawer menu reports sign-out.
 * After sign-in the fragment fetches lightboxes, picks or creates a default and reloads the
 * lightbox.
 */
package com.quarolin.buyer.picture.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quarolin.buyer.App;
import com.quarolin.buyer.R;
import com.quarolin.buyer.activity.DrawerActivity;
import com.quarolin.buyer.dialogs.AuthDialogFragment;
import com.quarolin.buyer.event.BaseBusEvent;
import com.quarolin.buyer.picture.Lightbox;
import com.quarolin.buyer.picture.Picture;
import com.quarolin.buyer.picture.service.PictureService;
import com.quarolin.buyer.utils.OnLightboxPictureDeletedListener;
import com.quarolin.buyer.utils.OnUserLoggedIn;
import com.quarolin.buyer.utils.OnUserSignOutListener;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SubcategoryFragment extends BaseSearchResultsFragment implements OnLightboxPictureDeletedListener, OnUserLoggedIn, MobileLightbox.OnLightboxImagesLoadedListener, OnUserSignOutListener {
    private static final String TAG = SubcategoryFragment.class.getCanonicalName();

    public static final String KEY_CATEGORY_ID = "key_category_id";
    public static final String KEY_CATEGORY_NAME = "key_category_name";
    public static final String KEY_CATEGORY_IS_FREE = "key_is_free";
    public static final String KEY_CATEGORY_IS_CC0 = "key_is_cc0";

    private MobileLightbox mobileLightbox;

    private String categoryId = null;
    private AuthDialogFragment authDialogFragment;
    /**
     * Start offset of the results, taken from the arguments; stays 0 when none is given.
     */
    private int offset;

    /**
     * Derived from offset by getInternalOffset and used to scroll after each matching page
     * arrives.
     */
    private int internalPageOffset;

    /**
     * offset is optional and passed as a string; it must parse as an int, since onCreate converts
     * it with Integer.parseInt.
     */
    public static SubcategoryFragment newInstance(String categoryId, String offset) {
        SubcategoryFragment fragment = new SubcategoryFragment();
        Bundle args = new Bundle();
        args.putString(KEY_CATEGORY_ID, categoryId);
        if(offset != null) {
            args.putString("Offset", offset);
        }
        fragment.setArguments(args);

        return fragment;
    }

    private Lightbox defaultLightbox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resultsAdapter.isLightboxVisible = true;
        authDialogFragment = new AuthDialogFragment();
        authDialogFragment.setOnUserLoggedIn(this);
        // A missing category id leaves categoryId null; requests then carry no CategoryId and no
        // reply passes the check in the search handler.
        categoryId = getArguments().getString(KEY_CATEGORY_ID);

        if(getArguments() != null && getArguments().containsKey("Offset")) {
            offset = Integer.parseInt(getArguments().getString("Offset"));
            internalPageOffset = getInternalOffset(offset);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be a DrawerActivity and the MobileLightbox fragment must already be added
        // under its canonical class name, or the cast or the listener calls below throw.
        DrawerActivity menuActivity = (DrawerActivity) getActivity();
        menuActivity.getMenuFragment().setOnUserSignOutListener(this);
        mobileLightbox = (MobileLightbox) getActivity().getSupportFragmentManager().findFragmentByTag(MobileLightbox.class.getCanonicalName());
        mobileLightbox.setOnLightboxPictureDeletedListener(this);
        mobileLightbox.setOnLightboxImagesLoadedListener(this);
    }

    /**
     * Only this annotated method is subscribed; it forwards to the unannotated overload that takes
     * the wider search-loaded type.
     */
    @Subscribe
    public void onSearchPaidImagesLoaded(PictureService.SearchPaidImagesLoadedEvent paidImagesLoadedEvent) {
        onSearchPaidImagesLoaded((PictureService.SearchImagesLoadedEvent) paidImagesLoadedEvent);
    }

    public void onSearchPaidImagesLoaded(PictureService.SearchImagesLoadedEvent searchPaidImagesLoadedEvent) {
        if (categoryId != null) {
            // Replies for any other category are dropped; a matching page is shown and then
            // scrolled to the internal offset, after every page and not only the first.
            if (categoryId.equals(searchPaidImagesLoadedEvent.categoryId)) {
                Log.d(TAG, "onSearchPaidImagesLoaded: categoryId.equals(event.categoryId): " + categoryId);
                prepareForPopulateViewWithData(searchPaidImagesLoadedEvent.pictures, searchPaidImagesLoadedEvent.imagesCount);
                scrollToOffset(internalPageOffset);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        defaultLightbox = Lightbox.getDefaultLightbox(getActivity());
        updateView();
    }

    public void updateView() {
        // Pictures added to a lightbox elsewhere are marked in the results, then the session list
        // is cleared so each is applied once; the mobile lightbox's refresh list is not cleared
        // here.
        if(App.getInstance().getUserSession().getLatestPicturesAddedToLb().size() > 0) {
            resultsAdapter.updateLatestImageAddedToLb(App.getInstance().getUserSession().getLatestPicturesAddedToLb());
        }

        if(mobileLightbox.picturesToRefreshFromList.size() > 0) {
            resultsAdapter.updateLatestImageAddedToLb(mobileLightbox.picturesToRefreshFromList);
        }

        App.getInstance().getUserSession().getLatestPicturesAddedToLb().clear();
    }

    @Override
    protected void imageLongClickAction(Picture picture, View v) {
        super.imageLongClickAction(picture, v);

        // Sign-in is asked for only when there is no session and no stored default lightbox; in
        // that case the picture is not added.
        if(!App.getInstance().getUserSession().isLoggedIn() && App.getInstance().getUserPreferences().getDefaultLightbox().isEmpty()) {
            authDialogFragment.show(getChildFragmentManager(), AuthDialogFragment.class.getCanonicalName());
        }else {
            mobileLightbox.onLightboxChangedListener.onLightboxPictureAdded(picture, v);
        }
    }

    @Override
    protected void imageClickAction(Picture picture, View viewCurrentClicked, int position) {
        // While the lightbox is in delete mode, a tap only clears its deletion selection and opens
        // nothing.
        if(mobileLightbox.deleteMode) {
            mobileLightbox.clearDeleteSelection();
        }else {
            super.imageClickAction(picture, viewCurrentClicked, position);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Example: categoryId "12" and page 3 give {CategoryId=12, Page=3}; with no category only Page
     * is sent.
     */
    protected HashMap<String, Object> getApiKeys(int page) {
        HashMap<String, Object> apiKeys = new HashMap<>();
        if (categoryId != null) {
            apiKeys.put("CategoryId", categoryId);
        }
        apiKeys.put("Page", page);
        return apiKeys;
    }

    @Override
    protected BaseBusEvent getLoadEvent(){
        // Always asks for lastPageLoaded, so callers move that field first to choose the page.
        return new PictureService.SearchPaidImagesEvent(getApiKeys(lastPageLoaded));
    }

    @Override
    protected void loadFirstItems() {
        super.loadFirstItems();
        mBus.post(getLoadEvent());
    }

    @Override
    protected void loadMoreItems() {
        // The isLoading check keeps a scroll during a pending load from posting a second request.
        if (!isLoading) {
            mBus.post(getLoadEvent());
        }

        super.loadMoreItems();
    }

    /**
     * Loads the page before the lowest one shown, for scrolling upward from a start offset. When
     * lastPageLoaded is at or past firstPageLoaded it first jumps to lowestPageLoaded, so with
     * lowestPageLoaded 4 this requests page 3; a later call with lastPageLoaded 3 requests page 2.
     * Nothing is requested once page 1 is reached.
     */
    @Override
    protected void loadLessItems() {
        if (lastPageLoaded >= firstPageLoaded) {
            lastPageLoaded = lowestPageLoaded;
        }
        if (lastPageLoaded > 1) {
            lastPageLoaded--;

            if (!isLoading) {
                mBus.post(getLoadEvent());
            }

            super.loadLessItems();
        }
    }

    @Override
    public void onLightboxPictureDeleted(Picture picture) {
        resultsAdapter.clearLBCheckBox(picture);
    }

    @Override
    public void userLoggedIn() {
        // Fetches the first page of lightboxes with a reply marker, so only this fragment's
        // handler below acts on the result.
        BaseBusEvent baseBusEvent = new PictureService.GetLightboxesEvent(1);
        baseBusEvent.setReplyTo("REPLY_SEARCH_RESULTS_FRAGMENT");
        mBus.post(baseBusEvent);
    }

    @Subscribe
    public void onGetLightboxesLoaded(PictureService.GetLightboxesLoadedEvent getLightboxesLoadedEvent) {
        if(getLightboxesLoadedEvent.hasReplyTo() && getLightboxesLoadedEvent.getReplyTo().equals("REPLY_SEARCH_RESULTS_FRAGMENT")) {
            defaultLightbox = Lightbox.getDefaultLightbox(getActivity());

            // If no default is stored yet, the first lightbox returned becomes the default and is
            // saved as JSON in preferences.
            if(getLightboxesLoadedEvent.lightboxes.size() > 0 && defaultLightbox == null) {
                App.getInstance().getUserPreferences().setDefaultLightbox(Lightbox.buildToJSON(getLightboxesLoadedEvent.lightboxes.get(0)));
                defaultLightbox = getLightboxesLoadedEvent.lightboxes.get(0);
            }
            if(getLightboxesLoadedEvent.lightboxes.size() == 0) {
                // With no lightboxes at all, one is created under the localized mobile lightbox
                // name; its reply is handled by onLightboxCreated.
                mBus.post(new PictureService.CreateLightboxEvent(getString(R.string.mobile_lightbox), null));
            }

            mobileLightbox.loadFirstItems();
        }
    }

    @Subscribe
    public void onLightboxCreated(PictureService.CreateLightboxLoadedEvent createLightboxLoadedEvent) {
        createLightbox(createLightboxLoadedEvent.lightboxId);
        mobileLightbox.loadFirstItems();
    }

    @Override
    public void onLightboxImagesLoaded(List<Picture> pictures) {
        if(defaultLightbox != null) {
            // The loop below changes the Picture objects themselves, which the new list still
            // shares with the caller's list.
            List<Picture> picturesCopy = new ArrayList<>();
            picturesCopy.addAll(pictures);

            for (Picture picture : picturesCopy) {
                picture.setInLightbox(true);
                picture.setInLightboxId(defaultLightbox.getLightboxId());
            }

            resultsAdapter.updateLatestImageAddedToLb(picturesCopy);
        }
    }

    @Override
    public void onUserSignedOut() {
        // Flags the adapter for refresh and redraws it before the mobile lightbox is emptied.
        resultsAdapter.needRefresh = true;
        resultsAdapter.notifyDataSetChanged();
        mobileLightbox.clearMobileLightbox();
    }
}
