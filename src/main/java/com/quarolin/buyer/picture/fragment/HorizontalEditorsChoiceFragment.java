/*
 * A horizontal, paged section of editor's choice pictures. loadItems posts a request for the given
 * page tagged "REPLY_SECTION_FRAGMENT"; the loaded handler accepts only that tag and logs any
 * other. For each accepted page it decides whether more remain, appends the pictures and then
 * calls onItemsLoaded. Tapping a thumbnail opens ImageDetailsActivity with the whole list and the
 * tapped position.
 */
package com.quarolin.buyer.picture.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.quarolin.buyer.R;
import com.quarolin.buyer.activity.EditorsChoiceActivity;
import com.quarolin.buyer.activity.ImageDetailsActivity;
import com.quarolin.buyer.event.BaseBusEvent;
import com.quarolin.buyer.picture.Picture;
import com.quarolin.buyer.picture.adapter.GalleryRecyclerViewAdapter;
import com.quarolin.buyer.picture.service.PictureService;
import com.quarolin.buyer.utils.Utils;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class HorizontalEditorsChoiceFragment extends HorizontalGalleryFragment {

    private final static String TAG = HorizontalEditorsChoiceFragment.class.getName();

    @Override
    protected GalleryRecyclerViewAdapter buildAdapter() {
        // The cast throws ClassCastException unless preloadSizeProvider is a
        // ViewPreloadSizeProvider.
        return new EditorsChoiceRecyclerAdapter(getActivity(),(ViewPreloadSizeProvider) preloadSizeProvider);
    }

    @Override
    public void loadItems(int page) {
        BaseBusEvent event = new PictureService.GetEditorChoiceImagesEvent(page);
        event.setReplyTo("REPLY_SECTION_FRAGMENT");
        mBus.post(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = getResources().getString(R.string.editor_choice);
    }

    @Subscribe
    public void onImagesLoaded(PictureService.GetEditorChoiceImagesLoadedEvent event) {
        if(event.hasReplyTo() && event.getReplyTo().equals("REPLY_SECTION_FRAGMENT")) {
            // The count is taken before this page is appended. For example, 20 held with
            // imagesCount 100 gives true, and 100 held with 100 gives false. With no network,
            // hasMore is forced to true.
            if(adapter.getItemCount() < event.imagesCount || !Utils.isNetworkConnected(getActivity())){
                adapter.setHasMore(true);
            }else{
                adapter.setHasMore(false);
            }
            // The cast requires the event to carry an actual ArrayList.
            adapter.addAll((ArrayList<Picture>)event.pictures);

            super.onItemsLoaded(page);
        } else Log.d(TAG, "Event launched from another place, ignoring.");
    }

    @Subscribe
    public void onImagesLoadError(PictureService.GetEditorChoiceImagesErrorEvent event) {
        // Error events carry no reply-key check, so a failed request from any screen for this type
        // also ends this section's load.
        super.onLoadError();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.section_view_all:
                startActivity(new Intent(getActivity(), EditorsChoiceActivity.class));
                break;
        }
    }

    private class EditorsChoiceRecyclerAdapter extends GalleryRecyclerViewAdapter<Picture> {


        private EditorsChoiceRecyclerAdapter(Context context,ViewPreloadSizeProvider preloadSizeProvider) {
            super(context, preloadSizeProvider);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {

            // The base bind runs first. After it, the thumbnail comes from loadThumb and the title
            // is filled but hidden.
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
                    // The full item list goes as parcelable extras, along with the position
                    // captured when this holder was bound.
                    intent.putParcelableArrayListExtra("ImageIds", items);
                    intent.putExtra("ImageIdsPos", position);
                    context.startActivity(intent);
                }
            });
        }

    }

}
