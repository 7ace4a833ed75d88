/*
 * Shows featured contributor pictures in one horizontally scrolling gallery that loads the next
 * page each time the user reaches its end. loadMoreItems posts a request for the current page,
 * advances page and sets loadingItems; the reply handler clears the flag, appends the pictures and
 * inflates a cell for each new one into the gallery. Requests carry no reply marker, so any
 * featured contributor reply received while registered is appended here. onPause steps page back
 * when a request is still unanswered.
 */
package com.quarolin.buyer.picture.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quarolin.buyer.App;
import com.quarolin.buyer.R;
import com.quarolin.buyer.activity.FeaturedContributorsActivity;
import com.quarolin.buyer.activity.ImageDetailsActivity;
import com.quarolin.buyer.picture.adapter.PicturesAdapter;
import com.quarolin.buyer.picture.service.PictureService;
import com.squareup.otto.Subscribe;

public class SectionFeaturedContributorFragment extends SectionFragment {

    private PicturesAdapter adapter;
    /**
     * Page for the next request; advanced after each post and stepped back in onPause if the reply
     * has not come.
     */
    private int page = 1;
    private boolean loadingItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new PicturesAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupGalleries(1, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        App.getInstance().getBus().register(this);

        // Requests the first page only while nothing is shown; after a pause that rolled page back
        // to 1, this asks for it again.
        if (adapter.getCount() == 0) {
            loadMoreItems();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A reply that comes while unregistered is lost, so the page in flight is asked for again
        // by the next resume or scroll.
        if (loadingItems) page--;
        loadingItems = false;
    }

    @Override
    public void loadMoreItems() {
        super.loadMoreItems();
        if (!loadingItems) {
            mBus.post(new PictureService.GetFeaturedContributorImagesEvent(page++));
            loadingItems = true;
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.section_view_all) {
            startActivity(new Intent(getActivity(), FeaturedContributorsActivity.class));
        }
    }

    @Subscribe
    public void onFeaturedContributorImagesLoaded(PictureService.GetFeaturedContributorImagesLoadedEvent event) {

        loadingItems = false;

        // The count before appending marks where the new pictures start: 15 loaded plus 15 new
        // gives positions 15 to 29.
        final int size = adapter.getCount();
        adapter.addAll(event.pictures);

        for (int i = size; i < event.pictures.size() + size; i++) {

            final int finalI = i;
            View view = adapter.getView(i, null, null);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ImageDetailsActivity.class);
                    // The details screen receives every loaded picture and this cell's overall
                    // position.
                    intent.putParcelableArrayListExtra("ImageIds", adapter.getItems());
                    intent.putExtra("ImageIdsPos", finalI);
                    getActivity().startActivity(intent);
                }
            });

            getGallery(0).galleryList.addView(view);

            getGallery(0).viewAll.setOnClickListener(this);

            getGallery(0).sectionName.setText(getResources().getString(R.string.featured_contributor));
        }
    }
}
