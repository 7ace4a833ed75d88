/*
 * Supplies thumbnail cells for a RecyclerView gallery over a generic item list and tells Glide's
 * ListPreloader which images to fetch ahead of scrolling. Cells are inflated from one thumbnail
 * layout, and each new cell's thumbnail view is registered with the optional size provider so
 * preloads match its size. Items are appended with addAll or swapped wholesale with setItems, both
 * triggering a full refresh. Preload requests are built only for Picture and Category items, while
 * loadThumb gives a request with a placeholder for code that binds cells.
 */
package com.quarolin.buyer.picture.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.quarolin.buyer.R;
import com.quarolin.buyer.category.Category;
import com.quarolin.buyer.picture.Picture;

import java.util.ArrayList;
import java.util.List;

public class GalleryRecyclerViewAdapter<T> extends RecyclerView.Adapter<GalleryRecyclerViewAdapter.ViewHolder>  implements ListPreloader.PreloadModelProvider<T> {

    protected Context context;
    protected ArrayList<T> items = new ArrayList<>();
    /**
     * Only stored for callers to read; nothing in this adapter consults it.
     */
    private boolean hasMore = true;
    protected ViewPreloadSizeProvider<T> preloadSizeProvider;


    /**
     * Rejects construction without a Context, since inflation and Glide requests both need one.
     */
    public GalleryRecyclerViewAdapter() {
        throw new RuntimeException("Unsupported constructor");
    }

    public GalleryRecyclerViewAdapter(Context context) {
        // Leaves the size provider null, so onCreateViewHolder skips registering thumbnail views.
        this(context,null);
    }

    public GalleryRecyclerViewAdapter(Context context, ViewPreloadSizeProvider preloadSizeProvider) {
        this.preloadSizeProvider = preloadSizeProvider;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(context)
                .inflate(R.layout.cell_thumbnail, parent, false);
        ViewHolder vh = new ViewHolder(itemView);
        if(preloadSizeProvider != null) {
            preloadSizeProvider.setView(vh.thumb);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
    }


    /**
     * Returns the request unstarted; the caller still picks the target view.
     */
    protected GenericRequestBuilder loadThumb(String thumbnailUrl) {

        return Glide
                .with(context)
                .load(thumbnailUrl)
                .placeholder(R.drawable.action_bar_background_gradient_inv);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void addAll(ArrayList<T> newItems ) {
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    /**
     * Keeps the caller's list as the backing list instead of copying it, so later changes to that
     * list show after the next refresh.
     */
    public void setItems(ArrayList<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public boolean hasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    @Override
    public List<T> getPreloadItems(int position) {
        // Preloads one item per position; position must be below getItemCount().
        return items.subList(position,position+1);
    }

    /**
     * Pictures preload at 160x160, Categories at their default size, and any other item type
     * yields null.
     */
    @Override
    public GenericRequestBuilder getPreloadRequestBuilder(T item) {
        if(item instanceof Picture) {
            return Glide.with(context).load(((Picture) item).getThumbnailUrl()).override(160, 160);
        }else if(item instanceof Category) {
           return Glide.with(context).load(((Category) item).getThumbnailUrl());
        }
        return null;
    }

    public void setPreloadSizeProvider(ViewPreloadSizeProvider<T> preloadSizeProvider) {
        this.preloadSizeProvider = preloadSizeProvider;
    }

    /**
     * Looks up the cell's thumbnail, title and delete views once per inflated cell.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView thumb;
        public TextView title;

        public RelativeLayout deleteView;

        public ViewHolder(View itemView) {
            super(itemView);
            thumb = itemView.findViewById(R.id.thumbnail_img);
            title = itemView.findViewById(R.id.thumbnail_text);
            deleteView = itemView.findViewById(R.id.delete_view);
        }
    }

}
