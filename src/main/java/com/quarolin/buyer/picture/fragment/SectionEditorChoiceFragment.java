/*
 * Shows editor's choice pictures in one horizontally scrolling gallery that loads further pages as
 * the user reaches its end. loadMoreItems posts a page request tagged with the section reply
 * marker and sets loadingItems, which blocks further requests until a reply arrives. The reply
 * handler ignores replies without that marker, appends the rest to the adapter and inflates a cell
 * for each new picture into the gallery. Tapping a cell opens the image details screen with the
 * whole loaded list and that cell's index.
 */
package com.quarolin.buyer.picture.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quarolin.buyer.App;
import com.quarolin.buyer.R;
import com.quarolin.buyer.activity.EditorsChoiceActivity;
import com.quarolin.buyer.activity.ImageDetailsActivity;
import com.quarolin.buyer.event.BaseBusEvent;
import com.quarolin.buyer.picture.adapter.PicturesAdapter;
import com.quarolin.buyer.picture.service.PictureService;
import com.squareup.otto.Subscribe;

public class SectionEditorChoiceFragment extends SectionFragment {

    private static final String TAG = SectionEditorChoiceFragment.class.getCanonicalName();

    private PicturesAdapter adapter;
    /**
     * Next page to request; it starts at 1 and is advanced as each request is posted, so the first
     * call asks for page 1 and the second for page 2.
     */
    private int page = 1;
    /**
     * True from posting a request until its reply is handled, so scroll-end callbacks in between
     * post nothing.
     */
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
        // The infinite-scroll variant wires the scroll view's end callback to loadMoreItems.
        setupGalleries(1, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        App.getInstance().getBus().register(this);

        // Only a resume with an empty adapter starts loading; later pages come from scrolling.
        if (adapter.getCount() == 0) {
            loadMoreItems();
        }
    }

    @Override
    public void loadMoreItems() {
        super.loadMoreItems();
        if (!loadingItems) {
            BaseBusEvent event = new PictureService.GetEditorChoiceImagesEvent(page++);
            event.setReplyTo(SectionFragment.EVENT_REPLY_SECTION_FRAGMENT);
            mBus.post(event);
            loadingItems = true;
        }
    }

    @Subscribe
    public void onEditorChoiceImagesLoaded(PictureService.GetEditorChoiceImagesLoadedEvent event) {

        if(event.hasReplyTo() && event.getReplyTo().equals(SectionFragment.EVENT_REPLY_SECTION_FRAGMENT)) {
            loadingItems = false;

            // The count before appending marks where the new items start: with 20 loaded and 10
            // arriving, i runs from 20 to 29.
            final int size = adapter.getCount();
            adapter.addAll(event.pictures);

            for (int i = size; i < event.pictures.size() + size; i++) {

                // finalI is the picture's position across all loaded pages, which the details
                // screen uses as its starting index.
                final int finalI = i;
                View view = adapter.getView(i, null, null);
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), ImageDetailsActivity.class);
                        // The list is read when the cell is tapped, so it includes pages loaded
                        // after this cell was built.
                        intent.putParcelableArrayListExtra("ImageIds", adapter.getItems());
                        intent.putExtra("ImageIdsPos", finalI);
                        getActivity().startActivity(intent);
                    }
                });

                getGallery(0).galleryList.addView(view);

                getGallery(0).viewAll.setOnClickListener(this);

                getGallery(0).sectionName.setText(getResources().getString(R.string.editor_choice));
            }
        }else{
            Log.d(TAG, "Event launched from another place, ignoring.");
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.section_view_all) {
            startActivity(new Intent(getActivity(), EditorsChoiceActivity.class));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
