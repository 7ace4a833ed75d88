/*
 * Shows a collapsible strip of images from the user's default lightbox and appends further pages
 * as the strip is scrolled to its end. onActivityCreated finds the views and the default lightbox
 * id, onResume registers on the bus and requests a page, and the scroll view's end callback
 * requests the pages after it. Each request posts GetLightboxImagesEvent with the lightbox id, the
 * page number as a string and the page size. The loaded event appends one view per picture to the
 * container and shows the total count. A loadingItems flag keeps only one request outstanding, and
 * onPause rolls back a page that has not answered.
 */
package com.quarolin.buyer.picture.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarolin.buyer.App;
import com.quarolin.buyer.BaseFragment;
import com.quarolin.buyer.R;
import com.quarolin.buyer.picture.Lightbox;
import com.quarolin.buyer.picture.adapter.PicturesLightboxAdapter;
import com.quarolin.buyer.picture.service.PictureService;
import com.quarolin.buyer.views.InfiniteHorizontalScrollView;
import com.squareup.otto.Subscribe;

public class LightboxImagesCompactFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = LightboxImagesCompactFragment.class.getName();
    private LinearLayout lightboxImagesContainer;
    private LinearLayout lightBoxBigWrapper;
    private RelativeLayout lightBoxSmallWrapper;
    private TextView lightboxImagesText;
    private TextView lightboxInfoText;
    private InfiniteHorizontalScrollView imagesScroll;
    private String lightboxId;
    /**
     * Next page to request, starting at 1; it is advanced as each request is posted.
     */
    private int pageNumber = 1;
    /**
     * True from posting a page request until its loaded event arrives or onPause resets it.
     */
    private boolean loadingItems;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fregment_lightbox_images_compact, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupViewItems();
        // Must be set before the first loadMoreItems in onResume, which puts this id in the
        // request; onActivityCreated runs before onResume.
        lightboxId = Lightbox.getDefaultLightbox(getActivity()).getLightboxId();
    }


    @Override
    public void onResume() {
        super.onResume();
        App.getInstance().getBus().register(this);
        loadMoreItems();
    }

    private void loadMoreItems() {
        if (!loadingItems)  {
            // The post-increment sends the current page and advances the counter: page 1 goes out
            // first, and the next call sends 2.
            mBus.post(new PictureService.GetLightboxImagesEvent(lightboxId, Integer.toString(pageNumber++), PictureService.ITEMS_PER_PAGE_LIGHTBOX));
            loadingItems = true;
        }
    }

    private void setupViewItems() {
        lightBoxBigWrapper = getView().findViewById(R.id.search_results_lightbox_bigWrapper);
        lightboxImagesContainer = getView().findViewById(R.id.lightbox_images_container);
        lightBoxSmallWrapper = getView().findViewById(R.id.search_results_lightbox_smallWrapper);
        lightboxImagesText = getView().findViewById(R.id.search_results_lightbox_images_text);
        lightboxInfoText = getView().findViewById(R.id.lightbox_info_txt);
        imagesScroll = getView().findViewById(R.id.search_results_lightbox_scroll);
        // Reaching the scroll end asks for the next page; the loadingItems guard drops the request
        // while one is still pending.
        imagesScroll.setOnScrollEndReached(new InfiniteHorizontalScrollView.OnScrollEndReached() {
            @Override
            public void scrollEndReached() {
                loadMoreItems();
            }
        });
        lightBoxBigWrapper.setOnClickListener(this);
    }

    /**
     * Toggles the small wrapper and swaps the header's trailing arrow to match its new state.
     */
    private void updateLightboxView() {
        if (lightBoxSmallWrapper.getVisibility() == View.GONE) {
            lightBoxSmallWrapper.setVisibility(View.VISIBLE);
            lightboxImagesText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cross_down, 0);
        } else {
            lightBoxSmallWrapper.setVisibility(View.GONE);
            lightboxImagesText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cross_up, 0);
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.search_results_lightbox_bigWrapper) {
            updateLightboxView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mBus.unregister(this);
        // A page still outstanding is missed while unregistered, so resume asks for it again.
        if (loadingItems) {
            loadingItems = false;
            pageNumber--;
        }
    }

    @Subscribe
    public void onGetLightboxImagesLoaded(PictureService.GetLightboxImagesLoadedEvent event) {

        // A new adapter is built for each page and used only to create row views, which are
        // appended, so earlier pages stay in the container.
        PicturesLightboxAdapter adapter = new PicturesLightboxAdapter(getActivity());
        adapter.addAll(event.pictures);
        loadingItems = false;
        View view;
        int count = adapter.getCount();
        lightboxImagesContainer.setVisibility(View.VISIBLE);
        // Each loaded page collapses the small wrapper again.
        lightBoxSmallWrapper.setVisibility(View.GONE);
        imagesScroll.setVisibility(View.VISIBLE);
        // imagesCount is the total from the event, not the size of this page, so the info text
        // shows only when the lightbox has no images.
        lightboxInfoText.setVisibility(event.imagesCount > 0 ? View.GONE : View.VISIBLE);
        lightboxImagesText.setText(String.format(getString(R.string._images), String.valueOf(event.imagesCount)) );

        for (int i = 0; i < count; i++) {
            // Each call gets a null convertView and a null parent, and every returned view is
            // added to the container.
            view = adapter.getView(i, null, null);
            lightboxImagesContainer.addView(view);
        }
    }

    /**
     * Reports the screen name to Firebase Analytics each time the fragment becomes visible to the
     * user.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            App.getInstance().sendFirebaseAnalyticsCurrentScreenName(TAG);
        }
    }
    
}
