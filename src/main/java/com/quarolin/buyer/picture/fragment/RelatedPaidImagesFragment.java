/*
 * Lists sections of images related to one picture inside the image details screen. newInstance
 * stores the picture in the arguments, onCreateView reads it back, and each onResume registers on
 * the bus and posts GetRelatedImagesEvent for its id. onRelatedImagesLoaded ignores replies for
 * other ids, creates one gallery per related section and fills it with thumbnails that open the
 * detail view. Every click first calls the parent ImageDetailsFragment's checkFirstTap and does
 * nothing when it returns true.
 */
package com.quarolin.buyer.picture.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quarolin.buyer.App;
import com.quarolin.buyer.R;
import com.quarolin.buyer.activity.ImageDetailsActivity;
import com.quarolin.buyer.activity.RelatedPaidImagesActivity;
import com.quarolin.buyer.activity.SimilarPaidImagesResultActivity;
import com.quarolin.buyer.picture.Picture;
import com.quarolin.buyer.picture.RelatedImage;
import com.quarolin.buyer.picture.adapter.PicturesAdapter;
import com.quarolin.buyer.picture.service.PictureService;
import com.squareup.otto.Subscribe;

public class RelatedPaidImagesFragment extends SectionFragment {

    public static final String BUNDLE_PICTURE = "picture";
    private Picture picture;
    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View windowView = super.onCreateView(inflater, container, savedInstanceState);
        // The arguments must come from newInstance; a fragment created without them fails here.
        picture = getArguments().getParcelable(BUNDLE_PICTURE);
        return windowView;
    }

    public static RelatedPaidImagesFragment newInstance(Picture picture) {
        final RelatedPaidImagesFragment fragment = new RelatedPaidImagesFragment();
        Bundle args = new Bundle();
        args.putParcelable(BUNDLE_PICTURE, picture);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        App.getInstance().getBus().register(this);
        // A request is posted on every resume, so returning to the screen loads the sections
        // again.
        App.getInstance().getBus().post(new PictureService.GetRelatedImagesEvent(picture.getImageId()));
    }

    @Subscribe
    public void onRelatedImagesLoaded(PictureService.GetRelatedImagesLoadedEvent event) {
        if (!picture.getImageId().equals(event.imageId)) {
            return;
        }
        final int galleries = event.relatedSections.size();

        // setupGalleries is called with the section count before getGallery(i) is used for each
        // index.
        setupGalleries(galleries);

        for (int i = 0; i < galleries; i++) {
            RelatedImage related = event.relatedSections.get(i);
            final PicturesAdapter adapter = new PicturesAdapter(getActivity(), R.layout.cell_thumbnail_bounds_adjusted);
            adapter.addAll(related.getPictureList());
            // Each thumbnail's listener passes the section's whole list and its own index, so the
            // detail view pages within that section.
            for (int j = 0; j < adapter.getCount(); j++) {
                final View image = adapter.getView(j, null, null);
                final int position = j;
                final View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean disableClick = ((ImageDetailsFragment) getParentFragment()).checkFirstTap();
                        if (disableClick) {
                            return;
                        }
                        final Intent intent = new Intent(getActivity(), ImageDetailsActivity.class);
                        intent.putParcelableArrayListExtra("ImageIds", adapter.getItems());
                        intent.putExtra("ImageIdsPos", position);
                        getActivity().startActivity(intent);
                    }
                };
                // Title and view-all setup run inside the picture loop, so they repeat for each
                // picture and are skipped for a section with no pictures.
                final GalleryLayout gallery = getGallery(i);
                gallery.sectionName.setText(related.getTitle());
                final int galleryNumber = i;
                // View all is offered only when the section's More has a verb; that More is passed
                // to RelatedPaidImagesActivity.
                if(event.relatedSections.get(galleryNumber).getMore().getVerb()!= null) {
                    gallery.viewAll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean disableClick = ((ImageDetailsFragment) getParentFragment()).checkFirstTap();
                            if (disableClick) {
                                return;
                            }
                            RelatedImage.More more = event.relatedSections.get(galleryNumber).getMore();
                            Intent intent = new Intent(getActivity(), RelatedPaidImagesActivity.class);
                            intent.putExtra("More", more);
                            getActivity().startActivity(intent);
                        }
                    });
                }else{
                    gallery.viewAll.setVisibility(View.GONE);
                }

                image.setOnClickListener(listener);
                gallery.galleryList.addView(image);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The first-tap check applies here too; section_view_all opens the similar-images results
        // for this picture's id.
        boolean disableClick = ((ImageDetailsFragment) getParentFragment()).checkFirstTap();
        if (disableClick) {
            return;
        }
        switch (v.getId()) {
            case R.id.section_view_all: {
                Intent intent = new Intent(getActivity(), SimilarPaidImagesResultActivity.class);
                intent.putExtra("ImageId", picture.getImageId());
                getActivity().startActivity(intent);
            } break;
        }
    }
}
