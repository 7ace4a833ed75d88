/*
 * Extends the thumbnail grid so a picture in a lightbox can be opened by tap or removed by long
 * press, handing the whole item list and the tapped position to a listener. Touch handlers are
 * attached only when a default lightbox is stored in the user preferences.
 */
package com.quarolin.buyer.picture.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.quarolin.buyer.App;
import com.quarolin.buyer.picture.Picture;

import java.util.ArrayList;

public class PicturesLightboxAdapter extends PicturesAdapter {
    /**
     * Must be set before any cell is touched, since the handlers call it without a null check.
     */
    private OnPictureDeletedListener onPictureDeletedListener;

    public PicturesLightboxAdapter(Context ctx) {
        super(ctx);
    }

    public void setOnPictureDeletedListener(OnPictureDeletedListener onPictureDeletedListener) {
        this.onPictureDeletedListener = onPictureDeletedListener;
    }

    public interface OnPictureDeletedListener {
        void onPictureDeleted(ArrayList<Picture> pictures, int pos);

        void onPictureClicked(ArrayList<Picture> pictures, int pos);
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        // Runs the base binding first, which fills rowView and holder for this position.
        super.getView(pos, convertView, parent);

        holder = (ViewHolder) rowView.getTag();

        if (!App.getInstance().getUserPreferences().getDefaultLightbox().isEmpty()) {
            holder.img.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onPictureDeletedListener.onPictureDeleted(getItems(), pos);
                    // Returning true consumes the long press so the plain click handler does not
                    // also fire.
                    return true;
                }
            });

            holder.img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPictureDeletedListener.onPictureClicked(getItems(), pos);
                }
            });
        }

        return rowView;
    }
}
