/*
 * Base for home-screen sections, each showing one or more titled horizontal galleries inside a
 * vertical base layout. It inflates the section layout, finds the base layout once the activity
 * exists, and setupGalleries replaces any existing galleries with count freshly inflated ones,
 * keeping their title, view-all and list views in galleryList by index. Subclasses register on the
 * bus in onResume, and the unregister here in onPause stops delivery of replies. With infinite
 * scroll, reaching a gallery's end calls loadMoreItems, which does nothing unless overridden.
 */
package com.quarolin.buyer.picture.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarolin.buyer.BaseFragment;
import com.quarolin.buyer.R;
import com.quarolin.buyer.views.InfiniteHorizontalScrollView;

import java.util.ArrayList;

public abstract class SectionFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Subclasses attach this marker to requests and check it on replies, to tell their own results
     * from results requested elsewhere.
     */
    public static final String EVENT_REPLY_SECTION_FRAGMENT = "REPLY_SECTION_FRAGMENT";

	public static class GalleryLayout {
		public TextView sectionName;
		public TextView viewAll;
		public LinearLayout galleryList;
	}

	/**
	 * Indexed in creation order, so getGallery(0) is the first gallery built by the most recent
	 * setupGalleries call.
	 */
	protected ArrayList<GalleryLayout> galleryList = new ArrayList<GalleryLayout>();
	protected LinearLayout baseLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_section, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Must run before setupGalleries, which writes into baseLayout.
		setupViewItems();
	}

	protected void setupViewItems() {
		baseLayout = getView().findViewById(R.id.base_layout);
	}

    public void setupGalleries(int count) {
        setupGalleries(count, false);
    }

	public void setupGalleries(int count, boolean isInfiniteScroll) {
        // Clearing both the views and the list keeps galleryList in step with what is on screen.
        baseLayout.removeAllViews();
			galleryList.clear();

			for (int i = 0; i < count; i++) {

				LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated without a parent, then attached to baseLayout at the end of the
				// iteration.
				View section = inflater.inflate(R.layout.section_horizontal_view, null);
				GalleryLayout galleryLayout = new GalleryLayout();
				galleryLayout.sectionName = section.findViewById(R.id.section_name);
				galleryLayout.galleryList = section.findViewById(R.id.section_gallery);
				galleryLayout.viewAll = section.findViewById(R.id.section_view_all);

                if(isInfiniteScroll) {
                    InfiniteHorizontalScrollView layout = section.findViewById(R.id.horizontalScrollView);
                    layout.setOnScrollEndReached(new InfiniteHorizontalScrollView.OnScrollEndReached() {
                        @Override
                        public void scrollEndReached() {
                            loadMoreItems();
                        }
                    });
                }

				galleryList.add(galleryLayout);

				baseLayout.addView(section);
			}
	}

	public GalleryLayout getGallery(int position) {
		// Throws IndexOutOfBoundsException unless position is below the count passed to the most
		// recent setupGalleries call.
		return galleryList.get(position);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onPause() {
		super.onPause();
		mBus.unregister(this);
	}

    public void loadMoreItems() {
    }
}
