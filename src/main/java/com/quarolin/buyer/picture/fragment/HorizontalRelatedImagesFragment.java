/*
 * Shows a fixed list of related pictures, passed in through arguments, inside the horizontal
 * gallery strip. newInstance packs the title, items and a More descriptor into a Bundle that
 * onCreate reads back, and onCreate also turns off scroll-triggered loading. loadItems adds the
 * whole list in one step and clears the loading guard, whatever page is asked for. The view-all
 * control opens the related paid images screen with the More descriptor and is hidden when that
 * descriptor has no verb, and tapping a thumbnail opens the detail screen at that picture.
 */
package com.quarolin.buyer.picture.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quarolin.buyer.App;
import com.quarolin.buyer.R;
import com.quarolin.buyer.activity.ImageDetailsActivity;
import com.quarolin.buyer.activity.RelatedPaidImagesActivity;
import com.quarolin.buyer.picture.Picture;
import com.quarolin.buyer.picture.RelatedImage;
import com.quarolin.buyer.picture.adapter.GalleryRecyclerViewAdapter;

import java.util.ArrayList;

public class HorizontalRelatedImagesFragment extends HorizontalGalleryFragment {
    static final String TAG = HorizontalRelatedImagesFragment.class.getName();
    private static final String KEY_TITLE = "title";
    private ArrayList<Picture> items;
    private static final String KEY_ITEMS = "items";
    private static final String KEY_MORE = "more";
    private RelatedImage.More more;
    private String pictureId;

    public HorizontalRelatedImagesFragment() {}

    /**
     * Values go into the arguments Bundle, which the framework keeps when it re-creates the
     * fragment; onCreate reads them back under the same keys.
     */
    public static HorizontalRelatedImagesFragment newInstance(String title, ArrayList<Picture> items, RelatedImage.More more) {
        HorizontalRelatedImagesFragment fragment = new HorizontalRelatedImagesFragment();
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putParcelableArrayList(KEY_ITEMS, items);
        args.putParcelable(KEY_MORE, more);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void loadItems(int page) {
        // Ignores page, so each call appends the full argument list to the adapter.
        adapter.addAll(items);
        super.onItemsLoaded(page);

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        title = args.getString(KEY_TITLE);
        items = args.getParcelableArrayList(KEY_ITEMS);
        more = args.getParcelable(KEY_MORE);
        // Set before onCreateView runs, so the base class never attaches the infinite scroll
        // listener and only reloadThumbs loads items.
        autoloadOnScroll = false;
    }



    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.section_view_all) {
            Intent intent = new Intent(getActivity(), RelatedPaidImagesActivity.class);
            intent.putExtra("More", more);
            intent.putExtra("title", title);
            getActivity().startActivity(intent);
        }
    }

    @Override
    protected GalleryRecyclerViewAdapter buildAdapter() {
        return new RelatedRecyclerAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View gallery = super.onCreateView(inflater, container, savedInstanceState);
        // more comes from the arguments and is dereferenced without a check, so newInstance must
        // be given a non-null More.
        if (more.getVerb() == null) {
            viewAll.setVisibility(View.GONE);
        }
        return gallery;
    }

    /**
     * Adapter that binds thumbnails from the fragment's items list by position, with the title and
     * delete views hidden.
     */
    private class RelatedRecyclerAdapter extends GalleryRecyclerViewAdapter<Picture> {

        public RelatedRecyclerAdapter(Context context) {
            super(context);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.cell_thumbnail_bounds_adjusted_new, parent, false);

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            super.onBindViewHolder(holder, position);
            // Reads from the fragment's items list, so positions match the adapter only while both
            // hold the same pictures in the same order.
            final Picture picture = items.get(position);
            App.getInstance().getPicassoImageLibrary().load(picture.getThumbnailUrl()).into(holder.thumb);
            holder.title.setVisibility(View.GONE);
            holder.deleteView.setVisibility(View.GONE);
            // The detail screen receives the whole list along with the tapped position, which is
            // captured as final so the listener can use it.
            holder.thumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ImageDetailsActivity.class);
                    intent.putParcelableArrayListExtra("ImageIds", items);
                    intent.putExtra("ImageIdsPos", position);
                    context.startActivity(intent);
                }
            });
        }
    }
}
