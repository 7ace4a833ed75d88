/*
 * Binds a list of Picture items to grid cells, where each cell shows the picture's thumbnail
 * loaded by Glide and hides the title and delete area. getView leaves the cell it just bound, and
 * that cell's holder, in the protected rowView and holder fields, so a subclass calls
 * super.getView first and then reads them.
 */
package com.quarolin.buyer.picture.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quarolin.buyer.R;
import com.quarolin.buyer.picture.Picture;
import com.quarolin.buyer.utils.ArrayAdapter;

public class PicturesAdapter extends ArrayAdapter<Picture> {

    private int cellThumbnailResource;
    private Context context;
    protected View rowView;
    protected ViewHolder holder;

    public PicturesAdapter(Context context) {
        // Defaults to the cell_thumbnail layout.
        this(context, R.layout.cell_thumbnail);
    }

    public PicturesAdapter(Context context, int cellThumbnailResource) {
        super(context, cellThumbnailResource);
        this.context = context;
        this.cellThumbnailResource = cellThumbnailResource;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        rowView = convertView;
        // A recycled cell already carries its ViewHolder as tag, so inflation and view lookups run
        // only for new cells.
        if (rowView == null) {
            // inflating the thumbnail cell
            rowView = LayoutInflater.from(context).inflate(cellThumbnailResource, null);
            // construct the ViewHolder;
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.img = rowView.findViewById(R.id.thumbnail_img);
            viewHolder.text = rowView.findViewById(R.id.thumbnail_text);
            viewHolder.deleteView = rowView.findViewById(R.id.delete_view);
            rowView.setTag(viewHolder);
        }

        holder = (ViewHolder) rowView.getTag();
        Picture item = getItem(pos);

        Glide.with(context)
                .load(item.getThumbnailUrl())
                .fitCenter()
                .into(holder.img);

        // Visibility is reset on every bind because a recycled cell may still carry the state of
        // an earlier item.
        holder.text.setVisibility(View.GONE);
        holder.text.setText(item.getTitle());

        holder.deleteView.setVisibility(View.GONE);

        return rowView;
    }

    protected static class ViewHolder {
        public ImageView img;
        public TextView text;
        public RelativeLayout deleteView;
    }
}
