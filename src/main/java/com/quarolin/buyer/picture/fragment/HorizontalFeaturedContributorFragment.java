/*
 * A horizontal, paged section of featured-contributor pictures, built like the editor's choice
 * section. Requests are tagged "REPLY_SECTION_FRAGMENT", and loaded events with any other tag are
 * logged and ignored. An accepted page sets hasMore from the count already held against
 * imagesCount, appends the pictures and calls onItemsLoaded. Tapping a thumbnail opens
 * ImageDetailsActivity; view-all opens FeaturedContributorsActivity.
 */
package com.quarolin.buyer.picture.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.quarolin.buyer.R;
import com.quarolin.buyer.activity.FeaturedContributorsActivity;
import com.quarolin.buyer.activity.ImageDetailsActivity;
import com.quarolin.buyer.event.BaseBusEvent;
import com.quarolin.buyer.picture.Picture;
import com.quarolin.buyer.picture.adapter.GalleryRecyclerViewAdapter;
import com.quarolin.buyer.picture.service.PictureService;
import com.quarolin.buyer.utils.Utils;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class HorizontalFeaturedContributorFragment extends HorizontalGalleryFragment {

    private final static String TAG = HorizontalFeaturedContributorFragment.class.getName();

    @Override
    protected GalleryRecyclerViewAdapter buildAdapter() {
        // Built without a preload size provider, using the single-argument adapter constructor.
        return new FeaturedContributorRecyclerAdapter(getActivity());
    }

    @Override
    public void loadItems(int page) {
        // The search results screen posts this same event type under a different reply key, so the
        // tag keeps its pages out of this section.
        BaseBusEvent event = new PictureService.GetFeaturedContributorImagesEvent(page);
        event.setReplyTo("REPLY_SECTION_FRAGMENT");
        mBus.post(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = getResources().getString(R.string.featured_contributor);
    }

    @Subscribe
    public void onImagesLoaded(PictureService.GetFeaturedContributorImagesLoadedEvent event) {

        if(event.hasReplyTo() && event.getReplyTo().equals("REPLY_SECTION_FRAGMENT")) {

            // Compared before appending. For example, 40 held against 40 total turns hasMore off,
            // and losing the network turns it back on.
            if(adapter.getItemCount() < event.imagesCount || !Utils.isNetworkConnected(getActivity())){
                adapter.setHasMore(true);
            }else{
                adapter.setHasMore(false);
            }

            // Throws ClassCastException unless the event holds an ArrayList.
            adapter.addAll((ArrayList<Picture>) event.pictures);

            super.onItemsLoaded(page);
        } else Log.d(TAG, "Event launched from another place, ignoring.");
    }

    @Subscribe
    public void onImagesLoadError(PictureService.GetFeaturedContributorImagesErrorEvent event) {
        // Has no reply-key filter, so a failed request from the results screen also ends this
        // section's load.
        super.onLoadError();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.section_view_all:
                startActivity(new Intent(getActivity(), FeaturedContributorsActivity.class));
                break;
        }
    }

    private class FeaturedContributorRecyclerAdapter extends GalleryRecyclerViewAdapter<Picture> {

        public FeaturedContributorRecyclerAdapter(Context context) {
            super(context);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {

            // The base bind runs before the thumbnail is loaded and the title and delete views are
            // hidden.
            super.onBindViewHolder(holder,position);

            Picture picture = items.get(position);
            loadThumb(picture.getThumbnailUrl()).into(holder.thumb);
            holder.title.setVisibility(View.GONE);
            holder.title.setText(picture.getTitle());
            holder.deleteView.setVisibility(View.GONE);
            holder.thumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ImageDetailsActivity.class);
                    // Sends every loaded picture plus the tapped index, so the details screen can
                    // page through the whole list.
                    intent.putParcelableArrayListExtra("ImageIds", items);
                    intent.putExtra("ImageIdsPos", position);
                    context.startActivity(intent);
                }
            });
        }

    }

}
