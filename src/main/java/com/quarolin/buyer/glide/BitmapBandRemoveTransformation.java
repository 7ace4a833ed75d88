/*
 * Crops every bitmap Glide hands it to the rectangle in the PreviewCrop given at construction,
 * keeping only that region of the image.
 */
package com.quarolin.buyer.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.quarolin.buyer.picture.PreviewCrop;

import java.util.UUID;

public class BitmapBandRemoveTransformation extends BitmapTransformation {

    private PreviewCrop previewCrop;

    public BitmapBandRemoveTransformation(Context context, PreviewCrop previewCrop) {
        super(context);
        this.previewCrop = previewCrop;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        Log.v("band_transform", previewCrop.toString());
        // Bitmap.createBitmap throws IllegalArgumentException when the crop reaches past the
        // source bitmap's edges, and the log line before it needs previewCrop to be non-null.
        return Bitmap.createBitmap(toTransform, previewCrop.getLeft(), previewCrop.getTop(), previewCrop.getWidth(), previewCrop.getHeight());
    }

    @Override
    public String getId() {
        // A fresh random UUID is returned on every call, so two instances with equal crops never
        // report the same id.
        return UUID.randomUUID().toString();
    }
}
